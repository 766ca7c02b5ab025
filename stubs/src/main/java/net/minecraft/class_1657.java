// Stand-in for Minecraft's PlayerEntity (class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1297 {
    public GameProfile profile = new GameProfile(uuid, "Player");
    public boolean spectator;
    public class_1799 mainHand = class_1799.field_8037;

    public GameProfile method_7334() {
        return profile;
    }

    public boolean method_7325() {
        return spectator;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }
}
