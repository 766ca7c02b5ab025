// Stand-in for the game's sound packet (class_2767).
package net.minecraft;

public record class_2767(class_6880<class_3414> sound, double x, double y, double z) implements class_2596<class_2547> {
    public class_6880<class_3414> method_11894() {
        return sound;
    }

    public double method_11890() {
        return x;
    }

    public double method_11889() {
        return y;
    }

    public double method_11893() {
        return z;
    }
}
