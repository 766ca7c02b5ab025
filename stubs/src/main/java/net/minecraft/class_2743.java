// Stand-in for the game's entity velocity packet (class_2743).
package net.minecraft;

public record class_2743(int id, class_243 velocity) implements class_2596<class_2547> {
    public int method_11818() {
        return id;
    }

    public class_243 method_73085() {
        return velocity;
    }
}
