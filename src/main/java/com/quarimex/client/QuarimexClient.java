package com.quarimex.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

@Environment(EnvType.CLIENT)
public final class QuarimexClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        KeyBindingRegistrar.registerAll();
        ClientTickEvents.END_CLIENT_TICK.register(client -> PlayerInfoPrinter.handleTick(client, 0x1f5a3c2e7b19L));
    }

    public static void handleEvent() {
        StateReset.reset();
        StateResolver.clearCache();
    }
}
