// Stand-in for a block kind of the game (class_2521).
package net.minecraft;

public class class_2521 extends class_2248 {
}
