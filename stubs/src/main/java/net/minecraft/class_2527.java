// Stand-in for a block kind of the game (class_2527).
package net.minecraft;

public class class_2527 extends class_2248 {
}
