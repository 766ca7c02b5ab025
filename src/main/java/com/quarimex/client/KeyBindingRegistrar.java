package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

@Environment(EnvType.CLIENT)
final class KeyBindingRegistrar {
   static void registerAll() {
      KeyBindingHelper.registerKeyBinding(KeyBindings.firstKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.secondKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.thirdKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.fourthKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.fifthKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.sixthKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.seventhKey);
      KeyBindingHelper.registerKeyBinding(KeyBindings.eighthKey);
   }
}
