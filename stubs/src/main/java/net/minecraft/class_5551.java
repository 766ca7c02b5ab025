// Stand-in for a block kind of the game (class_5551).
package net.minecraft;

public class class_5551 extends class_2248 {
}
