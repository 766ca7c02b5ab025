// Stand-in for the game's text formatting (class_124).
package net.minecraft;

public enum class_124 {
    field_1080(0xAAAAAA),
    field_1062(0xFFAA00),
    field_1063(0x555555),
    field_1068(0xFFFFFF);

    private final Integer color;

    class_124(Integer color) {
        this.color = color;
    }

    public Integer method_532() {
        return color;
    }

    public boolean method_543() {
        return color != null;
    }
}
