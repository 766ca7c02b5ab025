// Stand-in for a block kind of the game (class_2356).
package net.minecraft;

public class class_2356 extends class_2248 {
}
