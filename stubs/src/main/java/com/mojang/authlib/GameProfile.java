// Stand-in for the game's account profile (com.mojang.authlib.GameProfile).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
