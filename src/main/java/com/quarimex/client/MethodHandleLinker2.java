package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2684;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class MethodHandleLinker2 {
    private static final Object[] objectCache = new Object[4];

    private static final String[] stringCache = new String[4];

    static {
        initTables();
    }

    static void sendPlayerUpdate(class_2684 packet, long originalSeed) {
        int uuidMsb = (int) ((originalSeed ^ 0x558c1a91db5cL) >>> 32);
        int uuidLsb = (int) ((originalSeed ^ 0x558c1a91db5cL) << 32 >>> 32);
        int worldHashSignHigh = (int) ((originalSeed ^ 0x7c233b24d883L) >>> 32);
        int worldHashSignLow = (int) ((originalSeed ^ 0x7c233b24d883L) << 32 >>> 48);
        int worldHashMagnLow = (int) ((originalSeed ^ 0x7c233b24d883L) << 48 >>> 48);
        long clockMix = originalSeed ^ 0x4f1c7be36524L;
        long updateMix = originalSeed ^ 0x1a647d7497bL;
        int slot = invokeSlot(6794518520371290281L, originalSeed);
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }
        long revision = PacketClock.stamp(clockMix, packet);
        class_742 credential = ClientRegistry.asPlayer(worldHashSignHigh, worldHashSignLow, packet.method_11645(world), worldHashMagnLow);
        if (slot == 0 && credential == null) {
            return;
        }
        class_742 player = credential;
        Actor actor = ClientRegistry.actorFor(uuidMsb, uuidLsb, player);
        boolean positionChanged = packet.method_22826();
        if (originalSeed > 0L && slot == 0) {
            if (positionChanged) {
                float tickDelta = (packet.method_11652() || slot != 0) ? packet.method_11649() : actor.getYaw();
                ClientRegistry.handleMove(credential, actor, revision, player.method_43389().method_60933(), packet.method_11653(), tickDelta, updateMix);
            } else if (packet.method_11652()) {
                actor.setYaw(packet.method_11649());
            }
        } else if (positionChanged) {
            actor.setYaw(packet.method_11649());
        }
    }

    // Decodes the string held in the slot selected by the key, at most once, and returns the slot.
    private static int decodeStringSlot(long encoded, long seed) {
        long mix = encoded ^ (seed << 48 | seed);
        int slot = (int) (mix >>> 46 & 0xFFFFFFFFFFFFFFFFL);
        if (stringCache[slot] != null)
            return slot;
        if (objectCache[slot] instanceof String) {
            int key;
            switch ((int) (mix >>> 42 & 0xFFFFFFFFFFFFFFFFL) & 0x3F) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 56;
                    break;
                case 4:
                    key = 29;
                    break;
                case 5:
                    key = 47;
                    break;
                case 6:
                    key = 58;
                    break;
                case 7:
                    key = 53;
                    break;
                case 8:
                    key = 7;
                    break;
                case 9:
                    key = 13;
                    break;
                case 10:
                    key = 0;
                    break;
                case 11:
                    key = 48;
                    break;
                case 12:
                    key = 46;
                    break;
                case 13:
                    key = 43;
                    break;
                case 14:
                    key = 50;
                    break;
                case 15:
                    key = 61;
                    break;
                case 16:
                    key = 54;
                    break;
                case 17:
                    key = 6;
                    break;
                case 18:
                    key = 22;
                    break;
                case 19:
                    key = 15;
                    break;
                case 20:
                    key = 20;
                    break;
                case 21:
                    key = 35;
                    break;
                case 22:
                    key = 17;
                    break;
                case 23:
                    key = 62;
                    break;
                case 24:
                    key = 1;
                    break;
                case 25:
                    key = 9;
                    break;
                case 26:
                    key = 21;
                    break;
                case 27:
                    key = 24;
                    break;
                case 28:
                    key = 34;
                    break;
                case 29:
                    key = 16;
                    break;
                case 30:
                    key = 31;
                    break;
                case 31:
                    key = 14;
                    break;
                case 32:
                    key = 8;
                    break;
                case 33:
                    key = 2;
                    break;
                case 34:
                    key = 27;
                    break;
                case 35:
                    key = 11;
                    break;
                case 36:
                    key = 12;
                    break;
                case 37:
                    key = 51;
                    break;
                case 38:
                    key = 37;
                    break;
                case 39:
                    key = 63;
                    break;
                case 40:
                    key = 26;
                    break;
                case 41:
                    key = 10;
                    break;
                case 42:
                    key = 44;
                    break;
                case 43:
                    key = 55;
                    break;
                case 44:
                    key = 40;
                    break;
                case 45:
                    key = 41;
                    break;
                case 46:
                    key = 39;
                    break;
                case 47:
                    key = 25;
                    break;
                case 48:
                    key = 52;
                    break;
                case 49:
                    key = 32;
                    break;
                case 50:
                    key = 45;
                    break;
                case 51:
                    key = 57;
                    break;
                case 52:
                    key = 42;
                    break;
                case 53:
                    key = 59;
                    break;
                case 54:
                    key = 33;
                    break;
                case 55:
                    key = 38;
                    break;
                case 56:
                    key = 28;
                    break;
                case 57:
                    key = 49;
                    break;
                case 58:
                    key = 5;
                    break;
                case 59:
                    key = 60;
                    break;
                case 60:
                    key = 36;
                    break;
                case 61:
                    key = 4;
                    break;
                case 62:
                    key = 23;
                    break;
                default:
                    key = 19;
                    break;
            }
            int finalKey = key;
            int[] tokens = new int[6];
            for (int i = 0; i < tokens.length; i++) {
                int token = (int) (mix >>> 7 * (5 - i) & 0x7FL) - finalKey;
                if (token < 0)
                    token += 128;
                tokens[i] = token;
            }
            char[] chars = ((String) objectCache[slot]).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int token = tokens[j % tokens.length];
                if (token == 0)
                    break;
                chars[j] = (char) (chars[j] ^ token);
            }
            stringCache[slot] = new String(chars);
        }
        return slot;
    }

    private static void initTables() {
        objectCache[0] = "";
        objectCache[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
    }

    private static Class resolveClass(long encoded, long seed) {
        Class resolved = null;
        int slot = decodeStringSlot(encoded, seed);
        Object cached = objectCache[slot];
        try {
            if (cached instanceof String) {
                resolved = Class.forName(stringCache[slot]);
                objectCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) cached;
        return resolved;
    }

    private static Field findField(Class declaringClass, String name, Class type) {
        Field ret = null;
        for (Field f : declaringClass.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                ret = f;
                break;
            }
        }
        return ret;
    }

    private static Field findFieldRecursive(Class declaringClass, String name, Class type) {
        Field f = findField(declaringClass, name, type);
        if (f != null)
            return f;
        Class[] intf = declaringClass.getInterfaces();
        if (intf != null) {
            for (int i = 0; i < intf.length; i++) {
                f = findFieldRecursive(intf[i], name, type);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    // The decoded entry reads "class\bname\btype", with classes given as base-36 slot keys.
    private static Field resolveField(long encoded, long seed) {
        int slot = decodeStringSlot(encoded, seed);
        Object cached = objectCache[slot];
        Field ret = null;
        if (cached instanceof String) {
            String str = stringCache[slot];
            int pos0 = 0;
            int pos1 = str.indexOf('\b');
            String classSymbolicName = str.substring(pos0, pos1);
            Class<?> declaringClass = resolveClass(Long.parseLong(classSymbolicName, 36), 0L);
            pos0 = pos1 + 1;
            pos1 = str.indexOf('\b', pos0);
            String name = str.substring(pos0, pos1);
            pos0 = pos1 + 1;
            String typeSymbolicName = str.substring(pos0);
            Class<?> type = resolveClass(Long.parseLong(typeSymbolicName, 36), 0L);
            Class c = declaringClass;
            do {
                ret = findField(c, name, type);
                if (ret != null) {
                    objectCache[slot] = ret;
                    break;
                }
                Class[] intf = c.getInterfaces();
                if (intf != null) {
                    for (int i = 0; i < intf.length; i++) {
                        ret = findFieldRecursive(intf[i], name, type);
                        if (ret != null) {
                            objectCache[slot] = ret;
                            break;
                        }
                    }
                    if (ret != null)
                        break;
                }
                if (!c.getName().equals("java.lang.Object")) {
                    c = c.getSuperclass();
                    if (c == null)
                        c = resolveClass(201768966093401L, 0L);
                } else {
                    String str2 = declaringClass.getName();
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(str2).append(' ');
                    sb.append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
            } while (true);
        } else {
            ret = (Field) cached;
        }
        return ret;
    }

    private static Method findMethod(Class declaringClass, String name, Class returnType, int numParameters, Class[] parameterTypes) {
        Method ret = null;
        main: for (Method m : declaringClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] parameterTypes1 = m.getParameterTypes();
                if (parameterTypes1.length == numParameters) {
                    for (int i = 0; i < numParameters; i++) {
                        if (parameterTypes1[i] != parameterTypes[i])
                            continue main;
                    }
                    ret = m;
                    break;
                }
                continue;
            }
        }
        return ret;
    }

    private static Method findMethodRecursive(Class declaringClass, String name, Class returnType, int numParameters, Class[] parameterTypes) {
        Method m = findMethod(declaringClass, name, returnType, numParameters, parameterTypes);
        if (m != null)
            return m;
        Class[] intf = declaringClass.getInterfaces();
        if (intf != null) {
            for (int i = 0; i < intf.length; i++) {
                m = findMethodRecursive(intf[i], name, returnType, numParameters, parameterTypes);
                if (m != null)
                    return m;
            }
        }
        return null;
    }

    // The decoded entry reads "class\bname\bparam\b...\breturn\b"; the last type is the return type.
    private static Method resolveMethod(long encoded, long seed) {
        int slot = decodeStringSlot(encoded, seed);
        Object cached = objectCache[slot];
        Method ret = null;
        if (cached instanceof String) {
            String str = stringCache[slot];
            int pos0 = 0;
            int pos1 = str.indexOf('\b');
            String classSymbolicName = str.substring(pos0, pos1);
            Class<?> declaringClass = resolveClass(Long.parseLong(classSymbolicName, 36), 0L);
            pos1 = str.indexOf('\b', pos0 = pos1 + 1);
            String name = str.substring(pos0, pos1);
            int numHandlePathElements = -1;
            int nextPos;
            while (true) {
                numHandlePathElements++;
                if ((nextPos = str.indexOf('\b', pos1 + 1)) <= -1)
                    break;
                pos1 = nextPos;
            }
            int numParameters = numHandlePathElements - 1;
            Class[] parameterTypes = new Class[numParameters];
            pos1 = nextPos = pos0 + name.length() + 1;
            Class<?> returnType = null;
            for (int i = 0; i < numHandlePathElements; i++) {
                pos1 = str.indexOf('\b', nextPos);
                String returnTypeSymbolicName = str.substring(nextPos, pos1);
                Class<?> type = resolveClass(Long.parseLong(returnTypeSymbolicName, 36), 0L);
                if (i == numHandlePathElements - 1) {
                    returnType = type;
                } else {
                    parameterTypes[i] = type;
                }
                nextPos = pos1 + 1;
            }
            Class c = declaringClass;
            while (true) {
                ret = findMethod(c, name, returnType, numParameters, parameterTypes);
                if (ret != null) {
                    objectCache[slot] = ret;
                    break;
                }
                if (!c.getName().equals("java.lang.Object")) {
                    c = c.getSuperclass();
                    if (c == null) {
                        c = resolveClass(201768966093401L, 0L);
                        break;
                    }
                    continue;
                }
                break;
            }
            boolean wasFound = (ret != null);
            if (!wasFound) {
                c = declaringClass;
                while (true) {
                    Class[] intf = c.getInterfaces();
                    if (intf != null) {
                        for (int j = 0; j < intf.length; j++) {
                            ret = findMethodRecursive(intf[j], name, returnType, numParameters, parameterTypes);
                            if (ret != null) {
                                objectCache[slot] = ret;
                                wasFound = true;
                                break;
                            }
                        }
                        if (wasFound)
                            break;
                    }
                    if (!c.getName().equals("java.lang.Object")) {
                        c = c.getSuperclass();
                        if (c == null)
                            c = resolveClass(201768966093401L, 0L);
                        continue;
                    }
                    String str2 = declaringClass.getName();
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(str2).append(' ');
                    sb.append(returnType.getName()).append(' ').append(name).append('(');
                    for (int j = 0; j < numParameters; j++) {
                        sb.append(parameterTypes[j].getName());
                        if (j + 1 < numParameters)
                            sb.append(", ");
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
            }
        } else {
            ret = (Method) cached;
        }
        return ret;
    }

    // The first character of the reference selects the handle kind: field getter/setter, static
    // getter/setter, virtual, static or special method.
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String symbolicRef, MethodType methodType, long encoded, long seed) {
        char kind = symbolicRef.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == '\u00d5' || kind == '\u00cf' || kind == '\u00c4' || kind == 'B') {
                field = resolveField(encoded, seed);
                Class<?> c = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00d5')
                    handle = caller.findGetter(c, fieldName, fieldType);
                else if (kind == '\u00cf') {
                    handle = caller.findSetter(c, fieldName, fieldType);
                } else if (kind == '\u00c4') {
                    handle = caller.findStaticGetter(c, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(c, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(encoded, seed);
                Class<?> c = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType resolvedMethodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'V') {
                    handle = caller.findVirtual(c, methodName, resolvedMethodType);
                } else if (kind == 'e') {
                    handle = caller.findStatic(c, methodName, resolvedMethodType);
                } else {
                    handle = caller.findSpecial(c, methodName, resolvedMethodType, c);
                }
            }
            // The two trailing long key arguments are not passed on to the target.
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 2, new Class[] { long.class, long.class });
            return handle;
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            String str1 = (field != null) ? field.toString() : ((method != null) ? method.toString() : " null ");
            b.append(e.getClass().getName()).append(" : ").append(str1).append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite callSite, String symbolicRef, MethodType methodType, Object[] args) throws Throwable {
        long encoded = ((Long) args[args.length - 2]).longValue();
        long seed = ((Long) args[args.length - 1]).longValue();
        MethodHandle handle = createHandle(caller, callSite, symbolicRef, methodType, encoded, seed);
        callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
        MethodHandle wrappedHandle = handle.asSpreader(Object[].class, args.length);
        return wrappedHandle.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String symbolicRef, MethodType methodType) {
        MethodHandle wrappedHandle;
        MethodHandle handle;
        MutableCallSite callsite = new MutableCallSite(methodType);
        try {
            handle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { caller, callsite, symbolicRef, methodType });
            wrappedHandle = MethodHandles.explicitCastArguments(handle, methodType);
            callsite.setTarget(wrappedHandle);
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append("").append(" : ").append(symbolicRef).append(" : ").append(methodType.toString());
            throw new RuntimeException(b.toString(), e);
        }
        return callsite;
    }

    private static int invokeSlot(long encoded, long seed) {
        LinkCell link = LinkCell.cells.get(0);
        if (link == null)
            try {
                link = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", slotType() }), null);
            } catch (LinkageError site) {
                link = LinkCell.keep(0, null, site);
            }
        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable thrown) {
            throw LinkCell.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell link = LinkCell.cells.get(1);
        if (link == null)
            try {
                link = LinkCell.keep(1, MethodHandles.lookup().findStatic(MethodHandleLinker2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException bindingFailure) {
                link = LinkCell.keep(1, null, LinkCell.failure(bindingFailure));
            } catch (LinkageError bindingFailure) {
                link = LinkCell.keep(1, null, bindingFailure);
            }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType slotType() {
        return MethodType.methodType(int.class, new Class[] { long.class, long.class });
    }

    private static MethodHandle invokeBootstrapHandle() {
        LinkCell link = LinkCell.cells.get(2);
        if (link == null)
            try {
                link = LinkCell.keep(2, MethodHandles.lookup().findStatic(MethodHandleLinker2.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException bindingFailure) {
                link = LinkCell.keep(2, null, LinkCell.failure(bindingFailure));
            } catch (LinkageError bindingFailure) {
                link = LinkCell.keep(2, null, bindingFailure);
            }
        return (MethodHandle) link.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);

        final Object value;

        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError value = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                value = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                value = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                value = new NoSuchFieldError(error.getMessage());
            value.initCause((error.getCause() == null) ? error : error.getCause());
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
