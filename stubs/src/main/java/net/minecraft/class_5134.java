// Stand-in for the game's entity attributes (class_5134).
package net.minecraft;

public class class_5134 {
    public static final String field_23719 = "movement_speed";
    public static final String field_51584 = "step_height";
}
