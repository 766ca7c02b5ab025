// Stand-in for a block kind of the game (class_7715).
package net.minecraft;

public class class_7715 extends class_2248 {
}
