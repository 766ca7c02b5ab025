// Stand-in for a block kind of the game (class_2541).
package net.minecraft;

public class class_2541 extends class_2248 {
}
