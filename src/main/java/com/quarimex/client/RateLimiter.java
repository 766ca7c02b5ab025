package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.IntStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class RateLimiter {
    private static final double maxChance = 0.6;
    private final ArrayDeque<Long> recentEvents = new ArrayDeque<>();
    private long lastTime;
    private int eventCount;

    public RateLimiter(long key) {
        this.lastTime = decodeLong(14104, 0x62d2cb15e8982d42L ^ key);
    }

    public void recordEvent(long time, long key) {
        long evictKey = key ^ 0x1cfde3451e1dL;
        int flag = linkedFlag0(-7972521282837960530L, key);
        if (flag == 0 && time - lastTime > decodeLong(30201, 0x27f77bae7c0fb0bdL ^ key)) {
            eventCount = 0;
        } else {
            if (flag == 0) {
                eventCount++;
            }
            if (key < 0L) {
                return;
            }
            if (flag != 0) {
                eventCount = 0;
            }
        }
        recentEvents.addLast(time);
        evictExpired(time, evictKey);
    }

    public void setLastTime(long time) {
        this.lastTime = time;
    }

    public boolean shouldTrigger(short keyHigh, long now, char keyMiddle, int keyLow) {
        // Reassemble the key from its three parts
        long key = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
        int flag = linkedFlag1(-2540116114621405878L, key);
        if (flag != 0) {
            return (eventCount & 1) != 0;
        }
        return eventCount >= 2 && now - lastTime < decodeLong(18529, 0x5003dd0d9f3d40c3L ^ key);
    }

    public int countRecent(long time, long key) {
        evictExpired(time, key ^ 0x3364fbe3cae5L);
        return recentEvents.size();
    }

    public double chance(long time, double sensitivity, long key) {
        long countKey = key ^ 0x107174941bfbL;
        int flag = linkedFlag2(6798418702149707693L, key);
        int count = countRecent(time, countKey);
        if (flag == 0 && count < 2) return 0.0;
        double p = 1.0 - Math.exp(-(count / 100.0) * Math.max(0.0, sensitivity));
        return Math.min(maxChance, p);
    }

    private void evictExpired(long time, long key) {
        int flag = linkedFlag3(-8122533436797307213L, key);
        while (!recentEvents.isEmpty()) {
            long age = time - recentEvents.peekFirst();
            long window = decodeLong(18081, 0x5ed1f5b54a201dfbL ^ key);
            int state = Long.compare(age, window);
            if (key > 0L) {
                if (state <= 0) {
                    return;
                }
                recentEvents.removeFirst();
                state = flag;
            }
            if (state != 0) {
                break;
            }
        }
    }

    private static final long[] encodedLongs;
    private static final long cipherKeyA;
    private static final long cipherKeyB;
    private static final Long[] longCache;
    private static final int cipherSalt;
    private static final Object[] objectCache = new Object[4];
    private static final String[] stringCache = new String[4];

    private static long decodeLong(int idx, long salt) {
        int i = ((idx ^ (int) salt) ^ 0x541f) & 0x7fff;
        if (longCache[i] == null) {
            longCache[i] = encodedLongs[i] ^ salt;
        }
        return longCache[i];
    }

    // Decrypts the string held in the selected slot once and returns the slot index
    private static int decodeIndex(long key, long salt) {
        long combined = key ^ ((salt << 48) | salt);
        int obfIdx = (int)(combined >>> 46);
        if (stringCache[obfIdx] != null) return obfIdx;
        Object slot = objectCache[obfIdx];
        if (!(slot instanceof String)) return obfIdx;
        int header = (int)((combined >>> 42) & 0x3f);
        int p;
        switch (header) {
            case 0: p = 63; break;
            case 1: p = 22; break;
            case 2: p = 17; break;
            case 3: p = 46; break;
            case 4: p = 35; break;
            case 5: p = 54; break;
            case 6: p = 45; break;
            case 7: p = 36; break;
            case 8: p = 24; break;
            case 9: p = 62; break;
            case 10: p = 32; break;
            case 11: p = 28; break;
            case 12: p = 31; break;
            case 13: p = 27; break;
            case 14: p = 20; break;
            case 15: p = 53; break;
            case 16: p = 0; break;
            case 17: p = 18; break;
            case 18: p = 4; break;
            case 19: p = 58; break;
            case 20: p = 55; break;
            case 21: p = 33; break;
            case 22: p = 10; break;
            case 23: p = 25; break;
            case 24: p = 11; break;
            case 25: p = 47; break;
            case 26: p = 59; break;
            case 27: p = 26; break;
            case 28: p = 37; break;
            case 29: p = 61; break;
            case 30: p = 60; break;
            case 31: p = 52; break;
            case 32: p = 3; break;
            case 33: p = 48; break;
            case 34: p = 56; break;
            case 35: p = 43; break;
            case 36: p = 9; break;
            case 37: p = 57; break;
            case 38: p = 44; break;
            case 39: p = 6; break;
            case 40: p = 42; break;
            case 41: p = 8; break;
            case 42: p = 7; break;
            case 43: p = 13; break;
            case 44: p = 39; break;
            case 45: p = 21; break;
            case 46: p = 41; break;
            case 47: p = 2; break;
            case 48: p = 50; break;
            case 49: p = 12; break;
            case 50: p = 5; break;
            case 51: p = 15; break;
            case 52: p = 29; break;
            case 53: p = 14; break;
            case 54: p = 1; break;
            case 55: p = 30; break;
            case 56: p = 38; break;
            case 57: p = 49; break;
            case 58: p = 23; break;
            case 59: p = 40; break;
            case 60: p = 16; break;
            case 61: p = 19; break;
            case 62: p = 34; break;
            default: p = 51; break;
        }
        int[] k = new int[6];
        for (int i = 0; i < 6; i++) {
            int b = (int)((combined >>> (7 * (5 - i))) & 0x7f);
            b = b - p;
            if (b < 0) b += 128;
            k[i] = b;
        }
        char[] c = ((String)slot).toCharArray();
        for (int i = 0; i < c.length; i++) {
            int kv = k[i % k.length];
            if (kv == 0) break;
            c[i] ^= kv;
        }
        stringCache[obfIdx] = new String(c);
        return obfIdx;
    }

    private static void initTables() {
        objectCache[0] = "";
        objectCache[1] = int.class;          stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
    }

    static {
        try {
            initTables();
            long seed = 73694230801574L;
            cipherSalt = (int)(0x3db2f1594672eca4L ^ seed);
            long[] encoded = new long[6];
            int count = 0;

            String enc = "";
            int len = "".length();
            int pos = 0;
            boolean secondPart = false;

            // The table is read in two parts, 8 bytes per value
            for (;;) {
                int start = pos;
                pos += 8;
                byte[] bytes = enc.substring(start, pos).getBytes("ISO-8859-1");
                long pack = ((bytes[0] & 0xFFL) << 56) | ((bytes[1] & 0xFFL) << 48)
                          | ((bytes[2] & 0xFFL) << 40) | ((bytes[3] & 0xFFL) << 32)
                          | ((bytes[4] & 0xFFL) << 24) | ((bytes[5] & 0xFFL) << 16)
                          | ((bytes[6] & 0xFFL) << 8) | (bytes[7] & 0xFFL);
                encoded[count++] = pack ^ seed;
                if (pos >= len) {
                    if (secondPart) break;
                    enc = "";
                    len = "".length();
                    pos = 0;
                    secondPart = true;
                }
            }
            encodedLongs = encoded;
            longCache = new Long[6];

            cipherKeyB = decodeLong(6134, seed ^ 0x64770025728daf4bL);
            cipherKeyA = decodeLong(9237, seed ^ 0x425d40815ce71cadL);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Field scanField(Class<?> owner, String fieldName, Class<?> fieldType) {
        for (Field f : owner.getDeclaredFields()) {
            if (f.getName().equals(fieldName) && f.getType() == fieldType) return f;
        }
        return null;
    }

    private static Field scanFieldWithInterfaces(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field f = scanField(owner, fieldName, fieldType);
        if (f != null) return f;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (Class<?> iface : interfaces) {
                f = scanFieldWithInterfaces(iface, fieldName, fieldType);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Method scanMethod(Class<?> owner, String methodName, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(methodName)) continue;
            if (m.getReturnType() != retType) continue;
            Class<?>[] pts = m.getParameterTypes();
            if (pts.length != paramCount) continue;
            boolean ok = true;
            for (int j = 0; j < paramCount; j++) {
                if (pts[j] != paramTypes[j]) { ok = false; break; }
            }
            if (ok) return m;
        }
        return null;
    }

    private static Method scanMethodWithInterfaces(Class<?> owner, String methodName, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        Method m = scanMethod(owner, methodName, retType, paramCount, paramTypes);
        if (m != null) return m;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (Class<?> iface : interfaces) {
                m = scanMethodWithInterfaces(iface, methodName, retType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key, long salt) {
        int idx = decodeIndex(key, salt);
        Object slot = objectCache[idx];
        if (!(slot instanceof String)) return (Method) slot;
        String packed = stringCache[idx];
        int sep = packed.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(packed.substring(0, sep), 36), 0L);
        sep++;
        int nameEnd = packed.indexOf(8, sep);
        String name = packed.substring(sep, nameEnd);
        // Each type after the name ends with a separator; the last one is the return type
        int typeCount = -1;
        int scan = nameEnd;
        do {
            typeCount++;
            scan++;
        } while ((scan = packed.indexOf(8, scan)) > -1);
        int paramCount = typeCount - 1;
        Class<?>[] paramTypes = new Class<?>[paramCount];
        Class<?> retType = null;
        int start = nameEnd + 1;
        for (int i = 0; i < typeCount; i++) {
            int end = packed.indexOf(8, start);
            retType = resolveClass(Long.parseLong(packed.substring(start, end), 36), 0L);
            if (i < paramCount) {
                paramTypes[i] = retType;
            }
            start = end + 1;
        }
        Class<?> cur = owner;
        while (true) {
            Method m = scanMethod(cur, name, retType, paramCount, paramTypes);
            if (m != null) {
                objectCache[idx] = m;
                return m;
            }
            if (cur.getName().equals("java.lang.Object")) break;
            if ((cur = cur.getSuperclass()) == null) {
                resolveClass(162690980713411L, 0L);
                break;
            }
        }
        cur = owner;
        while (true) {
            Class<?>[] interfaces = cur.getInterfaces();
            if (interfaces != null) {
                for (Class<?> iface : interfaces) {
                    Method m = scanMethodWithInterfaces(iface, name, retType, paramCount, paramTypes);
                    if (m != null) {
                        objectCache[idx] = m;
                        return m;
                    }
                }
            }
            if (cur.getName().equals("java.lang.Object")) break;
            if ((cur = cur.getSuperclass()) == null) {
                cur = resolveClass(162690980713411L, 0L);
            }
        }
        throw new RuntimeException(
            "NoSuchMethodException in " + owner.getName() + " " + retType.getName() + " " + name + "("
            + IntStream.range(0, paramCount).mapToObj(i -> paramTypes[i].getName())
                .reduce("", (a, b) -> a.isEmpty() ? b : a + ", " + b) + ")");
    }

    private static Class<?> resolveClass(long key, long salt) {
        int idx = decodeIndex(key, salt);
        Object slot = objectCache[idx];
        if (slot instanceof String) {
            Class<?> cls;
            try {
                cls = Class.forName(stringCache[idx]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            objectCache[idx] = cls;
            return cls;
        }
        return (Class<?>) slot;
    }

    private static Field resolveField(long key, long salt) {
        int idx = decodeIndex(key, salt);
        Object slot = objectCache[idx];
        if (!(slot instanceof String)) return (Field) slot;
        String packed = stringCache[idx];
        int sep = packed.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(packed.substring(0, sep), 36), 0L);
        sep++;
        int nameEnd = packed.indexOf(8, sep);
        String name = packed.substring(sep, nameEnd);
        nameEnd++;
        Class<?> type = resolveClass(Long.parseLong(packed.substring(nameEnd), 36), 0L);
        Class<?> cur = owner;
        while (true) {
            Field fld = scanField(cur, name, type);
            if (fld != null) {
                objectCache[idx] = fld;
                return fld;
            }
            Class<?>[] interfaces = cur.getInterfaces();
            if (interfaces != null) {
                for (Class<?> iface : interfaces) {
                    fld = scanFieldWithInterfaces(iface, name, type);
                    if (fld != null) {
                        objectCache[idx] = fld;
                        return fld;
                    }
                }
            }
            if (cur.getName().equals("java.lang.Object")) {
                throw new RuntimeException(
                    "NoSuchFieldException in " + owner.getName() + " " + type.getName() + " " + name);
            }
            cur = cur.getSuperclass();
            if (cur == null) {
                cur = resolveClass(162690980713411L, 0L);
            }
        }
    }

    // The first character of the call name selects the kind of handle to build
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long key, long salt) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00e1' && kind != 'N' && kind != '\u00db' && kind != '\u00e4') {
                method = resolveMethod(key, salt);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f3') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == '\u00d0') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(key, salt);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == '\u00e1') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'N') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00db') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getClass().getName() + " : "
                + (field != null ? field.toString() : method != null ? method.toString() : " null ")
                + " : " + e.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] args) {
        try {
            int i = args.length - 2;
            long key = (Long) args[i];
            i++;
            MethodHandle handle = resolveHandle(lookup, site, name, type, key, ((Long) args[i]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(invokeBootstrapHandle()
                .asCollector(Object[].class, type.parameterCount()), 0,
                    lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static int linkedFlag0(long p0, long p1) {
        Linkage lc = Linkage.cells.get(0);
        if (lc == null) {
            try { lc = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "", intLongType()), null); } catch (LinkageError e) { lc = Linkage.keep(0, null, e); }
        }
        try { return (int) ((CallSite)lc.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage lc = Linkage.cells.get(1);
        if (lc == null) {
            try { lc = Linkage.keep(1, MethodHandles.lookup().findStatic(RateLimiter.class,
                "", bootstrapCallSiteType()), null); } catch (ReflectiveOperationException e) { lc = Linkage.keep(1, null, Linkage.failure(e)); }
            catch (LinkageError e) { lc = Linkage.keep(1, null, e); }
        }
        return (MethodHandle) lc.get();
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        static Linkage keep(int i, Object candidate, LinkageError e) {
            cells.compareAndSet(i, null, new Linkage(candidate, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object r = mh.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static RuntimeException pass(Throwable t) {
            return RateLimiter.rethrow(t);
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
            f.initCause(e.getCause() == null ? e : e.getCause());
            return f;
        }
    }

    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType intLongType() {
        return MethodType.methodType(int.class, new Class<?>[] { long.class, long.class });
    }

    private static int linkedFlag1(long p0, long p1) {
        Linkage lc = Linkage.cells.get(2);
        if (lc == null) {
            try { lc = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "", intLongType()), null); } catch (LinkageError e) { lc = Linkage.keep(2, null, e); }
        }
        try { return (int) ((CallSite)lc.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static int linkedFlag2(long p0, long p1) {
        Linkage lc = Linkage.cells.get(3);
        if (lc == null) {
            try { lc = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "", intLongType()), null); } catch (LinkageError e) { lc = Linkage.keep(3, null, e); }
        }
        try { return (int) ((CallSite)lc.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static int linkedFlag3(long p0, long p1) {
        Linkage lc = Linkage.cells.get(4);
        if (lc == null) {
            try { lc = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                "", intLongType()), null); } catch (LinkageError e) { lc = Linkage.keep(4, null, e); }
        }
        try { return (int) ((CallSite)lc.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle invokeBootstrapHandle() {
        Linkage lc = Linkage.cells.get(5);
        if (lc == null) {
            try { lc = Linkage.keep(5, MethodHandles.lookup().findStatic(RateLimiter.class,
                "", invokeBootstrapType()), null); } catch (ReflectiveOperationException e) { lc = Linkage.keep(5, null, Linkage.failure(e)); }
            catch (LinkageError e) { lc = Linkage.keep(5, null, e); }
        }
        return (MethodHandle) lc.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }
}
