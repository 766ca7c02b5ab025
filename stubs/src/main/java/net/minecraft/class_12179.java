// Stand-in for the game's debug line style (class_12179).
package net.minecraft;

public record class_12179(int color, float width) {
    public static class_12179 method_75539(int color) {
        return new class_12179(color, 1.0F);
    }

    public static class_12179 method_75536(int color, float width) {
        return new class_12179(color, width);
    }
}
