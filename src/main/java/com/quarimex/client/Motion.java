/*
 * Immutable client-side value holding a 2D position, a 3D velocity, a mass and a radius, with
 * getters for the three velocity components.
 */
package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record Motion(double positionX, double positionY, double velocityX, double velocityY, double velocityZ, double mass, double radius) {
	public double getVelocityX() {
		return this.velocityX;
	}

	public double getVelocityY() {
		return this.velocityY;
	}

	public double getVelocityZ() {
		return this.velocityZ;
	}
}
