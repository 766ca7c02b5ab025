// Stand-in for the game's display entity (class_8113).
package net.minecraft;

public class class_8113 extends class_1297 {
    /** A display entity that shows a line of text. */
    public static class class_8123 extends class_8113 {
        public class_2561 text = class_2561.method_43470("");

        public class_2561 method_48915() {
            return text;
        }
    }
}
