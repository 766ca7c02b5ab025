// Stand-in for the game's entity pose (class_4050).
package net.minecraft;

public enum class_4050 {
    field_18076,
    field_18081
}
