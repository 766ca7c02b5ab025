// Stand-in for a block kind of the game (class_2551).
package net.minecraft;

public class class_2551 extends class_2248 {
}
