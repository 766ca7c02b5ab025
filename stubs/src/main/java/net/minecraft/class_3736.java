// Stand-in for a block kind of the game (class_3736).
package net.minecraft;

public class class_3736 extends class_2248 {
}
