// Stand-in for the game's block state (class_2680).
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    public boolean liquid;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_51366() {
        return liquid;
    }

    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return new class_265(method_26215() ? java.util.List.of() : java.util.List.of(new class_238(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));
    }
}
