package com.quarimex.client;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
final class FilePaths {
    static final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("quarimex.json");
    static final Path fallbackFile = FabricLoader.getInstance().getConfigDir().resolve("quarimex.json.bak");
}
