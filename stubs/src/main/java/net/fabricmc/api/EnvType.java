// Stand-in for the Fabric loader's API: only what the mod uses.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
