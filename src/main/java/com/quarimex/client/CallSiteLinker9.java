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

/**
 * Utility class for dynamic call site creation.
 */
@Environment(EnvType.CLIENT)
final class CallSiteLinker9 {

    private static final Object[] constants = new Object[4];
    private static final String[] descriptors = new String[4];

    private static final long[] keyWords;
    private static final Integer[] intCache;

    static {
        try {
            initConstants();
            long key = 36310012654509L;
            String packed = "";
            long[] words = new long[2];
            int length = packed.length();
            int index = 0;
            int offset = 0;
            do {
                byte[] bytes = packed.substring(offset, offset + 8).getBytes("ISO-8859-1");
                words[index++] = (((bytes[0] & 0xffL) << 56)
                    | ((bytes[1] & 0xffL) << 48)
                    | ((bytes[2] & 0xffL) << 40)
                    | ((bytes[3] & 0xffL) << 32)
                    | ((bytes[4] & 0xffL) << 24)
                    | ((bytes[5] & 0xffL) << 16)
                    | ((bytes[6] & 0xffL) << 8)
                    | ((bytes[7] & 0xffL)))
                    ^ key;
                offset += 8;
            } while (offset < length);
            keyWords = words;
            intCache = new Integer[2];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    static int computeStepCount(long diffNs, double intervalMs, double dx, double dy, long salt) {
        int flag = linkCallSite(-7058933077267762594L, salt);
        double perStep = diffNs / 1E06 / intervalMs;
        int maxSteps = (int) Math.round(perStep);
        // Both terms first hold the rounding deviation and its threshold, then the squared offsets.
        double distance;
        double lowerBound;
        prepare: {
            pick: {
                int lower = maxSteps & 1;
                int upper = 1;
                if (flag != 0) {
                    maxSteps = Math.max(lower, upper);
                    break pick;
                }
                // An odd count far from the exact value moves to the neighbour on the side of the exact value.
                if (lower == upper) {
                    distance = Math.abs(perStep - maxSteps);
                    lowerBound = 0.3;
                    if (salt <= 0L) {
                        break prepare;
                    }
                    lower = distance > lowerBound ? 1 : distance == lowerBound ? 0 : -1;
                    if (flag != 0) {
                        maxSteps = lower;
                        break pick;
                    }
                    if (salt < 0L) {
                        maxSteps = Math.max(lower, Math.min(decodeInt(5113, 0xfffb1c93895989eL ^ salt), maxSteps));
                        break pick;
                    }
                    if (lower > 0) {
                        double rounded = maxSteps;
                        int side = perStep > rounded ? 1 : perStep == rounded ? 0 : -1;
                        if (salt < 0L) {
                            maxSteps = side - flag;
                        } else if (flag != 0) {
                            maxSteps = side - 1;
                        } else if (side > 0) {
                            maxSteps = maxSteps + 1;
                        } else {
                            maxSteps = maxSteps - 1;
                        }
                    }
                }
                maxSteps = Math.max(1, Math.min(decodeInt(5113, 0xfffb1c93895989eL ^ salt), maxSteps));
            }
            distance = dx * dx;
            lowerBound = dy * dy;
        }
        double magnitude = Math.sqrt(distance + lowerBound);
        // Raise the count until each step covers at most one unit of the offset.
        while (maxSteps < decodeInt(347, 0x4e3c99ec81d70a3dL ^ salt)) {
            double perStep2 = magnitude / maxSteps;
            int over = perStep2 > 1.0 ? 1 : perStep2 == 1.0 ? 0 : -1;
            int check = flag;
            if (salt >= 0L) {
                if (check != 0) {
                    return over;
                }
                check = flag;
            }
            if (check != 0) {
                return over;
            }
            if (over <= 0) break;
            maxSteps++;
            if (flag != 0) break;
        }
        return maxSteps;
    }
    private static int decodeInt(int i, long salt) {
        int x = (i ^ (int)(salt & 0x7fff)) ^ 0x156f;
        if (intCache[x] == null) {
            intCache[x] = (int)(keyWords[x] ^ salt);
        }
        return intCache[x];
    }
    private static int decodeString(long word, long salt) {
        word = word ^ (salt << 48 | salt);
        int x0 = (int)(word >>> 46);
        if (descriptors[x0] != null) {
            return x0;
        } else if (!(constants[x0] instanceof String)) {
            return x0;
        }
        int k;
        switch ((int)(word >>> 42) & 0x3f) {
            case 0: k = 24; break;
            case 1: k = 8; break;
            case 2: k = 0; break;
            case 3: k = 5; break;
            case 4: k = 46; break;
            case 5: k = 10; break;
            case 6: k = 51; break;
            case 7: k = 17; break;
            case 8: k = 3; break;
            case 9: k = 18; break;
            case 10: k = 33; break;
            case 11: k = 40; break;
            case 12: k = 44; break;
            case 13: k = 59; break;
            case 14: k = 2; break;
            case 15: k = 19; break;
            case 16: k = 9; break;
            case 17: k = 22; break;
            case 18: k = 49; break;
            case 19: k = 21; break;
            case 20: k = 62; break;
            case 21: k = 58; break;
            case 22: k = 53; break;
            case 23: k = 11; break;
            case 24: k = 7; break;
            case 25: k = 52; break;
            case 26: k = 12; break;
            case 27: k = 38; break;
            case 28: k = 57; break;
            case 29: k = 43; break;
            case 30: k = 1; break;
            case 31: k = 32; break;
            case 32: k = 15; break;
            case 33: k = 6; break;
            case 34: k = 39; break;
            case 35: k = 25; break;
            case 36: k = 36; break;
            case 37: k = 16; break;
            case 38: k = 34; break;
            case 39: k = 13; break;
            case 40: k = 41; break;
            case 41: k = 37; break;
            case 42: k = 47; break;
            case 43: k = 50; break;
            case 44: k = 63; break;
            case 45: k = 56; break;
            case 46: k = 27; break;
            case 47: k = 48; break;
            case 48: k = 42; break;
            case 49: k = 35; break;
            case 50: k = 55; break;
            case 51: k = 23; break;
            case 52: k = 45; break;
            case 53: k = 28; break;
            case 54: k = 61; break;
            case 55: k = 29; break;
            case 56: k = 54; break;
            case 57: k = 14; break;
            case 58: k = 60; break;
            case 59: k = 4; break;
            case 60: k = 26; break;
            case 61: k = 20; break;
            case 62: k = 31; break;
            default: k = 30;
        }
        int[] keys = new int[6];
        for (int j = 0; j < 6; j ++) {
            keys[j] = (int)(word >>> (5 - j) * 7 & 0x7f) - k;
            if (keys[j] < 0) {
                keys[j] += 0x80;
            }
        }
        char[] chars = ((String)constants[x0]).toCharArray();
        for (int i = 0; i < chars.length; i ++) {
            int m = keys[i % keys.length];
            if (m == 0) {
                break;
            }
            chars[i] ^= m;
        }
        descriptors[x0] = new String(chars);
        return x0;
    }
    private static void initConstants() {
        constants[0] = "";
        constants[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
    }
    private static Class resolveClass(long word, long salt) {
        Class clazz = null;
        int i = decodeString(word, salt);
        Object o = constants[i];
        try {
            if (o instanceof String) {
                clazz = Class.forName(descriptors[i]);
                constants[i] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }
    private static java.lang.reflect.Field findDeclaredField(Class clazz, String name, Class type) {
        for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                if (field.getType() == type) {
                    return field;
                }
            }
        }
        return null;
    }
    private static java.lang.reflect.Field findFieldInHierarchy(Class clazz, String name, Class type) {
        java.lang.reflect.Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] ifaces = clazz.getInterfaces();
            if (ifaces != null) {
                for (int m = 0; m < ifaces.length; m ++) {
                    java.lang.reflect.Field iField = findFieldInHierarchy(ifaces[m], name, type);
                    if (iField != null) {
                        return iField;
                    }
                }
            }
        }
        return null;
    }
    private static java.lang.reflect.Field resolveField(long word, long salt) {
        int i = decodeString(word, salt);
        Object o = constants[i];
        if (o instanceof String) {
            String vstring = descriptors[i];
            int sep = vstring.indexOf(8);
            Class owner = resolveClass(Long.parseLong(vstring.substring(0, sep), 36), 0L);
            int sep2 = vstring.indexOf(8, sep + 1);
            String name = vstring.substring(sep + 1, sep2);
            Class type = null;
            type = resolveClass(Long.parseLong(vstring.substring(sep2 + 1), 36), 0L);
            java.lang.reflect.Field field = null;
            Class clazz = owner;
            while (true) {
                field = findDeclaredField(clazz, name, type);
                if (field != null) {
                    constants[i] = field;
                    return field;
                }
                Class[] ifaces = clazz.getInterfaces();
                if (ifaces != null) {
                    for (int m = 0; m < ifaces.length; m ++) {
                        java.lang.reflect.Field iField = findFieldInHierarchy(ifaces[m], name, type);
                        if (iField != null) {
                            constants[i] = iField;
                            return iField;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(181227518518435L, 0L);
                }
            }
            StringBuffer reason = new StringBuffer();
            reason.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(reason.toString());
        }
        return (java.lang.reflect.Field)o;
    }
    private static java.lang.reflect.Method findDeclaredMethod(Class clazz, String name, Class returnType, int numParams, Class[] params) {
        for (java.lang.reflect.Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    Class[] methodParams = method.getParameterTypes();
                    if (methodParams.length == numParams) {
                        boolean match = true;
                        for (int j = 0; j < numParams; j ++) {
                            if (methodParams[j] != params[j]) {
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
        }
        return null;
    }
    private static java.lang.reflect.Method findMethodInHierarchy(Class clazz, String name, Class returnType, int numParams, Class[] params) {
        java.lang.reflect.Method method = null;
        method = findDeclaredMethod(clazz, name, returnType, numParams, params);
        if (method != null) {
            return method;
        } else {
            Class[] ifaces = clazz.getInterfaces();
            if (ifaces != null) {
                for (int m = 0; m < ifaces.length; m ++) {
                    java.lang.reflect.Method iMethod = findMethodInHierarchy(ifaces[m], name, returnType, numParams, params);
                    if (iMethod != null) {
                        return iMethod;
                    }
                }
            }
        }
        return null;
    }
    private static java.lang.reflect.Method resolveMethod(long word, long salt) {
        int i = decodeString(word, salt);
        Object o = constants[i];
        if (o instanceof String) {
            String vstring = descriptors[i];
            int sep = vstring.indexOf(8);
            Class owner = resolveClass(Long.parseLong(vstring.substring(0, sep), 36), 0L);
            int sep2 = vstring.indexOf(8, sep + 1);
            String name = vstring.substring(sep + 1, sep2);
            Class returnType = null;
            int numParams = -1;
            int sep3 = sep2;
            do {
                numParams ++;
                sep3 ++;
            } while ((sep3 = vstring.indexOf(8, sep3)) > -1);
            Class[] params = new Class[numParams - 1];
            int start = sep2 + 1;
            for (int k = 0; k < numParams; k ++) {
                sep3 = vstring.indexOf(8, start);
                Class p = resolveClass(Long.parseLong(vstring.substring(start, sep3), 36), 0L);
                if (k < numParams - 1) params[k] = p;
                else returnType = p;
                start = sep3 + 1;
            }
            java.lang.reflect.Method method = null;
            Class clazz = owner;
            while (true) {
                method = findDeclaredMethod(clazz, name, returnType, numParams - 1, params);
                if (method != null) {
                    constants[i] = method;
                    return method;
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(181227518518435L, 0L);
                    break;
                }
            }
            clazz = owner;
            while (true) {
                Class[] ifaces = clazz.getInterfaces();
                if (ifaces != null) {
                    for (int m = 0; m < ifaces.length; m ++) {
                        method = findMethodInHierarchy(ifaces[m], name, returnType, numParams - 1, params);
                        if (method != null) {
                            constants[i] = method;
                            return method;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object")) break;
                if ((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(181227518518435L, 0L);
                }
            }
            StringBuffer reason = new StringBuffer();
            reason.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int k = 0; k < numParams - 1; k ++) {
                reason.append(params[k].getName());
                if (k + 1 < numParams - 1) {
                    reason.append(", ");
                }
            }
            reason.append(')');
            throw new RuntimeException(reason.toString());
        }
        return (java.lang.reflect.Method)o;
    }
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite csite, String vstring, MethodType mtype, long word, long salt) {
        char code = vstring.charAt(0);
        java.lang.reflect.Field field = null;
        java.lang.reflect.Method method = null;
        MethodHandle h = null;
        try {
            if (code == 'A' || code == 'V' || code == 'ç' || code == 'q') {
                field = resolveField(word, salt);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (code == 'A') h = caller.findGetter(owner, name, type);
                else if (code == 'V') h = caller.findSetter(owner, name, type);
                else if (code == 'ç') h = caller.findStaticGetter(owner, name, type);
                else h = caller.findStaticSetter(owner, name, type);
            }
            else {
                method = resolveMethod(word, salt);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mtype2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == 'Ì') h = caller.findVirtual(owner, name, mtype2);
                else if (code == 'T') h = caller.findStatic(owner, name, mtype2);
                else h = caller.findSpecial(owner, name, mtype2, owner);
            }
            int preLongs = mtype.parameterCount() - 2;
            h = MethodHandles.dropArguments(h, preLongs, long.class, long.class);
            return h;
        } catch (Exception ex) {
            StringBuilder reason = new StringBuilder();
            reason.append(ex.getClass().getName()).append(" : ");
            reason.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            reason.append(" : ").append(ex.toString());
            throw new RuntimeException(reason.toString());
        }
    }
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite csite, String vstring, MethodType mtype, Object[] args) throws Throwable {
        long word = (Long)args[args.length - 2];
        long salt = (Long)args[args.length - 1];
        MethodHandle h = createHandle(caller, csite, vstring, mtype, word, salt);
        csite.setTarget(MethodHandles.explicitCastArguments(h, mtype));
        return (Object)h.asSpreader(Object[].class, args.length).invoke(args);
    }
    private static CallSite bootstrap(MethodHandles.Lookup caller, String vstring, MethodType mtype) {
        MutableCallSite csite = new MutableCallSite(mtype);
        try {
            csite.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, mtype.parameterCount()), 0, caller, csite, vstring, mtype),
                mtype));
            return csite;
        } catch (Exception ex) {
            StringBuilder string = new StringBuilder();
            string.append("").append(" : ").append(vstring).append(" : ");
            string.append(mtype.toString());
            throw new RuntimeException(string.toString(), ex);
        }
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
        throws T {
        throw (T)t;
    }
    private static int linkCallSite(long word, long salt) {
        Object cSite = null;
        LinkageError startPhaseError = null;
        CallSiteLinker9.LinkageCell linkageCell = CallSiteLinker9.LinkageCell.cells.get(0);
        if (linkageCell != null) {
            cSite = linkageCell.get();
        } else
            try {
                cSite = CallSiteLinker9.LinkageCell.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decodeType());
                linkageCell = CallSiteLinker9.LinkageCell.keep(0, cSite, null);
            } catch (LinkageError linkEx) {
                startPhaseError = linkEx;
                linkageCell = CallSiteLinker9.LinkageCell.keep(0, null, startPhaseError);
            }
        try {
            return (int)((CallSite)linkageCell.get()).getTarget().invokeExact(word, salt);
        } catch (Throwable thrown) {
            throw CallSiteLinker9.LinkageCell.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Object handle = null;
        LinkageError startPhaseError = null;
        CallSiteLinker9.LinkageCell linkageCell = CallSiteLinker9.LinkageCell.cells.get(1);
        if (linkageCell != null) {
            handle = linkageCell.get();
        } else
            try {
                handle = MethodHandles.lookup().findStatic(
                        CallSiteLinker9.class,
                        "",
                        bootstrapType());
                linkageCell = CallSiteLinker9.LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException linkEx) {
                startPhaseError = CallSiteLinker9.LinkageCell.failure(linkEx);
                linkageCell = CallSiteLinker9.LinkageCell.keep(1, null, startPhaseError);
            } catch (LinkageError linkEx) {
                startPhaseError = linkEx;
                linkageCell = CallSiteLinker9.LinkageCell.keep(1, null, startPhaseError);
            }
        handle = linkageCell.get();
        return (MethodHandle)handle;
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[] {
                long.class,
                long.class
        };
        return MethodType.methodType(int.class, parameters);
    }
    private static MethodHandle invokeHandle() {
        Object handle = null;
        LinkageError startPhaseError = null;
        CallSiteLinker9.LinkageCell linkageCell = CallSiteLinker9.LinkageCell.cells.get(2);
        if (linkageCell != null) {
            handle = linkageCell.get();
        } else
            try {
                handle = MethodHandles.lookup().findStatic(
                        CallSiteLinker9.class,
                        "",
                        invokeType());
                linkageCell = CallSiteLinker9.LinkageCell.keep(2, handle, null);
            } catch (ReflectiveOperationException linkEx) {
                startPhaseError = CallSiteLinker9.LinkageCell.failure(linkEx);
                linkageCell = CallSiteLinker9.LinkageCell.keep(2, null, startPhaseError);
            } catch (LinkageError linkEx) {
                startPhaseError = linkEx;
                linkageCell = CallSiteLinker9.LinkageCell.keep(2, null, startPhaseError);
            }
        handle = linkageCell.get();
        return (MethodHandle)handle;
    }
    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkageCell {

        static final AtomicReferenceArray<CallSiteLinker9.LinkageCell> cells =
            new AtomicReferenceArray<CallSiteLinker9.LinkageCell>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker9.LinkageCell keep(int bootstrapIndex, Object value, LinkageError error) {
            CallSiteLinker9.LinkageCell cell = new CallSiteLinker9.LinkageCell(value, error);
            CallSiteLinker9.LinkageCell prior = null;
            if ((prior = cells.compareAndExchange(bootstrapIndex, null, cell)) == null) {
                prior = cells.get(bootstrapIndex);
            }
            return prior;
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bsmh, Object... args) {
            try {
                Object made = bsmh.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsmh, Object... args) {
            try {
                if (bsmh.type().parameterCount() < 2 || bsmh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsmh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException rex) {
            if (rex.getCause() instanceof LinkageError) {
                return (LinkageError) rex.getCause();
            }
            LinkageError linkEx = new IncompatibleClassChangeError(rex.getMessage());
            if (rex instanceof IllegalAccessException) {
                linkEx = new IllegalAccessError(rex.getMessage());
            }
            if (rex instanceof NoSuchMethodException) {
                linkEx = new NoSuchMethodError(rex.getMessage());
            }
            if (rex instanceof NoSuchFieldException) {
                linkEx = new NoSuchFieldError(rex.getMessage());
            }
            linkEx.initCause(rex.getCause() == null ? rex : rex.getCause());
            return linkEx;
        }

        static<T extends Throwable> RuntimeException pass(Throwable t)
            throws T {
            throw (T) t;
        }
    }
}
