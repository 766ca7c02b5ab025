package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class BoxPointSampler {
    private static final Object[] resolvedCache = new Object[7];
    private static final String[] nameTable = new String[7];

    static {
        initTables();
    }

    static List samplePoints(class_1657 player, long key, class_243 lookVector) {
        boolean flag = checkFlag(-2592207400085770541L, key);
        class_238 bb = player.method_5829().method_997(lookVector.method_1020(player.method_73189()));
        double minX = bb.field_1323;
        double maxX = bb.field_1320;
        double minY = bb.field_1322;
        double maxY = bb.field_1325;
        double minZ = bb.field_1321;
        double maxZ = bb.field_1324;

        double bbSizeY;
        boolean swimming = player.method_5681();
        if (flag) {
            if (swimming) {
                maxY -= 0.2;
            }
            bbSizeY = maxY - minY;
        } else if (swimming) {
            if (key < 0L) {
                bbSizeY = minY + 0.9;
            } else {
                maxY = minY + 0.9;
                bbSizeY = maxY - minY;
            }
        } else {
            if (player.method_5715()) {
                maxY -= 0.2;
            }
            bbSizeY = maxY - minY;
        }
        ArrayList<class_243> points = new ArrayList<class_243>();
        int samples = 3;
        int xi = 0;
        // Grid of points on the faces at minZ and maxZ
        if (!flag) {
            sideZ:
            while (xi < samples) {
                for (int yi = 0; yi < samples; ++yi) {
                    double x = minX + (double)(xi + 0.5) * (maxX - minX) / (double)samples;
                    double y = minY + (double)(yi + 0.5) * bbSizeY / (double)samples;
                    points.add(new class_243(x, y, minZ));
                    points.add(new class_243(x, y, maxZ));
                    if (key < 0L) continue sideZ;
                }
                ++xi;
            }
            if (key > 0L) {
                xi = 0;
            }
        }
        // Grid of points on the faces at minX and maxX
        if (!flag) {
            sideX:
            while (xi < samples) {
                for (int yi = 0; yi < samples; ++yi) {
                    double z = minZ + (double)(xi + 0.5) * (maxZ - minZ) / (double)samples;
                    double y = minY + (double)(yi + 0.5) * bbSizeY / (double)samples;
                    points.add(new class_243(minX, y, z));
                    points.add(new class_243(maxX, y, z));
                    if (key <= 0L) continue sideX;
                }
                ++xi;
            }
            if (key > 0L) {
                xi = 0;
            }
        }
        // Grid of points on the bottom and top faces
        topBottom:
        while (xi < samples) {
            for (int zi = 0; zi < samples; ++zi) {
                double x = minX + (double)(xi + 0.5) * (maxX - minX) / (double)samples;
                double z = minZ + (double)(zi + 0.5) * (maxZ - minZ) / (double)samples;
                points.add(new class_243(x, minY, z));
                points.add(new class_243(x, maxY, z));
                if (flag) break topBottom;
                if (key < 0L) continue topBottom;
            }
            ++xi;
        }
        int steps = computeSteps(-2592260241226978990L, key);
        if (key > 0L) {
            if (steps == 0) return points;
            steps = flag ? 1 : 0;
        }
        recordResult(steps == 0, -2592207400085770541L, key);
        return points;
    }

    // Selects a table slot from the key pair and decodes its string once.
    private static int decodeStringSlot(long key, long keyPart) {
        long ph = (keyPart << 48) | keyPart;
        long packed = key ^ ph;
        int slot = (int)(packed >>> 46);
        String cached = nameTable[slot];
        if (cached != null) {
            return slot;
        }
        Object holder = resolvedCache[slot];
        if (!(holder instanceof String)) {
            return slot;
        }
        int mode = 0;
        switch ((int)(packed >>> 42 & 0x3FL)) {
            case 0: {
                mode = 15;
                break;
            }
            case 1: {
                mode = 2;
                break;
            }
            case 2: {
                mode = 9;
                break;
            }
            case 3: {
                mode = 18;
                break;
            }
            case 4: {
                mode = 43;
                break;
            }
            case 5: {
                mode = 47;
                break;
            }
            case 6: {
                mode = 35;
                break;
            }
            case 7: {
                mode = 3;
                break;
            }
            case 8: {
                mode = 46;
                break;
            }
            case 9: {
                mode = 33;
                break;
            }
            case 10: {
                mode = 42;
                break;
            }
            case 11: {
                mode = 12;
                break;
            }
            case 12: {
                mode = 32;
                break;
            }
            case 13: {
                mode = 52;
                break;
            }
            case 14: {
                mode = 25;
                break;
            }
            case 15: {
                mode = 49;
                break;
            }
            case 16: {
                mode = 11;
                break;
            }
            case 17: {
                mode = 23;
                break;
            }
            case 18: {
                mode = 37;
                break;
            }
            case 19: {
                mode = 22;
                break;
            }
            case 20: {
                mode = 6;
                break;
            }
            case 21: {
                mode = 0;
                break;
            }
            case 22: {
                mode = 27;
                break;
            }
            case 23: {
                mode = 4;
                break;
            }
            case 24: {
                mode = 53;
                break;
            }
            case 25: {
                mode = 26;
                break;
            }
            case 26: {
                mode = 58;
                break;
            }
            case 27: {
                mode = 31;
                break;
            }
            case 28: {
                mode = 7;
                break;
            }
            case 29: {
                mode = 44;
                break;
            }
            case 30: {
                mode = 62;
                break;
            }
            case 31: {
                mode = 45;
                break;
            }
            case 32: {
                mode = 14;
                break;
            }
            case 33: {
                mode = 21;
                break;
            }
            case 34: {
                mode = 8;
                break;
            }
            case 35: {
                mode = 20;
                break;
            }
            case 36: {
                mode = 41;
                break;
            }
            case 37: {
                mode = 38;
                break;
            }
            case 38: {
                mode = 30;
                break;
            }
            case 39: {
                mode = 16;
                break;
            }
            case 40: {
                mode = 61;
                break;
            }
            case 41: {
                mode = 60;
                break;
            }
            case 42: {
                mode = 24;
                break;
            }
            case 43: {
                mode = 56;
                break;
            }
            case 44: {
                mode = 17;
                break;
            }
            case 45: {
                mode = 28;
                break;
            }
            case 46: {
                mode = 39;
                break;
            }
            case 47: {
                mode = 13;
                break;
            }
            case 48: {
                mode = 29;
                break;
            }
            case 49: {
                mode = 36;
                break;
            }
            case 50: {
                mode = 10;
                break;
            }
            case 51: {
                mode = 34;
                break;
            }
            case 52: {
                mode = 54;
                break;
            }
            case 53: {
                mode = 57;
                break;
            }
            case 54: {
                mode = 63;
                break;
            }
            case 55: {
                mode = 51;
                break;
            }
            case 56: {
                mode = 5;
                break;
            }
            case 57: {
                mode = 59;
                break;
            }
            case 58: {
                mode = 1;
                break;
            }
            case 59: {
                mode = 48;
                break;
            }
            case 60: {
                mode = 50;
                break;
            }
            case 61: {
                mode = 55;
                break;
            }
            case 62: {
                mode = 19;
                break;
            }
            default: {
                mode = 40;
            }
        }
        int keyIdx = mode;
        int[] keys = new int[6];
        int i = 0;
        while (i < keys.length) {
            int shift = 5 - i;
            int val = (int)(packed >>> shift * 7 & 0x7FL);
            val -= keyIdx;
            if (val < 0) {
                val += 128;
            }
            keys[i] = val;
            ++i;
        }
        char[] chars = ((String)holder).toCharArray();
        int idx = 0;
        while (idx < chars.length) {
            int k = keys[idx % keys.length];
            if (k == 0) {
                break;
            }
            chars[idx] = (char)(chars[idx] ^ k);
            ++idx;
        }
        nameTable[slot] = new String(chars);
        return slot;
    }

    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        nameTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = Boolean.TYPE;
        nameTable[3] = "java/lang/Boolean";
        resolvedCache[4] = "";
        resolvedCache[5] = "";
        resolvedCache[6] = "";
    }

    private static Class resolveClass(long key, long keyPart) {
        Class cls = null;
        int slot = BoxPointSampler.decodeStringSlot(key, keyPart);
        Object val = resolvedCache[slot];
        try {
            if (val instanceof String) {
                cls = Class.forName(nameTable[slot]);
                resolvedCache[slot] = cls;
                return cls;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class)val;
        return cls;
    }

    private static Field findField(Class cls, String name, Class type) {
        Field[] fields;
        for (Field f : fields = cls.getDeclaredFields()) {
            if (!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field f = BoxPointSampler.findField(cls, name, type);
        if (f != null) {
            return f;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                f = BoxPointSampler.findFieldInHierarchy(ifaces[i], name, type);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Field resolveField(long key, long keyPart) {
        int slot = BoxPointSampler.decodeStringSlot(key, keyPart);
        Object val = resolvedCache[slot];
        if (!(val instanceof String)) {
            return (Field)val;
        }
        String spec = nameTable[slot];
        int sep = spec.indexOf(8);
        Class cls = BoxPointSampler.resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0L);
        int ns = sep + 1;
        sep = spec.indexOf(8, ns);
        String name = spec.substring(ns, sep);
        ns = sep + 1;
        Class type = BoxPointSampler.resolveClass(Long.parseLong(spec.substring(ns), 36), 0L);
        Class current = cls;
        while (true) {
            Field f = BoxPointSampler.findField(current, name, type);
            if (f != null) {
                resolvedCache[slot] = f;
                return f;
            }
            Class[] ifaces = current.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; ++i) {
                    f = BoxPointSampler.findFieldInHierarchy(ifaces[i], name, type);
                    if (f == null) continue;
                    resolvedCache[slot] = f;
                    return f;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
            }
            if ((current = current.getSuperclass()) != null) continue;
            current = BoxPointSampler.resolveClass(283484866952991L, 0L);
        }
    }

    private static Method findMethod(Class cls, String name, Class returnType, int params, Class[] paramTypes) {
        Method[] methods;
        for (Method m : methods = cls.getDeclaredMethods()) {
            Class[] pt;
            if (!m.getName().equals(name) || m.getReturnType() != returnType || (pt = m.getParameterTypes()).length != params) continue;
            boolean match = true;
            int i = 0;
            while (i < params) {
                if (pt[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
                ++i;
            }
            if (!match) continue;
            return m;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int params, Class[] paramTypes) {
        Method m = BoxPointSampler.findMethod(cls, name, returnType, params, paramTypes);
        if (m != null) {
            return m;
        }
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                m = BoxPointSampler.findMethodInHierarchy(ifaces[i], name, returnType, params, paramTypes);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key, long keyPart) {
        int slot = BoxPointSampler.decodeStringSlot(key, keyPart);
        Object val = resolvedCache[slot];
        if (!(val instanceof String)) {
            return (Method)val;
        }
        String spec = nameTable[slot];
        int sep = spec.indexOf(8);
        Class cls = BoxPointSampler.resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0L);
        int ns = sep + 1;
        sep = spec.indexOf(8, ns);
        String name = spec.substring(ns, sep);
        int pipeCount = -1;
        int scan = sep;
        do {
            ++pipeCount;
        } while ((scan = spec.indexOf(8, ++scan)) > -1);
        Class[] paramTypes = new Class[pipeCount - 1];
        Class returnType = null;
        int pos = sep + 1;
        int i = 0;
        while (i < pipeCount) {
            int nextPipe = spec.indexOf(8, pos);
            returnType = BoxPointSampler.resolveClass(Long.parseLong(spec.substring(pos, nextPipe), 36), 0L);
            if (i < pipeCount - 1) {
                paramTypes[i] = returnType;
            }
            pos = nextPipe + 1;
            ++i;
        }
        Class current = cls;
        while (true) {
            Method m = BoxPointSampler.findMethod(current, name, returnType, paramTypes.length, paramTypes);
            if (m != null) {
                resolvedCache[slot] = m;
                return m;
            }
            if (current.getName().equals("java.lang.Object")) break;
            if ((current = current.getSuperclass()) != null) continue;
            BoxPointSampler.resolveClass(283484866952991L, 0L);
            break;
        }
        current = cls;
        while (true) {
            Class[] ifaces;
            if ((ifaces = current.getInterfaces()) != null) {
                for (i = 0; i < ifaces.length; ++i) {
                    Method m = BoxPointSampler.findMethodInHierarchy(ifaces[i], name, returnType, paramTypes.length, paramTypes);
                    if (m == null) continue;
                    resolvedCache[slot] = m;
                    return m;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                i = 0;
                while (i < paramTypes.length) {
                    sb.append(paramTypes[i].getName());
                    if (i + 1 < paramTypes.length) {
                        sb.append(", ");
                    }
                    ++i;
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            if ((current = current.getSuperclass()) != null) continue;
            current = BoxPointSampler.resolveClass(283484866952991L, 0L);
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, long key, long keyPart) {
        char op = tag.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle mh;
            if (op != 'G' && op != '\u00a2' && op != '\u00d1' && op != 'J') {
                method = BoxPointSampler.resolveMethod(key, keyPart);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType stripped = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'm') {
                    mh = caller.findVirtual(owner, name, stripped);
                } else if (op == 'D') {
                    mh = caller.findStatic(owner, name, stripped);
                } else {
                    mh = caller.findSpecial(owner, name, stripped, owner);
                }
            } else {
                field = BoxPointSampler.resolveField(key, keyPart);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 'G') {
                    mh = caller.findGetter(owner, name, fieldType);
                } else if (op == '\u00a2') {
                    mh = caller.findSetter(owner, name, fieldType);
                } else if (op == '\u00d1') {
                    mh = caller.findStaticGetter(owner, name, fieldType);
                } else {
                    mh = caller.findStaticSetter(owner, name, fieldType);
                }
            }
            return MethodHandles.dropArguments(mh, type.parameterCount() - 2, Long.TYPE, Long.TYPE);
        }
        catch (Exception e) {
            StringBuilder err = new StringBuilder();
            err.append(e.getClass().getName()).append(" : ");
            String target = field != null ? field.toString() : (method != null ? method.toString() : " null ");
            err.append(target).append(" : ").append(e.toString());
            throw new RuntimeException(err.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String tag, MethodType type, Object[] parms) throws Throwable {
        MethodHandle mh;
        long key = (Long)parms[parms.length - 2];
        long keyPart = (Long)parms[parms.length - 2 + 1];
        mh = BoxPointSampler.resolveHandle(caller, site, tag, type, key, keyPart);
        site.setTarget(MethodHandles.explicitCastArguments(mh, type));
        Object value = mh.asSpreader(Object[].class, parms.length).invoke(parms);
        return value;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String tag, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle boot = BoxPointSampler.invokeBootstrapHandle();
            boot = boot.asCollector(Object[].class, type.parameterCount());
            boot = MethodHandles.insertArguments(boot, 0, caller, callSite, tag, type);
            boot = MethodHandles.explicitCastArguments(boot, type);
            callSite.setTarget(boot);
            return callSite;
        }
        catch (Exception ex) {
            StringBuilder err = new StringBuilder();
            err.append("").append(" : ").append(tag).append(" : ").append(type.toString());
            throw new RuntimeException(err.toString(), ex);
        }
    }

    private static boolean checkFlag(long key, long keyPart) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                MethodHandle boot = BoxPointSampler.bootstrapHandle();
                CallSite cs = (CallSite)CallSiteLinker.link(boot, MethodHandles.lookup(), "", BoxPointSampler.checkType());
                linker = CallSiteLinker.keep(0, cs, null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            MethodHandle mh = ((CallSite)linker.get()).getTarget();
            return (boolean)mh.invokeExact(key, keyPart);
        }
        catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandles.Lookup lv = MethodHandles.lookup();
                MethodType mt = BoxPointSampler.bootstrapType();
                MethodHandle mh = lv.findStatic(BoxPointSampler.class, "", mt);
                linker = CallSiteLinker.keep(1, mh, null);
            }
            catch (ReflectiveOperationException err) {
                LinkageError t = CallSiteLinker.failure(err);
                linker = CallSiteLinker.keep(1, null, t);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(1, null, err);
            }
        }
        return (MethodHandle)linker.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType checkType() {
        Class[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static int computeSteps(long key, long keyPart) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                MethodHandle boot = BoxPointSampler.bootstrapHandle();
                CallSite cs = (CallSite)CallSiteLinker.link(boot, MethodHandles.lookup(), "", BoxPointSampler.stepsType());
                linker = CallSiteLinker.keep(2, cs, null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            MethodHandle mh = ((CallSite)linker.get()).getTarget();
            return (int)mh.invokeExact(key, keyPart);
        }
        catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType stepsType() {
        Class[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    private static void recordResult(boolean hitFace, long key, long keyPart) {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                MethodHandle boot = BoxPointSampler.bootstrapHandle();
                CallSite cs = (CallSite)CallSiteLinker.link(boot, MethodHandles.lookup(), "", BoxPointSampler.recordType());
                linker = CallSiteLinker.keep(3, cs, null);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            MethodHandle mh = ((CallSite)linker.get()).getTarget();
            mh.invokeExact(hitFace, key, keyPart);
        }
        catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodType recordType() {
        Class[] parameters = new Class[]{Boolean.TYPE, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                MethodHandles.Lookup lv = MethodHandles.lookup();
                MethodType mt = BoxPointSampler.invokeType();
                MethodHandle mh = lv.findStatic(BoxPointSampler.class, "", mt);
                linker = CallSiteLinker.keep(4, mh, null);
            }
            catch (ReflectiveOperationException err) {
                LinkageError t = CallSiteLinker.failure(err);
                linker = CallSiteLinker.keep(4, null, t);
            }
            catch (LinkageError err) {
                linker = CallSiteLinker.keep(4, null, err);
            }
        }
        return (MethodHandle)linker.get();
    }

    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object link(MethodHandle boot, Object ... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object ... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle constant = MethodHandles.identity((Class) args[2]);
                return constant.invoke(boot.invokeWithArguments(args));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError)err.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                t = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(err.getMessage());
            }
            t.initCause(err.getCause() == null ? err : err.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
