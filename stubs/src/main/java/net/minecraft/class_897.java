// Stand-in for the game's entity renderer (class_897).
package net.minecraft;

public class class_897 {
}
