// Stand-in for a block kind of the game (class_7713).
package net.minecraft;

public class class_7713 extends class_2248 {
}
