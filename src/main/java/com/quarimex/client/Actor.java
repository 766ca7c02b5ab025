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
    private static final float STILL_SPEED = 0.01F;
    private static final long KNOCKBACK_NANOS = 500_000_000L;

    private final Deque<TimedPosition> trail = new ArrayDeque<>();
    private float yaw;
    private long lastMarked;
    private long lastHurt;
    private long velocityStamp;
    private class_243 velocity = class_243.field_1353;
    private class_742 player;
    // The prediction modes' shots at this player and how many of them the server answered with a hurt.
    final Modes modes = new Modes();
    final Movement motion = new Movement();
    final Classifier classifier = new Classifier();

    Actor(TimedPosition start, float yaw) {
        trail.addLast(start);
        this.yaw = yaw;
        lastMarked = start.timestamp();
    }

    // Notes when the actor was last looked at (System.nanoTime()).
    void markTimestamp(long now) {
        lastMarked = now;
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

    // Notes when the server showed the player being hurt (System.nanoTime()).
    void markHurt(long now) {
        lastHurt = now;
        modes.answered(now);
    }

    // Milliseconds since the newest position arrived, at nanoTime now.
    double elapsed(long now, long key) {
        return Math.max(0L, now - getPosition().timestamp()) / 1_000_000.0;
    }

    // Milliseconds since the newest position arrived.
    double elapsed(long key) {
        return elapsed(System.nanoTime(), key);
    }

    // Positions received per tick over the trail.
    double rate() {
        int ticks = 0;
        for (TimedPosition position : trail) {
            ticks += position.ticks();
        }
        return ticks <= trail.peekFirst().ticks() ? 0.0 : (trail.size() - 1.0) / (ticks - trail.peekFirst().ticks());
    }

    // The share of the positions that came one tick after the one before.
    double ratio() {
        int steady = 0;
        for (TimedPosition position : trail) {
            steady += position.ticks() == 1 ? 1 : 0;
        }
        return (double) steady / trail.size();
    }

    int sampleCount() {
        return trail.size();
    }

    // Milliseconds the trail spans up to now.
    double age(long now, long key) {
        return Math.max(0L, now - trail.peekFirst().timestamp()) / 1_000_000.0;
    }

    // The motion the classifier reads.
    MoveState context() {
        return motion.state();
    }

    // The player's motion as the trail shows it.
    final class Movement {
        // The horizontal heading of the last step (the game's yaw, degrees), NaN while still.
        double heading(long key) {
            TimedPosition last = getPosition();
            TimedPosition before = previous();
            if (before == null || last.speed() < STILL_SPEED) {
                return Double.NaN;
            }
            return VecUtil.traceBetween(before.toVec3(), last.toVec3()).getOffsetX();
        }

        MoveState state() {
            return stateOf(getPosition());
        }

        // The share of the trail in the same state as the newest position.
        double confidence(long key) {
            MoveState state = state();
            int same = 0;
            for (TimedPosition position : trail) {
                same += stateOf(position) == state ? 1 : 0;
            }
            return (double) same / trail.size();
        }

        private MoveState stateOf(TimedPosition position) {
            if (System.nanoTime() - lastHurt < KNOCKBACK_NANOS && position.timestamp() >= lastHurt) {
                return MoveState.KNOCKBACK;
            }
            if (!position.onGround()) {
                return MoveState.AIR;
            }
            return position.speed() < STILL_SPEED ? MoveState.STILL : MoveState.GROUND;
        }

        private TimedPosition previous() {
            java.util.Iterator<TimedPosition> newestFirst = trail.descendingIterator();
            newestFirst.next();
            return newestFirst.hasNext() ? newestFirst.next() : null;
        }
    }

    // The prediction mode that fits a motion, and whether the shots agree with it.
    final class Classifier {
        ActionType modeFor(MoveState state) {
            return switch (state) {
                case STILL -> ActionType.STOP;
                case GROUND -> ActionType.HOLD;
                case AIR -> ActionType.JUMP;
                case KNOCKBACK -> ActionType.ENGINE;
                case WATER -> ActionType.CONSTANT;
            };
        }

        String label(MoveState state, long key) {
            return modeFor(state).name().toLowerCase(java.util.Locale.ROOT);
        }

        // Whether the mode that fits the motion is the one whose shots were answered most.
        boolean matches(short keyHigh, MoveState state, char keyMid, int keyLow) {
            return modes.best() == modeFor(state);
        }
    }

    // Shots per prediction mode, and those the server answered with a hurt within the shot's window.
    final class Modes {
        private final int[] shots = new int[ActionType.values().length];
        private final int[] hits = new int[ActionType.values().length];
        private ActionType pending;
        private long pendingUntil;

        void fired(ActionType mode, long until) {
            shots[mode.ordinal()]++;
            pending = mode;
            pendingUntil = until;
        }

        void answered(long now) {
            if (pending != null && now <= pendingUntil) {
                hits[pending.ordinal()]++;
            }
            pending = null;
        }

        int hits(ActionType mode) {
            return hits[mode.ordinal()];
        }

        String summary(char keyHigh, ActionType mode, int keyMid, int keyLow) {
            return hits[mode.ordinal()] + "/" + shots[mode.ordinal()];
        }

        // The share of all shots taken with the mode, in percent.
        double share(ActionType mode, int keyHigh, short keyMid, char keyLow) {
            int total = java.util.Arrays.stream(shots).sum();
            return total == 0 ? 0.0 : 100.0 * shots[mode.ordinal()] / total;
        }

        ActionType best() {
            ActionType best = null;
            for (ActionType mode : ActionType.values()) {
                if (hits[mode.ordinal()] > 0 && (best == null || hits[mode.ordinal()] > hits[best.ordinal()])) {
                    best = mode;
                }
            }
            return best;
        }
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
