// Stand-in for a block kind of the game (class_2472).
package net.minecraft;

public class class_2472 extends class_2248 {
}
