// Stand-in for the game's play network handler: keeps the list entries and the packets sent (class_634).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    public final Map<UUID, class_640> entries = new HashMap<>();
    public final List<class_2596<?>> sent = new ArrayList<>();

    public class_640 method_2871(UUID id) {
        return entries.get(id);
    }

    public void method_52787(class_2596<?> packet) {
        sent.add(packet);
    }
}
