// Stand-in for a block kind of the game (class_2420).
package net.minecraft;

public class class_2420 extends class_2248 {
}
