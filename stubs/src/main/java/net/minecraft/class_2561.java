// Stand-in for the game's text (class_2561).
package net.minecraft;

import java.util.Optional;

public interface class_2561 {
    /** Receives each styled piece of a text. */
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String text);
    }

    String getString();

    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
