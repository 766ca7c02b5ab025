// Stand-in for Minecraft's MinecraftClient (class_310): the running client, with plain fields.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773 = new class_757();
    public final class_1041 window = new class_1041();
    public final class_634 networkHandler = new class_634();

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }
}
