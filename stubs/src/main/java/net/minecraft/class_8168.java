// Stand-in for a block kind of the game (class_8168).
package net.minecraft;

public class class_8168 extends class_2248 {
}
