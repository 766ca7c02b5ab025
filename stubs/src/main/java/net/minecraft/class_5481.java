// Stand-in for the game's ordered text (class_5481).
package net.minecraft;

public interface class_5481 {
    class_5481 field_26385 = new class_5481() {
    };
}
