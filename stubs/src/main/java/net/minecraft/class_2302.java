// Stand-in for a block kind of the game (class_2302).
package net.minecraft;

public class class_2302 extends class_2248 {
}
