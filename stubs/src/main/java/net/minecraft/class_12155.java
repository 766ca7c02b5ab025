// Stand-in for the game's hitbox render target (class_12155).
package net.minecraft;

public class class_12155 {
}
