// Stand-in for a block kind of the game (class_5172).
package net.minecraft;

public class class_5172 extends class_2248 {
}
