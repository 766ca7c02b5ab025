// Stand-in for a block kind of the game (class_3709).
package net.minecraft;

public class class_3709 extends class_2248 {
}
