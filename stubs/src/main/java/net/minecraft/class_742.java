// Stand-in for Minecraft's AbstractClientPlayerEntity (class_742).
package net.minecraft;

public class class_742 extends class_1657 {
    /** The position the client last interpolated towards. */
    public record class_10186(class_243 method_60933) {
    }

    public class_10186 method_43389() {
        return new class_10186(pos);
    }
}
