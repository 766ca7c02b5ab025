/*
 * Immutable client-side pair of X and Y offsets with a plain getter for each.
 */
package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record Offset2D(double offsetX, double offsetY) {
	public double getOffsetX() {
		return this.offsetX;
	}

	public double getOffsetY() {
		return this.offsetY;
	}
}
