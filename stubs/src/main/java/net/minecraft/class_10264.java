// Stand-in for the game's entity position sync packet (class_10264).
package net.minecraft;

public record class_10264(int comp_3223, class_10182 comp_3224, boolean comp_3225) implements class_2596<class_2547> {
}
