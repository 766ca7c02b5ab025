// Stand-in for a block kind of the game (class_4777).
package net.minecraft;

public class class_4777 extends class_2248 {
}
