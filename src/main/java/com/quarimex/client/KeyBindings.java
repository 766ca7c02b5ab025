package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;

@Environment(EnvType.CLIENT)
final class KeyBindings {
    private static final String CATEGORY = "key.categories.quarimex";
    private static final int UNBOUND = -1;

    static final class_304 firstKey = new class_304("key.quarimex.first", UNBOUND, CATEGORY);
    static final class_304 secondKey = new class_304("key.quarimex.second", UNBOUND, CATEGORY);
    static final class_304 thirdKey = new class_304("key.quarimex.third", UNBOUND, CATEGORY);
    static final class_304 fourthKey = new class_304("key.quarimex.fourth", UNBOUND, CATEGORY);
    static final class_304 fifthKey = new class_304("key.quarimex.fifth", UNBOUND, CATEGORY);
    static final class_304 sixthKey = new class_304("key.quarimex.sixth", UNBOUND, CATEGORY);
    static final class_304 seventhKey = new class_304("key.quarimex.seventh", UNBOUND, CATEGORY);
    static final class_304 eighthKey = new class_304("key.quarimex.eighth", UNBOUND, CATEGORY);

    private KeyBindings() {
    }
}
