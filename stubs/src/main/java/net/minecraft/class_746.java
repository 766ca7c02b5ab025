// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player; chat lines go to standard output.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_742 {
    public final List<class_2561> messages = new ArrayList<>();

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }
}
