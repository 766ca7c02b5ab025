// Stand-in for a block kind of the game (class_2473).
package net.minecraft;

public class class_2473 extends class_2248 {
}
