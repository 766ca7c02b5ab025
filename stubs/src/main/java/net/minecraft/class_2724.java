// Stand-in for the game's player respawn packet (class_2724).
package net.minecraft;

public record class_2724() implements class_2596<class_2547> {
}
