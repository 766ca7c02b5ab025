// Stand-in for a block kind of the game (class_2211).
package net.minecraft;

public class class_2211 extends class_2248 {
}
