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

@Environment(EnvType.CLIENT)
final class CallSiteLinker8 {
    private static final Object[] values;
    private static final String[] strings;

    static {
        values = new Object[4];
        strings = new String[4];
        initTables();
    }

    static double computeIntersection(short keyHigh, int keyMid, double horizontal, double vertical, short keyLow) {
        long key = (long) keyHigh << 48 | ((long) keyMid << 32) >>> 16 | ((long) keyLow << 48) >>> 48;
        double distanceSq = horizontal * horizontal + vertical * vertical;
        double offset = 400.0D;
        double factor = 0.025D;
        double quadratic = 0.25D * factor * factor;
        boolean flag = checkFlagLinked(7691266838573669542L, key);
        double linear = factor * vertical - offset;
        double discriminant = linear * linear - 4.0D * quadratic * distanceSq;
        double numerator;
        double divisor;

        divide: {
            fallback: {
                try {
                    numerator = discriminant;
                    divisor = 0.0D;
                    if (flag) {
                        break divide;
                    }
                    if (!(numerator >= divisor)) {
                        break fallback;
                    }
                } catch (MatchException e) {
                    throw e;
                }

                double root = (-linear - Math.sqrt(discriminant)) / (2.0D * quadratic);

                try {
                    numerator = root;
                    if (keyLow <= 0) {
                        return numerator;
                    }
                    divisor = 0.0D;
                    if (flag) {
                        break divide;
                    }
                    if (!(numerator > divisor)) {
                        break fallback;
                    }
                } catch (MatchException e) {
                    throw e;
                }

                try {
                    return Math.sqrt(root);
                } catch (MatchException e) {
                    throw e;
                }
            }

            numerator = Math.sqrt(distanceSq);
            divisor = 20.0D;
        }

        return numerator / divisor;
    }

    // Derives the table slot from the key and lazily decodes the slot's string entry.
    private static int decodeStringSlot(long key, long salt) {
        long mixed = key ^ (salt << 48 | salt);
        int slot = (int) (mixed >>> 46);
        if (strings[slot] != null) {
            return slot;
        } else if (!(values[slot] instanceof String)) {
            return slot;
        } else {
            byte offset;
            switch ((int) (mixed >>> 42 & 63L)) {
                case 0 -> offset = 2;
                case 1 -> offset = 29;
                case 2 -> offset = 19;
                case 3 -> offset = 61;
                case 4 -> offset = 3;
                case 5 -> offset = 44;
                case 6 -> offset = 35;
                case 7 -> offset = 59;
                case 8 -> offset = 51;
                case 9 -> offset = 45;
                case 10 -> offset = 28;
                case 11 -> offset = 6;
                case 12 -> offset = 55;
                case 13 -> offset = 31;
                case 14 -> offset = 24;
                case 15 -> offset = 50;
                case 16 -> offset = 37;
                case 17 -> offset = 38;
                case 18 -> offset = 32;
                case 19 -> offset = 11;
                case 20 -> offset = 56;
                case 21 -> offset = 14;
                case 22 -> offset = 9;
                case 23 -> offset = 46;
                case 24 -> offset = 63;
                case 25 -> offset = 43;
                case 26 -> offset = 22;
                case 27 -> offset = 47;
                case 28 -> offset = 52;
                case 29 -> offset = 21;
                case 30 -> offset = 23;
                case 31 -> offset = 16;
                case 32 -> offset = 42;
                case 33 -> offset = 12;
                case 34 -> offset = 25;
                case 35 -> offset = 0;
                case 36 -> offset = 49;
                case 37 -> offset = 62;
                case 38 -> offset = 10;
                case 39 -> offset = 36;
                case 40 -> offset = 34;
                case 41 -> offset = 57;
                case 42 -> offset = 53;
                case 43 -> offset = 4;
                case 44 -> offset = 7;
                case 45 -> offset = 39;
                case 46 -> offset = 60;
                case 47 -> offset = 20;
                case 48 -> offset = 48;
                case 49 -> offset = 26;
                case 50 -> offset = 5;
                case 51 -> offset = 17;
                case 52 -> offset = 40;
                case 53 -> offset = 13;
                case 54 -> offset = 41;
                case 55 -> offset = 18;
                case 56 -> offset = 15;
                case 57 -> offset = 58;
                case 58 -> offset = 8;
                case 59 -> offset = 30;
                case 60 -> offset = 54;
                case 61 -> offset = 27;
                case 62 -> offset = 1;
                default -> offset = 33;
            }

            byte base = offset;
            int[] mask = new int[6];

            for (int i = 0; i < mask.length; ++i) {
                int part = (int) (mixed >>> 7 * (5 - i) & 127L);
                part -= base;
                if (part < 0) {
                    part += 128;
                }

                mask[i] = part;
            }

            char[] chars = ((String) values[slot]).toCharArray();

            for (int i = 0; i < chars.length; ++i) {
                int bits = mask[i % mask.length];
                if (bits == 0) {
                    break;
                }
                chars[i] ^= (char) bits;
            }

            strings[slot] = new String(chars);
            return slot;
        }
    }

    private static void initTables() {
        values[0] = "";
        values[1] = Boolean.TYPE;
        strings[1] = "java/lang/Boolean";
        values[2] = "";
        values[3] = "";
    }

    private static Class resolveClass(long key, long salt) {
        int slot = decodeStringSlot(key, salt);
        Object entry = values[slot];

        try {
            if (entry instanceof String) {
                Class loaded = Class.forName(strings[slot]);
                values[slot] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class) entry;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields;
        int count = (fields = owner.getDeclaredFields()).length;

        for (int i = 0; i < count; ++i) {
            Field field;
            if ((field = fields[i]).getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field field;
        if ((field = findDeclaredField(owner, name, type)) != null) {
            return field;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((field = findField(interfaces[i], name, type)) != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner key, name and field type key, separated by '\b'.
    private static Field resolveField(long key, long salt) {
        int slot = decodeStringSlot(key, salt);
        Object entry = values[slot];
        if (!(entry instanceof String)) {
            return (Field) entry;
        } else {
            String descriptor = strings[slot];
            int nameStart = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
            nameStart++;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36), 0L);

            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    values[slot] = field;
                    return field;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field found = findField(interfaces[i], name, type);
                        if (found != null) {
                            values[slot] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message;
                    (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(144226629287508L, 0L);
                }
            }
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods;
        int count = (methods = owner.getDeclaredMethods()).length;

        for (int i = 0; i < count; ++i) {
            Method method;
            Class[] declaredTypes;
            if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType && (declaredTypes = method.getParameterTypes()).length == parameterCount) {
                boolean matches = true;
                for (int index = 0; index < parameterCount; ++index) {
                    if (declaredTypes[index] != parameterTypes[index]) {
                        matches = false;
                        break;
                    }
                }

                if (matches) {
                    return method;
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method;
        if ((method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes)) != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner key, name, parameter type keys and return type key, each followed by '\b'.
    private static Method resolveMethod(long key, long salt) {
        int slot = decodeStringSlot(key, salt);
        Object entry = values[slot];
        if (!(entry instanceof String)) {
            return (Method) entry;
        } else {
            String descriptor = strings[slot];
            int nameStart = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
            nameStart++;
            int nameEnd = descriptor.indexOf('\b', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);

            int separators = -1;
            int position = nameEnd;
            do {
                separators++;
                position++;
            } while ((position = descriptor.indexOf('\b', position)) > -1);

            int parameterCount = separators - 1;
            Class[] parameterTypes = new Class[parameterCount];
            // The last resolved type is the return type.
            Class returnType = null;
            int start = nameEnd + 1;

            for (int i = 0; i < separators; ++i) {
                int end = descriptor.indexOf('\b', start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    values[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(144226629287508L, 0L);
                    break;
                }
            }

            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            values[slot] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(144226629287508L, 0L);
                }
            }

            StringBuffer message;
            (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            int index = 0;
            while (index < parameterCount) {
                message.append(parameterTypes[index].getName());
                if (++index < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
        }
    }

    private static boolean checkFlagLinked(long key, long salt) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker8.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters;
        return MethodType.methodType(CallSite.class, parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType flagType() {
        Class<?>[] parameters;
        return MethodType.methodType(Boolean.TYPE, parameters = new Class[]{Long.TYPE, Long.TYPE});
    }

    private static MethodHandle bootstrapInvokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker8.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeLinkedType() {
        Class<?>[] parameters;
        return MethodType.methodType(Object.class, parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) throws Throwable {
        long key = (Long) arguments[arguments.length - 2];
        long salt = (Long) arguments[arguments.length - 1];
        MethodHandle handle = createMethodHandle(lookup, site, kind, type, key, salt);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key, long salt) {
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (op != 228 && op != 253 && op != 'N' && op != 233) {
                method = resolveMethod(key, salt);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 250) {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (op == 117) {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key, salt);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 228) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (op == 253) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (op == 78) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message = message.append(e.getClass().getName()).append(" : ");
            String target;
            if (field != null) {
                target = field.toString();
            } else if (method != null) {
                target = method.toString();
            } else {
                target = " null ";
            }

            throw new RuntimeException(message.append(target).append(" : ").append(e.toString()).toString());
        }
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);

                try {
                    if (!CallSite.class.isInstance(made)) {
                        throw new ClassCastException();
                    } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } catch (Error error) {
                    throw error;
                } catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
