package com.quarimex.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Builds the prediction of an actor over the lead time: one trail per
 * prediction mode (ModeTable's presets), simulated tick by tick from the
 * actor's newest position and its motion along the trail, all weighted alike.
 */
@Environment(EnvType.CLIENT)
final class DynamicLinker7 {
    private static final double MOVING = 1.0E-3;

    private DynamicLinker7() {
    }

    static Snapshot buildPath(Actor actor, long key, double travelTime, MovementSolver world) {
        long seed = (key ^ 0x3f84d5b5L) & Long.MAX_VALUE;
        TimedPosition newest = actor.getPosition();
        class_243 start = newest.toVec3();
        class_243 velocity = ReflectiveLinker4.computeTargetOffset(actor, 1, key ^ 0x243f6a88L).method_1020(start);
        class_742 player = actor.getPlayer();
        BodyDimensions body = player == null ? BodyDimensions.STANDARD : PlayerSnapshots.buildSnapshot(player, newest.timestamp(), start, world);
        int segments = Math.max(0, (int) Math.ceil(travelTime));

        boolean moving = velocity.method_37268() > MOVING * MOVING;
        int heading = moving ? headingOf(velocity) : Math.round(actor.getYaw());
        int forward = moving ? 1 : 0;
        boolean sprinting = body.fireImmune();
        boolean sneaking = body.isSneaking();
        class_310 client = class_310.method_1551();
        class_243 toViewer = client.field_1724 == null ? null : client.field_1724.method_73189().method_1020(start);
        int towardViewer = toViewer == null ? heading : headingOf(toViewer);

        ActionType[] modes = ModeTable.buildPresets(key ^ 0x13198a2eL);
        double weight = 1.0 / modes.length;
        List<PathSampler> samples = new ArrayList<>(modes.length);
        DecaySeries held = new DecaySeries(1.0, 0.0);
        DecaySeries fading = new DecaySeries(1.0, -0.1);
        for (ActionType mode : modes) {
            EntityPhysics motion = new EntityPhysics(start.field_1352, start.field_1351, start.field_1350,
                    velocity.field_1352, velocity.field_1351, velocity.field_1350, newest.isOnGround());
            IntFunction<Pixel> input;
            DecaySeries decay = held;
            switch (mode) {
                case HOLD -> input = tick -> new Pixel(heading, forward, false, sprinting, sneaking);
                case REVERSE -> input = tick -> new Pixel(heading + 180, forward, false, sprinting, sneaking);
                case STOP -> {
                    motion.velX = 0.0;
                    motion.velZ = 0.0;
                    input = tick -> new Pixel(heading, 0, false, false, sneaking);
                }
                case JUMP -> input = tick -> new Pixel(heading, forward, true, sprinting, sneaking);
                case CENTER -> input = tick -> new Pixel(towardViewer, 1, false, sprinting, sneaking);
                case ENGINE -> {
                    decay = fading;
                    input = tick -> new Pixel(heading, forward, false, sprinting, sneaking);
                }
                case CONSTANT -> {
                    samples.add(new PathSampler(mode, weight, linear(start, velocity, segments)));
                    continue;
                }
                case LATEST -> {
                    class_243[] points = new class_243[segments + 1];
                    for (int i = 0; i <= segments; i++) {
                        points[i] = ReflectiveLinker4.computeTargetOffset(actor, i, key ^ 0x243f6a88L);
                    }
                    samples.add(new PathSampler(mode, weight, points));
                    continue;
                }
                default -> input = tick -> new Pixel(heading, 0, false, false, sneaking);
            }
            samples.add(DynamicLinker8.buildTrail(mode, weight, seed, motion, body, decay, segments, world, input));
        }
        return new Snapshot(samples, body.getEyeHeight(), body.height());
    }

    // The yaw (degrees) of a horizontal direction.
    private static int headingOf(class_243 direction) {
        return (int) Math.round(VecUtil.traceBetween(class_243.field_1353, direction).getOffsetX());
    }

    // Straight-line motion at a constant velocity.
    private static class_243[] linear(class_243 start, class_243 velocity, int segments) {
        class_243[] points = new class_243[segments + 1];
        for (int i = 0; i <= segments; i++) {
            points[i] = start.method_1019(velocity.method_1021(i));
        }
        return points;
    }
}
