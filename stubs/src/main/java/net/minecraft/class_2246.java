// Stand-in for the game's block list (class_2246).
package net.minecraft;

public class class_2246 {
    public static final class_2248 field_10124 = new class_2248();
    public static final class_2248 field_10382 = new class_2248();
    public static final class_2248 field_10422 = new class_2248();
}
