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
final class ReflectiveCallSites {
    private static final Object[] cache = new Object[4];
    private static final String[] strings = new String[4];

    static {
        initTables();
    }

    static double applyDrag(double velocity, int ticks, char gate, int bias, char extra) {
        int mask = invokeSite(-4134044220230603578L, ((long) gate << 48) | (((long) bias << 32) >>> 16) | ((((long) extra << 48) >>> 48)));
        double sum = 0.0D;
        int pulse = mask;
        int tick = 0;
        while (true) {
            boolean done;
            if (tick < ticks) {
                sum += velocity;
                done = false;
            } else {
                done = true;
            }
            while (true) {
                if (!done) {
                    if (gate >= 0) {
                        // gravity then air drag for one tick
                        double next = (velocity - 0.08D) * 0.98D;
                        if (pulse != 0) {
                            return next;
                        }
                        velocity = next;
                        tick++;
                    }
                    if (pulse != 0) {
                        done = true;
                        continue;
                    }
                    break;
                }
                if (bias > 0) {
                    return sum;
                }
                done = false;
            }
        }
    }

    private static int decodeString(long handle, long fingerprint) {
        long rotated = handle ^ ((fingerprint << 48) | fingerprint);
        int index = (int) (rotated >>> 46);
        if (strings[index] != null) return index;

        Object raw = cache[index];
        if (!(raw instanceof String)) return index;

        int alphabet = switch ((int) ((rotated >>> 42) & 63L)) {
            case 0 -> 55; case 1 -> 2; case 2 -> 21; case 3 -> 8;
            case 4 -> 36; case 5 -> 44; case 6 -> 35; case 7 -> 47;
            case 8 -> 12; case 9 -> 4; case 10 -> 42; case 11 -> 20;
            case 12 -> 5; case 13 -> 38; case 14 -> 54; case 15 -> 7;
            case 16 -> 18; case 17 -> 6; case 18 -> 57; case 19 -> 24;
            case 20 -> 45; case 21 -> 0; case 22 -> 17; case 23 -> 1;
            case 24 -> 50; case 25 -> 26; case 26 -> 30; case 27 -> 60;
            case 28 -> 34; case 29 -> 37; case 30 -> 49; case 31 -> 32;
            case 32 -> 48; case 33 -> 9; case 34 -> 63; case 35 -> 46;
            case 36 -> 43; case 37 -> 19; case 38 -> 51; case 39 -> 13;
            case 40 -> 39; case 41 -> 11; case 42 -> 28; case 43 -> 16;
            case 44 -> 23; case 45 -> 22; case 46 -> 62; case 47 -> 53;
            case 48 -> 40; case 49 -> 15; case 50 -> 27; case 51 -> 56;
            case 52 -> 58; case 53 -> 52; case 54 -> 61; case 55 -> 14;
            case 56 -> 25; case 57 -> 59; case 58 -> 31; case 59 -> 33;
            case 60 -> 29; case 61 -> 3; case 62 -> 41;
            default -> 10;
        };

        // six 7-bit keys taken from the low bits of the handle
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int value = (int) ((rotated >>> (7 * (5 - i))) & 127L) - alphabet;
            keys[i] = value < 0 ? value + 128 : value;
        }

        char[] payload = ((String) raw).toCharArray();
        for (int i = 0; i < payload.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            payload[i] ^= key;
        }

        strings[index] = new String(payload);
        return index;
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
    }

    private static Class resolveClass(long handle, long fingerprint) {
        int index = decodeString(handle, fingerprint);
        Object raw = cache[index];
        try {
            if (raw instanceof String) {
                Class resolved = Class.forName(strings[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) raw;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field current = findField(owner, name, type);
        if (current != null) return current;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                current = findFieldDeep(interfaces[i], name, type);
                if (current != null) return current;
            }
        }
        return null;
    }

    private static Field resolveField(long handle, long fingerprint) {
        int index = decodeString(handle, fingerprint);
        Object raw = cache[index];
        if (raw instanceof String) {
            // layout: owner class id, name, field type id, separated by '\b'
            String layout = strings[index];
            int start = layout.indexOf(8) + 1;
            int end = layout.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(layout.substring(0, start - 1), 36), 0);
            String name = layout.substring(start, end);
            Class type = resolveClass(Long.parseLong(layout.substring(end + 1), 36), 0);

            Field current;
            Class walker = owner;
            do {
                current = findField(walker, name, type);
                if (current != null) {
                    cache[index] = current;
                    return current;
                }

                Class[] interfaces = walker.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        current = findFieldDeep(interfaces[i], name, type);
                        if (current != null) {
                            cache[index] = current;
                            return current;
                        }
                    }
                }

                if (walker.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(type.getName())
                        .append(' ')
                        .append(name);
                    throw new RuntimeException(message.toString());
                }

                walker = walker.getSuperclass();
                if (walker == null) walker = resolveClass(185879763352912L, 0);
            } while (true);
        }

        return (Field) raw;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;

            Class[] types = method.getParameterTypes();
            if (types.length != parameterCount) continue;

            boolean matches = true;
            for (int i = 0; i < parameterCount; i++) {
                if (types[i] != parameterTypes[i]) {
                    matches = false;
                    break;
                }
            }

            if (matches) return method;
        }
        return null;
    }

    private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method current = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (current != null) return current;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                current = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (current != null) return current;
            }
        }
        return null;
    }

    private static Method resolveMethod(long handle, long fingerprint) {
        int index = decodeString(handle, fingerprint);
        Object raw = cache[index];
        if (raw instanceof String) {
            // layout: owner class id, name, parameter type ids, return type id, each followed by '\b'
            String layout = strings[index];
            int start = layout.indexOf(8) + 1;
            int end = layout.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(layout.substring(0, start - 1), 36), 0);
            String name = layout.substring(start, end);
            int markers = -1;
            int cursor = end;
            do {
                markers++;
                cursor++;
            } while ((cursor = layout.indexOf(8, cursor)) > -1);

            int parameterCount = markers - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            cursor = end + 1;
            for (int i = 0; i < markers; i++) {
                int marker = layout.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(layout.substring(cursor, marker), 36), 0);
                if (i < parameterCount) parameterTypes[i] = returnType;
                cursor = marker + 1;
            }

            Class walker = owner;
            do {
                Method current = findMethod(walker, name, returnType, parameterCount, parameterTypes);
                if (current != null) {
                    cache[index] = current;
                    return current;
                }

                if (walker.getName().equals("java.lang.Object")) break;

                walker = walker.getSuperclass();
                if (walker == null) {
                    walker = resolveClass(185879763352912L, 0);
                }
            } while (true);

            walker = owner;
            do {
                Class[] interfaces = walker.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method current = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (current != null) {
                            cache[index] = current;
                            return current;
                        }
                    }
                }

                if (walker.getName().equals("java.lang.Object")) break;

                walker = walker.getSuperclass();
                if (walker == null) walker = resolveClass(185879763352912L, 0);
            } while (true);

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ")
                .append(owner.getName())
                .append(' ')
                .append(returnType.getName())
                .append(' ')
                .append(name)
                .append('(');
            for (int i = 0; i < parameterCount; i++) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterCount) message.append(", ");
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }

        return (Method) raw;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long handle, long fingerprint) {
        // the first character of the call site name selects the kind of access
        char opcode = name.charAt(0);
        MethodHandle result = null;
        Field field = null;
        Method method = null;

        try {
            if (opcode == 200 || opcode == 122 || opcode == 236 || opcode == 85) {
                field = resolveField(handle, fingerprint);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (opcode == 200) {
                    result = lookup.findGetter(owner, fieldName, fieldType);
                } else if (opcode == 122) {
                    result = lookup.findSetter(owner, fieldName, fieldType);
                } else if (opcode == 236) {
                    result = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    result = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(handle, fingerprint);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == 220) {
                    result = lookup.findVirtual(owner, methodName, methodType);
                } else if (opcode == 207) {
                    result = lookup.findStatic(owner, methodName, methodType);
                } else {
                    result = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            return MethodHandles.dropArguments(result, type.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName())
                .append(" : ")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                .append(" : ")
                .append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) throws Throwable {
        MethodHandle handle = createHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 2]).longValue(), ((Long) arguments[arguments.length - 1]).longValue());
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle delegate = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(delegate, type));
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append("")
                .append(" : ")
                .append(name)
                .append(" : ")
                .append(type.toString());
            throw new RuntimeException(message.toString(), exception);
        }
        return site;
    }

    private static int invokeSite(long handle, long fingerprint) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", longPairType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(handle, fingerprint);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveCallSites.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType longPairType() {
        return MethodType.methodType(Integer.TYPE, Long.TYPE, Long.TYPE);
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveCallSites.class, "", invokeType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();

            LinkageError translated = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) translated = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) translated = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) translated = new NoSuchFieldError(exception.getMessage());
            translated.initCause(exception.getCause() == null ? exception : exception.getCause());
            return translated;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
