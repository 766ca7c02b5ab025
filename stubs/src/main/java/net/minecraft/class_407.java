// Stand-in for the game's link confirmation screen (class_407).
package net.minecraft;

import java.net.URI;

public class class_407 {
    public static class_4185.class_4241 method_61037(class_437 parent, URI uri) {
        return button -> class_310.method_1551().method_1507(parent);
    }
}
