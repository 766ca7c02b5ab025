package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The end-of-tick velocity update of a predicted body: gravity and air drag
 * on the vertical speed, block friction (or water drag) on the horizontal.
 */
@Environment(EnvType.CLIENT)
final class PacketSender {
    private static final double WATER_FRICTION = 0.8;
    private static final double WATER_SINK = 0.005;

    private PacketSender() {
    }

    static void send(EntityPhysics body, long key, MovementSolver solver) {
        if (solver.isBoxClear(body.getBoundingBox())) {
            body.velX *= WATER_FRICTION;
            body.velY = body.velY * WATER_FRICTION - WATER_SINK;
            body.velZ *= WATER_FRICTION;
            return;
        }
        double friction = PhysicsConstants.GROUND_FRICTION;
        if (body.onGround) {
            friction *= solver.interpolate(body.posX, body.posY, body.posZ);
        }
        body.velY = (body.velY - PhysicsConstants.GRAVITY) * PhysicsConstants.DRAG;
        body.velX *= friction;
        body.velZ *= friction;
    }
}
