// Stand-in for a block kind of the game (class_2484).
package net.minecraft;

public class class_2484 extends class_2248 {
}
