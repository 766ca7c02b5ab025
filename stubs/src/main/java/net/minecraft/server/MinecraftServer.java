// Stand-in for the game's server class: the target of the example server mixin.
package net.minecraft.server;

public class MinecraftServer {
}
