// Stand-in for the game's data component types (class_9334).
package net.minecraft;

public class class_9334 {
    public static final String field_49632 = "lore";
}
