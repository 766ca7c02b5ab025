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
final class ReflectionLinker {

    // In mode 0 a NaN median falls back to the scaled value, and a NaN scaled value to 100.
    static double decodeDouble(long key) {
        long medianKey = key ^ 0x63c167b8bafeL;
        long scaleKey = key ^ 0x218084b4339bL;
        int mode = decodeSlotLinked(4931583424320455744L, key);
        double rawA = RateMonitor.median(medianKey);
        if (mode != 0) return rawA;
        if (!Double.isNaN(rawA)) return rawA;
        double rawB = RateMonitor.scaleValue(scaleKey);
        return Double.isNaN(rawB) ? 100.0d : rawB;
    }

    private static int decodeSlot(long seed, long mix) {
        long key = seed ^ (mix << 48 | mix);
        int slot = (int)(key >>> 46);
        if (symbolNames[slot] != null) return slot;
        Object stored = resolvedCache[slot];
        if (!(stored instanceof String encoded)) return slot;

        // The selector bits pick an offset from a 64-entry table; six 7-bit
        // key values, lowered by that offset, XOR the stored string.
        int shiftByte = (int)(key >>> 42 & 0x3F);
        int primeShift = switch (shiftByte) {
            case 0  -> 45;  case 1  -> 42;  case 2  -> 54;  case 3  -> 36;
            case 4  -> 55;  case 5  -> 60;  case 6  -> 28;  case 7  -> 51;
            case 8  ->  0;  case 9  -> 35;  case 10 -> 37;  case 11 ->  7;
            case 12 -> 29;  case 13 ->  9;  case 14 -> 52;  case 15 -> 16;
            case 16 -> 21;  case 17 -> 24;  case 18 ->  5;  case 19 -> 33;
            case 20 -> 22;  case 21 -> 43;  case 22 -> 41;  case 23 -> 56;
            case 24 -> 63;  case 25 -> 31;  case 26 ->  4;  case 27 -> 19;
            case 28 -> 44;  case 29 -> 50;  case 30 -> 10;  case 31 -> 40;
            case 32 -> 58;  case 33 -> 18;  case 34 -> 13;  case 35 -> 32;
            case 36 -> 23;  case 37 -> 57;  case 38 -> 39;  case 39 -> 59;
            case 40 -> 26;  case 41 ->  2;  case 42 ->  3;  case 43 -> 14;
            case 44 -> 30;  case 45 -> 25;  case 46 -> 34;  case 47 -> 17;
            case 48 -> 27;  case 49 -> 38;  case 50 -> 12;  case 51 -> 62;
            case 52 ->  8;  case 53 -> 11;  case 54 -> 53;  case 55 -> 20;
            case 56 -> 46;  case 57 -> 48;  case 58 ->  6;  case 59 -> 47;
            case 60 -> 61;  case 61 -> 15;  case 62 ->  1;
            default -> 49;
        };
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; i++) {
            int b2 = (int)(key >>> 7 * (5 - i) & 0x7F);
            int k = b2 - primeShift;
            if (k < 0) k += 128;
            keyBytes[i] = k;
        }
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keyBytes[i % keyBytes.length];
            if (k == 0) break;
            chars[i] ^= k;
        }
        symbolNames[slot] = new String(chars);
        return slot;
    }

    private static Class resolveClass(long seed, long mix) {
        int slot = decodeSlot(seed, mix);
        Object cached = resolvedCache[slot];
        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(symbolNames[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        for (Field field : owner.getDeclaredFields())
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String fieldName, Class fieldType) {
        Field field = findField(owner, fieldName, fieldType);
        if (field != null) return field;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (field != null) return field;
            }
        }

        return null;
    }

    private static Field resolveField(long seed, long mix) {
        int slot = decodeSlot(seed, mix);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String symbol = symbolNames[slot];
            int sep = symbol.indexOf('\u0008');
            Class<?> declaringClass = resolveClass(Long.parseLong(symbol.substring(0, sep), 36), 0);
            ++sep;
            int sep2 = symbol.indexOf('\u0008', sep);
            String fieldName = symbol.substring(sep, sep2);
            ++sep2;
            Class<?> fieldType = resolveClass(Long.parseLong(symbol.substring(sep2), 36), 0);

            Class current = declaringClass;
            while (true) {
                Field field = findField(current, fieldName, fieldType);
                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            resolvedCache[slot] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ');
                    buffer.append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                if (current == null) current = resolveClass(148317589894277L, 0);
            }

        } else return (Field)cached;
    }

    private static Method findMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods())
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] params = method.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    int i = 0;
                    while (true) {
                        if (i < paramCount) {
                            if (params[i] != paramTypes[i]) {
                                match = false;
                                break;
                            }
                            ++i;
                            continue;
                        }
                        if (match) return method;
                        break;
                    }
                }
            }

        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (method != null) return method;

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }

        return null;
    }

    private static Method resolveMethod(long seed, long mix) {
        int slot = decodeSlot(seed, mix);
        Object cached = resolvedCache[slot];
        if (cached instanceof String) {
            String symbol = symbolNames[slot];
            int sep = symbol.indexOf('\u0008');
            Class<?> declaringClass = resolveClass(Long.parseLong(symbol.substring(0, sep), 36), 0);
            ++sep;
            int sep2 = symbol.indexOf('\u0008', sep);
            String methodName = symbol.substring(sep, sep2);
            int paramCount = -1;
            int cursor = sep2;
            do {
                ++paramCount;
                ++cursor;
            } while ((cursor = symbol.indexOf('\u0008', cursor)) > -1);

            Class[] paramTypes = new Class[paramCount - 1];
            Class<?> returnType = null;
            cursor = sep2 + 1;
            for (int i = 0; i < paramCount; ++i) {
                int cursor2 = symbol.indexOf('\u0008', cursor);
                returnType = resolveClass(Long.parseLong(symbol.substring(cursor, cursor2), 36), 0);
                if (i < paramTypes.length) paramTypes[i] = returnType;
                cursor = cursor2 + 1;
            }

            Class current = declaringClass;
            Method method;
            do {
                method = findMethod(current, methodName, returnType, paramCount - 1, paramTypes);
                if (method != null) {
                    resolvedCache[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(148317589894277L, 0);
                }
            } while (true);

            current = declaringClass;
            do {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                    for (int i = 0; i < interfaces.length; ++i) {
                        method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount - 1, paramTypes);
                        if (method != null) {
                            resolvedCache[slot] = method;
                            return method;
                        }
                    }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(148317589894277L, 0);
            } while (true);

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ');
            buffer.append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < paramCount - 1; ++i) {
                buffer.append(paramTypes[i].getName());
                if (i + 1 < paramCount - 1) buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());

        } else return (Method)cached;
    }

    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite site, String mode, MethodType type, long seed, long mix) {
        char modeChar = mode.charAt(0);
        Class<?> declaringClass;
        MethodHandle handle;
        Field field = null;
        Method method = null;
        try {
            if (modeChar == '\u00f6' || modeChar == 'w' || modeChar == 'q' || modeChar == '\u00d2') {
                field = resolveField(seed, mix);
                declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (modeChar == '\u00f6') handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                else if (modeChar == 'w') handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                else if (modeChar == 'q') handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                else handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            } else {
                method = resolveMethod(seed, mix);
                declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (modeChar == 'N') handle = lookup.findVirtual(declaringClass, methodName, methodType);
                else if (modeChar == '\u00eb') handle = lookup.findStatic(declaringClass, methodName, methodType);
                else handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }

            // The two trailing long key arguments are ignored by the target.
            int prependedCount = type.parameterCount() - 2;
            handle = MethodHandles.dropArguments(handle, prependedCount, long.class, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ");
            message.append(field == null ? (method == null ? " null " : method.toString()) : field.toString());
            message.append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // First call through a site: links the real target, installs it and invokes it once.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String mode, MethodType type, Object[] args) throws Throwable {
        MethodHandle handle = buildHandle(lookup, site, mode, type, (Long) args[args.length - 2], (Long) args[args.length - 1]);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(bootstrapInvokeHandle()
                .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, mode, type);

            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return site;

        } catch (Exception e) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("").append(" : ").append(mode).append(" : ").append(type.toString());
            throw new RuntimeException(buffer.toString(), e);
        }
    }

    /**
     * Holds a linked value, or the error raised while linking it, in one of
     * three shared cells.
     */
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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // The site's target must have exactly the requested type.
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters.
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static int decodeSlotLinked(long seed, long mix) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeSlotType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(seed, mix);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(ReflectionLinker.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        });
    }

    private static MethodType decodeSlotType() {
        return MethodType.methodType(int.class, new Class<?>[] {
            long.class,
            long.class,
        });
    }

    private static MethodHandle bootstrapInvokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup().findStatic(ReflectionLinker.class,
                        "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInvokeType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class,
        });
    }

    private static final Object[] resolvedCache;
    private static final String[] symbolNames;

    static {
        resolvedCache = new Object[4];
        symbolNames = new String[4];
        initTables();
    }

    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }
}
