// Stand-in for a block kind of the game (class_7113).
package net.minecraft;

public class class_7113 extends class_2248 {
}
