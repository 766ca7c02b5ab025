package com.quarimex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
final class DynamicLinker15 {

    private static final Object[] cache;

    static {
        cache = new Object[4];
    }

    private static final String[] names;

    static {
        names = new String[4];
    }

    static {
        initTable();
    }

    static JsonArray getArray(short keyHigh, JsonObject object, String memberName, long keyLow) {
        int type = linkSite(6726323120095617317L, (long) keyHigh << 48 | keyLow << 16 >>> 16);
        JsonElement element = object.get(memberName);
        if ((type != 0) || (element != null)) {
            if ((type != 0) || (!element.isJsonNull())) {
                return element.getAsJsonArray();
            }
        }
        return null;
    }

    private static final int decodeString(long seed, long index) {
        final long key = (seed) ^ (index << 48 | index);
        final int left = (int) (key >>> 46);
        if (names[left] != null)
            return left;
        final Object data = cache[left];
        if (!(data instanceof String))
            return left;

        final int initialShift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0 -> initialShift = 50;
            case 1 -> initialShift = 17;
            case 2 -> initialShift = 11;
            case 3 -> initialShift = 55;
            case 4 -> initialShift = 42;
            case 5 -> initialShift = 15;
            case 6 -> initialShift = 19;
            case 7 -> initialShift = 23;
            case 8 -> initialShift = 45;
            case 9 -> initialShift = 12;
            case 10 -> initialShift = 4;
            case 11 -> initialShift = 18;
            case 12 -> initialShift = 5;
            case 13 -> initialShift = 41;
            case 14 -> initialShift = 34;
            case 15 -> initialShift = 31;
            case 16 -> initialShift = 21;
            case 17 -> initialShift = 43;
            case 18 -> initialShift = 46;
            case 19 -> initialShift = 10;
            case 20 -> initialShift = 29;
            case 21 -> initialShift = 56;
            case 22 -> initialShift = 28;
            case 23 -> initialShift = 24;
            case 24 -> initialShift = 51;
            case 25 -> initialShift = 7;
            case 26 -> initialShift = 40;
            case 27 -> initialShift = 36;
            case 28 -> initialShift = 1;
            case 29 -> initialShift = 27;
            case 30 -> initialShift = 9;
            case 31 -> initialShift = 53;
            case 32 -> initialShift = 2;
            case 33 -> initialShift = 6;
            case 34 -> initialShift = 25;
            case 35 -> initialShift = 22;
            case 36 -> initialShift = 3;
            case 37 -> initialShift = 47;
            case 38 -> initialShift = 60;
            case 39 -> initialShift = 59;
            case 40 -> initialShift = 44;
            case 41 -> initialShift = 48;
            case 42 -> initialShift = 13;
            case 43 -> initialShift = 62;
            case 44 -> initialShift = 39;
            case 45 -> initialShift = 32;
            case 46 -> initialShift = 30;
            case 47 -> initialShift = 38;
            case 48 -> initialShift = 20;
            case 49 -> initialShift = 8;
            case 50 -> initialShift = 61;
            case 51 -> initialShift = 58;
            case 52 -> initialShift = 0;
            case 53 -> initialShift = 26;
            case 54 -> initialShift = 54;
            case 55 -> initialShift = 52;
            case 56 -> initialShift = 33;
            case 57 -> initialShift = 37;
            case 58 -> initialShift = 35;
            case 59 -> initialShift = 63;
            case 60 -> initialShift = 49;
            case 61 -> initialShift = 14;
            case 62 -> initialShift = 16;
            default -> initialShift = 57;
        }

        final int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            final int key1 = (int) (key >>> 7 * (5 - i) & 0x7f) - initialShift;
            keys[i] = (key1 < 0) ? (key1 + 128) : key1;
        }
        final char[] chars = ((String) data).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key1 = keys[i % keys.length];
            if (key1 == 0) {
                break;
            }
            chars[i] ^= key1;
        }
        names[left] = new String(chars);
        return left;
    }

    private static void initTable() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
    }

    private static final Class resolveClass(long seed, long index) {
        final int i = decodeString(seed, index);
        final Object data = cache[i];
        if (data instanceof String) {
            try {
                final Class c = Class.forName(names[i]);
                cache[i] = c;
                return c;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) data;
    }

    private static final Field findField(Class clazz, String name, Class type) {
        final Field[] fields = clazz.getDeclaredFields();
        for (final Field field : fields) {
            if (field.getName().equals(name))
                if (field.getType() == type)
                    return field;
        }
        return null;
    }

    private static final Field findFieldRecursive(Class clazz, String name, Class type) {
        Field field = findField(clazz, name, type);
        if (field != null)
            return field;
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldRecursive(interfaces[i], name, type);
                if (field != null)
                    return field;
            }
        }
        return null;
    }

    private static final Field resolveField(long seed, long index) {
        final int slot = decodeString(seed, index);
        final Object data = cache[slot];
        if (data instanceof String) {
            final String s = names[slot];
            // owner class id, field name and field type id, separated by '\b'; ids are base 36
            int start = s.indexOf('\b');
            Class clazz = resolveClass(Long.parseLong(s.substring(0, start), 36), 0L);
            start++;
            int end = s.indexOf('\b', start);
            String varName = s.substring(start, end);
            end++;
            Class type = resolveClass(Long.parseLong(s.substring(end), 36), 0L);

            Class currentClazz = clazz;
            while (true) {
                Field field = findField(currentClazz, varName, type);
                if (field != null) {
                    cache[slot] = field;
                    return field;
                }
                {
                    final Class[] interfaces = currentClazz.getInterfaces();
                    if (interfaces != null) {
                        for (int i = 0; i < interfaces.length; i++) {
                            field = findFieldRecursive(interfaces[i], varName, type);
                            if (field != null) {
                                cache[slot] = field;
                                return field;
                            }
                        }
                    }
                }
                if (currentClazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(clazz.getName());
                    sb.append(' ');
                    sb.append(type.getName());
                    sb.append(' ');
                    sb.append(varName);
                    throw new RuntimeException(sb.toString());
                }
                currentClazz = currentClazz.getSuperclass();
                if (currentClazz == null) {
                    currentClazz = resolveClass(163994968341184L, 0L);
                }
            }
        }
        return (Field) data;
    }

    private static final Method findMethod(Class clazz, String name, Class returnType,
                                           int numParams, Class[] params) {
        final Method[] methods = clazz.getDeclaredMethods();
        for (final Method method : methods) {
            if (method.getName().equals(name))
                if (method.getReturnType() == returnType) {
                    final Class[] types = method.getParameterTypes();
                    if (types.length == numParams) {
                        int i = 0;
                        while (i < numParams) {
                            if (types[i] != params[i])
                                break;
                            i++;
                        }
                        if (i == numParams)
                            return method;
                    }
                }
        }
        return null;
    }

    private static final Method findMethodRecursive(Class clazz, String name, Class returnType,
                                                    int numParams, Class[] params) {
        Method method = findMethod(clazz, name, returnType, numParams, params);
        if (method != null)
            return method;
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodRecursive(interfaces[i], name, returnType, numParams, params);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    private static final Method resolveMethod(long seed, long index) {
        final int slot = decodeString(seed, index);
        final Object data = cache[slot];
        if (data instanceof String) {
            final String s = names[slot];
            // owner class id and method name, then parameter type ids and the return type id, each ended by '\b'
            int start = s.indexOf('\b');
            Class clazz = resolveClass(Long.parseLong(s.substring(0, start), 36), 0L);
            start++;
            int end = s.indexOf('\b', start);
            String varName = s.substring(start, end);
            int typeCount = -1;
            int pos = end;
            do {
                typeCount++;
                pos++;
            } while ((pos = s.indexOf('\b', pos)) > -1);
            final int numParams = typeCount - 1;
            Class[] paramList = new Class[numParams];
            Class returnType = null;
            int next = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int stop = s.indexOf('\b', next);
                // the last id read is the return type
                returnType = resolveClass(Long.parseLong(s.substring(next, stop), 36), 0L);
                if (i < numParams) {
                    paramList[i] = returnType;
                }
                next = stop + 1;
            }

            Class currentClazz = clazz;
            Method meth;
            do {
                meth = findMethod(currentClazz, varName, returnType, numParams, paramList);
                if (meth != null) {
                    cache[slot] = meth;
                    return meth;
                }
                if (currentClazz.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClazz = currentClazz.getSuperclass();
                if (currentClazz == null) {
                    currentClazz = resolveClass(163994968341184L, 0L);
                    break;
                }
            } while (true);
            currentClazz = clazz;
            while (true) {
                final Class[] interfaces = currentClazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        meth = findMethodRecursive(interfaces[i], varName, returnType,
                                numParams, paramList);
                        if (meth != null) {
                            cache[slot] = meth;
                            return meth;
                        }
                    }
                }
                if (currentClazz.getName().equals("java.lang.Object")) {
                    break;
                }
                currentClazz = currentClazz.getSuperclass();
                if (currentClazz == null) {
                    currentClazz = resolveClass(163994968341184L, 0L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(clazz.getName());
            sb.append(' ');
            sb.append(returnType.getName());
            sb.append(' ');
            sb.append(varName);
            sb.append('(');
            for (int p = 0; p < numParams; ) {
                sb.append(paramList[p].getName());
                if (++p < numParams)
                    sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) data;
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long seed, long index) {
        MethodHandle target;

        final char typeId = name.charAt(0);
        Class<?> clazz;
        Method method = null;
        Field field = null;
        try {
            if (typeId == 'à' || typeId == 'T' || typeId == 'Ú' || typeId == 'å') {
                field = resolveField(seed, index);
                clazz = field.getDeclaringClass();
                target = switch (typeId) {
                    case 'à' -> caller.findGetter(clazz, field.getName(), field.getType());
                    case 'T' -> caller.findSetter(clazz, field.getName(), field.getType());
                    case 'Ú' -> caller.findStaticGetter(clazz, field.getName(), field.getType());
                    default -> caller.findStaticSetter(clazz, field.getName(), field.getType());
                };
            } else {
                method = resolveMethod(seed, index);
                clazz = method.getDeclaringClass();
                if (typeId == 'ò') {
                    target = caller.findVirtual(clazz, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                } else if (typeId == 'e') {
                    target = caller.findStatic(clazz, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()));
                } else {
                    target = caller.findSpecial(clazz, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()), clazz);
                }
            }

            return MethodHandles.dropArguments(target, type.parameterCount() - 2,
                    Long.TYPE, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName());
            sb.append(" : ");
            sb.append((field != null) ? field.toString()
                    : ((method != null) ? method.toString() : " null "));
            sb.append(" : ");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
        final long seed = (Long) args[args.length - 2];
        final long index = (Long) args[args.length - 1];

        final MethodHandle target = createMethodHandle(caller, site, name, type, seed, index);
        site.setTarget(MethodHandles.explicitCastArguments(target, type));

        final MethodHandle spreader = target.asSpreader(Object[].class, args.length);
        return spreader.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle invokeBootstrapHandle = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle invoker = MethodHandles.insertArguments(
                    invokeBootstrapHandle, 0, caller, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ");
            sb.append(name);
            sb.append(" : ");
            sb.append(type.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return site;
    }

    private static int linkSite(long seed, long index) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        linkSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(seed, index);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker15.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType linkSiteType() {
        return MethodType.methodType(Integer.TYPE, new Class<?>[]{Long.TYPE, Long.TYPE});
    }

    private static MethodHandle invokeBootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker15.class, "",
                        invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class});
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, (new Linkage(value, error)));
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;

            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();

            LinkageError linkage = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException)
                linkage = new IllegalAccessError(thrown.getMessage());

            if (thrown instanceof NoSuchMethodException)
                linkage = new NoSuchMethodError(thrown.getMessage());

            if (thrown instanceof NoSuchFieldException)
                linkage = new NoSuchFieldError(thrown.getMessage());

            linkage.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return linkage;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw ((T) throwable);
        }
    }
}
