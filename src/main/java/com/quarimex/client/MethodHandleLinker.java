package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10264;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Applies entity position sync packets to tracked players and resolves
 * encoded class, field and method references at runtime.
 */
@Environment(EnvType.CLIENT)
final class MethodHandleLinker {

    // encoded entries, replaced by the resolved Class, Field or Method once looked up
    private static final Object[] resolvedCache = new Object[4];
    // decoded form of each entry
    private static final String[] symbolNames = new String[4];

    static { initConstants(); }

    private static void initConstants() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    // applies the position carried by the packet to the player entity it names
    static void updateTrackedPlayer(class_10264 p, long stamp) {
        long xd = stamp ^ 0x6E20A8E5178CL;
        int keyHigh = (int) (xd >>> 32);
        int keyLow = (int) (xd << 32 >>> 32);
        long xe = stamp ^ 0x478F89501453L;
        int lookupHigh = (int) (xe >>> 32);
        int lookupMid = (int) (xe << 32 >>> 48);
        int lookupLow = (int) (xe << 48 >>> 48);
        long xl = stamp ^ 0x74B0C997A9F4L;
        long xh = stamp ^ 0x3A0AF5A385ABL;
        int vd = invokeDecoder(-7882759662456082294L, stamp);
        class_638 world = class_310.method_1551().field_1687;
        int guard = vd;
        if (world == null) {
            return;
        }
        long pd = PacketClock.stamp(xl, (class_2596) p);
        class_742 player = ClientRegistry.asPlayer(lookupHigh, lookupMid, world.method_8469(p.comp_3223()), lookupLow);
        class_742 target = player;
        int key = guard;
        if (stamp >= 0L) {
            if (key == 0) {
                if (target == null) {
                    return;
                }
                target = player;
            }
            key = keyHigh;
        }
        ClientRegistry.handleMove(target, ClientRegistry.actorFor(key, keyLow, player), pd,
                p.comp_3224().comp_3148(), p.comp_3225(), p.comp_3224().comp_3150(), xh);
    }

    // selects the entry from the key pair and decodes its string once
    private static int decodeSlot(long p, long q) {
        long k = p ^ (q << 48 | q);
        int i = (int) (k >>> 46);
        if (symbolNames[i] != null) {
            return i;
        }
        Object e = resolvedCache[i];
        if (!(e instanceof String)) {
            return i;
        }
        int b = switch ((int) (k >>> 42 & 0x3FL)) {
            case 0 -> 4;
            case 1 -> 29;
            case 2 -> 7;
            case 3 -> 15;
            case 4 -> 12;
            case 5 -> 55;
            case 6 -> 13;
            case 7 -> 31;
            case 8 -> 32;
            case 9 -> 5;
            case 10 -> 24;
            case 11 -> 28;
            case 12 -> 0;
            case 13 -> 10;
            case 14 -> 33;
            case 15 -> 1;
            case 16 -> 54;
            case 17 -> 8;
            case 18 -> 2;
            case 19 -> 36;
            case 20 -> 49;
            case 21 -> 62;
            case 22 -> 52;
            case 23 -> 21;
            case 24 -> 34;
            case 25 -> 44;
            case 26 -> 35;
            case 27 -> 20;
            case 28 -> 11;
            case 29 -> 63;
            case 30 -> 23;
            case 31 -> 48;
            case 32 -> 61;
            case 33 -> 50;
            case 34 -> 47;
            case 35 -> 22;
            case 36 -> 41;
            case 37 -> 43;
            case 38 -> 53;
            case 39 -> 14;
            case 40 -> 6;
            case 41 -> 51;
            case 42 -> 26;
            case 43 -> 16;
            case 44 -> 25;
            case 45 -> 37;
            case 46 -> 19;
            case 47 -> 58;
            case 48 -> 42;
            case 49 -> 40;
            case 50 -> 60;
            case 51 -> 9;
            case 52 -> 17;
            case 53 -> 30;
            case 54 -> 18;
            case 55 -> 46;
            case 56 -> 27;
            case 57 -> 39;
            case 58 -> 45;
            case 59 -> 56;
            case 60 -> 38;
            case 61 -> 3;
            case 62 -> 57;
            default -> 59;
        };
        int[] t = { 0, 0, 0, 0, 0, 0 };
        for (int v = 0; v < 6; ++v) {
            int o = (int) (k >>> 7 * (5 - v) & 0x7FL) - b;
            if (o < 0) {
                o += 128;
            }
            t[v] = o;
        }
        char[] c = ((String) e).toCharArray();
        for (int v = 0; v < c.length; v++) {
            int tb = t[v % t.length];
            if (tb == 0) {
                break;
            }
            c[v] = (char) (c[v] ^ tb);
        }
        symbolNames[i] = new String(c);
        return i;
    }

    private static Class resolveClass(long p, long q) {
        Class ca = null;
        int i = decodeSlot(p, q);
        Object e = resolvedCache[i];
        try {
            if (e instanceof String) {
                ca = Class.forName(symbolNames[i]);
                resolvedCache[i] = ca;
                return ca;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        ca = (Class) e;
        return ca;
    }

    // declared field with the given name and exact type, or null
    private static java.lang.reflect.Field findField(Class cc, String n, Class tt) {
        for (java.lang.reflect.Field f : cc.getDeclaredFields()) {
            if (f.getName().equals(n) && f.getType() == tt) {
                return f;
            }
        }
        return null;
    }

    private static java.lang.reflect.Field findFieldInHierarchy(Class cic, String n, Class tt) {
        java.lang.reflect.Field f = findField(cic, n, tt);
        if (f != null) {
            return f;
        }
        Class[] ci = cic.getInterfaces();
        if (ci != null) {
            for (int v = 0; v < ci.length; ++v) {
                f = findFieldInHierarchy(ci[v], n, tt);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // entry format: owner key, name and type key, separated by '\b'
    private static java.lang.reflect.Field resolveField(long p, long q) {
        int i = decodeSlot(p, q);
        Object e = resolvedCache[i];
        if (!(e instanceof String)) {
            return (java.lang.reflect.Field) e;
        }
        String s = symbolNames[i];
        int a = s.indexOf(8);
        Class c = resolveClass(Long.parseLong(s.substring(0, a), 36), 0);
        int b = s.indexOf(8, a + 1);
        String n = s.substring(a + 1, b);
        Class tt = resolveClass(Long.parseLong(s.substring(b + 1), 36), 0);
        Class cic = c;
        while (true) {
            java.lang.reflect.Field f = findField(cic, n, tt);
            if (f != null) {
                resolvedCache[i] = f;
                return f;
            }
            Class[] ci = cic.getInterfaces();
            if (ci != null) {
                for (int v = 0; v < ci.length; ++v) {
                    f = findFieldInHierarchy(ci[v], n, tt);
                    if (f != null) {
                        resolvedCache[i] = f;
                        return f;
                    }
                }
            }
            if (cic.getName().equals("java.lang.Object")) {
                StringBuffer _m = new StringBuffer();
                _m.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(tt.getName()).append(' ').append(n);
                throw new RuntimeException(_m.toString());
            }
            cic = cic.getSuperclass();
            if (cic == null) {
                cic = resolveClass(157023601468837L, 0L);
            }
        }
    }

    private static java.lang.reflect.Method findMethod(Class cc, String n, Class tt, int vv, Class[] uu) {
        for (java.lang.reflect.Method m : cc.getDeclaredMethods()) {
            if (m.getName().equals(n) && m.getReturnType() == tt) {
                Class[] params = m.getParameterTypes();
                if (params.length == vv) {
                    int cnt = 0;
                    while (true) {
                        if (cnt >= vv) {
                            return m;
                        }
                        if (params[cnt] != uu[cnt]) {
                            break;
                        }
                        cnt++;
                    }
                }
            }
        }
        return null;
    }

    private static java.lang.reflect.Method findMethodInHierarchy(Class cic, String n, Class tt, int vv, Class[] uu) {
        java.lang.reflect.Method m = findMethod(cic, n, tt, vv, uu);
        if (m != null) {
            return m;
        }
        Class[] ci = cic.getInterfaces();
        if (ci != null) {
            for (int v = 0; v < ci.length; ++v) {
                m = findMethodInHierarchy(ci[v], n, tt, vv, uu);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // entry format: owner key, name, parameter type keys and return type key, separated by '\b'
    private static java.lang.reflect.Method resolveMethod(long p, long q) {
        int i = decodeSlot(p, q);
        Object e = resolvedCache[i];
        if (!(e instanceof String)) {
            return (java.lang.reflect.Method) e;
        }
        String s = symbolNames[i];
        int a = s.indexOf(8);
        Class c = resolveClass(Long.parseLong(s.substring(0, a), 36), 0);
        int b = s.indexOf(8, a + 1);
        String n = s.substring(a + 1, b);
        int vv = -1;
        int uu = b;
        do {
            ++vv;
        } while ((uu = s.indexOf(8, uu + 1)) > -1);
        Class[] uu1 = new Class[vv - 1];
        int v = b + 1;
        Class tt = null;
        for (int k = 0; k < vv; ++k) {
            a = s.indexOf(8, v);
            tt = resolveClass(Long.parseLong(s.substring(v, a), 36), 0);
            if (k < vv - 1) {
                uu1[k] = tt;
            }
            v = a + 1;
        }
        Class cic = c;
        while (true) {
            java.lang.reflect.Method m = findMethod(cic, n, tt, vv - 1, uu1);
            if (m != null) {
                resolvedCache[i] = m;
                return m;
            }
            if (cic.getName().equals("java.lang.Object")) {
                break;
            }
            cic = cic.getSuperclass();
            if (cic != null) {
                continue;
            }
            resolveClass(157023601468837L, 0);
            break;
        }
        cic = c;
        while (true) {
            Class[] ci;
            if ((ci = cic.getInterfaces()) != null) {
                for (int tc = 0; tc < ci.length; ++tc) {
                    java.lang.reflect.Method m = findMethodInHierarchy(ci[tc], n, tt, vv - 1, uu1);
                    if (m != null) {
                        resolvedCache[i] = m;
                        return m;
                    }
                }
            }
            if (cic.getName().equals("java.lang.Object")) {
                StringBuffer _m = new StringBuffer();
                _m.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(tt.getName()).append(' ').append(n).append('(');
                for (int j = 0; j < vv - 1; ++j) {
                    _m.append(uu1[j].getName());
                    if (j + 1 >= vv - 1) {
                        continue;
                    }
                    _m.append(", ");
                }
                _m.append(')');
                throw new RuntimeException(_m.toString());
            }
            cic = cic.getSuperclass();
            if (cic != null) {
                continue;
            }
            cic = resolveClass(157023601468837L, 0);
        }
    }

    // the first char of meta selects the kind of handle: field getter/setter, static or not, or method call
    private static MethodHandle buildHandle(MethodHandles.Lookup l, MutableCallSite cs, String meta, MethodType mt, long p, long q) {
        char tag = meta.charAt(0);
        Object e = null;
        java.lang.reflect.Field f = null;
        MethodHandle h = null;
        java.lang.reflect.Method m = null;
        try {
            if (tag == 'Z' || tag == 'E' || tag == '$' || tag == 0xC6) {
                f = resolveField(p, q);
                Class c = f.getDeclaringClass();
                String n = f.getName();
                Class tt = f.getType();
                if (tag == 'Z') {
                    h = l.findGetter(c, n, tt);
                } else if (tag == 'E') {
                    h = l.findSetter(c, n, tt);
                } else if (tag == '$') {
                    h = l.findStaticGetter(c, n, tt);
                } else {
                    h = l.findStaticSetter(c, n, tt);
                }
            } else {
                m = resolveMethod(p, q);
                Class c = m.getDeclaringClass();
                String n = m.getName();
                MethodType sig = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (tag == 'p') {
                    h = l.findVirtual(c, n, sig);
                } else if (tag == 0xF6) {
                    h = l.findStatic(c, n, sig);
                } else {
                    h = l.findSpecial(c, n, sig, c);
                }
            }
            return MethodHandles.dropArguments(h, mt.parameterCount() - 2, long.class, long.class);
        } catch (Exception e2) {
            StringBuilder _e = new StringBuilder();
            _e.append(e2.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e2.toString());
            throw new RuntimeException(_e.toString());
        }
    }

    // first invocation of a call site: resolves the target, installs it and runs it
    private static Object bootstrapInvoke(MethodHandles.Lookup l, MutableCallSite cs, String meta, MethodType mt, Object[] args) throws Throwable {
        MethodHandle h;
        int n = args.length;
        long p = (Long) args[n - 2];
        long q = (Long) args[n - 1];
        MethodHandle bs = buildHandle(l, cs, meta, mt, p, q);
        cs.setTarget(MethodHandles.explicitCastArguments(bs, mt));
        h = bs.asSpreader(Object[].class, args.length);
        return h.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup l, String meta, MethodType mt) {
        MutableCallSite cs = new MutableCallSite(mt);
        try {
            MethodHandle bi = bootstrapInvokeHandle();
            MethodHandle h = bi.asCollector(Object[].class, mt.parameterCount());
            h = MethodHandles.insertArguments(h, 0, l, cs, meta, mt);
            cs.setTarget(MethodHandles.explicitCastArguments(h, mt));
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + meta + " : " + mt.toString(), e);
        }
    }

    private static int invokeDecoder(long p, long q) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle mh = bootstrapHandle();
                Object site = LinkageCell.site(mh, MethodHandles.lookup(), "$", decodeType());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError le) {
                cell = LinkageCell.keep(0, null, le);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(p, q);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                MethodType mt = bootstrapType();
                MethodHandle resolved = l.findStatic(MethodHandleLinker.class, "", mt);
                cell = LinkageCell.keep(1, resolved, null);
            } catch (ReflectiveOperationException re) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(re));
            } catch (LinkageError le) {
                cell = LinkageCell.keep(1, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType decodeType() {
        Class<?>[] parameterTypes = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(int.class, parameterTypes);
    }

    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                MethodType mt = bootstrapInvokeType();
                MethodHandle resolved = l.findStatic(MethodHandleLinker.class, "", mt);
                cell = LinkageCell.keep(2, resolved, null);
            } catch (ReflectiveOperationException re) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(re));
            } catch (LinkageError le) {
                cell = LinkageCell.keep(2, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object held = bootstrap.invokeWithArguments(args);
                if (!(held instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) held).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return held;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                error = new IllegalAccessError(re.getMessage());
            }
            if (re instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(re.getMessage());
            }
            if (re instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(re.getMessage());
            }
            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
