// Stand-in for Minecraft's Entity (class_1297): plain fields for id, position and rotation.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    public int id;
    public UUID uuid = UUID.randomUUID();
    public class_243 pos = class_243.field_1353;
    public float yaw;
    public float pitch;
    public boolean sneaking;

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

    public boolean method_5715() {
        return sneaking;
    }
}
