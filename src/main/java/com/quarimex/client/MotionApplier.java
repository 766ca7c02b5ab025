package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

/**
 * One simulated movement tick of a predicted body, after the game's walking
 * rules: jump, input acceleration, collision-checked move, then the end-of-tick
 * velocity update (PacketSender).
 *
 * The input is a Pixel: index = heading yaw in degrees, depth = forward input
 * (-1, 0 or 1), visible = jump, enabled = sprint, locked = sneak. The effort
 * scales the input (how firmly it is still held), moveSpeed is the body's
 * walking speed attribute and stepHeight its step height.
 */
@Environment(EnvType.CLIENT)
final class MotionApplier {
    private static final double SPRINT_JUMP_BOOST = 0.2;
    private static final double WATER_ACCEL = 0.02;

    private MotionApplier() {
    }

    static void apply(EntityPhysics body, Pixel input, double effort, long key, double moveSpeed, double stepHeight, MovementSolver solver) {
        long k = key ^ 0x5bd1e995L;
        double yaw = Math.toRadians(input.index());
        double sin = Math.sin(yaw);
        double cos = Math.cos(yaw);
        boolean sprinting = input.enabled();
        boolean sneaking = input.locked();
        boolean inWater = solver.isBoxClear(body.getBoundingBox());

        if (input.visible() && body.onGround && !inWater) {
            body.velY = PhysicsConstants.JUMP_VELOCITY * solver.clampRange(k, body.posX, body.posY, body.posZ);
            if (sprinting) {
                body.velX -= sin * SPRINT_JUMP_BOOST;
                body.velZ += cos * SPRINT_JUMP_BOOST;
            }
        }

        double accel;
        if (inWater) {
            accel = WATER_ACCEL;
        } else if (body.onGround) {
            double slip = solver.interpolate(body.posX, body.posY, body.posZ);
            accel = PhysicsConstants.frictionScale(sprinting ? moveSpeed * PhysicsConstants.SNEAK_MULTIPLIER : moveSpeed, slip);
        } else {
            accel = PhysicsConstants.getMovementSpeed(sprinting, k);
        }
        double[] direction = PhysicsConstants.computeOffsets(0, Integer.signum(input.depth()), sneaking, effort * PhysicsConstants.DRAG, k ^ 0x2545f491L);
        PhysicsConstants.applyForce(body, direction, accel, sin, cos);

        double speedFactor = solver.smoothStep(body.posX, k, body.posY, body.posZ);
        class_243 wanted = new class_243(body.velX * speedFactor, body.velY, body.velZ * speedFactor);
        class_243 moved = solver.clipVelocity(body.getBoundingBox(), wanted, sneaking && body.onGround, k, stepHeight);
        body.posX += moved.field_1352;
        body.posY += moved.field_1351;
        body.posZ += moved.field_1350;
        if (moved.field_1352 != wanted.field_1352) {
            body.velX = 0.0;
        }
        if (moved.field_1350 != wanted.field_1350) {
            body.velZ = 0.0;
        }
        body.onGround = wanted.field_1351 < 0.0 && moved.field_1351 != wanted.field_1351;
        if (moved.field_1351 != wanted.field_1351) {
            body.velY = 0.0;
        }

        long update = k ^ 0x68e31da4L;
        PhysicsConstants.sendUpdate((int) (update >>> 32), body, (short) (update >>> 16), solver, (char) update);
    }
}
