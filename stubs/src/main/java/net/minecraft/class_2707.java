// Stand-in for the game's look-at packet (class_2707).
package net.minecraft;

public record class_2707() implements class_2596<class_2547> {
}
