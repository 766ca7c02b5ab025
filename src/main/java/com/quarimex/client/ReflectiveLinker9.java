package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

/**
 * Ray and block-state checks, together with a reflective member resolver
 * that links call sites at run time.
 */
@Environment(EnvType.CLIENT)
public final class ReflectiveLinker9 {

    private static final Object[] slots = new Object[4];
    private static final String[] decodedNames = new String[4];

    static {
        initTables();
    }

    private ReflectiveLinker9() {}

    /**
     * Walks the ray between {@code eye} and {@code target}, testing each
     * block it crosses; the outcome may be inverted by the linked flag.
     */
    public static boolean isPathClear(class_1937 world, class_243 eye, class_243 target,
                                      List obfVoxelShape, long constId) {
        final boolean direct = linkedBoolean(-7900540800579535659L, constId);
        Boolean result = class_1922.method_17744(eye, target, world,
                (w, pos) -> {
                    long c = 0x3e951a7f6493L;
                    c ^= 0x34fc5293f545L;
                    return testBlockPath(w, c, pos, eye, target, obfVoxelShape) ?
                            Boolean.TRUE : null;
                }, ctx -> Boolean.FALSE);
        return direct ? result : !result;
    }

    private static boolean testBlockPath(class_1937 world, long salt,
                                         class_2338 pos, class_243 eye, class_243 target,
                                         List obfVoxelShape) {
        long k = salt ^ 0x3e0e3da0e620L;
        return DynamicLinker5.hasCollision(world, pos, eye, target, k, obfVoxelShape);
    }

    static boolean matchesBlockState(class_2680 state, int blockId, List obfPlayerInventory, long constId) {
        final long k = ((long) (blockId) << 32 | constId << 32 >>> 32) ^ 0x1fce8fadd037L;
        return BlockIdMatcher.blockMatches(state, k, obfPlayerInventory);
    }


    private static int decodeSlot(long hi, long lo) {
        long x = hi ^ (lo << 48 | lo);
        int s = (int)(x >>> 46);
        if (decodedNames[s] != null) return s;
        Object stored = slots[s];
        if (!(stored instanceof String)) return s;
        int bs;
        switch ((int)(x >>> 42 & 0x3fL)) {
            case 0: bs = 16; break;
            case 1: bs = 20; break;
            case 2: bs = 29; break;
            case 3: bs = 59; break;
            case 4: bs = 31; break;
            case 5: bs = 35; break;
            case 6: bs = 50; break;
            case 7: bs = 51; break;
            case 8: bs = 9; break;
            case 9: bs = 23; break;
            case 10: bs = 48; break;
            case 11: bs = 28; break;
            case 12: bs = 11; break;
            case 13: bs = 8; break;
            case 14: bs = 37; break;
            case 15: bs = 25; break;
            case 16: bs = 38; break;
            case 17: bs = 52; break;
            case 18: bs = 4; break;
            case 19: bs = 0; break;
            case 20: bs = 41; break;
            case 21: bs = 47; break;
            case 22: bs = 39; break;
            case 23: bs = 57; break;
            case 24: bs = 61; break;
            case 25: bs = 2; break;
            case 26: bs = 7; break;
            case 27: bs = 22; break;
            case 28: bs = 24; break;
            case 29: bs = 58; break;
            case 30: bs = 33; break;
            case 31: bs = 46; break;
            case 32: bs = 60; break;
            case 33: bs = 56; break;
            case 34: bs = 27; break;
            case 35: bs = 63; break;
            case 36: bs = 1; break;
            case 37: bs = 44; break;
            case 38: bs = 36; break;
            case 39: bs = 6; break;
            case 40: bs = 14; break;
            case 41: bs = 19; break;
            case 42: bs = 40; break;
            case 43: bs = 54; break;
            case 44: bs = 43; break;
            case 45: bs = 3; break;
            case 46: bs = 18; break;
            case 47: bs = 15; break;
            case 48: bs = 49; break;
            case 49: bs = 62; break;
            case 50: bs = 26; break;
            case 51: bs = 55; break;
            case 52: bs = 34; break;
            case 53: bs = 53; break;
            case 54: bs = 42; break;
            case 55: bs = 10; break;
            case 56: bs = 12; break;
            case 57: bs = 45; break;
            case 58: bs = 5; break;
            case 59: bs = 21; break;
            case 60: bs = 13; break;
            case 61: bs = 17; break;
            case 62: bs = 30; break;
            default: bs = 32; break;
        }
        int[] ks = new int[6];
        for (int i = 0; i < 6; i++) {
            int v = (int)(x >>> 7 * (5 - i) & 0x7fL) - bs;
            if (v < 0) v += 128;
            ks[i] = v;
        }
        char[] buf = ((String) stored).toCharArray();
        for (int i = 0; i < buf.length; i++) {
            int k = ks[i % ks.length];
            if (k == 0) break;
            buf[i] ^= k;
        }
        decodedNames[s] = new String(buf);
        return s;
    }

    private static void initTables() {
        slots[0] = "";
        slots[1] = boolean.class;
        decodedNames[1] = "java/lang/Boolean";
        slots[2] = "";
        slots[3] = "";
    }

    // -----------------------------------------------------------------------
    // reflective edge
    // -----------------------------------------------------------------------

    private static Class resolveClass(long tag, long salt) {
        Class out = null;
        int s = decodeSlot(tag, salt);
        Object stored = slots[s];
        try {
            if (stored instanceof String) {
                out = Class.forName(decodedNames[s]);
                slots[s] = out;
                return out;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        out = (Class) stored;
        return out;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field result = null;
        Field[] fs = owner.getDeclaredFields();
        int i = 0;
        while (true) {
            if (i >= fs.length) {
                result = null;
                break;
            } else if (fs[i].getName().equals(name) && fs[i].getType() == type) {
                result = fs[i];
                break;
            } else {
                i++;
            }
        }
        return result;
    }

    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field result = findField(owner, name, type);
        if (result != null) {
            return result;
        } else {
            Class[] ifs = owner.getInterfaces();
            if (ifs != null) {
                int i = 0;
                while (i < ifs.length) {
                    result = findFieldDeep(ifs[i], name, type);
                    if (result == null) {
                        i++;
                    } else {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    private static Field resolveField(long tag, long salt) {
        int s = decodeSlot(tag, salt);
        Object stored = slots[s];
        if (!(stored instanceof String)) {
            return (Field) stored;
        } else {
            String spec = decodedNames[s];
            int ci = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, ci), 36), 0L);
            int ni = spec.indexOf('\b', ci + 1);
            String name = spec.substring(ci + 1, ni);
            Class type = resolveClass(Long.parseLong(spec.substring(ni + 1), 36), 0L);
            Class cur = owner;

            while (true) {
                Field r = findField(cur, name, type);
                if (r != null) {
                    slots[s] = r;
                    return r;
                }
                Class[] ifs = cur.getInterfaces();
                if (ifs != null) {
                    for (int i2 = 0; i2 < ifs.length; i2++) {
                        Field rx = findFieldDeep(ifs[i2], name, type);
                        if (rx != null) {
                            slots[s] = rx;
                            return rx;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                cur = cur.getSuperclass();
                if (cur == null) cur = resolveClass(166591359267900L, 0L);
            }
            String sb = "NoSuchFieldException in " +
                    owner.getName() + ' ' +
                    type.getName() + ' ' +
                    name;
            throw new RuntimeException(sb);
        }
    }

    private static Method findMethod(Class owner, String name, Class ret, int plen, Class[] params) {
        Method result = null;
        Method[] ms = owner.getDeclaredMethods();
        int i = 0;
        while (true) {
            if (i >= ms.length) {
                result = null;
                break;
            } else if (ms[i].getName().equals(name) && ms[i].getReturnType() == ret) {
                Class[] pt = ms[i].getParameterTypes();
                if (pt.length != plen) {
                    i++;
                    continue;
                }

                boolean match = true;
                for (int j = 0; j < plen; j++) {
                    if (pt[j] != params[j]) {
                        match = false;
                        break;
                    }
                }
                if (!match) {
                    i++;
                } else {
                    result = ms[i];
                    break;
                }
            } else {
                i++;
            }
        }
        return result;
    }

    private static Method findMethodDeep(Class owner, String name, Class ret, int plen, Class[] params) {
        Method result = findMethod(owner, name, ret, plen, params);
        if (result != null) {
            return result;
        } else {
            Class[] ifs = owner.getInterfaces();
            if (ifs != null) {
                int i = 0;
                while (i < ifs.length) {
                    result = findMethodDeep(ifs[i], name, ret, plen, params);
                    if (result == null) {
                        i++;
                    } else {
                        return result;
                    }
                }
            }
            return null;
        }
    }

    private static Method resolveMethod(long tag, long salt) {
        int s = decodeSlot(tag, salt);
        Object stored = slots[s];
        if (!(stored instanceof String)) {
            return (Method) stored;
        } else {
            String spec = decodedNames[s];
            int ci = spec.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(spec.substring(0, ci), 36), 0L);
            int ni = spec.indexOf('\b', ci + 1);
            String name = spec.substring(ci + 1, ni);

            int count = -1;
            int pos = ni;

            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf('\b', pos)) > -1);

            Class[] params = new Class[count - 1];
            Class ret = null;
            int start = ni + 1;

            int i = 0;
            for (; i < count; i++) {
                int end = spec.indexOf('\b', start);
                ret = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
                if (i < count - 1) {
                    params[i] = ret;
                }
                start = end + 1;
            }

            Class cur = owner;

            while (true) {
                Method r = findMethod(cur, name, ret, count - 1, params);
                if (r != null) {
                    slots[s] = r;
                    return r;
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(166591359267900L, 0L);
                    break;
                }
            }

            cur = owner;

            while (true) {
                Class[] ifs = cur.getInterfaces();
                if (ifs != null) {
                    for (i = 0; i < ifs.length; i++) {
                        Method rx = findMethodDeep(ifs[i], name, ret, count - 1, params);
                        if (rx != null) {
                            slots[s] = rx;
                            return rx;
                        }
                    }
                }
                if (cur.getName().equals("java.lang.Object")) {
                    break;
                }
                cur = cur.getSuperclass();
                if (cur == null) {
                    cur = resolveClass(166591359267900L, 0L);
                }
            }

            String msg = "NoSuchMethodException in " +
                    owner.getName() + ' ' +
                    ret.getName() + ' ' +
                    name + '(';

            for (i = 0; i < count - 1; i++) {
                msg = msg + params[i].getName();
                if (i + 1 < count - 1) {
                    msg = msg + ", ";
                }
            }

            msg = msg + ')';
            throw new RuntimeException(msg);
        }
    }


    private static MethodHandle createHandle(MethodHandles.Lookup caller,
                                             MutableCallSite cs, String desc, MethodType mt,
                                             long tag, long salt) {
        char kind = desc.charAt(0);
        MethodHandle mh = null;
        Method m = null;
        Field f = null;
        try {
            if (kind != 218 && kind != 205 && kind != 76 && kind != 194) {
                f = null;
                m = resolveMethod(tag, salt);
                Class owner = m.getDeclaringClass();
                String mname = m.getName();
                MethodType tmt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                mh = (kind == 243) ? caller.findVirtual(owner, mname, tmt) :
                        (kind == 80) ? caller.findStatic(owner, mname, tmt) :
                                caller.findSpecial(owner, mname, tmt, owner);
            } else {
                m = null;
                f = resolveField(tag, salt);
                Class owner = f.getDeclaringClass();
                String fname = f.getName();
                Class ftype = f.getType();
                mh = (kind == 218) ? caller.findGetter(owner, fname, ftype) :
                        (kind == 205) ? caller.findSetter(owner, fname, ftype) :
                                (kind == 76) ? caller.findStaticGetter(owner, fname, ftype) :
                                        caller.findStaticSetter(owner, fname, ftype);
            }
            return MethodHandles.dropArguments(mh, mt.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append(e.getClass().getName()).append(" : ");
            b.append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ");
            b.append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static Object bootstrapAndInvoke(MethodHandles.Lookup caller, MutableCallSite cs,
                                             String name, MethodType mt, Object[] args) {
        try {
            int n = args.length;
            long salt = (Long) args[n - 2];
            MethodHandle h = createHandle(caller, cs, name, mt, salt, (Long) args[n - 2 + 1]);
            cs.setTarget(MethodHandles.explicitCastArguments(h, mt));
            return h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Bootstrap method: returns a call site whose first call resolves the
     * member, relinks the site to it and invokes it.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            MethodHandle h = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, mt.parameterCount()), 0, caller, cs, name, mt);
            cs.setTarget(MethodHandles.explicitCastArguments(h, mt));
            return cs;
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append("").append(" : ");
            b.append(name).append(" : ");
            b.append(mt.toString());
            throw new RuntimeException(b.toString(), e);
        }
    }

    @SuppressWarnings("all")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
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
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }
        @SuppressWarnings("all")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static boolean linkedBoolean(long key, long constId) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanLongsType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
        try { return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(key, constId); } catch (Throwable cause) { throw Linkage.pass(cause); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker9.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

    private static MethodType booleanLongsType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = long.class;
        types[1] = long.class;
        return MethodType.methodType(boolean.class, types);
    }

    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker9.class, "", invokeType()), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class); }
}
