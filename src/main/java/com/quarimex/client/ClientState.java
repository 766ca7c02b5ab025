package com.quarimex.client;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Loaded town data: the towns (with their nations) each player belongs to, by UUID and by lower-case name.
@Environment(EnvType.CLIENT)
record ClientState(Map<UUID, List<UserIdentity>> byUuid, Map<String, List<UserIdentity>> byName) {
    List<UserIdentity> find(UUID uuid, String name) {
        List<UserIdentity> found = uuid == null ? null : byUuid.get(uuid);
        if (found == null && name != null) {
            found = byName.get(name.toLowerCase(Locale.ROOT));
        }
        return found == null ? List.of() : found;
    }
}
