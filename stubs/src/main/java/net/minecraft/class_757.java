// Stand-in for the game's game renderer (class_757).
package net.minecraft;

public class class_757 {
    public final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
