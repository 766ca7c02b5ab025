package com.quarimex.client;

import java.util.List;
import java.util.StringJoiner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Writes a player's towns for the chat: each town's name, with its nation in brackets, "-" for none.
@Environment(EnvType.CLIENT)
final class ListFormatter {
    private ListFormatter() {
    }

    static String format(long key, List list) {
        StringJoiner joined = new StringJoiner(", ");
        for (Object entry : list) {
            UserIdentity town = (UserIdentity) entry;
            joined.add(town.ownerName() == null ? town.name() : town.name() + " (" + town.ownerName() + ")");
        }
        return list.isEmpty() ? "-" : joined.toString();
    }
}
