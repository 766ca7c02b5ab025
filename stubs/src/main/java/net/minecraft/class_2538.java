// Stand-in for a block kind of the game (class_2538).
package net.minecraft;

public class class_2538 extends class_2248 {
}
