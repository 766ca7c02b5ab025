// Stand-in for a block kind of the game (class_2526).
package net.minecraft;

public class class_2526 extends class_2248 {
}
