// Stand-in for a block kind of the game (class_2523).
package net.minecraft;

public class class_2523 extends class_2248 {
}
