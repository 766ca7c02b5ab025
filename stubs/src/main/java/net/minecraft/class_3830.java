// Stand-in for a block kind of the game (class_3830).
package net.minecraft;

public class class_3830 extends class_2248 {
}
