// Stand-in for a block kind of the game (class_2269).
package net.minecraft;

public class class_2269 extends class_2248 {
}
