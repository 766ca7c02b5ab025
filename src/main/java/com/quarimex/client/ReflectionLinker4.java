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
import net.minecraft.class_2596;

@Environment(EnvType.CLIENT)
final class ReflectionLinker4 {
    private static final Object[] resolvedCache = new Object[4];
    private static final String[] symbolNames = new String[4];

    static {
        initSymbols();
    }

    static long drainQueue(class_2596 packetType, long key) {
        int index = decodeIndex(3043578156403564573L, key);
        DelayedPacket queued;
        while ((queued = PacketQueueHolder.pending.poll()) != null) {
            PacketQueueHolder.pendingCount.decrementAndGet();
            DelayedPacket current = queued;
            while (current.getPacket() == packetType) {
                current = queued;
                if (key > 0L && index == 0) {
                    return current.getDelay();
                }
            }
        }

        return System.nanoTime();
    }

    // Decodes the symbol slot selected by the key, deobfuscating its string once and caching it.
    private static int decodeSymbol(long key, long salt) {
        long mixed = key ^ (salt << 48 | salt);
        int index = (int) (mixed >>> 46);
        if (symbolNames[index] != null) {
            return index;
        }

        Object encoded = resolvedCache[index];
        if (!(encoded instanceof String)) {
            return index;
        }

        int base = symbolLead(mixed);
        int[] offsets = new int[6];
        for (int i = 0; i < offsets.length; i++) {
            int offset = (int) (mixed >>> (7 * (5 - i)) & 0x7fL) - base;
            if (offset < 0) {
                offset += 128;
            }
            offsets[i] = offset;
        }

        char[] chars = ((String) encoded).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int offset = offsets[i % offsets.length];
            if (offset == 0) {
                break;
            }
            chars[i] ^= offset;
        }

        symbolNames[index] = new String(chars);
        return index;
    }

    private static void initSymbols() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    private static Class resolveClass(long key, long salt) {
        Object unused = null;
        int index = decodeSymbol(key, salt);
        Object cached = resolvedCache[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(symbolNames[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) cached;
        return resolved;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                if (field1 != null) {
                    return field1;
                }
            }
        }

        return null;
    }

    // The spec holds owner key, field name and type key, separated by '\b'.
    private static Field resolveField(long key, long salt) {
        int index = decodeSymbol(key, salt);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }

        String spec = symbolNames[index];
        int separator = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
        separator++;
        int separator1 = spec.indexOf(8, separator);
        String name = spec.substring(separator, separator1);
        separator1++;
        Class type = resolveClass(Long.parseLong(spec.substring(separator1), 36), 0L);

        Class current = owner;
        do {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field field1 = findFieldInHierarchy(interfaces[i], name, type);
                    if (field1 != null) {
                        resolvedCache[index] = field1;
                        return field1;
                    }
                }
            }

            if (current.getName().equals("java.lang.Object")) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("NoSuchFieldException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(type.getName())
                        .append(' ')
                        .append(name);
                throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(193504934075020L, 0L);
            }
        } while (true);
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }

            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != count) {
                continue;
            }

            int i = 0;
            do {
                if (i >= count) {
                    return method;
                }
            } while (parameterTypes[i++] == paramTypes[i - 1]);
        }

        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, count, paramTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method1 = findMethodInHierarchy(interfaces[i], name, returnType, count, paramTypes);
                if (method1 != null) {
                    return method1;
                }
            }
        }

        return null;
    }

    // The spec holds owner key, method name, parameter type keys and finally the return type key, separated by '\b'.
    private static Method resolveMethod(long key, long salt) {
        int index = decodeSymbol(key, salt);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }

        String spec = symbolNames[index];
        int separator = spec.indexOf(8);
        Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
        separator++;
        int separator1 = spec.indexOf(8, separator);
        String name = spec.substring(separator, separator1);

        int count = -1;
        int scan = separator1;
        do {
            count++;
            scan++;
        } while ((scan = spec.indexOf(8, scan)) > -1);

        int paramCount = count - 1;
        Class[] paramTypes = new Class[paramCount];
        Class returnType = null;

        int start = separator1 + 1;
        for (int i = 0; i < count; i++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }

            start = end + 1;
        }

        Class current = owner;
        do {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }

            if (current.getName().equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                resolveClass(193504934075020L, 0L);
                break;
            }
        } while (true);

        Class hierarchy = owner;
        do {
            Class[] interfaces = hierarchy.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (method != null) {
                        resolvedCache[index] = method;
                        return method;
                    }
                }
            }

            if (hierarchy.getName().equals("java.lang.Object")) {
                break;
            }

            hierarchy = hierarchy.getSuperclass();
            if (hierarchy == null) {
                hierarchy = resolveClass(193504934075020L, 0L);
            }
        } while (true);

        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ")
                .append(owner.getName())
                .append(' ')
                .append(returnType.getName())
                .append(' ')
                .append(name)
                .append('(');

        for (int i = 0; i < paramCount; i++) {
            buffer.append(paramTypes[i].getName());
            if (i + 1 < paramCount) {
                buffer.append(", ");
            }
        }

        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key, long salt) {
        char kind = name.charAt(0);
        Object unused = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == 'I' || kind == 200 || kind == 'E' || kind == 204) {
                field = resolveField(key, salt);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'I') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 200) {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 'E') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key, salt);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 251) {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 238) {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }

            // The two trailing long arguments are the lookup keys and are ignored by the target.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName())
                    .append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
        int i = args.length - 2;
        long longValue = (Long) args[i];
        i++;
        MethodHandle handle = createHandle(lookup, site, name, type, longValue, ((Long) args[i]).longValue());
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()),
                            0,
                            lookup,
                            site,
                            name,
                            type
                    ),
                    type
            ));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static int symbolLead(long value) {
        return switch ((int) (value >>> 42 & 63L)) {
            case 0 -> 10;
            case 1 -> 33;
            case 2 -> 54;
            case 3 -> 26;
            case 4 -> 16;
            case 5 -> 15;
            case 6 -> 9;
            case 7 -> 11;
            case 8 -> 22;
            case 9 -> 8;
            case 10 -> 42;
            case 11 -> 51;
            case 12 -> 4;
            case 13 -> 39;
            case 14 -> 6;
            case 15 -> 55;
            case 16 -> 38;
            case 17 -> 60;
            case 18 -> 19;
            case 19 -> 29;
            case 20 -> 12;
            case 21 -> 41;
            case 22 -> 0;
            case 23 -> 35;
            case 24 -> 34;
            case 25 -> 53;
            case 26 -> 59;
            case 27 -> 36;
            case 28 -> 45;
            case 29 -> 3;
            case 30 -> 46;
            case 31 -> 44;
            case 32 -> 52;
            case 33 -> 62;
            case 34 -> 5;
            case 35 -> 23;
            case 36 -> 7;
            case 37 -> 21;
            case 38 -> 50;
            case 39 -> 30;
            case 40 -> 58;
            case 41 -> 2;
            case 42 -> 49;
            case 43 -> 57;
            case 44 -> 27;
            case 45 -> 17;
            case 46 -> 13;
            case 47 -> 48;
            case 48 -> 43;
            case 49 -> 25;
            case 50 -> 56;
            case 51 -> 1;
            case 52 -> 63;
            case 53 -> 28;
            case 54 -> 14;
            case 55 -> 40;
            case 56 -> 47;
            case 57 -> 31;
            case 58 -> 37;
            case 59 -> 61;
            case 60 -> 20;
            case 61 -> 24;
            case 62 -> 18;
            default -> 32;
        };
    }

    // Links the dynamic call site on first use and invokes it with the two keys.
    private static int decodeIndex(long first, long second) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", slotType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectionLinker4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType slotType() {
        Class<?>[] parameters = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle bootstrapInvokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectionLinker4.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
