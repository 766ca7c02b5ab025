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
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class ReflectionLinker2 {
    private static final Object[] cache = new Object[4];
    private static final String[] decodedNames = new String[4];

    static {
        initCache();
    }

    static boolean isInAimCone(char shape, int dims, class_310 client, class_243 from, class_243 to, int snapPx) {
        long packed = (((long) shape) << 48) | (((long) dims << 32) >>> 16) | ((((long) snapPx) << 48) >>> 48);
        Offset2D target = VecUtil.traceBetween(from, to);
        try {
            boolean enabled = linkedCheck(-3724497191629760058L, packed);
            double yawError = Math.abs(class_3532.method_15393(
                    (float) (target.getOffsetX() - client.field_1724.method_36454()))
            );
            double pitchError = Math.abs(class_3532.method_15393(
                    (float) (target.getOffsetY() - client.field_1724.method_36455()))
            );

            double verticalConstraint = client.field_1690.method_41808().method_41753() / 2.0;
            double aspectRatioScaler = (double) client.method_22683().method_4489()
                    / Math.max(1, client.method_22683().method_4506());
            double horizontalConstraint = Math.toDegrees(Math.atan(
                    Math.tan(Math.toRadians(verticalConstraint)) * aspectRatioScaler
            ));

            return enabled
                    ? yawError != horizontalConstraint
                    : yawError <= horizontalConstraint && pitchError <= verticalConstraint;
        } catch (MatchException ex) {
            throw ex;
        }
    }

    // Decodes the cached name string selected by the key and returns its slot index.
    private static int decodeIndex(long packedName, long seed) {
        long v = packedName ^ ((seed << 48) | seed);
        final int index = (int) (v >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }

        Object ob = cache[index];
        if (!(ob instanceof String)) {
            return index;
        }

        final int shift = switch ((int) ((v >>> 42) & 63L)) {
            case 0 -> 51;
            case 1 -> 58;
            case 2 -> 57;
            case 3 -> 1;
            case 4 -> 49;
            case 5 -> 12;
            case 6 -> 54;
            case 7 -> 31;
            case 8 -> 4;
            case 9 -> 2;
            case 10 -> 24;
            case 11 -> 25;
            case 12 -> 40;
            case 13 -> 47;
            case 14 -> 21;
            case 15 -> 20;
            case 16 -> 26;
            case 17 -> 9;
            case 18 -> 8;
            case 19 -> 34;
            case 20 -> 27;
            case 21 -> 44;
            case 22 -> 41;
            case 23 -> 60;
            case 24 -> 55;
            case 25 -> 62;
            case 26 -> 3;
            case 27 -> 35;
            case 28 -> 17;
            case 29 -> 39;
            case 30 -> 63;
            case 31 -> 32;
            case 32 -> 56;
            case 33 -> 53;
            case 34 -> 0;
            case 35 -> 46;
            case 36 -> 52;
            case 37 -> 45;
            case 38 -> 37;
            case 39 -> 13;
            case 40 -> 36;
            case 41 -> 18;
            case 42 -> 48;
            case 43 -> 43;
            case 44 -> 61;
            case 45 -> 16;
            case 46 -> 23;
            case 47 -> 22;
            case 48 -> 15;
            case 49 -> 7;
            case 50 -> 28;
            case 51 -> 14;
            case 52 -> 5;
            case 53 -> 38;
            case 54 -> 11;
            case 55 -> 42;
            case 56 -> 29;
            case 57 -> 33;
            case 58 -> 10;
            case 59 -> 19;
            case 60 -> 30;
            case 61 -> 59;
            case 62 -> 6;
            default -> 50;
        };

        int[] key = new int[6];
        for (int i = 0; i < key.length; i++) {
            int part = (int) ((v >>> (7 * (5 - i))) & 127);
            if ((part -= shift) < 0) {
                part += 128;
            }

            key[i] = part;
        }

        char[] encoded = ((String) ob).toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            int part = key[i % key.length];
            if (part == 0) {
                break;
            }

            encoded[i] ^= (char) part;
        }

        decodedNames[index] = new String(encoded);
        return index;
    }

    private static void initCache() {
        cache[0] = "";
        cache[1] = Boolean.TYPE;
        decodedNames[1] = "java/lang/Boolean";
        cache[2] = "";
        cache[3] = "";
    }

    private static Class<?> resolveClass(long packedName, long seed) {
        Class<?> clazz = null;

        int index = decodeIndex(packedName, seed);
        Object ob = cache[index];

        try {
            if (ob instanceof String) {
                clazz = Class.forName(decodedNames[index]);
                cache[index] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        clazz = (Class<?>) ob;
        return clazz;
    }

    private static Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field field = findField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        }

        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int e = 0; e < interfaces.length; e++) {
                field = findFieldInHierarchy(interfaces[e], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    private static Field resolveField(long packedName, long seed) {
        Field field = null;

        int index = decodeIndex(packedName, seed);
        Object ob = cache[index];

        if (ob instanceof String) {
            String name = decodedNames[index];
            int pos1 = name.indexOf('\b');
            Class<?> declaringClass = resolveClass(Long.parseLong(name.substring(0, pos1), 36), 0L);
            int pos2 = name.indexOf('\b', ++pos1);
            String fieldName = name.substring(pos1, pos2);
            Class<?> fieldType = resolveClass(Long.parseLong(name.substring(++pos2), 36), 0L);
            Class<?> clazz = declaringClass;

            while (true) {
                Field nextField = findField(clazz, fieldName, fieldType);
                if (nextField != null) {
                    field = nextField;
                    cache[index] = field;
                    return field;
                } else {
                    Class<?>[] interfaces = clazz.getInterfaces();
                    if (interfaces != null) {
                        for (int e = 0; e < interfaces.length; e++) {
                            field = findFieldInHierarchy(interfaces[e], fieldName, fieldType);
                            if (field != null) {
                                cache[index] = field;
                                return field;
                            }
                        }
                    }

                    if (clazz.getName().equals("java.lang.Object")) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                        throw new RuntimeException(sb.toString());
                    }

                    clazz = clazz.getSuperclass();
                    if (clazz == null) {
                        clazz = resolveClass(164472549994089L, 0L);
                    }
                }
            }
        } else {
            field = (Field) ob;
        }

        return field;
    }

    private static Method findMethod(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    boolean match = true;
                    for (int i = 0; i < paramCount; i++) {
                        if (parameterTypes[i] != paramTypes[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findMethod(clazz, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }

        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int e = 0; e < interfaces.length; e++) {
                method = findMethodInHierarchy(interfaces[e], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    private static Method resolveMethod(long packedName, long seed) {
        Method method = null;

        int index = decodeIndex(packedName, seed);
        Object ob = cache[index];

        if (ob instanceof String) {
            String name = decodedNames[index];
            int pos1 = name.indexOf('\b');
            Class<?> declaringClass = resolveClass(Long.parseLong(name.substring(0, pos1), 36), 0L);
            int pos2 = name.indexOf('\b', ++pos1);
            String methodName = name.substring(pos1, pos2);
            int paramTypeCount = -1;

            do {
                ++paramTypeCount;
            } while ((pos2 = name.indexOf('\b', ++pos2)) > -1);

            // The last type in the list is the return type; the rest are parameter types.
            Class<?>[] paramTypes = new Class<?>[--paramTypeCount];
            Class<?> returnType = null;
            pos2 = name.indexOf('\b', name.indexOf('\b') + 1) + 1;

            for (int i = 0; i <= paramTypeCount; i++) {
                pos1 = name.indexOf('\b', pos2);
                returnType = resolveClass(Long.parseLong(name.substring(pos2, pos1), 36), 0L);
                if (i < paramTypeCount) {
                    paramTypes[i] = returnType;
                }

                pos2 = pos1 + 1;
            }

            Class<?> clazz = declaringClass;
            do {
                Method nextMethod = findMethod(clazz, methodName, returnType, paramTypeCount, paramTypes);
                if (nextMethod != null) {
                    method = nextMethod;
                    cache[index] = method;
                    return method;
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    resolveClass(164472549994089L, 0L);
                }
            } while (clazz != null);

            clazz = declaringClass;
            do {
                Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int e = 0; e < interfaces.length; e++) {
                        method = findMethodInHierarchy(interfaces[e], methodName, returnType, paramTypeCount, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }

                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    clazz = resolveClass(164472549994089L, 0L);
                }
            } while (clazz != null);

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int a = 0;
            while (a < paramTypeCount) {
                sb.append(paramTypes[a].getName());
                if (++a < paramTypeCount) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            method = (Method) ob;
        }

        return method;
    }

    private static MethodHandle buildHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType methodType, long packedName, long seed) {
        MethodHandle mh = null;
        char opcode = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            Class<?> declaringClass;
            if (opcode == '\u00ee' || opcode == 'i' || opcode == '\u00f4' || opcode == 'w') {
                field = resolveField(packedName, seed);
                declaringClass = field.getDeclaringClass();
                name = field.getName();
                Class<?> fieldType = field.getType();
                if (opcode == '\u00ee') {
                    mh = caller.findGetter(declaringClass, name, fieldType);
                } else if (opcode == 'i') {
                    mh = caller.findSetter(declaringClass, name, fieldType);
                } else if (opcode == '\u00f4') {
                    mh = caller.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    mh = caller.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                method = resolveMethod(packedName, seed);
                declaringClass = method.getDeclaringClass();
                Class<?> methodReturnType = method.getReturnType();
                if (opcode == 'E') {
                    mh = caller.findVirtual(declaringClass, method.getName(), MethodType.methodType(methodReturnType, method.getParameterTypes()));
                } else if (opcode == 'n') {
                    mh = caller.findStatic(declaringClass, method.getName(), MethodType.methodType(methodReturnType, method.getParameterTypes()));
                } else {
                    mh = caller.findSpecial(declaringClass, method.getName(), MethodType.methodType(methodReturnType, method.getParameterTypes()), declaringClass);
                }
            }

            mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
            return mh;
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite cs, String kind, MethodType methodType, Object[] args) throws Throwable {
        MethodHandle mh = buildHandle(caller, cs, kind, methodType, (Long) args[args.length - 2], (Long) args[args.length - 1]);
        cs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
        return mh.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String kind, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            MethodHandle mh = invokeHandle()
                    .asCollector(Object[].class, methodType.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, caller, callSite, kind, methodType);
            mh = MethodHandles.explicitCastArguments(mh, methodType);
            callSite.setTarget(mh);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + kind + " : " + methodType.toString(), ex);
        }

        return callSite;
    }

    private static boolean linkedCheck(long packedName, long seed) {
        Linkage broken = Linkage.cells.get(0);
        if (broken == null) {
            try {
                Object site = Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        booleanLongLongType()
                );

                broken = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                broken = Linkage.keep(0, null, error);
            }
        }

        try {
            return (boolean) ((CallSite) broken.get())
                    .getTarget()
                    .invokeExact(packedName, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage broken = Linkage.cells.get(1);
        if (broken == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(ReflectionLinker2.class, "", bootstrapType());
                broken = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                broken = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                broken = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) broken.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        );
    }

    private static MethodType booleanLongLongType() {
        return MethodType.methodType(boolean.class, long.class, long.class);
    }

    private static MethodHandle invokeHandle() {
        Linkage broken = Linkage.cells.get(2);
        if (broken == null) {
            try {
                MethodHandle handle = MethodHandles.lookup()
                        .findStatic(ReflectionLinker2.class, "", invokeType());
                broken = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException ex) {
                broken = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                broken = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) broken.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        );
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
