// Stand-in for a block kind of the game (class_2389).
package net.minecraft;

public class class_2389 extends class_2248 {
}
