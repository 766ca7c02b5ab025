// Stand-in for the game's player list entry (class_640).
package net.minecraft;

public class class_640 {
    public int latency;

    public int method_2959() {
        return latency;
    }
}
