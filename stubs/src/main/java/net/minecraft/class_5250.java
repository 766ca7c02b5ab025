// Stand-in for the game's mutable text: a literal with a style and appended siblings (class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;
    public final List<class_2561> siblings = new ArrayList<>();

    public class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = new class_2583(class_5251.method_27718(formatting));
        return this;
    }

    public class_5250 method_54663(int rgb) {
        style = new class_2583(new class_5251(rgb));
        return this;
    }

    @Override
    public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        Optional<T> own = visitor.accept(style.method_10973() == null ? parent : style, text);
        if (own.isPresent()) {
            return own;
        }
        for (class_2561 sibling : siblings) {
            Optional<T> found = sibling.method_27658(visitor, style);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }
}
