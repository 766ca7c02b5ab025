// Stand-in for a block kind of the game (class_2546).
package net.minecraft;

public class class_2546 extends class_2248 {
}
