package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The state of the loaded town data, as the player info shows it.
@Environment(EnvType.CLIENT)
final class SharedServiceStats {
    private SharedServiceStats() {
    }

    // The loaded town data, null while none is.
    static ClientState loadThreshold() {
        return ServiceRegistry.getCurrentData();
    }

    // How many players the loaded town data knows.
    static String wrapSlot() {
        ClientState data = ServiceRegistry.getCurrentData();
        return String.valueOf(data == null ? 0 : data.byUuid().size());
    }
}
