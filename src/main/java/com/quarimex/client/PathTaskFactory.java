package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class PathTaskFactory {
    static Snapshot createPathResult(class_310 client, class_742 player, class_243 pos, long seedBits, AimConfig config, double[] outputCostRef) {
        long idBits = seedBits ^ 0x4f2204df7fd6L;
        int uuidHi = (int)(idBits >>> 32);
        int uuidLo = (int)(idBits << 32 >>> 32);
        long startTime = seedBits ^ 0x62121bf1319bL;
        long endTime = seedBits ^ 0x5de5d56dd6e3L;
        long configBits = seedBits ^ 0x4e85950be88dL;
        int entityId = (int)(configBits >>> 32);
        int typeHi48 = (int)(configBits << 32 >>> 48);
        int typeLo0 = (int)(configBits << 48 >>> 48);
        Actor actor = ClientRegistry.actorFor(uuidHi, uuidLo, player);
        actor.markTimestamp(System.nanoTime());
        double distance = pos.method_1022(actor.getPosition().toVec3());
        double travelTime = PathCalculator.calculateCost(startTime, actor, distance, config);
        outputCostRef[0] = travelTime;
        Snapshot snapshot = DynamicLinker7.buildPath(actor, endTime, travelTime, ClientRegistry.createHandle(client.field_1687, entityId, (char)typeHi48, (short)typeLo0));
        return snapshot;
    }
}
