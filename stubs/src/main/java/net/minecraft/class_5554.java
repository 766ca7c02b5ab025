// Stand-in for a block kind of the game (class_5554).
package net.minecraft;

public class class_5554 extends class_2248 {
}
