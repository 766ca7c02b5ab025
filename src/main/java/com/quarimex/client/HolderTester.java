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
import net.minecraft.class_10182;
import net.minecraft.class_2708;

@Environment(EnvType.CLIENT)
final class HolderTester {

    private static final Object[] values = new Object[4];
    private static final String[] names = new String[4];

    static {
        HolderTester.initTables();
    }

    static boolean isClearPath(long mask, class_2708 state) {
        boolean invalid = linkedPredicate(5223307852460162486L, mask) != 0;

        if (!invalid && !state.comp_3229().containsAll(RenderUtil.TRACKED_TYPES)) {
            return false;
        }

        class_10182 shape = state.comp_3228();

        if (!invalid && shape.comp_3148().method_1027() > 0.000001) {
            return false;
        }

        float firstAngle = shape.comp_3150();
        float secondAngle = shape.comp_3151();
        int corner0 = (firstAngle > 0.0F ? 1 : (firstAngle == 0.0F ? 0 : -1));
        int corner1 = (secondAngle > 0.0F ? 1 : (secondAngle == 0.0F ? 0 : -1));
        if (invalid) {
            return corner0 != 0;
        }
        boolean inactiveCorner = corner0 == 0 && corner1 == 0;

        if (mask < 0L) {
            return inactiveCorner;
        }
        // NaN angles fail the range checks
        return !inactiveCorner && Math.abs(firstAngle) <= 30.0F
                && (mask == 0L || Math.abs(secondAngle) <= 30.0F);
    }

    // Decodes the table entry selected by the two seeds and caches the result
    private static int resolveSlot(long seedA, long seedB) {
        long mix = seedA ^ (seedB << 48 | seedB);

        int slot = (int)(mix >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        if (!(values[slot] instanceof String)) {
            return slot;
        }

        int base;
        switch (((int)(mix >>> 42) & 0x3f)) {
            case 0 -> base = 54;
            case 1 -> base = 36;
            case 2 -> base = 27;
            case 3 -> base = 23;
            case 4 -> base = 52;
            case 5 -> base = 6;
            case 6 -> base = 46;
            case 7 -> base = 42;
            case 8 -> base = 35;
            case 9 -> base = 51;
            case 10 -> base = 26;
            case 11 -> base = 17;
            case 12 -> base = 41;
            case 13 -> base = 14;
            case 14 -> base = 28;
            case 15 -> base = 19;
            case 16 -> base = 10;
            case 17 -> base = 16;
            case 18 -> base = 8;
            case 19 -> base = 60;
            case 20 -> base = 59;
            case 21 -> base = 33;
            case 22 -> base = 32;
            case 23 -> base = 58;
            case 24 -> base = 13;
            case 25 -> base = 31;
            case 26 -> base = 18;
            case 27 -> base = 37;
            case 28 -> base = 44;
            case 29 -> base = 15;
            case 30 -> base = 48;
            case 31 -> base = 20;
            case 32 -> base = 25;
            case 33 -> base = 1;
            case 34 -> base = 3;
            case 35 -> base = 50;
            case 36 -> base = 30;
            case 37 -> base = 61;
            case 38 -> base = 55;
            case 39 -> base = 2;
            case 40 -> base = 49;
            case 41 -> base = 7;
            case 42 -> base = 47;
            case 43 -> base = 11;
            case 44 -> base = 24;
            case 45 -> base = 63;
            case 46 -> base = 56;
            case 47 -> base = 5;
            case 48 -> base = 29;
            case 49 -> base = 62;
            case 50 -> base = 53;
            case 51 -> base = 40;
            case 52 -> base = 0;
            case 53 -> base = 22;
            case 54 -> base = 4;
            case 55 -> base = 57;
            case 56 -> base = 9;
            case 57 -> base = 12;
            case 58 -> base = 39;
            case 59 -> base = 43;
            case 60 -> base = 38;
            case 61 -> base = 21;
            case 62 -> base = 34;
            default -> base = 45;
        }

        int[] delta = new int[6];
        for (int i = 0; i < 6; i++) {
            int step = (int)((mix >>> 7 * (5 - i)) & 0x7f) - base;
            if (step < 0) {
                step += 128;
            }
            delta[i] = step;
        }
        char[] bytes = ((String) values[slot]).toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int step = delta[i % delta.length];
            if (step == 0) {
                break;
            }
            bytes[i] ^= step;
        }
        names[slot] = new String(bytes);
        return slot;
    }

    private static void initTables() {
        values[0] = "";
        values[1] = int.class;
        names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
    }

    private static Class resolveClass(long seedA, long seedB) {
        int slot = resolveSlot(seedA, seedB);
        Object value = values[slot];
        try {
            if (value instanceof String) {
                var resolved = Class.forName(names[slot]);
                values[slot] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) value;
    }

    private static Field findDeclaredField(final Class type, final String name, final Class fieldType) {
        final var fields = type.getDeclaredFields();
        for (final var field : fields) {
            if (field.getName().equals(name)) {
                if (field.getType() == fieldType) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Field findField(final Class type, final String name, final Class fieldType) {
        Field result;
        result = HolderTester.findDeclaredField(type, name, fieldType);
        if (result != null) {
            return result;
        }
        final Class[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = HolderTester.findField(ifaces[i], name, fieldType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long seedA, long seedB) {
        int slot = resolveSlot(seedA, seedB);
        var binding = values[slot];
        Object result;
        if (binding instanceof String) {
            var spec = names[slot];
            int cursor = spec.indexOf('\b');
            var owner = resolveClass(Long.parseLong(spec.substring(0, cursor), 36), 0L);
            cursor++;
            int partEnd = spec.indexOf('\b', cursor);
            String fieldName = spec.substring(cursor, partEnd);
            partEnd++;
            var fieldType = resolveClass(Long.parseLong(spec.substring(partEnd), 36), 0L);
            Class cls = owner;
            do {
                final var fields = HolderTester.findDeclaredField(cls, fieldName, fieldType);
                if (fields != null) {
                    values[slot] = fields;
                    return fields;
                }
                final Class[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        final var fields2 = HolderTester.findField(ifaces[i], fieldName, fieldType);
                        if (fields2 != null) {
                            values[slot] = fields2;
                            return fields2;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    final var sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ")
                            .append(owner.getName())
                            .append(' ')
                            .append(fieldType.getName())
                            .append(' ')
                            .append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(165377550348813L, 0L);
                }
            } while (true);
        } else {
            result = binding;
        }
        return (Field) result;
    }

    private static Method findDeclaredMethod(final Class type, final String name, final Class returnType,
                                             final int argct, final Class[] args) {
        final var methods = type.getDeclaredMethods();
        for (final var method : methods) {
            if (method.getName().equals(name)) {
                if (method.getReturnType() == returnType) {
                    final var paramTypes = method.getParameterTypes();
                    if (paramTypes.length == argct) {
                        boolean match = true;
                        for (int i = 0; i < argct; i++) {
                            if (paramTypes[i] != args[i]) {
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

    private static Method findMethod(final Class type, final String name, final Class returnType, final int argct,
                                     final Class[] args) {
        Method result;
        result = HolderTester.findDeclaredMethod(type, name, returnType, argct, args);
        if (result != null) {
            return result;
        }
        final Class[] ifaces = type.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = HolderTester.findMethod(ifaces[i], name, returnType, argct, args);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long seedA, long seedB) {
        final int slot = resolveSlot(seedA, seedB);
        var binding = values[slot];
        if (!(binding instanceof String)) {
            return (Method) binding;
        }
        final var spec = names[slot];
        final int pos = spec.indexOf('\b');
        Class cls = resolveClass(Long.parseLong(spec.substring(0, pos), 36), 0L);
        final int pos2 = spec.indexOf('\b', pos + 1);
        final String name = spec.substring(pos + 1, pos2);
        int count = -1;
        int k = pos2;
        do {
            count += 1;
            k += 1;
        } while ((k = spec.indexOf('\b', k)) > -1);
        final int argct = count - 1;
        final Class[] args = new Class[argct];
        Class rtype = null;
        int q = pos2 + 1;
        for (int i = 0; i < count; i++) {
            k = spec.indexOf('\b', q);
            rtype = resolveClass(Long.parseLong(spec.substring(q, k), 36), 0L);
            if (i < argct) {
                args[i] = rtype;
            }
            q = k + 1;
        }
        Class cls2 = cls;
        do {
            Method method = HolderTester.findDeclaredMethod(cls2, name, rtype, argct, args);
            if (method != null) {
                values[slot] = method;
                return method;
            } else if (cls2.getName().equals("java.lang.Object")) {
                break;
            } else {
                cls2 = cls2.getSuperclass();
                if (cls2 == null) {
                    resolveClass(165377550348813L, 0L);
                    break;
                }
            }
        } while (true);
        cls2 = cls;
        do {
            final Class[] ifaces = cls2.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method method = HolderTester.findMethod(ifaces[i], name, rtype, argct, args);
                    if (method != null) {
                        values[slot] = method;
                        return method;
                    }
                }
            }
            if (cls2.getName().equals("java.lang.Object")) {
                break;
            } else {
                cls2 = cls2.getSuperclass();
                if (cls2 == null) {
                    cls2 = resolveClass(165377550348813L, 0L);
                }
            }
        } while (true);
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ")
                .append(cls.getName())
                .append(' ')
                .append(rtype.getName())
                .append(' ')
                .append(name)
                .append('(');
        for (int i = 0; i < argct; i++) {
            sb.append(args[i].getName());
            if (i + 1 < argct) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // The first character of the spec selects getter, setter, static getter/setter, virtual, static or special
    private static MethodHandle createHandle(final MethodHandles.Lookup caller, final MutableCallSite site,
                                             final String rawSpec, final MethodType type, final long seedA,
                                             final long seedB) {
        MethodHandle target;
        final char opcode = rawSpec.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (opcode == 'e' || opcode == 'ü' || opcode == 'F' || opcode == 'ß') {
                field = HolderTester.resolveField(seedA, seedB);
                final Class owner = field.getDeclaringClass();
                final String name = field.getName();
                final Class fieldType = field.getType();
                target = opcode == 'e'
                        ? caller.findGetter(owner, name, fieldType)
                        : opcode == 'ü'
                                ? caller.findSetter(owner, name, fieldType)
                                : opcode == 'F'
                                        ? caller.findStaticGetter(owner, name, fieldType)
                                        : caller.findStaticSetter(owner, name, fieldType);
            } else {
                method = HolderTester.resolveMethod(seedA, seedB);
                final Class owner = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                target = opcode == 'ò'
                        ? caller.findVirtual(owner, name, methodType)
                        : opcode == 't'
                                ? caller.findStatic(owner, name, methodType)
                                : caller.findSpecial(owner, name, methodType, owner);
            }
            int toSkip = type.parameterCount() - 2;
            target = MethodHandles.dropArguments(target, toSkip, long.class, long.class);
            return target;
        } catch (final Exception ex) {
            final StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName())
                    .append(" : ")
                    .append(((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")))
                    .append(" : ")
                    .append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type,
                                       Object[] args) throws Throwable {
        int argc = args.length;
        var firstSeed = args[argc - 2];
        var secondSeed = args[argc - 1];
        final MethodHandle routed = HolderTester.createHandle(caller, site, name, type, (long) firstSeed,
                (long) secondSeed);
        site.setTarget(MethodHandles.explicitCastArguments(routed, type));
        return routed.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String rawSpec, MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        final MethodHandle classHandle = HolderTester.invokeHandle();

        try {
            MethodHandle target = MethodHandles.insertArguments(
                    classHandle.asCollector(Object[].class, type.parameterCount()),
                    0, caller, site, rawSpec, type);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return (site);
        } catch (Exception e) {
            throw new RuntimeException(""+" : "+rawSpec+" : "+type.toString(), e);
        }
    }

    private static final class LinkCell {

        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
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
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> kind = (Class<?>) args[2];
                return MethodHandles.identity(kind).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static int linkedPredicate(long seedA, long seedB) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(
                        HolderTester.bootstrapHandle(), MethodHandles.lookup(), "", predicateType()), null);
            } catch (LinkageError error) {
                cell = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(seedA, seedB);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(
                        HolderTester.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType predicateType() {
        Class<?>[] params = { long.class, long.class };
        return MethodType.methodType(int.class, params);
    }

    private static MethodHandle invokeHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(
                        HolderTester.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkCell.keep(2, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        Class<?>[] params = {
                MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, params);
    }
}
