package com.quarimex.client;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_742;

// The tracked state of another player: the positions the server last sent for it, newest last.
@Environment(EnvType.CLIENT)
final class Actor {
    private static final int TRAIL_SIZE = 20;

    private final Deque<TimedPosition> trail = new ArrayDeque<>();
    private float yaw;
    private long lastMarked;
    private long lastHurt;
    private long velocityStamp;
    private class_243 velocity = class_243.field_1353;
    private class_742 player;

    Actor(TimedPosition start, float yaw) {
        trail.addLast(start);
        this.yaw = yaw;
        lastMarked = start.timestamp();
    }

    // Notes when the actor was last looked at (System.nanoTime()).
    void markTimestamp(long now) {
        lastMarked = now;
    }

    long getLastMarked() {
        return lastMarked;
    }

    TimedPosition getPosition() {
        return trail.peekLast();
    }

    // The positions received, oldest first; the last one is getPosition().
    Iterable<TimedPosition> getTrail() {
        return trail;
    }

    // The player this actor stands for, once the registry that hands the actor out has set it (null before).
    class_742 getPlayer() {
        return player;
    }

    void setPlayer(class_742 player) {
        this.player = player;
    }

    float getYaw() {
        return yaw;
    }

    void setYaw(float yaw) {
        this.yaw = yaw;
    }

    // The velocity the server last set for the player (blocks per tick), and when it arrived.
    void recordVelocity(long stamp, int keyHigh, byte keyMid, int keyLow, class_243 velocity) {
        this.velocity = velocity;
        velocityStamp = stamp;
    }

    class_243 getVelocity() {
        return velocity;
    }

    long getVelocityStamp() {
        return velocityStamp;
    }

    // Notes when the server showed the player being hurt (System.nanoTime()).
    void markHurt(long now) {
        lastHurt = now;
    }

    long getLastHurt() {
        return lastHurt;
    }

    // Milliseconds since the newest position arrived, at nanoTime now.
    double elapsed(long now, long key) {
        return Math.max(0L, now - getPosition().timestamp()) / 1_000_000.0;
    }

    // Appends a position the server sent at the given arrival time (System.nanoTime()).
    void applyMovement(long timestamp, long key, class_243 pos, boolean onGround, float yaw) {
        TimedPosition last = getPosition();
        int ticks = (int) Math.max(1L, Math.round((timestamp - last.timestamp()) / 1_000_000.0 / TickTiming.DEFAULT_TICK_MS));
        double dx = pos.field_1352 - last.x();
        double dz = pos.field_1350 - last.z();
        float speed = (float) (Math.sqrt(dx * dx + dz * dz) / ticks);
        trail.addLast(new TimedPosition(timestamp, pos.field_1352, pos.field_1351, pos.field_1350, onGround, speed, ticks));
        while (trail.size() > TRAIL_SIZE) {
            trail.removeFirst();
        }
        this.yaw = yaw;
    }
}
