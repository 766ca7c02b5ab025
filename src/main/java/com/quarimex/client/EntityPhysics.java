package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;

@Environment(value=EnvType.CLIENT)
public final class EntityPhysics {
    public double posX;
    public double posY;
    public double posZ;
    public double velX;
    public double velY;
    public double velZ;
    public double width = 0.3;
    public double height = 1.8;
    public boolean onGround;

    public EntityPhysics(double posX, double posY, double posZ, double velX, double velY, double velZ, boolean onGround) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
        this.onGround = onGround;
    }

    public EntityPhysics copy() {
        EntityPhysics sim = new EntityPhysics(this.posX, this.posY, this.posZ, this.velX, this.velY, this.velZ, this.onGround);
        sim.width = this.width;
        sim.height = this.height;
        return sim;
    }

    public class_243 getPos() {
        return new class_243(this.posX, this.posY, this.posZ);
    }

    public class_238 getBoundingBox() {
        return new class_238(this.posX - this.width, this.posY, this.posZ - this.width, this.posX + this.width, this.posY + this.height, this.posZ + this.width);
    }
}
