// Stand-in for the game's in-game hud (class_329).
package net.minecraft;

public class class_329 {
}
