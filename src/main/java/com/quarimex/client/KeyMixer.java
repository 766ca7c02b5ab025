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
import net.minecraft.class_10182;
import net.minecraft.class_2596;
import net.minecraft.class_2708;

@Environment(EnvType.CLIENT)
final class KeyMixer {
    private static final Object[] cache = new Object[4];
    private static final String[] names = new String[4];

    static {
        initTables();
    }

    static class_2708 mix(class_2708 state, long seed) {
        long k1 = seed ^ 0x192fa9345aeL;
        long k2 = seed ^ 0x7acda1157da9L;
        int hi = (int)(k2 >>> 32);
        int mid = (int)(k2 << 32 >>> 48);
        int lo = (int)(k2 << 48 >>> 48);
        long k3 = seed ^ 0x2f12318b9853L;
        long k4 = seed ^ 0x3f6fd92d3710L;
        long k5 = seed ^ 0x254c4f72ad38L;
        long k6 = seed ^ 0x4215d7634ad4L;
        int slot = invokeSite(-6683983651652386193L, seed);

        long packet = PacketQueueHolder.packetKey(k3, (class_2596) state);
        if (slot != 0) {
            return state;
        }
        if (!RenderUtil.testHolder(k5, state)) {
            return state;
        }

        boolean hit = HitTester.isWithin(packet, RenderUtil.computeWeight(hi, (short) mid, lo), k6);
        if (seed >= 0) {
            if (!hit) {
                return state;
            }
            HitTester.logEvent(packet, k1);
            hit = EntityQuery.get(k4).enabled;
        }
        if (!hit) {
            return state;
        }

        RenderUtil.counter++;
        // Rebuild the packet with the two float components cleared
        class_10182 info = state.comp_3228();
        return new class_2708(state.comp_3133(),
                new class_10182(info.comp_3148(), info.comp_3149(), 0.0F, 0.0F), state.comp_3229());
    }

    // Decodes the table entry selected by the key in place and returns its index
    private static int decodeSlot(long seed, long salt) {
        long mixed = seed ^ (salt << 48 | salt);
        int index = (int) (mixed >>> 46);
        if (names[index] != null) {
            return index;
        }
        Object value = cache[index];
        if (!(value instanceof String)) {
            return index;
        }
        int base = switch ((int) (mixed >>> 42 & 0x3F)) {
            case 0 -> 37;
            case 1 -> 32;
            case 2 -> 34;
            case 3 -> 18;
            case 4 -> 29;
            case 5 -> 4;
            case 6 -> 47;
            case 7 -> 45;
            case 8 -> 14;
            case 9 -> 58;
            case 10 -> 13;
            case 11 -> 35;
            case 12 -> 24;
            case 13 -> 48;
            case 14 -> 40;
            case 15 -> 20;
            case 16 -> 3;
            case 17 -> 36;
            case 18 -> 55;
            case 19 -> 31;
            case 20 -> 23;
            case 21 -> 28;
            case 22 -> 57;
            case 23 -> 42;
            case 24 -> 2;
            case 25 -> 10;
            case 26 -> 46;
            case 27 -> 27;
            case 28 -> 30;
            case 29 -> 56;
            case 30 -> 7;
            case 31 -> 6;
            case 32 -> 50;
            case 33 -> 41;
            case 34 -> 54;
            case 35 -> 26;
            case 36 -> 62;
            case 37 -> 60;
            case 38 -> 53;
            case 39 -> 21;
            case 40 -> 16;
            case 41 -> 15;
            case 42 -> 12;
            case 43 -> 0;
            case 44 -> 19;
            case 45 -> 9;
            case 46 -> 52;
            case 47 -> 63;
            case 48 -> 59;
            case 49 -> 51;
            case 50 -> 39;
            case 51 -> 5;
            case 52 -> 49;
            case 53 -> 38;
            case 54 -> 22;
            case 55 -> 43;
            case 56 -> 44;
            case 57 -> 11;
            case 58 -> 61;
            case 59 -> 17;
            case 60 -> 1;
            case 61 -> 33;
            case 62 -> 8;
            default -> 25;
        };

        int[] parts = new int[6];
        for (int j = 0; j < 6; j++) {
            int part = (int) (mixed >>> 7 * (5 - j) & 0x7F) - base;
            if (part < 0) {
                part += 128;
            }
            parts[j] = part;
        }

        char[] chars = ((String) value).toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int part = parts[j % parts.length];
            if (part == 0) {
                break;
            }
            chars[j] ^= part;
        }
        names[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
    }

    private static Class resolveClass(long seed, long salt) {
        Object value = null;
        int index = decodeSlot(seed, salt);
        Object cached = cache[index];
        Class result;
        try {
            if (cached instanceof String) {
                result = Class.forName(names[index]);
                cache[index] = result;
                return result;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        result = (Class) cached;
        return result;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name) || field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long seed, long salt) {
        int index = decodeSlot(seed, salt);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = names[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0);
            sep += 1;
            int sep2 = spec.indexOf(8, sep);
            String memberName = spec.substring(sep, sep2);
            sep2 += 1;
            Class type = resolveClass(Long.parseLong(spec.substring(sep2), 36), 0);
            Class cur = owner;

            while (true) {
                Field field = findField(cur, memberName, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = cur.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i += 1) {
                        Field field1 = findFieldInHierarchy(interfaces[i], memberName, type);
                        if (field1 != null) {
                            cache[index] = field1;
                            return field1;
                        }
                    }
                }

                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(190925356856987L, 0);
                }
            }
            throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                    .append(type.getName()).append(' ').append(memberName).toString());
        }
        return (Field) value;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] params) {
        methods:
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType
                    || ((Class[]) method.getParameterTypes()).length != count) {
                continue;
            }

            for (int i1 = 0; i1 < count; i1 += 1) {
                if (((Class[]) method.getParameterTypes())[i1] != params[i1]) {
                    continue methods;
                }
            }

            return method;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class[] params) {
        Method method = findMethod(owner, name, returnType, count, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i1 = 0; i1 < interfaces.length; i1 += 1) {
                Method method1 = findMethodInHierarchy(interfaces[i1], name, returnType, count, params);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long seed, long salt) {
        int index = decodeSlot(seed, salt);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = names[index];
            int sep = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0);
            sep += 1;
            int sep2 = spec.indexOf(8, sep);
            String memberName = spec.substring(sep, sep2);
            int count = -1;
            int pos = sep2;

            do {
                count += 1;
                pos += 1;
            } while ((pos = spec.indexOf(8, pos)) > -1);

            int paramCount = count - 1;
            Class[] params = new Class[paramCount];
            Class lastType = null;
            int from = sep2 + 1;

            for (int j = 0; j < count; j++) {
                int to = spec.indexOf(8, from);
                lastType = resolveClass(Long.parseLong(spec.substring(from, to), 36), 0);
                if (j < paramCount) {
                    params[j] = lastType;
                }
                from = to + 1;
            }

            Class cur = owner;

            while (true) {
                Method method = findMethod(cur, memberName, lastType, paramCount, params);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }

                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    resolveClass(190925356856987L, 0);
                    break;
                }
            }

            cur = owner;
            while (true) {
                Class[] interfaces = cur.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInHierarchy(interfaces[i], memberName, lastType, paramCount, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }

                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(190925356856987L, 0);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(lastType
                    .getName()).append(' ').append(memberName).append('(');

            for (int i = 0; i < paramCount; i += 1) {
                buffer.append(params[i].getName());
                if (i + 1 < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method) value;
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long seed, long salt) {
        char kind = s.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind == 201 || kind == 197 || kind == 253 || kind == 195) {
                field = resolveField(seed, salt);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type1 = field.getType();
                if (kind == 201) {
                    handle = lookup.findGetter(declaringClass, name, type1);
                } else if (kind == 197) {
                    handle = lookup.findSetter(declaringClass, name, type1);
                } else if (kind == 253) {
                    handle = lookup.findStaticGetter(declaringClass, name, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type1);
                }
            } else {
                method = resolveMethod(seed, salt);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 162) {
                    handle = lookup.findVirtual(declaringClass, name, type1);
                } else if (kind == 232) {
                    handle = lookup.findStatic(declaringClass, name, type1);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
                }
            }
            return MethodHandles.dropArguments(handle,type.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] os) throws Throwable {
        int i = os.length - 2;
        long longValue = (Long)os[i];
        MethodHandle handle = createHandle(lookup, site, s, type, longValue, ((Long)os[++i]).longValue());
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, os.length).invoke(os);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, s, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static int invokeSite(long p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkerHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (int)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle linkerHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(KeyMixer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1]   = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class[2];
        parameters[0]   = Long.TYPE;
        parameters[1]   = Long.TYPE;
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static MethodHandle collectorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(KeyMixer.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[5];
        parameters[0]   = MethodHandles.Lookup.class;
        parameters[1]   = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
