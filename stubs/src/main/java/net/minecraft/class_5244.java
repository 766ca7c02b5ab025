// Stand-in for the game's screen texts (class_5244).
package net.minecraft;

public class class_5244 {
    public static final class_2561 field_41873 = class_2561.method_43470("Cancel");
}
