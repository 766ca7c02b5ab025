// Stand-in for a block kind of the game (class_4774).
package net.minecraft;

public class class_4774 extends class_2248 {
}
