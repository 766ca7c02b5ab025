// Stand-in for a block kind of the game (class_2440).
package net.minecraft;

public class class_2440 extends class_2248 {
}
