// Stand-in for a block kind of the game (class_2476).
package net.minecraft;

public class class_2476 extends class_2248 {
}
