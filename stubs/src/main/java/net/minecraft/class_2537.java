// Stand-in for a block kind of the game (class_2537).
package net.minecraft;

public class class_2537 extends class_2248 {
}
