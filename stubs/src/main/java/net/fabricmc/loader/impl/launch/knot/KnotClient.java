// Stand-in for the Fabric loader's client launcher and the game it starts: it reads each fabric.mod.json
// on the class path, copies each mixin's methods into its target game class as that class loads (a plain
// merge, not the mixin library's weaving), creates the client entrypoints and calls onInitializeClient,
// then runs a few client ticks over a small world, presses the keys named on the command line, and calls
// the injected handlers where the game's methods would, each with a CallbackInfo (a @ModifyVariable
// handler with its argument alone, whose answer the game carries on with).
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_10017;
import net.minecraft.class_10182;
import net.minecraft.class_10264;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2678;
import net.minecraft.class_2684;
import net.minecraft.class_2707;
import net.minecraft.class_2708;
import net.minecraft.class_2724;
import net.minecraft.class_2743;
import net.minecraft.class_2761;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_2777;
import net.minecraft.class_2923;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_757;
import net.minecraft.class_8143;
import net.minecraft.class_897;
import net.minecraft.class_9779;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class KnotClient {
    private static final List<Class<?>> MIXINS = new ArrayList<>();
    private static final java.util.Map<Class<?>, ClassNode> NODES = new java.util.HashMap<>();

    private KnotClient() {
    }

    /** Arguments: the number of ticks to run, then the keys (1 to 8) to press, one per tick. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = KnotClient.class.getClassLoader();
        if (!loader.getClass().getName().equals(Weaver.class.getName())) {
            ClassLoader weaver = new Weaver(KnotClient.class.getClassLoader());
            Thread.currentThread().setContextClassLoader(weaver);
            weaver.loadClass(KnotClient.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        List<String> keys = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Collections.emptyList();
        for (String mixin : mixinNames(loader)) {
            MIXINS.add(Class.forName(mixin, false, loader));
        }
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = read(url);
            System.out.println("[loader] mod " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ClientModInitializer initializer = (ClientModInitializer) Class.forName(entry.getAsString())
                        .getDeclaredConstructor().newInstance();
                initializer.onInitializeClient();
                System.out.println("[loader] " + entry.getAsString() + " initialised, "
                        + KeyBindingHelper.REGISTERED.size() + " key bindings registered");
            }
        }
        class_310 client = class_310.method_1551();
        class_638 world = new class_638();
        client.field_1687 = world;
        class_746 self = player(new class_746(), 1, "Self", new class_243(0.0, 64.0, 0.0));
        client.field_1724 = self;
        class_742 other = player(new class_742(), 2, "Other", new class_243(0.0, 64.0, 6.0));
        world.entities.add(self);
        world.entities.add(other);
        inject(class_310.class, "method_1514", client);
        inject(class_634.class, "method_11120", new class_2678());
        class_6880<class_3414> sound = new class_6880<>(new class_3414(new class_2960("minecraft", "entity.player.hurt")));
        class_243 velocity = new class_243(0.1, 0.0, 0.0);
        for (int tick = 0; tick < ticks; tick++) {
            if (tick < keys.size()) {
                KeyBindingHelper.REGISTERED.get(Integer.parseInt(keys.get(tick)) - 1).press();
            }
            System.out.println("[game] tick " + tick);
            run("end of tick", () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
            inject(class_757.class, "method_3190", 1.0F);
            inject(class_897.class, "method_62354", other, new class_10017(), 1.0F);
            inject(class_310.class, "method_27022", other);
            inject(class_329.class, "method_1753", new class_332(), new class_9779());
            inject(net.minecraft.class_12155.class, "method_75432", other, 1.0F, false);
            inject(class_310.class, "method_1536");
            class_2761 time = new class_2761(tick * 20L);
            inject(net.minecraft.class_11980.class, "method_74448", new net.minecraft.class_2547() { }, time);
            inject(class_634.class, "method_11079", time);
            other.prevPos = other.pos;
            other.pos = other.pos.method_1019(velocity);
            other.velocity = velocity;
            inject(class_634.class, "method_11155", new class_2684(other.id, other.yaw, false, true, true));
            inject(class_634.class, "method_64553", new class_10264(other.id, new class_10182(other.pos, velocity, other.yaw, other.pitch), true));
            inject(class_634.class, "method_11086", new class_2777(other.id, false));
            inject(class_634.class, "method_11132", new class_2743(other.id, velocity));
            inject(class_634.class, "method_49034", new class_8143(other.id));
            inject(class_634.class, "method_12666", new class_2923(4));
            inject(class_634.class, "method_11146", new class_2767(sound, other.method_23317(), other.method_23318(), other.method_23321()));
            inject(class_634.class, "method_11125", new class_2765(sound, other.id));
            Object[] position = {new class_2708(tick, new class_10182(self.pos, class_243.field_1353, self.yaw, self.pitch), Set.of())};
            inject(class_634.class, "method_11157", position);
            self.pos = ((class_2708) position[0]).comp_3228().comp_3148();
            inject(class_634.class, "method_11092", new class_2707());
            inject(class_310.class, "method_1590", false);
            inject(class_310.class, "method_1583");
        }
        inject(class_634.class, "method_11117", new class_2724());
    }

    private static <T extends class_742> T player(T player, int id, String name, class_243 pos) {
        player.id = id;
        player.profile = new GameProfile(UUID.randomUUID(), name);
        player.pos = pos;
        player.prevPos = pos;
        player.world = class_310.method_1551().field_1687;
        return player;
    }

    /**
     * Calls each mixin handler injected into the target's method, as the woven game method would; a
     * {@code @ModifyVariable} handler's answer takes the place of the first argument.
     */
    public static List<CallbackInfo> inject(Class<?> target, String method, Object... args) {
        List<CallbackInfo> infos = new ArrayList<>();
        for (Class<?> mixin : MIXINS) {
            ClassNode node = NODES.computeIfAbsent(mixin, m -> read(m.getClassLoader(), m.getName()));
            if (!values(node.invisibleAnnotations, "Mixin", "value").contains(Type.getType(target))) {
                continue;
            }
            for (MethodNode handlerNode : node.methods) {
                List<AnnotationNode> annotations = both(handlerNode.visibleAnnotations, handlerNode.invisibleAnnotations);
                boolean cancellable = values(annotations, "Inject", "cancellable").contains(true);
                boolean modifies = values(annotations, "ModifyVariable", "method").contains(method);
                if (!modifies && !values(annotations, "Inject", "method").contains(method)) {
                    continue;
                }
                Method handler = Arrays.stream(target.getDeclaredMethods())
                        .filter(m -> m.getName().equals(handlerNode.name) && Type.getMethodDescriptor(m).equals(handlerNode.desc))
                        .findFirst().orElseThrow();
                Class<?>[] types = handler.getParameterTypes();
                Object[] values = Arrays.copyOf(args, types.length);
                CallbackInfo info = CallbackInfoReturnable.class.equals(types[types.length - 1])
                        ? new CallbackInfoReturnable<>(method, cancellable)
                        : new CallbackInfo(method, cancellable);
                if (!modifies) {
                    values[types.length - 1] = info;
                }
                handler.setAccessible(true);
                run(mixin.getSimpleName() + "." + handler.getName(), () -> {
                    try {
                        Object answer = handler.invoke(java.lang.reflect.Modifier.isStatic(handler.getModifiers()) ? null
                                : target == class_310.class ? class_310.method_1551() : target.getDeclaredConstructor().newInstance(), values);
                        if (modifies && answer != args[0]) {
                            System.out.println("[game] " + mixin.getSimpleName() + "." + handler.getName() + " answered " + answer);
                            args[0] = answer;
                        }
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                if (info.isCancelled() || info instanceof CallbackInfoReturnable<?> r && r.getReturnValue() != null) {
                    System.out.println("[game] " + mixin.getSimpleName() + "." + handler.getName() + (info.isCancelled()
                            ? " cancelled " + method : " answered " + ((CallbackInfoReturnable<?>) info).getReturnValue()));
                }
                infos.add(info);
            }
        }
        return infos;
    }

    private static List<AnnotationNode> both(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>(visible == null ? List.of() : visible);
        all.addAll(invisible == null ? List.of() : invisible);
        return all;
    }

    /** The values of one element of a class-retained annotation, flattened. */
    private static List<Object> values(List<AnnotationNode> annotations, String annotation, String element) {
        List<Object> found = new ArrayList<>();
        for (AnnotationNode node : annotations == null ? List.<AnnotationNode>of() : annotations) {
            for (int i = 0; node.desc.endsWith("/" + annotation + ";") && node.values != null && i < node.values.size(); i += 2) {
                if (node.values.get(i).equals(element)) {
                    Object value = node.values.get(i + 1);
                    found.addAll(value instanceof List<?> list ? list : List.of(value));
                }
            }
        }
        return found;
    }

    private static ClassNode read(ClassLoader loader, String name) {
        ClassNode node = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(node, 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return node;
    }

    /** Loads the game and the mods itself, copying every mixin's members into the game class it targets. */
    private static final class Weaver extends URLClassLoader {
        private final List<String> mixins;

        Weaver(ClassLoader launcher) throws java.io.IOException {
            super(launcher instanceof URLClassLoader urls ? urls.getURLs() : Arrays.stream(
                    System.getProperty("java.class.path").split(File.pathSeparator)).map(KnotClient::url).toArray(URL[]::new),
                    ClassLoader.getPlatformClassLoader());
            mixins = mixinNames(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            if (!name.startsWith("net.minecraft.") || getResource(name.replace('.', '/') + ".class") == null) {
                return super.findClass(name);
            }
            ClassNode target = read(this, name);
            for (String mixin : mixins) {
                ClassNode node = read(this, mixin);
                if (!values(node.invisibleAnnotations, "Mixin", "value").contains(Type.getObjectType(target.name))) {
                    continue;
                }
                ClassNode merged = new ClassNode();
                node.accept(new ClassRemapper(merged, new SimpleRemapper(node.name, target.name)));
                for (MethodNode method : merged.methods) {
                    if (!method.name.equals("<init>")) {
                        target.methods.add(method);
                    }
                }
                for (FieldNode field : merged.fields) {
                    target.fields.add(field);
                }
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            byte[] bytes = writer.toByteArray();
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** The mixin classes that the mods' mixin configs list. */
    private static List<String> mixinNames(ClassLoader loader) throws java.io.IOException {
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            for (JsonElement config : read(url).getAsJsonArray("mixins")) {
                String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                JsonObject list = read(loader.getResource(name));
                for (String side : new String[] {"mixins", "client"}) {
                    for (JsonElement mixin : list.has(side) ? list.getAsJsonArray(side) : new com.google.gson.JsonArray()) {
                        names.add(list.get("package").getAsString() + "." + mixin.getAsString());
                    }
                }
            }
        }
        return names;
    }

    private static URL url(String path) {
        try {
            return new File(path).toURI().toURL();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void run(String what, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException | Error e) {
            System.out.println("[game] " + what + " threw " + e);
        }
    }

    private static JsonObject read(URL url) throws java.io.IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
