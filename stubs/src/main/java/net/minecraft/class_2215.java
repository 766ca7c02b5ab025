// Stand-in for a block kind of the game (class_2215).
package net.minecraft;

public class class_2215 extends class_2248 {
}
