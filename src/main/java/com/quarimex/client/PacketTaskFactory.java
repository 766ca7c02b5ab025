package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Section names of the packet listener hooks.
@Environment(EnvType.CLIENT)
public final class PacketTaskFactory {
    private static final String text = "";

    public static String createTickTask(char a, int b, short c) {
        return text;
    }

    public static String createPacketTask(long key) {
        return text;
    }

    public static String createTimedTask(int a, int b, int c) {
        return text;
    }

    public static String createEffectTask(long key) {
        return text;
    }

    public static String createTimingTask(long key) {
        return text;
    }

    public static String createHeadTask(long key) {
        return text;
    }

    public static String createSwingTask(long key) {
        return text;
    }

    public static String createLinkTask(int a, int b) {
        return text;
    }

    public static String createEntityTask(long key) {
        return text;
    }

    public static String createArgTask(long key) {
        return text;
    }

    public static String createCancelTask(long key) {
        return text;
    }

    public static String createFlushTask(long key) {
        return text;
    }
}
