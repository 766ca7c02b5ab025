package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
final class R {

    private static final String RES;
    private static final Object[] RESOLVED = new Object[4];
    private static final String[] SPEC = new String[4];

    static {
        initTables();

        // Each character is XORed with a 7-entry repeating key
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int mask = switch (i % 7) {
                case 0 -> 69;
                case 1 -> 102;
                case 2 -> 31;
                case 3 -> 18;
                case 4 -> 28;
                case 5 -> 36;
                default -> 61;
            };
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);

        RES = new String(chars).intern();
    }

    static void checkEntityInRange(
            class_2960 id,
            double x,
            long p,
            double y,
            double z,
            long q
    ) {

        long key = p ^ 0x3a0b2baa10fdL;
        long payload = (key >>> 32);
        int begin = (int)((key << 32) >>> 32);
        long track = p ^ 0x425d733468eaL;
        long settingsKey = p ^ 0x56e33f477a1dL;

        int slot = invokeIntSite(-1283300036559222666L, p);

        class_310 mc = class_310.method_1551();
        IdFilterSettings settings = IdFilterSettings.getInstance(settingsKey);
        String name = id.toString();

        if (slot != 0) {
            return;
        }
        if (settings.listedIds.contains(name)) {
            XRayVariant.addListedEvent(q, payload, begin);
            return;
        }

        class_746 player = mc.field_1724;
        if (p > 0L && player == null) {
            return;
        }

        double distance = player.method_5649(x, y, z);
        boolean isOutlineTarget;
        if (p <= 0L) {
            isOutlineTarget = distance == 6.25D;
        } else {
            // Only positions within 2.5 blocks of the player are handled
            if (distance > 6.25D) {
                return;
            }
            isOutlineTarget = !class_7923.field_41172.method_10250(id);
        }

        boolean isRevealTarget = false;
        Iterator<String> iter = settings.idPatterns.iterator();

        if (p < 0L && iter.hasNext()) {
            // With a negative key only the first pattern decides
            if (!name.contains(iter.next())) {
                return;
            }
        } else {
            while (iter.hasNext()) {
                if (name.contains(iter.next())) {
                    isRevealTarget = true;
                    break;
                }
            }
            if (!isOutlineTarget && !isRevealTarget) {
                return;
            }
        }

        XRayVariant.addEvent(q, RES, track, true);
    }

    private static int INDEX(long e, long p) {
        long q = e ^ ((p << 48) | p);
        int slot = (int) (q >>> 46);
        if (SPEC[slot] != null) return slot;
        final Object value = RESOLVED[slot];
        if (!(value instanceof String)) return slot;
        int shiftBase = switch ((int) (q >>> 42 & 63)) {
            case 0 -> 31; case 1 -> 22; case 2 -> 23; case 3 -> 10;
            case 4 -> 21; case 5 -> 49; case 6 -> 35; case 7 -> 45;
            case 8 -> 37; case 9 -> 11; case 10 -> 62; case 11 -> 2;
            case 12 -> 60; case 13 -> 9; case 14 -> 16; case 15 -> 57;
            case 16 -> 50; case 17 -> 28; case 18 -> 40; case 19 -> 26;
            case 20 -> 53; case 21 -> 25; case 22 -> 17; case 23 -> 5;
            case 24 -> 27; case 25 -> 43; case 26 -> 4; case 27 -> 46;
            case 28 -> 24; case 29 -> 1;  case 30 -> 3;  case 31 -> 15;
            case 32 -> 29; case 33 -> 48; case 34 -> 55; case 35 -> 61;
            case 36 -> 41; case 37 -> 0;  case 38 -> 19; case 39 -> 7;
            case 40 -> 18; case 41 -> 56; case 42 -> 12; case 43 -> 44;
            case 44 -> 30; case 45 -> 63; case 46 -> 39; case 47 -> 36;
            case 48 -> 33; case 49 -> 34; case 50 -> 42; case 51 -> 59;
            case 52 -> 13; case 53 -> 51; case 54 -> 8;  case 55 -> 14;
            case 56 -> 58; case 57 -> 32; case 58 -> 6;  case 59 -> 20;
            case 60 -> 54; case 61 -> 52; case 62 -> 38;
            default -> 47;
        };
        int[] wave = new int[6];
        for (int i = 0; i < wave.length; i++) {
            wave[i] = (int) (q >>> 7 * (5 - i) & 0x7FL) - shiftBase;
            if (wave[i] < 0) wave[i] += 128;
        }
        char[] chars = ((String) value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int c = wave[i % wave.length];
            if (c == 0) break;
            chars[i] ^= c;
        }
        SPEC[slot] = new String(chars);
        return slot;
    }

    private static void initTables() {
        RESOLVED[0] = "";
        RESOLVED[1] = Integer.TYPE;
        SPEC[1] = "java/lang/Integer";
        RESOLVED[2] = "";
        RESOLVED[3] = "";
    }

    private static Class<?> resolveClass(final long n, final long n2) {
        final int index = (int) INDEX(n, n2);
        final Object o = RESOLVED[index];
        try {
            if (o instanceof String) {
                final Class<?> forName = Class.forName(SPEC[index]);
                RESOLVED[index] = forName;
                return forName;
            }
        } catch (final Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) o;
    }

    private static Field findDeclaredField(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(final Class<?> clazz, final String s, final Class<?> clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        // Search implemented interfaces
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }

    private static Field resolveField(final long n, final long n2) {
        final int index = (int) INDEX(n, n2);
        final Object o = RESOLVED[index];
        if (o instanceof String) {
            final String s = SPEC[index];
            final int index2 = s.indexOf(8);
            final Class<?> resolveClass = resolveClass(Long.parseLong(s.substring(0, index2), 36), 0L);
            final int n3 = index2 + 1;
            final int index3 = s.indexOf(8, n3);
            final String substring = s.substring(n3, index3);
            final Class<?> resolveClass2 = resolveClass(Long.parseLong(s.substring(index3 + 1), 36), 0L);
            Class<?> superclass = resolveClass;
            while (true) {
                Field declaredField = findDeclaredField(superclass, substring, resolveClass2);
                if (declaredField != null) {
                    RESOLVED[index] = declaredField;
                    return declaredField;
                }
                // Search implemented interfaces
                final Class<?>[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        declaredField = findFieldInHierarchy(interfaces[i], substring, resolveClass2);
                        if (declaredField != null) {
                            RESOLVED[index] = declaredField;
                            return declaredField;
                        }
                    }
                }

                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                if (superclass != null) {
                    continue;
                }
                superclass = resolveClass(206714282796372L, 0L);
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring);
            throw new RuntimeException(sb.toString());
        }
        return (Field) o;
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int param, Class<?>[] paramTypes) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                final Class<?>[] parameterTypes = methods[i].getParameterTypes();
                if (parameterTypes.length == param) {
                    int j = 0;
                    while (j < param) {
                        if (parameterTypes[j] != paramTypes[j]) break;
                        ++j;
                    }
                    if (j == param) {
                        return methods[i];
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(final Class<?> clazz, final String s, final Class<?> clazz2, final int n, final Class<?>[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        // Search implemented interfaces
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(final long n, final long n2) {
        final int index = (int) INDEX(n, n2);
        final Object o = RESOLVED[index];
        if (o instanceof String) {
            final String s = SPEC[index];
            final int index2 = s.indexOf(8);
            final Class<?> resolveClass = resolveClass(Long.parseLong(s.substring(0, index2), 36), 0L);
            final int n3 = index2 + 1;
            final int index3 = s.indexOf(8, n3);
            final String substring = s.substring(n3, index3);
            int n4 = -1;
            int index4 = index3;
            do {
                ++n4;
                ++index4;
            } while ((index4 = s.indexOf(8, index4)) > -1);
            final int n5 = n4 - 1;
            final Class<?>[] array = new Class[n5];
            Class<?> resolveClass2 = null;
            int n6 = index3 + 1;
            for (int i = 0; i < n4; ++i) {
                final int index5 = s.indexOf(8, n6);
                resolveClass2 = resolveClass(Long.parseLong(s.substring(n6, index5), 36), 0L);
                if (i < n5) {
                    array[i] = resolveClass2;
                }
                n6 = index5 + 1;
            }
            // First pass: check all superclasses for declared method
            Class<?> superclass = resolveClass;
            while (true) {
                Method declaredMethod = findDeclaredMethod(superclass, substring, resolveClass2, n5, array);
                if (declaredMethod != null) {
                    RESOLVED[index] = declaredMethod;
                    return declaredMethod;
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                if (superclass == null) {
                    superclass = resolveClass(206714282796372L, 0L);
                    break;
                }
            }

            // Second pass: search implemented interfaces
            superclass = resolveClass;
            while (true) {
                final Class<?>[] interfaces = superclass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], substring, resolveClass2, n5, array);
                        if (methodInHierarchy != null) {
                            RESOLVED[index] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (superclass.getName().equals("java.lang.Object")) {
                    break;
                }
                superclass = superclass.getSuperclass();
                if (superclass == null) {
                    superclass = resolveClass(206714282796372L, 0L);
                }
            }

            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(resolveClass.getName()).append(' ').append(resolveClass2.getName()).append(' ').append(substring).append('(');
            for (int j = 0; j < n5; ++j) {
                sb.append(array[j].getName());
                if (j + 1 < n5) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) o;
    }

    private static MethodHandle createHandle(
            final MethodHandles.Lookup lookup,
            final MutableCallSite mutableCallSite,
            final String s,
            final MethodType methodType,
            final long n,
            final long n2
    ) {
        final char char1 = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (char1 == '\u00c6' || char1 == 'X' || char1 == '\u00c0' || char1 == 'K') {
                final Field resolveField = resolveField(n, n2);
                field = resolveField;
                final Class<?> declaringClass = resolveField.getDeclaringClass();
                final String name = resolveField.getName();
                final Class<?> type = resolveField.getType();
                if (char1 == '\u00c6') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                } else if (char1 == 'X') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                } else if (char1 == '\u00c0') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                final Method resolveMethod = resolveMethod(n, n2);
                method = resolveMethod;
                final Class<?> declaringClass2 = resolveMethod.getDeclaringClass();
                final String name2 = resolveMethod.getName();
                final MethodType methodType2 = MethodType.methodType(resolveMethod.getReturnType(), resolveMethod.getParameterTypes());
                if (char1 == '\u00c8') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, methodType2);
                } else if (char1 == 'z') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // Drop the two trailing long key arguments
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 2, long.class, long.class);
        } catch (final Exception ex) {
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }

    private static Object invokeLinked(
            final MethodHandles.Lookup lookup,
            final MutableCallSite mutableCallSite,
            final String s,
            final MethodType methodType,
            final Object[] array
    ) throws Throwable {
        final MethodHandle handle = createHandle(lookup, mutableCallSite, s, methodType, (long) array[array.length - 2], (long) array[array.length - 1]);
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
        return handle.asSpreader(Object[].class, array.length).invoke(array);
    }

    private static CallSite bootstrap(
            final MethodHandles.Lookup lookup,
            final String s,
            final MethodType methodType
    ) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            final MethodHandle invokeHandle = invokeHandle();
            final MethodHandle asCollector = invokeHandle.asCollector(Object[].class, methodType.parameterCount());
            final MethodHandle insertArguments = MethodHandles.insertArguments(asCollector, 0, lookup, mutableCallSite, s, methodType);
            final MethodHandle explicitCastArguments = MethodHandles.explicitCastArguments(insertArguments, methodType);
            mutableCallSite.setTarget(explicitCastArguments);
            return mutableCallSite;
        } catch (final Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }

    private static int invokeIntSite(long siteKey, long key) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteKey, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(R.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intSiteType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle invokeHandle() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(R.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(2, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();

            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) result = new NoSuchFieldError(ex.getMessage());
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
