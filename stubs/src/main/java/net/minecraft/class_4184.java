// Stand-in for the game's camera (class_4184).
package net.minecraft;

public class class_4184 {
    public class_243 pos = class_243.field_1353;

    public class_243 method_71156() {
        return pos;
    }
}
