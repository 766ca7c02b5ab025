package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class PhysicsConstants {

    private PhysicsConstants() {}

    public static double getMovementSpeed(boolean sprinting, long seed) {
        double base;
        if (sprinting) {
            base = SPRINT_AIR_SPEED;
        } else {
            base = AIR_SPEED;
        }
        return base;
    }

    public static boolean canPass(Pixel pixel, char block, int x, char y) {
        // The three arguments are packed into one key and split again for the callee
        long seed = ((long) block << 48 | (long) x << 32 >>> 16 | (long) y << 48 >>> 48) ^ 0x22696d16459cL;
        int hi = (int) (seed >>> 32);
        short mid = (short) (int) (seed << 32 >>> 48);
        char lo = (char) (int) (seed << 48 >>> 48);
        return com.quarimex.client.CollisionHelper.checkState(hi, mid, lo, pixel);
    }

    public static void applyMotion(EntityPhysics entity, Pixel pixel, double x, double y, long seed, double vx, MovementSolver solver) {
        com.quarimex.client.MotionApplier.apply(entity, pixel, x, seed ^ 0x4393fbc66707L, y, vx, solver);
    }

    static void applyForce(EntityPhysics entity, double[] vector, double x, double y, double z) {
        RotationUtil.applyRotation(entity, vector, x, y, z);
    }

    static void sendUpdate(int id, EntityPhysics entity, short s, MovementSolver solver, char c) {
        // The id, short and char are packed into one key for the callee
        long key = ((long) id << 32 | (long) s << 48 >>> 32 | (long) c << 48 >>> 48) ^ 0x5371a3b6bdaL;
        com.quarimex.client.PacketSender.send(entity, key, solver);
    }

    public static double[] computeOffsets(int x, int y, boolean flag, double factor, long seed) {
        long mixed = seed ^ 0x7457fdb78f28L;
        short hi = (short) (int) (mixed >>> 48);
        int mid = (int) (mixed << 16 >>> 32);
        char lo = (char) (int) (mixed << 48 >>> 48);
        return com.quarimex.client.ReflectionBridge.normalizeDirection(hi, x, y, mid, lo, flag, factor);
    }

    public static double frictionScale(double value, double w) {
        double num = FRICTION_CUBE_FACTOR;
        double cube = w * w * w;
        double u = num / cube;
        return value * u;
    }

    public static final double GRAVITY = 0.08;
    public static final double DRAG = 0.98;
    public static final double GROUND_FRICTION = 0.91;
    public static final double GROUND_SLIP = 0.6;
    public static final double FRICTION_CUBE_FACTOR = 0.21600002;
    public static final double AIR_SPEED = 0.02;
    public static final double SPRINT_AIR_SPEED = 0.025999999;
    public static final double JUMP_VELOCITY = 0.42;
    public static final double STEP_HEIGHT = 0.2;
    public static final double WATER_SLIP = 0.6;
    public static final double WATER_DRAG = 0.98;
    public static final double SNEAK_MULTIPLIER = 1.3;
    public static final double SWIM_SPEED = 0.1;
    public static final double FALL_DAMPING = 0.3;
    public static final double LADDER_DRAG = -0.0784;

    private static final double EPSILON_TINY = 9.0e-6;
    private static final double EPSILON_SMALL = 3.0e-3;
    private static final double EPSILON_MICRO = 1.0e-5;
    private static final double HALF_FRICTION = 0.8;
    private static final double BOUNCE_DAMPING = 0.9;
    private static final double SLOW_FACTOR = 0.8;
    private static final double MIN_MOTION = 0.02;
    private static final double MOTION_THRESHOLD = 0.005;
    private static final double STEP_SCALE = 0.04;

    static final double[] ZERO_PAIR = {0.0, 0.0};
}
