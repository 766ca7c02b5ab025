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
import net.minecraft.class_746;

/**
 * Tracks the client player's speed as a smoothed average of per-tick displacement.
 *
 * speed = alpha * blocksPerTick * 20 + (1 - alpha) * previousSpeed
 */
@Environment(EnvType.CLIENT)
final class MethodLinker3 {

    private static final Object[] resolvedCache = new Object[4];
    private static final String[] decodedNames = new String[4];

    static {
        initTables();
    }

    static void tickPlayerMotion(class_310 client, short age, char transformedId, int phase) {
        long seed = ((long) age << 48) | (((long) transformedId << 48) >>> 16) | (((long) phase << 32) >>> 32);
        long lookupHash = seed ^ 0x15cee46c3a40L;
        int methodId = resolveFlag(-5877866396644042403L, seed);

        class_746 player = client.field_1724;
        if (methodId == 0 && player == null) {
            SpeedTracker.lastPosition = null;
            return;
        }

        class_243 currentPosition = player.method_73189();

        if (phase < 0) {
            return;
        }

        class_243 lastPosition = SpeedTracker.lastPosition;
        if (methodId == 0) {
            if (lastPosition != null) {
                double instantSpeed = currentPosition.method_1022(SpeedTracker.lastPosition) * 20.0;
                double alpha = AimConfig.get(lookupHash).smoothing;
                SpeedTracker.lastSpeed = alpha * instantSpeed + (1.0 - alpha) * SpeedTracker.lastSpeed;
            }
            lastPosition = currentPosition;
        }
        SpeedTracker.lastPosition = lastPosition;
    }

    // =====================================================================
    // Registry table helpers
    // =====================================================================

    private static int metaRegistry(long hash, long key) {
        long packed = hash ^ ((key << 48) | key);
        int index = (int) (packed >>> 46);
        if (decodedNames[index] != null) return index;
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return index;
        int keyIndex = (int) ((packed >>> 42) & 0x3F);
        int decryptKey;
        switch (keyIndex) {
            case 0: decryptKey = 4; break;
            case 1: decryptKey = 42; break;
            case 2: decryptKey = 51; break;
            case 3: decryptKey = 28; break;
            case 4: decryptKey = 58; break;
            case 5: decryptKey = 2; break;
            case 6: decryptKey = 56; break;
            case 7: decryptKey = 34; break;
            case 8: decryptKey = 54; break;
            case 9: decryptKey = 27; break;
            case 10: decryptKey = 53; break;
            case 11: decryptKey = 49; break;
            case 12: decryptKey = 48; break;
            case 13: decryptKey = 50; break;
            case 14: decryptKey = 3; break;
            case 15: decryptKey = 36; break;
            case 16: decryptKey = 55; break;
            case 17: decryptKey = 18; break;
            case 18: decryptKey = 29; break;
            case 19: decryptKey = 40; break;
            case 20: decryptKey = 19; break;
            case 21: decryptKey = 31; break;
            case 22: decryptKey = 63; break;
            case 23: decryptKey = 57; break;
            case 24: decryptKey = 26; break;
            case 25: decryptKey = 21; break;
            case 26: decryptKey = 8; break;
            case 27: decryptKey = 45; break;
            case 28: decryptKey = 46; break;
            case 29: decryptKey = 15; break;
            case 30: decryptKey = 41; break;
            case 31: decryptKey = 12; break;
            case 32: decryptKey = 24; break;
            case 33: decryptKey = 52; break;
            case 34: decryptKey = 62; break;
            case 35: decryptKey = 0; break;
            case 36: decryptKey = 60; break;
            case 37: decryptKey = 20; break;
            case 38: decryptKey = 43; break;
            case 39: decryptKey = 44; break;
            case 40: decryptKey = 30; break;
            case 41: decryptKey = 22; break;
            case 42: decryptKey = 7; break;
            case 43: decryptKey = 37; break;
            case 44: decryptKey = 11; break;
            case 45: decryptKey = 1; break;
            case 46: decryptKey = 25; break;
            case 47: decryptKey = 35; break;
            case 48: decryptKey = 14; break;
            case 49: decryptKey = 13; break;
            case 50: decryptKey = 5; break;
            case 51: decryptKey = 17; break;
            case 52: decryptKey = 59; break;
            case 53: decryptKey = 16; break;
            case 54: decryptKey = 39; break;
            case 55: decryptKey = 6; break;
            case 56: decryptKey = 32; break;
            case 57: decryptKey = 10; break;
            case 58: decryptKey = 38; break;
            case 59: decryptKey = 33; break;
            case 60: decryptKey = 61; break;
            case 61: decryptKey = 23; break;
            case 62: decryptKey = 47; break;
            default: decryptKey = 9; break;
        }
        int[] keyBytes = new int[6];
        for (int i = 0; i < 6; ++i) {
            int rawByte = (int) ((packed >>> (7 * (5 - i))) & 0x7F);
            int xorKey = rawByte - decryptKey;
            if (xorKey < 0) {
                xorKey += 128;
            }
            keyBytes[i] = xorKey;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int ch = (int) keyBytes[i % keyBytes.length];
            if (ch == 0) break;
            chars[i] ^= ch;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    private static Class metaClass(long hash, long seed) {
        int index = metaRegistry(hash, seed);
        Object entry = resolvedCache[index];
        try {
            if (entry instanceof String) {
                Class cls = Class.forName(decodedNames[index]);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) entry;
    }

    // =====================================================================
    // Registry lookup helpers
    // =====================================================================

    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }

    private static Field searchFieldRec(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;

        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                f = searchFieldRec(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static Field metaField(long hash, long seed) {
        int index = metaRegistry(hash, seed);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return (Field) entry;

        String desc = decodedNames[index];
        int start = 0;
        int end = desc.indexOf(8, start);
        String cls1Enc = desc.substring(start, end);
        Class cls1 = metaClass(Long.parseLong(cls1Enc, 36), 0);

        start = end + 1;
        end = desc.indexOf(8, start);
        String name = desc.substring(start, end);

        start = end + 1;
        String cls3Enc = desc.substring(start);
        Class type = metaClass(Long.parseLong(cls3Enc, 36), 0);

        Field f;
        Class cls = cls1;
        while (true) {
            f = findDeclaredField(cls, name, type);
            if (f != null) {
                resolvedCache[index] = f;
                return f;
            }
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; ++i) {
                    f = searchFieldRec(ifaces[i], name, type);
                    if (f != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException").append(' ').append("in").append(' ');
                sb.append(cls1.getName()).append(' ');
                sb.append(type.getName()).append(' ');
                sb.append(name);
                throw new RuntimeException(sb.toString());
            }
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = metaClass(208786355201658L, 0);
            }
        }
    }

    private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(name) || m.getReturnType() != retType) continue;
            Class[] mParams = m.getParameterTypes();
            if (mParams.length != paramCount) continue;
            boolean matches = true;
            for (int j = 0; j < paramCount; ++j) {
                if (mParams[j] != paramTypes[j]) {
                    matches = false;
                    break;
                }
            }
            if (matches) return m;
        }
        return null;
    }

    private static Method searchMethodRec(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
        if (m != null) return m;

        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; ++i) {
                m = searchMethodRec(ifaces[i], name, retType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    private static Method metaMethod(long hash, long seed) {
        int index = metaRegistry(hash, seed);
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return (Method) entry;

        String desc = decodedNames[index];
        int start = 0;
        int end = desc.indexOf(8, start);
        String cls1Enc = desc.substring(start, end);
        Class cls1 = metaClass(Long.parseLong(cls1Enc, 36), 0);

        start = end + 1;
        end = desc.indexOf(8, start);
        String name = desc.substring(start, end);

        int typeCount = -1;
        int p = end;
        do {
            typeCount++;
            p++;
        } while ((p = desc.indexOf(8, p)) > -1);
        int paramCount = typeCount - 1;

        Class[] paramTypes = new Class[paramCount];
        Class retType = null;

        // the last encoded type is the return type, the ones before it are the parameters
        start = end + 1;
        for (int j = 0; j < typeCount; ++j) {
            end = desc.indexOf(8, start);
            String enc = desc.substring(start, end);
            retType = metaClass(Long.parseLong(enc, 36), 0);
            if (j < paramCount) {
                paramTypes[j] = retType;
            }
            start = end + 1;
        }

        Method m;
        Class cls = cls1;
        while (true) {
            m = findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
            if (m != null) {
                resolvedCache[index] = m;
                return m;
            }
            if (cls.getName().equals("java.lang.Object")) break;
            if ((cls = cls.getSuperclass()) == null) {
                metaClass(208786355201658L, 0);
                break;
            }
        }

        cls = cls1;
        while (true) {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; ++i) {
                    m = searchMethodRec(ifaces[i], name, retType, paramCount, paramTypes);
                    if (m != null) {
                        resolvedCache[index] = m;
                        return m;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            if ((cls = cls.getSuperclass()) == null) {
                cls = metaClass(208786355201658L, 0);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException").append(' ').append("in").append(' ');
        sb.append(cls1.getName()).append(' ');
        sb.append(retType.getName()).append(' ');
        sb.append(name).append('(');
        for (int i = 0; i < paramCount;) {
            sb.append(paramTypes[i].getName());
            if (++i < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static MethodHandle makeLink(MethodHandles.Lookup caller, MutableCallSite cs, String info,
                                         MethodType type, long hash, long seed) {
        char kind = info.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle target = null;

        try {
            if (kind == '\u00fa' || kind == '\u00cc' || kind == 'j' || kind == '\u00ea') {
                field = metaField(hash, seed);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (kind == '\u00fa') {
                    target = caller.findGetter(owner, fieldName, fieldType);
                } else if (kind == '\u00cc') {
                    target = caller.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'j') {
                    target = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    target = caller.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = metaMethod(hash, seed);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (kind == '\u00d2') {
                    target = caller.findVirtual(owner, methodName, methodType);
                } else if (kind == '\u00e8') {
                    target = caller.findStatic(owner, methodName, methodType);
                } else {
                    target = caller.findSpecial(owner, methodName, methodType, owner);
                }
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite cs, String info,
                                       MethodType type, Object[] args) throws Throwable {
        long hash = (Long) args[args.length - 2];
        long seed = (Long) args[args.length - 1];

        MethodHandle target = makeLink(caller, cs, info, type, hash, seed);
        cs.setTarget(MethodHandles.explicitCastArguments(target, type));

        MethodHandle spreader = target.asSpreader(Object[].class, args.length);
        return spreader.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String kind, MethodType type) {
        MutableCallSite cs = new MutableCallSite(type);
        try {
            MethodHandle invoke = invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(invoke, 0, caller, cs, kind, type);
            MethodHandle typed = MethodHandles.explicitCastArguments(bound, type);
            cs.setTarget(typed);
            return cs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + kind + " : " + type.toString(), ex);
        }
    }

    private static int resolveFlag(long hash, long seed) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0,
                        LinkageCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "", longPairToIntType()),
                        null);
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(0, null, linkageError);
            }
        }

        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(hash, seed);
        } catch (Throwable t) {
            throw LinkageCell.rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle wrapper = MethodHandles.lookup().findStatic(MethodLinker3.class, "", bootstrapType());
                cell = LinkageCell.keep(1, wrapper, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkageCell.keep(1, null, LinkageCell.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(1, null, linkageError);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType longPairToIntType() {
        return MethodType.methodType(int.class, new Class<?>[]{long.class, long.class});
    }

    private static MethodHandle invokeLinkedHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle wrapper = MethodHandles.lookup().findStatic(MethodLinker3.class, "", invokeLinkedType());
                cell = LinkageCell.keep(2, wrapper, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cell = LinkageCell.keep(2, null, LinkageCell.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = LinkageCell.keep(2, null, linkageError);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                converted = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(exception.getMessage());
            }
            converted.initCause(exception.getCause() == null ? exception : exception.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
