// Stand-in for the game's hurt animation packet (class_8143).
package net.minecraft;

public record class_8143(int comp_1267) implements class_2596<class_2547> {
}
