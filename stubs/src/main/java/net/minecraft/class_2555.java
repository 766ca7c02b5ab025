// Stand-in for a block kind of the game (class_2555).
package net.minecraft;

public class class_2555 extends class_2248 {
}
