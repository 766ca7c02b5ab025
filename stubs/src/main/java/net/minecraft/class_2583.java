// Stand-in for the game's text style (class_2583).
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null);

    private final class_5251 color;

    public class_2583(class_5251 color) {
        this.color = color;
    }

    public class_5251 method_10973() {
        return color;
    }
}
