// Stand-in for the game's entity dimensions (class_4048).
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186) {
    public class_238 method_30757(class_243 pos) {
        double half = comp_2185 / 2.0F;
        return new class_238(pos.field_1352 - half, pos.field_1351, pos.field_1350 - half,
                pos.field_1352 + half, pos.field_1351 + comp_2186, pos.field_1350 + half);
    }
}
