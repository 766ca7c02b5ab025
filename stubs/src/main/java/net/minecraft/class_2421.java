// Stand-in for a block kind of the game (class_2421).
package net.minecraft;

public class class_2421 extends class_2248 {
}
