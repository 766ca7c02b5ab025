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
final class LinkageHelper {
    private static final long defaultValue = 0x7fff95d380c8fd02L ^ 0x6a2c7f3702fdL;

    /**
     * Parses the long argument at the given index. Returns 0 when it is missing or empty,
     * and the fallback value when it is not a number.
     */
    static long getLongArg(String[] args, int index, long obfKey) {
        boolean flag = checkFlag(-5769702152848906048L, obfKey);
        // Without a positive key, or with the flag set, a non-zero index alone yields 0
        int skip = index;
        if (obfKey > 0L && !flag) {
            if (index >= args.length) {
                return 0L;
            }
            skip = args[index].isEmpty() ? 1 : 0;
        }
        if (skip != 0) {
            return 0L;
        }
        try {
            return Long.parseLong(args[index]);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Resolves a string index from an obfuscation key. */
    private static int resolveIndex(long key, long obfKey) {
        int i = (int) ((key ^ (obfKey << 48 | obfKey)) >>> 46);
        if (cachedNames[i] != null) {
            return i;
        }
        if (!(cachedTargets[i] instanceof String)) {
            return i;
        }
        // The shift is chosen by six bits of the combined key
        int shift =
                switch ((int) ((key ^ (obfKey << 48 | obfKey)) >>> 42 & 63L)) {
                    case 0 -> 14;
                    case 1 -> 13;
                    case 2 -> 12;
                    case 3 -> 34;
                    case 4 -> 1;
                    case 5 -> 43;
                    case 6 -> 41;
                    case 7 -> 10;
                    case 8 -> 27;
                    case 9 -> 39;
                    case 10 -> 6;
                    case 11 -> 51;
                    case 12 -> 11;
                    case 13 -> 35;
                    case 14 -> 7;
                    case 15 -> 3;
                    case 16 -> 38;
                    case 17 -> 46;
                    case 18 -> 28;
                    case 19 -> 55;
                    case 20 -> 4;
                    case 21 -> 2;
                    case 22 -> 61;
                    case 23 -> 33;
                    case 24 -> 60;
                    case 25 -> 50;
                    case 26 -> 30;
                    case 27 -> 52;
                    case 28 -> 42;
                    case 29 -> 8;
                    case 30 -> 18;
                    case 31 -> 26;
                    case 32 -> 31;
                    case 33 -> 21;
                    case 34 -> 22;
                    case 35 -> 40;
                    case 36 -> 54;
                    case 37 -> 48;
                    case 38 -> 25;
                    case 39 -> 24;
                    case 40 -> 32;
                    case 41 -> 0;
                    case 42 -> 9;
                    case 43 -> 59;
                    case 44 -> 53;
                    case 45 -> 15;
                    case 46 -> 23;
                    case 47 -> 47;
                    case 48 -> 44;
                    case 49 -> 63;
                    case 50 -> 45;
                    case 51 -> 62;
                    case 52 -> 16;
                    case 53 -> 56;
                    case 54 -> 17;
                    case 55 -> 19;
                    case 56 -> 20;
                    case 57 -> 49;
                    case 58 -> 37;
                    case 59 -> 57;
                    case 60 -> 29;
                    case 61 -> 5;
                    case 62 -> 36;
                    default -> 58;
                };
        // Six 7-bit key parts from the combined key, each reduced by the shift
        int[] keys = new int[6];
        for (int i2 = 0; i2 < 6; ++i2) {
            int g = (int) ((key ^ (obfKey << 48 | obfKey)) >>> 7 * (5 - i2) & 127L);
            int v = g - shift;
            keys[i2] = v >= 0 ? v : v + 128;
        }
        char[] chars = ((String) cachedTargets[i]).toCharArray();
        for (int ci = 0; ci < chars.length; ++ci) {
            int k = keys[ci % keys.length];
            if (k == 0) {
                break;
            }
            chars[ci] = (char) (chars[ci] ^ k);
        }
        cachedNames[i] = new String(chars);
        return i;
    }

    // Cache storage
    private static final Object[] cachedTargets = new Object[4];
    private static final String[] cachedNames = new String[4];

    // Initialization sequence at class load
    static {
        initTables();
    }
    private static void initTables() {
        cachedTargets[0] = "";
        cachedTargets[1] = boolean.class;
        cachedNames[1] = "java/lang/Boolean";
        cachedTargets[2] = "";
        cachedTargets[3] = "";
    }

    private static Class resolveClass(long key, long obfKey) {
        int i = resolveIndex(key, obfKey);
        Object cached = cachedTargets[i];
        try {
            if (cached instanceof String) {
                Class c = Class.forName(cachedNames[i]);
                cachedTargets[i] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    private static Field findField(Class searchClass, String name, Class type) {
        Field[] fields = searchClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class searchClass, String name, Class type) {
        Field result = findField(searchClass, name, type);
        if (result != null) {
            return result;
        }
        Class[] ifaces = searchClass.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                result = findFieldInHierarchy(ifaces[i], name, type);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long key, long obfKey) {
        int i = resolveIndex(key, obfKey);
        Object cached = cachedTargets[i];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String data = cachedNames[i];

        int sep1 = data.indexOf('\b');
        Class targetClass = resolveClass(Long.parseLong(data.substring(0, sep1), 36), 0L);

        int sep2 = data.indexOf('\b', sep1 + 1);
        String name = data.substring(sep1 + 1, sep2);

        Class fieldType = resolveClass(Long.parseLong(data.substring(sep2 + 1), 36), 0L);

        Class current = targetClass;
        while (true) {
            Field result = findField(current, name, fieldType);
            if (result != null) {
                cachedTargets[i] = result;
                return result;
            }
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int j = 0; j < ifaces.length; ++j) {
                    result = findFieldInHierarchy(ifaces[j], name, fieldType);
                    if (result != null) {
                        cachedTargets[i] = result;
                        return result;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(169547847910908L, 0L);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ")
                .append(targetClass.getName())
                .append(' ')
                .append(fieldType.getName())
                .append(' ')
                .append(name);
        throw new RuntimeException(sb.toString());
    }

    private static Method findMethod(Class searchClass, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = searchClass.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] mparams = method.getParameterTypes();
                if (mparams.length != paramCount) {
                    continue;
                }
                boolean match = true;
                for (int i = 0; i < paramCount; ++i) {
                    if (mparams[i] != params[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(
            Class searchClass, String name, Class returnType, int paramCount, Class[] params) {
        Method result = findMethod(searchClass, name, returnType, paramCount, params);
        if (result != null) {
            return result;
        }
        Class[] ifaces = searchClass.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                result = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, params);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key, long obfKey) {
        int i = resolveIndex(key, obfKey);
        Object cached = cachedTargets[i];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String data = cachedNames[i];

        int sep1 = data.indexOf('\b');
        Class targetClass = resolveClass(Long.parseLong(data.substring(0, sep1), 36), 0L);

        int sep2 = data.indexOf('\b', sep1 + 1);
        String name = data.substring(sep1 + 1, sep2);

        // Count separators after the name: the last type is the return type, the rest are param types
        int count = -1;
        int search = sep2;
        do {
            ++count;
            ++search;
        } while ((search = data.indexOf('\b', search)) > -1);

        int paramCount = count - 1;
        Class[] params = new Class[paramCount];
        Class returnType = null;
        int pos = sep2 + 1;
        for (int idx = 0; idx < count; ++idx) {
            int sep = data.indexOf('\b', pos);
            returnType = resolveClass(Long.parseLong(data.substring(pos, sep), 36), 0L);
            if (idx < paramCount) {
                params[idx] = returnType;
            }
            pos = sep + 1;
        }

        Class current = targetClass;
        while (true) {
            Method result = findMethod(current, name, returnType, paramCount, params);
            if (result != null) {
                cachedTargets[i] = result;
                return result;
            }
            if (current.getName().equals("java.lang.Object")) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(169547847910908L, 0L);
            }
        }

        Class hierarchy = targetClass;
        while (true) {
            Class[] ifaces = hierarchy.getInterfaces();
            if (ifaces != null) {
                for (int j = 0; j < ifaces.length; ++j) {
                    Method result = findMethodInHierarchy(ifaces[j], name, returnType, paramCount, params);
                    if (result != null) {
                        cachedTargets[i] = result;
                        return result;
                    }
                }
            }
            if (hierarchy.getName().equals("java.lang.Object")) {
                break;
            }
            hierarchy = hierarchy.getSuperclass();
            if (hierarchy == null) {
                hierarchy = resolveClass(169547847910908L, 0L);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ")
                .append(targetClass.getName())
                .append(' ')
                .append(returnType.getName())
                .append(' ')
                .append(name)
                .append('(');
        for (int j = 0; j < paramCount; ) {
            sb.append(params[j].getName());
            if (++j < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // Method handle creation dispatch
    private static MethodHandle createHandle(
            MethodHandles.Lookup caller, MutableCallSite site, String action, MethodType type, long key, long obfKey) {
        Object micro = null;
        Method method = null;
        char code = action.charAt(0);
        try {
            MethodHandle mh;
            if (code == 230 || code == 67 || code == 207 || code == 195) {
                micro = resolveField(key, obfKey);
                Class declClass = ((Field) micro).getDeclaringClass();
                String fieldName = ((Field) micro).getName();
                Class fieldType = ((Field) micro).getType();

                if (code == 230) {
                    mh = caller.findGetter(declClass, fieldName, fieldType);
                } else if (code == 67) {
                    mh = caller.findSetter(declClass, fieldName, fieldType);
                } else if (code == 207) {
                    mh = caller.findStaticGetter(declClass, fieldName, fieldType);
                } else {
                    mh = caller.findStaticSetter(declClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key, obfKey);
                Class declClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (code == 235) {
                    mh = caller.findVirtual(declClass, methodName, signature);
                } else if (code == 234) {
                    mh = caller.findStatic(declClass, methodName, signature);
                } else {
                    mh = caller.findSpecial(declClass, methodName, signature, declClass);
                }
            }
            // Drop the extra 2 long arguments (key and obfKey) that the call site passes
            MethodHandle dropped = MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
            return dropped;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(
                            micro != null
                                    ? ((Field) micro).toString()
                                    : (method != null ? ((Method) method).toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Call site target on first call: links the real member, rebinds the site and invokes it
    private static Object bootstrapTarget(
            MethodHandles.Lookup caller, MutableCallSite site, String action, MethodType type, Object[] args)
            throws Throwable {
        int len1 = args.length - 2;
        long key = (Long) args[len1];
        len1++;
        long obfKey = (Long) args[len1];

        MethodHandle result = createHandle(caller, site, action, type, key, obfKey);
        MethodHandle cast = MethodHandles.explicitCastArguments(result, type);
        site.setTarget(cast);
        MethodHandle spreader = result.asSpreader(Object[].class, args.length);
        return spreader.invoke(args);
    }

    /** Initializes an invokedynamic call site by resolving the target via bootstrap. */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle mh = bootstrapTargetHandle();
            MethodHandle collector = mh.asCollector(Object[].class, type.parameterCount());
            MethodHandle inserted = MethodHandles.insertArguments(collector, 0, caller, site, name, type);
            MethodHandle cast = MethodHandles.explicitCastArguments(inserted, type);
            site.setTarget(cast);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Bootstrap utility: links the call site cached in cell 0 and invokes it
    private static boolean checkFlag(long key, long obfKey) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType desc = checkType();
                Object site = LinkageCell.site(bootstrap, lookup, name, desc);
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            Object siteObj = cell.get();
            CallSite cs = (CallSite) siteObj;
            MethodHandle mh = cs.getTarget();
            return (boolean) mh.invokeExact(key, obfKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    // Bootstrap utility: returns site 1's method handle
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle result = lookup.findStatic(LinkageHelper.class, "", bootstrapType());
                cell = LinkageCell.keep(1, result, null);
            } catch (ReflectiveOperationException e) {
                LinkageError cause = LinkageCell.failure(e);
                cell = LinkageCell.keep(1, null, cause);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        Object val = cell.get();
        return (MethodHandle) val;
    }

    // Bootstrap utility: returns site 1's type descriptor
    private static MethodType bootstrapType() {
        Class<?>[] parts = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parts);
    }

    // Bootstrap utility: returns the call type of the site in cell 0
    private static MethodType checkType() {
        Class<?>[] parts = new Class<?>[] {long.class, long.class};
        return MethodType.methodType(boolean.class, parts);
    }

    // Bootstrap utility: returns site 2's method handle
    private static MethodHandle bootstrapTargetHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle result = lookup.findStatic(LinkageHelper.class, "", bootstrapTargetType());
                cell = LinkageCell.keep(2, result, null);
            } catch (ReflectiveOperationException e) {
                LinkageError cause = LinkageCell.failure(e);
                cell = LinkageCell.keep(2, null, cause);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        Object val = cell.get();
        return (MethodHandle) val;
    }

    // Bootstrap utility: returns site 2's type descriptor
    private static MethodType bootstrapTargetType() {
        Class<?>[] parts = new Class<?>[] {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parts);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static LinkageCell keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new LinkageCell(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object val;
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class) args[2];
                MethodHandle receiver = MethodHandles.identity(type);
                val = receiver.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return val;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
