package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class DynamicLinker13 {
    private DynamicLinker13() {
    }

    static void handleClientTick(long key, class_310 client) {
        CallSiteLinker13.tickClient(client, key ^ 0x2b7e1516L);
        SpeedTracker.applyTick(client, key ^ 0x28aed2a6L);
        while (KeyBindings.firstKey.method_1436()) {
            class_1657 target = PlayerInfoPrinter.findTargetPlayer(key ^ 0x3c4fcf09L, client);
            if (target != null) {
                PlayerInfoPrinter.printPlayerInfo(key ^ 0x6a09e667L, client, target);
            }
        }
        while (KeyBindings.secondKey.method_1436()) {
            PlayerInfoPrinter.printNearbyPlayers(key ^ 0x3c6ef372L, client);
        }
    }
}
