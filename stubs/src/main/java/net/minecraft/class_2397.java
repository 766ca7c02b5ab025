// Stand-in for a block kind of the game (class_2397).
package net.minecraft;

public class class_2397 extends class_2248 {
}
