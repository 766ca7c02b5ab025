// Stand-in for the game's game join packet (class_2678).
package net.minecraft;

public record class_2678() implements class_2596<class_2547> {
}
