// Stand-in for a block kind of the game (class_5544).
package net.minecraft;

public class class_5544 extends class_2248 {
}
