// Stand-in for the game's block (class_2248).
package net.minecraft;

public class class_2248 {
    public float slipperiness = 0.6F;
    public float velocityMultiplier = 1.0F;
    public float jumpVelocityMultiplier = 1.0F;

    public float method_23349() {
        return velocityMultiplier;
    }

    public float method_9499() {
        return slipperiness;
    }

    public float method_23350() {
        return jumpVelocityMultiplier;
    }
}
