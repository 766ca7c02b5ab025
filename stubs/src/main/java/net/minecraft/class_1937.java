// Stand-in for Minecraft's World (class_1937): holds entities by id and block states by position.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_1937 implements class_1922 {
    private static final class_2680 AIR = new class_2680(class_2246.field_10124);

    public final List<class_1297> entities = new ArrayList<>();
    public final Map<class_2338, class_2680> blocks = new HashMap<>();

    public class_1297 method_8469(int id) {
        for (class_1297 entity : entities) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    public class_3610 method_8316(class_2338 pos) {
        return new class_3610(method_8320(pos).method_51366() ? class_3486.field_15517 : "empty");
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (type.isInstance(entity) && box.method_994(entity.method_5829()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public class_3965 method_17742(class_3959 context) {
        int steps = Math.max(1, (int) Math.ceil(context.start().method_1022(context.end()) * 16.0));
        for (int i = 0; i <= steps; i++) {
            class_243 point = context.start().method_35590(context.end(), (double) i / steps);
            if (!method_8320(class_2338.method_49638(point)).method_26215()) {
                return new class_3965(class_239.class_240.field_1332, point);
            }
        }
        return new class_3965(class_239.class_240.field_1333, context.end());
    }
}
