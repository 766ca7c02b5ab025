package com.quarimex.client;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class AimConfig {
    static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static volatile AimConfig loaded;

    public boolean enabled;
    public boolean visible;
    public int index = -1;
    public float width = 1.0F;
    public boolean recent;
    public boolean skipNeutral;
    public boolean useBox;
    public double smoothing = 0.5;
    public double bias;
    public double interval;
    public List<String> listA = new ArrayList<>();
    public List<String> listB = new ArrayList<>();
    public List<String> listC = new ArrayList<>();
    public List<String> listD = new ArrayList<>();
    public List<String> listE = new ArrayList<>();

    // The config read by ResourceLoader, loaded on first use.
    public static AimConfig get(long key) {
        AimConfig config = loaded;
        if (config == null) {
            synchronized (AimConfig.class) {
                config = loaded;
                if (config == null) {
                    config = ResourceLoader.loadConfig(key);
                    loaded = config;
                }
            }
        }
        return config;
    }
}
