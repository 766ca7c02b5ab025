// Stand-in for the game's entity move packet (class_2684).
package net.minecraft;

public record class_2684(int id, float yaw, boolean rotate, boolean onGround, boolean positionChanged)
        implements class_2596<class_2547> {
    public class_1297 method_11645(class_1937 world) {
        return world.method_8469(id);
    }

    public float method_11649() {
        return yaw;
    }

    public boolean method_11652() {
        return rotate;
    }

    public boolean method_11653() {
        return onGround;
    }

    public boolean method_22826() {
        return positionChanged;
    }
}
