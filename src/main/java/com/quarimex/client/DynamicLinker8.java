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
import java.util.function.IntFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class DynamicLinker8 {
    private static final int KEY = 6;

    private static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
    private static final Object[] cache = new Object[4];
    private static final String[] strings = new String[4];

    static {
        LinkTable.init();
    }

    static PathSampler buildTrail(ActionType metric, double spacing, long seed, EntityPhysics world, BodyDimensions body, DecaySeries decay, int segments, MovementSolver solver, IntFunction surfaceSolver) {
        long resolverSeed = seed ^ LinkTable.RESOLVER_KEY;
        int linkedIndex = decodeEntryLinked(LinkTable.FOLLOW_KEY, seed);
        EntityPhysics motion = world.copy();
        class_243[] points = new class_243[segments + 1];
        points[0] = motion.getPos();
        for (int i = 0; i < segments; i++) {
            Pixel spawn = (Pixel) surfaceSolver.apply(i);
            PhysicsConstants.applyMotion(motion, spawn, decay.totalAfter(i), body.getInset(), resolverSeed, body.getStepHeight(), solver);
            points[i + 1] = motion.getPos();
            if (linkedIndex != 0) break;
        }
        // never returns for a negative seed
        while (seed < 0L) {
        }
        return new PathSampler(metric, spacing, points);
    }

    private static int decodeEntry(long phase, long resolverSeed) {
        phase ^= (resolverSeed << 48) | resolverSeed;
        int index = (int) (phase >>> 46);
        if (strings[index] != null) return index;
        Object value = cache[index];
        if (!(value instanceof String)) return index;
        int[] keys = new int[KEY];
        int keyOffset = switch ((int) ((phase >>> 42) & 63L)) {
            case 0 -> 62;
            case 1 -> 49;
            case 2 -> 11;
            case 3 -> 13;
            case 4 -> 27;
            case 5 -> 23;
            case 6 -> 3;
            case 7 -> 59;
            case 8 -> 58;
            case 9 -> 5;
            case 10 -> 21;
            case 11 -> 26;
            case 12 -> 0;
            case 13 -> 60;
            case 14 -> 40;
            case 15 -> 35;
            case 16 -> 25;
            case 17 -> 53;
            case 18 -> 30;
            case 19 -> 44;
            case 20 -> 28;
            case 21 -> 63;
            case 22 -> 33;
            case 23 -> 34;
            case 24 -> 55;
            case 25 -> 20;
            case 26 -> 17;
            case 27 -> 24;
            case 28 -> 46;
            case 29 -> 52;
            case 30 -> 36;
            case 31 -> 54;
            case 32 -> 42;
            case 33 -> 50;
            case 34 -> 16;
            case 35 -> 6;
            case 36 -> 56;
            case 37 -> 51;
            case 38 -> 9;
            case 39 -> 39;
            case 40 -> 7;
            case 41 -> 10;
            case 42 -> 32;
            case 43 -> 18;
            case 44 -> 57;
            case 45 -> 31;
            case 46 -> 15;
            case 47 -> 12;
            case 48 -> 4;
            case 49 -> 43;
            case 50 -> 14;
            case 51 -> 38;
            case 52 -> 8;
            case 53 -> 2;
            case 54 -> 1;
            case 55 -> 19;
            case 56 -> 47;
            case 57 -> 61;
            case 58 -> 37;
            case 59 -> 22;
            case 60 -> 29;
            case 61 -> 41;
            case 62 -> 45;
            default -> 48;
        };
        for (int i = 0; i < KEY; i++) {
            int delta = (int) ((phase >>> (7 * (KEY - 1 - i))) & 127L) - keyOffset;
            if (delta < 0) delta += 128;
            keys[i] = delta;
        }
        char[] encoded = ((String) value).toCharArray();
        for (int i = 0; i < encoded.length; i++) {
            int delta = keys[i % keys.length];
            if (delta == 0) break;
            encoded[i] = (char) (encoded[i] ^ delta);
        }
        strings[index] = new String(encoded);
        return index;
    }

    private static Class resolveClass(long phase, long resolverSeed) {
        int index = decodeEntry(phase, resolverSeed);
        Object value = cache[index];
        try {
            if (value instanceof String) {
                Class resolved = Class.forName(strings[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) value;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) if (field.getName().equals(name) && field.getType() == type) return field;
        return null;
    }

    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field rec = findDeclaredField(owner, name, type);
        if (rec != null) return rec;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
            rec = findFieldInHierarchy(interfaces[i], name, type);
            if (rec != null) return rec;
        }
        return null;
    }

    private static Field resolveField(long phase, long resolverSeed) {
        int index = decodeEntry(phase, resolverSeed);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = strings[index];
            int end = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36), 0L);
            int start = end + 1;
            end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            start = end + 1;
            Class type = resolveClass(Long.parseLong(spec.substring(start), 36), 0L);
            Class cur = owner, next;
            Field rec;
            do {
                rec = findDeclaredField(cur, name, type);
                if (rec != null) break;
                Class[] interfaces = cur.getInterfaces();
                if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
                    rec = findFieldInHierarchy(interfaces[i], name, type);
                    if (rec != null) break;
                }
                if (rec != null) break;
                if (cur.getName().equals("java.lang.Object")) break;
                next = cur.getSuperclass();
                if (next == null) next = resolveClass(197172095069483L, 0L);
                cur = next;
            } while (true);
            if (rec != null) {
                cache[index] = rec;
                return rec;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName());
                sb.append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(sb.toString());
            }
        } else {
            return (Field) value;
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returnType) continue;
            Class[] candidate = method.getParameterTypes();
            if (candidate.length != paramCount) continue;
            boolean matches = true;
            for (int i = 0; i < paramCount; i++) {
                if (candidate[i] != paramTypes[i]) {
                    matches = false;
                    break;
                }
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method rec = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (rec != null) return rec;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
            rec = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
            if (rec != null) return rec;
        }
        return null;
    }

    private static Method resolveMethod(long phase, long resolverSeed) {
        int index = decodeEntry(phase, resolverSeed);
        Object value = cache[index];
        if (value instanceof String) {
            String spec = strings[index];
            int end = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, end), 36), 0L);
            int start = end + 1;
            end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            int nameEnd = end;
            int count = -1;
            do {
                count++;
                start = end + 1;
            } while ((end = spec.indexOf(8, start)) > -1);
            Class[] paramTypes = new Class[count - 1];
            Class returnType = null;
            start = nameEnd + 1;
            for (int i = 0; i < count; i++) {
                end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
                if (i < paramTypes.length) paramTypes[i] = returnType;
                start = end + 1;
            }
            Class cur = owner, next;
            Method rec;
            do {
                rec = findDeclaredMethod(cur, name, returnType, paramTypes.length, paramTypes);
                if (rec != null) break;
                if (cur.getName().equals("java.lang.Object")) break;
                next = cur.getSuperclass();
                if (next == null) {
                    resolveClass(197172095069483L, 0L);
                    break;
                }
                cur = next;
            } while (true);
            cur = owner;
            if (rec == null) do {
                Class[] rootInterfaces = cur.getInterfaces();
                if (rootInterfaces != null) for (int i = 0; i < rootInterfaces.length; i++) {
                    rec = findMethodInHierarchy(rootInterfaces[i], name, returnType, paramTypes.length, paramTypes);
                    if (rec != null) break;
                }
                if (rec != null) break;
                if (cur.getName().equals("java.lang.Object")) break;
                next = cur.getSuperclass();
                if (next == null) next = resolveClass(197172095069483L, 0L);
                cur = next;
            } while (true);
            if (rec != null) {
                cache[index] = rec;
                return rec;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").append(owner.getName());
                sb.append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < paramTypes.length; i++) {
                    sb.append(paramTypes[i].getName());
                    if (i + 1 < paramTypes.length) sb.append(", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
        } else {
            return (Method) value;
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite owner, String spec, MethodType type, long phase, long resolverSeed) {
        char mode = spec.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle target = null;
        try {
            if (mode == 233 || mode == 192 || mode == 114 || mode == 239) {
                field = resolveField(phase, resolverSeed);
                Class owner0 = field.getDeclaringClass();
                String name = field.getName();
                Class returnType = field.getType();
                if (mode == 233) target = caller.findGetter(owner0, name, returnType);
                else if (mode == 192) target = caller.findSetter(owner0, name, returnType);
                else if (mode == 114) target = caller.findStaticGetter(owner0, name, returnType);
                else target = caller.findStaticSetter(owner0, name, returnType);
            } else {
                method = resolveMethod(phase, resolverSeed);
                Class owner0 = method.getDeclaringClass();
                String name = method.getName();
                MethodType type0 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == 66) target = caller.findVirtual(owner0, name, type0);
                else if (mode == 110) target = caller.findStatic(owner0, name, type0);
                else target = caller.findSpecial(owner0, name, type0, owner0);
            }
            return MethodHandles.dropArguments(target, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append(exception.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ");
            sb.append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeBootstrapped(MethodHandles.Lookup caller, MutableCallSite owner, String spec, MethodType type, Object[] args) throws Throwable {
        int base = args.length - 2;
        long phase = (Long) args[base];
        long resolverSeed = (Long) args[base + 1];
        MethodHandle target = resolveHandle(caller, owner, spec, type, phase, resolverSeed);
        owner.setTarget(MethodHandles.explicitCastArguments(target, type));
        Object rec;
        rec = target.asSpreader(Object[].class, args.length).invoke(args);
        return rec;
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String spec, MethodType type) {
        MutableCallSite owner = new MutableCallSite(type);
        return prepareBootstrap(owner, caller, spec, type);
    }

    private static CallSite prepareBootstrap(MutableCallSite owner, MethodHandles.Lookup caller, String spec, MethodType type) {
        try {
            MethodHandle bootstrap = invokeHandle().asCollector(Object[].class, type.parameterCount());
            bootstrap = MethodHandles.insertArguments(bootstrap, 0, caller, owner, spec, type);
            bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
            owner.setTarget(bootstrap);
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(spec).append(" : ").append(type.toString());
            throw new RuntimeException(sb.toString(), exception);
        }
        return owner;
    }

    private interface LinkTable {
        long RESOLVER_KEY = 0x482429cf0279L;
        long FOLLOW_KEY = 3192719267017856176L;

        static void init() {
            cache[0] = "";
            cache[1] = int.class;
            strings[1] = "java/lang/Integer";
            cache[2] = "";
            cache[3] = "";
        }
    }

    private static final class LinkageCell {
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell retain(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object getValue() {
            if (error != null) throw error;
            return value;
        }

        static Object makeCallSite(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) throw new ClassCastException();
                if (!site.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return result;
        }

        static Object makeConstant(MethodHandle bootstrap, Object... args) {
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
            Object cause = exception.getCause();
            if (cause instanceof LinkageError) return (LinkageError) cause;
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause((Throwable) (exception.getCause() == null ? exception : exception.getCause()));
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static int decodeEntryLinked(long phase, long resolverSeed) {
        LinkageCell cell = cells.get(0);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                cell = LinkageCell.retain(0, site, null);
            } catch (LinkageError error) {
                cell = LinkageCell.retain(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.getValue()).getTarget().invokeExact(phase, resolverSeed);
        } catch (Throwable throwable) {
            throw LinkageCell.rethrow(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = cells.get(1);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DynamicLinker8.class, "", bootstrapType());
                cell = LinkageCell.retain(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.retain(1, null, LinkageCell.toLinkageError(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.retain(1, null, error);
            }
        }
        return (MethodHandle) cell.getValue();
    }

    private static MethodType bootstrapType() {
        Class[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType decodeType() {
        Class[] params = new Class[2];
        params[0] = long.class;
        params[1] = long.class;
        return MethodType.methodType(int.class, params);
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = cells.get(2);
        if (cell == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(DynamicLinker8.class, "", invokeType());
                cell = LinkageCell.retain(2, handle, null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.retain(2, null, LinkageCell.toLinkageError(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.retain(2, null, error);
            }
        }
        return (MethodHandle) cell.getValue();
    }

    private static MethodType invokeType() {
        Class[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }
}
