// Stand-in for a block kind of the game (class_3922).
package net.minecraft;

public class class_3922 extends class_2248 {
}
