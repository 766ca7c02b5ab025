package com.quarimex.client;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class FeatureGate {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureGate.class);
    // How many gated bodies have failed since the start.
    static int failures;

    // Runs a hooked feature inside the game's method; a failure is logged and never reaches the game.
    public static void runGated(String name, Runnable body, long key) {
        try {
            body.run();
        } catch (Throwable t) {
            failures++;
            LOGGER.error("{} failed", name, t);
        }
    }

    // Like runGated, but answers the fallback when the body fails or gives nothing.
    public static Object callGated(int methodId, String name, Supplier<?> body, short callIdx, Object fallback, int argLen) {
        try {
            Object result = body.get();
            return result != null ? result : fallback;
        } catch (Throwable t) {
            failures++;
            LOGGER.error("{} failed", name, t);
            return fallback;
        }
    }
}
