// Stand-in for the game's game options (class_315).
package net.minecraft;

public class class_315 {
    public final class_7172<Integer> fov = new class_7172<>(70);

    public class_7172<Integer> method_41808() {
        return fov;
    }
}
