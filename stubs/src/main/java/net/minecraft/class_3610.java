// Stand-in for the game's fluid state (class_3610).
package net.minecraft;

public record class_3610(String fluid) {
    public boolean method_15767(String tag) {
        return tag.equals(fluid);
    }
}
