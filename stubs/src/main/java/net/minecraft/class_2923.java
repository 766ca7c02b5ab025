// Stand-in for the game's chunk packet (class_2923).
package net.minecraft;

public record class_2923(int comp_2201) implements class_2596<class_2547> {
}
