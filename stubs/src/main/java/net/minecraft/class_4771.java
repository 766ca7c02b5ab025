// Stand-in for a block kind of the game (class_4771).
package net.minecraft;

public class class_4771 extends class_2248 {
}
