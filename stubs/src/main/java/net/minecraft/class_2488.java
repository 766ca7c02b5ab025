// Stand-in for a block kind of the game (class_2488).
package net.minecraft;

public class class_2488 extends class_2248 {
}
