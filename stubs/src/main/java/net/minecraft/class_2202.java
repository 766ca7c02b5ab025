// Stand-in for a block kind of the game (class_2202).
package net.minecraft;

public class class_2202 extends class_2248 {
}
