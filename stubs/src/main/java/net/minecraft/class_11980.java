// Stand-in for the game's packet apply target (class_11980).
package net.minecraft;

public class class_11980 {
}
