// Stand-in for the game's entity status effect packet (class_2777).
package net.minecraft;

public record class_2777(int comp_3237, boolean comp_3240) implements class_2596<class_2547> {
}
