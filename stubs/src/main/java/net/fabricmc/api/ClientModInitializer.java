// Stand-in for the Fabric loader's API: the client entrypoint the loader calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
