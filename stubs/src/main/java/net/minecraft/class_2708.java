// Stand-in for the game's player position packet (class_2708).
package net.minecraft;

public record class_2708(int comp_3133, class_10182 comp_3228, java.util.Set<class_2709> comp_3229) implements class_2596<class_2547> {
}
