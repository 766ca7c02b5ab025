// Stand-in for the game's registry entry (class_6880).
package net.minecraft;

public record class_6880<T>(T comp_349) {
}
