package com.quarimex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import org.junit.jupiter.api.Test;

class QuarimexClientTest {
    @Test
    void startRegistersTheEightKeyBindings() {
        KeyBindingHelper.REGISTERED.clear();
        new QuarimexClient().onInitializeClient();
        List<class_304> keys = KeyBindingHelper.REGISTERED;
        assertEquals(8, keys.size());
        assertTrue(keys.contains(KeyBindings.firstKey));
        assertTrue(keys.contains(KeyBindings.eighthKey));
    }
}
