// Stand-in for a block kind of the game (class_2577).
package net.minecraft;

public class class_2577 extends class_2248 {
}
