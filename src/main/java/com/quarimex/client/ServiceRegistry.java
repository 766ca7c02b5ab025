package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Holds the town data currently loaded, or null while none is.
@Environment(EnvType.CLIENT)
final class ServiceRegistry {
    private static volatile ClientState current;

    private ServiceRegistry() {
    }

    static ClientState getCurrentData() {
        return current;
    }

    static void setCurrentData(ClientState state) {
        current = state;
    }
}
