package com.quarimex.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The relation of a player, why it was chosen, the name text it was read from, and the towns of both players.
@Environment(EnvType.CLIENT)
public record RelationInfo(Relation relation, String label, Slot layout, List<UserIdentity> items, List<UserIdentity> extras) {
    public Relation getFrame() {
        return relation;
    }

    public String getLabel() {
        return label;
    }

    public Slot getLayout() {
        return layout;
    }
}
