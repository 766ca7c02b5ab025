// Stand-in for the game's world time packet (class_2761).
package net.minecraft;

public record class_2761(long comp_3219) implements class_2596<class_2547> {
}
