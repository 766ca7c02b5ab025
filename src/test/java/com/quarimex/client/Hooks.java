package com.quarimex.client;

import java.lang.reflect.Method;
import java.util.Arrays;

// Calls a mixin's handler as the woven game method would: the game's arguments, then the callback.
final class Hooks {
    private Hooks() {
    }

    static Object call(Object mixin, String handler, Object... args) throws Exception {
        Method method = Arrays.stream(mixin.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(mixin, args);
    }
}
