// Stand-in for the game's team (class_268).
package net.minecraft;

public class class_268 {
    public class_2561 displayName = class_2561.method_43470("");
    public class_2561 prefix = class_2561.method_43470("");
    public class_2561 suffix = class_2561.method_43470("");
    public class_124 color;

    public class_2561 method_1140() {
        return displayName;
    }

    public class_2561 method_1144() {
        return prefix;
    }

    public class_2561 method_1136() {
        return suffix;
    }

    public class_124 method_1202() {
        return color;
    }
}
