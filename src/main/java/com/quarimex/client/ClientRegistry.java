package com.quarimex.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10264;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2684;
import net.minecraft.class_2743;
import net.minecraft.class_2777;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

// Keeps an Actor per other player and hands the game's movement packets to their handlers.
@Environment(EnvType.CLIENT)
public final class ClientRegistry {
    private static final Map<UUID, Actor> actors = new ConcurrentHashMap<>();

    // The collision handler of the current world, kept by ReflectionLinker3.resolveWorld.
    static WorldCollision activeHandler;
    static class_1937 clientWorld;

    private ClientRegistry() {
    }

    // Relative-move packets.
    public static void handlePacket(long key, class_2684 packet) {
        MethodHandleLinker2.sendPlayerUpdate(packet, key);
    }

    // Position-sync packets.
    public static void dispatch(long key, class_10264 packet) {
        MethodHandleLinker.updateTrackedPlayer(packet, key);
    }

    // Teleport packets; the key comes split in two.
    public static void applyUpdate(short keyHigh, class_2777 packet, long keyLow) {
        IndyBootstrap3.sendMovement((long) keyHigh << 48 | keyLow << 16 >>> 16, packet);
    }

    // Velocity packets; the key comes split in two.
    public static void applyEffect(long keyHigh, class_2743 packet, byte keyLow) {
        long key = keyHigh << 8 | keyLow & 0xFFL;
        ReflectiveLinker6.handleVelocityPacket(packet, (byte) (key >>> 56), key << 8 >>> 8);
    }

    // Hurt-animation packets: notes when a tracked player was hurt.
    public static void applyMovement(int keyHigh, char keyMid, int entityId, char keyLow) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        class_742 player = asPlayer(keyHigh, keyMid, world.method_8469(entityId), keyLow);
        if (player != null) {
            actorFor(keyHigh, keyLow, player).markHurt(System.nanoTime());
        }
    }

    // The entity as another player, or null for anything else and for the local player.
    static class_742 asPlayer(int keyHigh, int keyMid, class_1297 entity, int keyLow) {
        if (!(entity instanceof class_742 player) || entity == class_310.method_1551().field_1724) {
            return null;
        }
        return player;
    }

    // The tracked state of the player, started at its current position on first use.
    static Actor actorFor(int keyHigh, int keyLow, class_742 player) {
        Actor actor = actors.get(player.method_5667());
        if (actor == null || actor.getPlayer() != player) {
            class_243 pos = player.method_73189();
            TimedPosition start = new TimedPosition(System.nanoTime(), pos.field_1352, pos.field_1351, pos.field_1350,
                    player.method_24828(), 0.0F, 0);
            actor = new Actor(start, player.method_36454());
            actor.setPlayer(player);
            actors.put(player.method_5667(), actor);
        }
        return actor;
    }

    static void handleMove(class_742 player, Actor actor, long stamp, class_243 pos, boolean onGround, float yaw, long key) {
        actor.applyMovement(stamp, key, pos, onGround, yaw);
    }

    // The collision handler for predictions in the given world.
    static MovementSolver createHandle(class_638 world, int keyHigh, char keyMid, short keyLow) {
        return ReflectionLinker3.resolveWorld(world, (long) keyHigh << 32 | (long) keyMid << 16 | keyLow & 0xFFFFL);
    }
}
