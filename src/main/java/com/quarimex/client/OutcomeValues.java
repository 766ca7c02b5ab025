package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class OutcomeValues {
    /** Returns every outcome value. */
    static Outcome[] allOutcomes() {
        return new Outcome[]{
            Outcome.HIT,
            Outcome.DAMAGED,
            Outcome.MISS,
            Outcome.NOT_FIRED
        };
    }
}
