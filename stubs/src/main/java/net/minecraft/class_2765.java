// Stand-in for the game's entity sound packet (class_2765).
package net.minecraft;

public record class_2765(class_6880<class_3414> sound, int entityId) implements class_2596<class_2547> {
    public class_6880<class_3414> method_11882() {
        return sound;
    }

    public int method_11883() {
        return entityId;
    }
}
