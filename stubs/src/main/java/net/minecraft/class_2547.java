// Stand-in for the game's packet listener (class_2547).
package net.minecraft;

public interface class_2547 {
}
