package com.quarimex.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Reads a relation from a player's name text: the first colour tag ("[GREEN]", a team's "[RED..") that stands for one.
@Environment(EnvType.CLIENT)
final class CallSiteBootstrap {
    private static final Pattern COLOR_TAG = Pattern.compile("\\[([A-Z_]+)");

    private CallSiteBootstrap() {
    }

    static Relation2 getRelation(String text, long key) {
        if (text == null) {
            return Relation2.UNKNOWN;
        }
        Matcher matcher = COLOR_TAG.matcher(text);
        while (matcher.find()) {
            Relation2 relation = switch (matcher.group(1)) {
                case "GREEN", "DARK_GREEN" -> Relation2.FRIEND;
                case "AQUA", "DARK_AQUA", "BLUE", "DARK_BLUE" -> Relation2.ALLY;
                case "RED", "DARK_RED" -> Relation2.ENEMY;
                case "YELLOW", "GOLD", "WHITE", "GRAY", "DARK_GRAY" -> Relation2.NEUTRAL;
                default -> null;
            };
            if (relation != null) {
                return relation;
            }
        }
        return Relation2.UNKNOWN;
    }
}
