// Stand-in for the game's text colour (class_5251).
package net.minecraft;

public class class_5251 {
    private final int rgb;

    public class_5251(int rgb) {
        this.rgb = rgb;
    }

    public static class_5251 method_27718(class_124 formatting) {
        return formatting.method_532() == null ? null : new class_5251(formatting.method_532());
    }

    public int method_27716() {
        return rgb;
    }
}
