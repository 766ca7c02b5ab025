// Stand-in for a block kind of the game (class_2478).
package net.minecraft;

public class class_2478 extends class_2248 {
}
