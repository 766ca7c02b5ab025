// Stand-in for the game's query ping packet (class_2935).
package net.minecraft;

public record class_2935(long comp_2222) implements class_2596<class_2547> {
}
