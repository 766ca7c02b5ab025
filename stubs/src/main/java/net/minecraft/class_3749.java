// Stand-in for a block kind of the game (class_3749).
package net.minecraft;

public class class_3749 extends class_2248 {
}
