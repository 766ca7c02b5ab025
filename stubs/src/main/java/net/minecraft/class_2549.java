// Stand-in for a block kind of the game (class_2549).
package net.minecraft;

public class class_2549 extends class_2248 {
}
