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
import net.minecraft.class_156;
import net.minecraft.class_2935;
import net.minecraft.class_310;
import net.minecraft.class_634;

@Environment(EnvType.CLIENT)
final class DynamicLinker4 {
    // Minimum interval between pings: one second, in nanoseconds
    private static final long decryptKey = 0xfa34b271e1bL ^ 0xfa370bdd41bL;
    private static final Object[] resolvedCache = new Object[4];
    private static final String[] stringCache = new String[4];

    static {
        initStrings();
    }

    static void sendPing(long k, class_310 client) {
        int d = decodeIndexSite(2077490148866579850L, k);
        class_634 cn = client.method_1562();
        if (cn == null || client.field_1687 == null) return;
        long n = System.nanoTime();
        if (k <= 0) return;
        long elapsed = n - RateMonitor.windowStart;
        if (d == 0) {
            // Skip until the interval has passed, then restart the window
            if (elapsed < decryptKey) return;
            elapsed = n;
        }
        RateMonitor.windowStart = elapsed;
        cn.method_52787(new class_2935(class_156.method_658()));
    }

    private static int decryptString(long k, long seed) {
        long key = k ^ (seed << 48 | seed);
        int idx = (int) (key >>> 46);
        if (stringCache[idx] != null) return idx;
        if (!(resolvedCache[idx] instanceof String)) return idx;
        // Inline 6-value XOR cipher
        int adjust;
        switch ((int) (key >>> 42 & 0x3f)) {
            case 0: adjust = '#'; break;
            case 1: adjust = '!'; break;
            case 2: adjust = 0x12; break;
            case 3: adjust = 0x19; break;
            case 4: adjust = 0xe; break;
            case 5: adjust = '3'; break;
            case 6: adjust = '%'; break;
            case 7: adjust = 0x5; break;
            case 8: adjust = 0x10; break;
            case 9: adjust = 0x15; break;
            case 10: adjust = ':'; break;
            case 11: adjust = 0x1e; break;
            case 12: adjust = 0xc; break;
            case 13: adjust = '2'; break;
            case 14: adjust = '4'; break;
            case 15: adjust = ','; break;
            case 16: adjust = '1'; break;
            case 17: adjust = 0x1c; break;
            case 18: adjust = '.'; break;
            case 19: adjust = 0xd; break;
            case 20: adjust = '9'; break;
            case 21: adjust = 0x7; break;
            case 22: adjust = '+'; break;
            case 23: adjust = 0x1b; break;
            case 24: adjust = '5'; break;
            case 25: adjust = '/'; break;
            case 26: adjust = 0x8; break;
            case 27: adjust = 0x18; break;
            case 28: adjust = ')'; break;
            case 29: adjust = '='; break;
            case 30: adjust = '8'; break;
            case 31: adjust = '?'; break;
            case 32: adjust = 0xb; break;
            case 33: adjust = '*'; break;
            case 34: adjust = '0'; break;
            case 35: adjust = 0xf; break;
            case 36: adjust = '6'; break;
            case 37: adjust = 0x4; break;
            case 38: adjust = ';'; break;
            case 39: adjust = '\''; break;
            case 40: adjust = 0x1d; break;
            case 41: adjust = '&'; break;
            case 42: adjust = 0x13; break;
            case 43: adjust = '\t'; break;
            case 44: adjust = 0x16; break;
            case 45: adjust = 0x2; break;
            case 46: adjust = 0x1; break;
            case 47: adjust = '$'; break;
            case 48: adjust = 0x3; break;
            case 49: adjust = '<'; break;
            case 50: adjust = '"'; break;
            case 51: adjust = ' '; break;
            case 52: adjust = 0x11; break;
            case 53: adjust = 0x6; break;
            case 54: adjust = '('; break;
            case 55: adjust = 0x1f; break;
            case 56: adjust = 0xa; break;
            case 57: adjust = '>'; break;
            case 58: adjust = '-'; break;
            case 59: adjust = 0x0; break;
            case 60: adjust = 0x14; break;
            case 61: adjust = 0x17; break;
            case 62: adjust = '7'; break;
            default: adjust = 0x1a; break;
        }
        int offset = adjust;
        int klen = 6;
        int[] k2 = new int[klen];
        for (int i = 0; i < klen; i++) {
            int v = (int) (key >>> (7 * (5 - i)) << 57 >>> 57);
            v -= offset;
            if (v < 0) v += 0x80;
            k2[i] = v;
        }
        char[] data = ((String) resolvedCache[idx]).toCharArray();
        for (int i = 0; i < data.length; i++) {
            int kv = k2[i % k2.length];
            if (kv == 0) break;
            data[i] ^= kv;
        }
        stringCache[idx] = new String(data);
        return idx;
    }

    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        // java/lang/Integer
        stringCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    private static Class resolveClass(long k, long s) {
        Class r = null;
        int idx = decryptString(k, s);
        Object cached = resolvedCache[idx];
        try {
            if (cached instanceof String) {
                String name = stringCache[idx];
                r = Class.forName(name);
                resolvedCache[idx] = r;
                return r;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        r = (Class) cached;
        return r;
    }

    private static Field findField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class cls, String name, Class type) {
        Field f = findField(cls, name, type);
        if (f != null) return f;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInInterfaces(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Field resolveField(long k, long s) {
        Field r = null;
        Class holder = null;
        int idx = decryptString(k, s);
        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            String info = stringCache[idx];
            int pos = info.indexOf('\b');
            int start = pos + 1;
            holder = resolveClass(Long.parseLong(info.substring(0, pos), 0x24), 0);
            pos = info.indexOf('\b', start);
            String fname = info.substring(start, pos);
            start = pos + 1;
            String tname = info.substring(start);
            Class jfield = resolveClass(Long.parseLong(tname, 0x24), 0);
            Class c = holder;
            while (true) {
                r = findField(c, fname, jfield);
                if (r != null) { resolvedCache[idx] = r; break; }
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        r = findFieldInInterfaces(ifaces[i], fname, jfield);
                        if (r != null) { resolvedCache[idx] = r; return r; }
                    }
                }
                if (c.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(holder.getName()).append(' ').append(jfield.getName()).append(' ').append(fname);
                    throw new RuntimeException(sb.toString());
                }
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(155547228606003L, 0);
                }
            }
        } else {
            r = (Field) cached;
        }
        return r;
    }

    private static Method findMethod(Class cls, String name, Class ret, int np, Class[] params) {
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getReturnType() != ret) continue;
            Class[] p = m.getParameterTypes();
            if (p.length != np) continue;
            boolean match = true;
            for (int i = 0; i < np; i++) {
                if (p[i] != params[i]) { match = false; break; }
            }
            if (match) return m;
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class cls, String name, Class ret, int np, Class[] params) {
        Method m = findMethod(cls, name, ret, np, params);
        if (m != null) return m;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInInterfaces(ifaces[i], name, ret, np, params);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long k, long s) {
        Method r = null;
        Class holder = null;
        int idx = decryptString(k, s);
        Object cached = resolvedCache[idx];
        if (cached instanceof String) {
            String info = stringCache[idx];
            int pos = info.indexOf('\b');
            int start = pos + 1;
            holder = resolveClass(Long.parseLong(info.substring(0, pos), 0x24), 0);
            pos = info.indexOf('\b', start);
            String mname = info.substring(start, pos);
            start = pos + 1;
            int count = 0;
            int sp = pos;
            do {
                count++;
                sp++;
                sp = info.indexOf('\b', sp);
            } while (sp > -1);
            count--;
            int np = count - 1;
            Class rt = null;
            Class[] pts = new Class[np];
            pos = info.indexOf('\b', start);
            int prev = start;
            for (int i = 0; i < count; i++) {
                String typeStr = info.substring(prev, pos);
                rt = resolveClass(Long.parseLong(typeStr, 0x24), 0);
                if (i < np) pts[i] = rt;
                prev = pos + 1;
                pos = info.indexOf('\b', prev);
            }
            Class c = holder;
            while (true) {
                r = findMethod(c, mname, rt, np, pts);
                if (r != null) { resolvedCache[idx] = r; return r; }
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) {
                    resolveClass(155547228606003L, 0);
                    break;
                }
            }
            c = holder;
            while (true) {
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        r = findMethodInInterfaces(ifaces[i], mname, rt, np, pts);
                        if (r != null) { resolvedCache[idx] = r; return r; }
                    }
                }
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(155547228606003L, 0);
                }
            }
            if (r == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(holder.getName()).append(' ').append(rt.getName()).append(' ').append(mname).append('(');
                for (int i = 0; i < np; i++) {
                    sb.append(pts[i].getName());
                    if ((i + 1) < np) sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
        } else {
            r = (Method) cached;
        }
        return r;
    }

    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite site, String type, MethodType mt, long k, long s) {
        MethodHandle m = null;
        char k0 = type.charAt(0);
        Throwable err = null;
        Field f = null;
        Method r = null;
        try {
            if (k0 != 0xf2 && k0 != 0xe2 && k0 != 0xa2 && k0 != 0xeb) {
                r = resolveMethod(k, s);
                Class holder = r.getDeclaringClass();
                String name = r.getName();
                MethodType mtype = MethodType.methodType(r.getReturnType(), r.getParameterTypes());
                if (k0 == 103) {
                    m = lookup.findVirtual(holder, name, mtype);
                } else if (k0 == 114) {
                    m = lookup.findStatic(holder, name, mtype);
                } else {
                    m = lookup.findSpecial(holder, name, mtype, holder);
                }
            } else {
                f = resolveField(k, s);
                Class holder = f.getDeclaringClass();
                String name = f.getName();
                Class type2 = f.getType();
                if (k0 == 0xf2) {
                    m = lookup.findGetter(holder, name, type2);
                } else if (k0 == 0xe2) {
                    m = lookup.findSetter(holder, name, type2);
                } else if (k0 == 0xa2) {
                    m = lookup.findStaticGetter(holder, name, type2);
                } else {
                    m = lookup.findStaticSetter(holder, name, type2);
                }
            }
            int padcount = mt.parameterCount();
            m = MethodHandles.dropArguments(m, padcount - 2, new Class[]{long.class, long.class});
        } catch (Exception e) {
            err = e;
            StringBuilder sb = new StringBuilder();
            sb.append(err.getClass().getName());
            sb.append(" : ");
            String msg = f != null ? f.toString() : (r != null ? r.toString() : " null ");
            sb.append(msg);
            sb.append(" : ").append(err.toString());
            throw new RuntimeException(sb.toString());
        }
        return m;
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String type, MethodType mt, Object[] args) throws Throwable {
        long k = (Long) args[args.length - 2];
        long s = (Long) args[args.length - 1];
        MethodHandle m = buildHandle(lookup, site, type, mt, k, s);
        site.setTarget(MethodHandles.explicitCastArguments(m, mt));
        m = m.asSpreader(Object[].class, args.length);
        return (Object) m.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String type, MethodType mt) {
        MutableCallSite site = new MutableCallSite(mt);
        try {
            MethodHandle m = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, mt.parameterCount()), 0, lookup, site, type, mt);
            site.setTarget(MethodHandles.explicitCastArguments(m, mt));
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append(" : ").append(type);
            sb.append(" : ").append(mt.toString());
            throw new RuntimeException(sb.toString(), e);
        }
        return site;
    }

    private static int decodeIndexSite(long k, long s) {
        Linkage<CallSite> site = (Linkage<CallSite>) Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexSiteType()), null);
            } catch (LinkageError err) {
                site = Linkage.keep(0, null, err);
            }
        }
        try {
            return (int) ((CallSite) site.get()).getTarget().invokeExact(k, s);
        } catch (Throwable err) {
            throw Linkage.<RuntimeException>pass(err);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage<MethodHandle> value = (Linkage<MethodHandle>) Linkage.cells.get(1);
        if (value == null) {
            try {
                value = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                value = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                value = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType indexSiteType() {
        return MethodType.methodType(int.class, new Class[] { long.class, long.class });
    }

    private static MethodHandle invokeHandle() {
        Linkage<MethodHandle> value = (Linkage<MethodHandle>) Linkage.cells.get(2);
        if (value == null) {
            try {
                value = Linkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker4.class, "", invokeType()), null);
            } catch (ReflectiveOperationException err) {
                value = Linkage.keep(2, null, Linkage.failure(err));
            } catch (LinkageError err) {
                value = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static final class Linkage<T> {
        static final AtomicReferenceArray<Linkage<?>> cells = new AtomicReferenceArray<Linkage<?>>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static <T> Linkage<T> keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage<T>) cells.get(index);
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
                if (!(result instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                BootstrapMethodError bme = new BootstrapMethodError(err);
                throw bme;
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    BootstrapMethodError bme = new BootstrapMethodError();
                    throw bme;
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                BootstrapMethodError bme = new BootstrapMethodError(err);
                throw bme;
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            LinkageError error = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) error = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) error = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) error = new NoSuchFieldError(err.getMessage());
            error.initCause(err.getCause() == null ? err : err.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException pass(Throwable err) throws X {
            throw (X) err;
        }
    }
}
