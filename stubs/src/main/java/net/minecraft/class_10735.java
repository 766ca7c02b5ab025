// Stand-in for a block kind of the game (class_10735).
package net.minecraft;

public class class_10735 extends class_2248 {
}
