// Stand-in for a block kind of the game (class_4776).
package net.minecraft;

public class class_4776 extends class_2248 {
}
