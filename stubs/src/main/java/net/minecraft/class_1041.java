// Stand-in for the game's window (class_1041).
package net.minecraft;

public class class_1041 {
    public int width = 854;
    public int height = 480;

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }
}
