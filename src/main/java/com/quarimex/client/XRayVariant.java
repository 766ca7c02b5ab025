package com.quarimex.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// The sounds near the player that R picked out, newest last.
@Environment(EnvType.CLIENT)
final class XRayVariant {
    private static final int LIMIT = 64;

    static final Deque<Event> events = new ArrayDeque<>();

    private XRayVariant() {
    }

    // A sound R picked out by its id's parts or for being unknown to the game, at the given time.
    static synchronized void addEvent(long time, String label, long key, boolean revealed) {
        events.addLast(new Event(time, label, revealed));
        while (events.size() > LIMIT) {
            events.removeFirst();
        }
    }

    // A sound whose id is listed in full.
    static void addListedEvent(long time, long keyHigh, int keyLow) {
        addEvent(time, null, keyHigh, false);
    }

    record Event(long time, String label, boolean revealed) {
    }
}
