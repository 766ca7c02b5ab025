// Stand-in for a block kind of the game (class_2272).
package net.minecraft;

public class class_2272 extends class_2248 {
}
