// Stand-in for a block kind of the game (class_2362).
package net.minecraft;

public class class_2362 extends class_2248 {
}
