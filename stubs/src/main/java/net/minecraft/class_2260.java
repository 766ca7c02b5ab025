// Stand-in for a block kind of the game (class_2260).
package net.minecraft;

public class class_2260 extends class_2248 {
}
