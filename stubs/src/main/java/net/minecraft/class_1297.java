// Stand-in for Minecraft's Entity (class_1297): plain fields for id, position and rotation.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_1297 {
    public int id;
    public UUID uuid = UUID.randomUUID();
    public class_243 pos = class_243.field_1353;
    public float yaw;
    public float pitch;
    public boolean sneaking;
    public boolean onGround;
    public class_243 prevPos = class_243.field_1353;
    public class_243 velocity = class_243.field_1353;
    public class_4048 dimensions = new class_4048(0.6F, 1.8F);
    public float eyeHeight = 1.62F;
    public boolean alive = true;
    public boolean invisible;
    public boolean sprinting;
    public boolean swimming;
    public boolean touchingWater;
    public boolean movementOwned;
    public class_1937 world;
    public class_1297 vehicle;
    public class_2561 customName;
    public class_268 team;
    public final List<class_1297> passengers = new ArrayList<>();
    public final Map<String, Double> attributes = new HashMap<>();

    /** The motion the game last applied to this entity. */
    public record class_10185(class_243 method_66265) {
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_243 method_73189() {
        return pos;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public boolean method_24828() {
        return onGround;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public double method_23317() {
        return pos.field_1352;
    }

    public double method_23318() {
        return pos.field_1351;
    }

    public double method_23321() {
        return pos.field_1350;
    }

    public class_243 method_30950(float tickDelta) {
        return prevPos.method_35590(pos, tickDelta);
    }

    public class_243 method_33571() {
        return pos.method_1031(0.0, eyeHeight, 0.0);
    }

    public class_238 method_5829() {
        return dimensions.method_30757(pos);
    }

    public class_10185 method_66233() {
        return new class_10185(velocity);
    }

    public boolean method_66245() {
        return movementOwned;
    }

    public boolean method_5805() {
        return alive;
    }

    public boolean method_5767() {
        return invisible;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public boolean method_5681() {
        return swimming;
    }

    public boolean method_5799() {
        return touchingWater;
    }

    public boolean method_18276() {
        return sneaking;
    }

    public class_4050 method_18376() {
        return sneaking ? class_4050.field_18081 : class_4050.field_18076;
    }

    public class_4048 method_18377(class_4050 pose) {
        return dimensions;
    }

    public double method_45325(String attribute) {
        return attributes.getOrDefault(attribute, 0.1);
    }

    public class_1937 method_73183() {
        return world;
    }

    public class_1297 method_5668() {
        return vehicle == null ? this : vehicle.method_5668();
    }

    public List<class_1297> method_5685() {
        return passengers;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(String.valueOf(id));
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    public class_2561 method_5797() {
        return customName;
    }

    public class_268 method_5781() {
        return team;
    }

    public double method_5649(double x, double y, double z) {
        return pos.method_1028(x, y, z);
    }

    public double method_5858(class_1297 other) {
        return pos.method_1025(other.pos);
    }

    public float method_5739(class_1297 other) {
        return (float) pos.method_1022(other.pos);
    }

    public class_243 method_5828(float tickDelta) {
        double yawRad = Math.toRadians(-yaw) - Math.PI;
        double pitchRad = Math.toRadians(-pitch);
        double cos = -Math.cos(pitchRad);
        return new class_243(Math.sin(yawRad) * cos, Math.sin(pitchRad), Math.cos(yawRad) * cos);
    }

    /** The game's movement clipping; this stand-in has no block shapes, so movement passes unchanged. */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 world, List<?> shapes) {
        return movement;
    }
}
