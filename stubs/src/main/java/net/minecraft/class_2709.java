// Stand-in for the game's relative-position flags of a teleport packet (class_2709).
package net.minecraft;

public enum class_2709 {
    field_12400,
    field_12398,
    field_12397,
    field_12401,
    field_12396
}
