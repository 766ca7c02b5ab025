// Stand-in for a block kind of the game (class_2393).
package net.minecraft;

public class class_2393 extends class_2248 {
}
