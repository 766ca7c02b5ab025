// Stand-in for a block kind of the game (class_5545).
package net.minecraft;

public class class_5545 extends class_2248 {
}
