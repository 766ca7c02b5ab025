// Stand-in for the game's item stack (class_1799).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799("");

    private final String name;
    public final Map<Object, Object> components = new HashMap<>();

    public class_1799(String name) {
        this.name = name;
    }

    public class_1792 item = new class_1792();

    public class_1792 method_7909() {
        return item;
    }

    public boolean method_7960() {
        return name.isEmpty();
    }

    public class_2561 method_7964() {
        return class_2561.method_43470(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(Object type) {
        return (T) components.get(type);
    }
}
