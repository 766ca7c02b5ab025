package com.quarimex.client;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record UserIdentity(UUID uuid, String name, UUID ownerUuid, String ownerName) {
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }
}
