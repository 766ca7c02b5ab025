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
import net.minecraft.class_238;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class DynamicLinker {
    private static final Object[] constantCache = new Object[6];
    private static final String[] nameCache = new String[6];

    static {
        initConstants();
    }

    static void outlineBox(class_238 box, int mode, long salt, float thickness) {
        long flatKey = salt ^ 0x1deb244ae388L;
        long beamKey = salt ^ 0x3187b9473c91L;
        class_243 minMinMin = new class_243(box.field_1323, box.field_1322, box.field_1321);
        int useLegacyTail = intCallA(5491098659349224103L, salt);
        class_243 maxMinMin = new class_243(box.field_1320, box.field_1322, box.field_1321);
        class_243 maxMinMax = new class_243(box.field_1320, box.field_1322, box.field_1324);
        class_243 minMinMax = new class_243(box.field_1323, box.field_1322, box.field_1324);
        class_243 minMaxMin = new class_243(box.field_1323, box.field_1325, box.field_1321);
        class_243 maxMaxMin = new class_243(box.field_1320, box.field_1325, box.field_1321);
        class_243 maxMaxMax = new class_243(box.field_1320, box.field_1325, box.field_1324);
        class_243 minMaxMax = new class_243(box.field_1323, box.field_1325, box.field_1324);
        // Bottom and top faces, then the four vertical edges.
        EntityRenderer.renderQuad(minMinMin, maxMinMin, maxMinMax, flatKey, minMinMax, mode, thickness);
        EntityRenderer.renderQuad(minMaxMin, maxMaxMin, maxMaxMax, flatKey, minMaxMax, mode, thickness);
        EntityRenderer.renderBeam(minMinMin, minMaxMin, beamKey, mode, thickness);
        EntityRenderer.renderBeam(maxMinMin, maxMaxMin, beamKey, mode, thickness);
        EntityRenderer.renderBeam(maxMinMax, maxMaxMax, beamKey, mode, thickness);
        EntityRenderer.renderBeam(minMinMax, minMaxMax, beamKey, mode, thickness);
        if (useLegacyTail != 0) {
            int stale = intCallB(5491037088133508172L, salt);
            voidCall(stale + 1, 5491037088133508172L, salt);
        }
    }

    // Decodes the XOR-masked descriptor of a cache slot once and stores the plain text.
    private static int decodeStringSlot(long encodedRef, long edgeSeed) {
        long mixed = encodedRef ^ ((edgeSeed << 48) | edgeSeed);
        int cellIndex = (int) (mixed >>> 46);
        if (nameCache[cellIndex] != null) {
            return cellIndex;
        }
        Object cached = constantCache[cellIndex];
        if (!(cached instanceof String)) {
            return cellIndex;
        }
        int bucket = (int) ((mixed >>> 42) & ((1L << 6) - 1));
        int base;
        switch (bucket) {
        case 0:
            base = 57;
            break;
        case 1:
            base = 9;
            break;
        case 2:
            base = 13;
            break;
        case 3:
            base = 17;
            break;
        case 4:
            base = 25;
            break;
        case 5:
            base = 56;
            break;
        case 6:
            base = 35;
            break;
        case 7:
            base = 18;
            break;
        case 8:
            base = 23;
            break;
        case 9:
            base = 47;
            break;
        case 10:
            base = 15;
            break;
        case 11:
            base = 16;
            break;
        case 12:
            base = 53;
            break;
        case 13:
            base = 34;
            break;
        case 14:
            base = 50;
            break;
        case 15:
            base = 45;
            break;
        case 16:
            base = 36;
            break;
        case 17:
            base = 29;
            break;
        case 18:
            base = 60;
            break;
        case 19:
            base = 14;
            break;
        case 20:
            base = 63;
            break;
        case 21:
            base = 27;
            break;
        case 22:
            base = 41;
            break;
        case 23:
            base = 2;
            break;
        case 24:
            base = 55;
            break;
        case 25:
            base = 43;
            break;
        case 26:
            base = 20;
            break;
        case 27:
            base = 28;
            break;
        case 28:
            base = 21;
            break;
        case 29:
            base = 44;
            break;
        case 30:
            base = 0;
            break;
        case 31:
            base = 49;
            break;
        case 32:
            base = 58;
            break;
        case 33:
            base = 48;
            break;
        case 34:
            base = 51;
            break;
        case 35:
            base = 42;
            break;
        case 36:
            base = 10;
            break;
        case 37:
            base = 5;
            break;
        case 38:
            base = 19;
            break;
        case 39:
            base = 22;
            break;
        case 40:
            base = 24;
            break;
        case 41:
            base = 59;
            break;
        case 42:
            base = 1;
            break;
        case 43:
            base = 30;
            break;
        case 44:
            base = 3;
            break;
        case 45:
            base = 52;
            break;
        case 46:
            base = 61;
            break;
        case 47:
            base = 31;
            break;
        case 48:
            base = 4;
            break;
        case 49:
            base = 40;
            break;
        case 50:
            base = 38;
            break;
        case 51:
            base = 54;
            break;
        case 52:
            base = 11;
            break;
        case 53:
            base = 7;
            break;
        case 54:
            base = 26;
            break;
        case 55:
            base = 33;
            break;
        case 56:
            base = 62;
            break;
        case 57:
            base = 32;
            break;
        case 58:
            base = 6;
            break;
        case 59:
            base = 46;
            break;
        case 60:
            base = 37;
            break;
        case 61:
            base = 12;
            break;
        case 62:
            base = 39;
            break;
        default:
            base = 8;
            break;
        }
        int[] keys = new int[6];
        for (int index = 0; index < 6; index++) {
            int value = (int) ((mixed >>> (7 * (6 - 1 - index))) & ((1L << 7) - 1)) - base;
            if (value < 0) {
                value += 1 << 7;
            }
            keys[index] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = keys[index % keys.length];
            if (key == 0) {
                break;
            }
            chars[index] ^= key;
        }
        nameCache[cellIndex] = new String(chars);
        return cellIndex;
    }

    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = int.class;
        nameCache[1] = "java/lang/Integer";
        constantCache[2] = "";
        constantCache[3] = "";
        constantCache[4] = "";
        constantCache[5] = "";
    }

    private static Class resolveClass(long encodedRef, long edgeSeed) {
        Class value;
        int cellIndex = decodeStringSlot(encodedRef, edgeSeed);
        Object cached = constantCache[cellIndex];
        try {
            if (cached instanceof String) {
                value = Class.forName(nameCache[cellIndex]);
                constantCache[cellIndex] = value;
                return value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        value = (Class) cached;
        return value;
    }

    private static Field findDeclaredField(Class type, String name, Class valueType) {
        for (Field candidate : type.getDeclaredFields()) {
            if (candidate.getName().equals(name) && candidate.getType() == valueType) {
                return candidate;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class type, String name, Class valueType) {
        Field direct = findDeclaredField(type, name, valueType);
        if (direct != null) {
            return direct;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Field inherited = findFieldInHierarchy(interfaces[index], name, valueType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long encodedRef, long edgeSeed) {
        int cellIndex = decodeStringSlot(encodedRef, edgeSeed);
        Object cached = constantCache[cellIndex];
        if (cached instanceof String) {
            String descriptor = nameCache[cellIndex];
            int separator = descriptor.indexOf((char) 8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), Character.MAX_RADIX), 0);
            separator++;
            int nextSeparator = descriptor.indexOf((char) 8, separator);
            String fieldName = descriptor.substring(separator, nextSeparator);
            nextSeparator++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nextSeparator), Character.MAX_RADIX), 0);
            Class current = owner;
            while (true) {
                Field exact = findDeclaredField(current, fieldName, fieldType);
                if (exact != null) {
                    constantCache[cellIndex] = exact;
                    return exact;
                }
                Field inherited = null;
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        inherited = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                        if (inherited != null) {
                            constantCache[cellIndex] = inherited;
                            return inherited;
                        }
                    }
                }
                Class[] result = current.getName().equals("java.lang.Object") ? new Class[] {} : null;
                if (result != null) {
                    StringBuffer b = new StringBuffer();
                    b.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(b.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(251505827605770L, 0);
                }
            }
        }
        return (Field) cached;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        for (Method candidate : type.getDeclaredMethods()) {
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class[] actual = candidate.getParameterTypes();
                if (actual.length != paramCount) {
                    continue;
                }
                boolean sameSignature = true;
                for (int index = 0; index < paramCount; index++) {
                    if (actual[index] != paramTypes[index]) {
                        sameSignature = false;
                        break;
                    }
                }
                if (sameSignature) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class type, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method direct = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (direct != null) {
            return direct;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                Method inherited = findMethodInHierarchy(interfaces[index], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long encodedRef, long edgeSeed) {
        int cellIndex = decodeStringSlot(encodedRef, edgeSeed);
        Object cached = constantCache[cellIndex];
        if (cached instanceof String) {
            String descriptor = nameCache[cellIndex];
            int separator = descriptor.indexOf((char) 8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), Character.MAX_RADIX), 0);
            separator++;
            int nextSeparator = descriptor.indexOf((char) 8, separator);
            String name = descriptor.substring(separator, nextSeparator);
            int count = -1;
            int scan = nextSeparator;
            while (true) {
                count++;
                scan++;
                scan = descriptor.indexOf((char) 8, scan);
                if (scan <= -1) {
                    break;
                }
            }
            Class[] parameterTypes = new Class[count - 1];
            Class returnType = null;
            int tokenStart = nextSeparator + 1;
            for (int index = 0; index < count; index++) {
                int tokenEnd = descriptor.indexOf((char) 8, tokenStart);
                returnType = resolveClass(
                        Long.parseLong(descriptor.substring(tokenStart, tokenEnd), Character.MAX_RADIX), 0);
                if (index < count - 1) {
                    parameterTypes[index] = returnType;
                }
                tokenStart = tokenEnd + 1;
            }
            Class current = owner;
            while (true) {
                Method exact = findDeclaredMethod(current, name, returnType, count - 1, parameterTypes);
                if (exact != null) {
                    constantCache[cellIndex] = exact;
                    return exact;
                }
                Class[] result = current.getName().equals("java.lang.Object") ? new Class[] {} : null;
                if (result != null) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(251505827605770L, 0);
                    break;
                }
            }
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Method inherited = findMethodInHierarchy(interfaces[index], name, returnType, count - 1,
                                parameterTypes);
                        if (inherited != null) {
                            constantCache[cellIndex] = inherited;
                            return inherited;
                        }
                    }
                }
                Class[] result = current.getName().equals("java.lang.Object") ? new Class[] {} : null;
                if (result != null) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(251505827605770L, 0);
                }
            }
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            for (int index = 0; index < count - 1; index++) {
                b.append(parameterTypes[index].getName());
                if (index + 1 < count - 1) {
                    b.append(", ");
                }
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        return (Method) cached;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String shape,
            MethodType type, long fieldBootstrapRef, long fieldCallRef) {
        char opcode = shape.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (opcode == '\u00e8' || opcode == '\u00e4' || opcode == 'q' || opcode == 'J') {
                field = resolveField(fieldBootstrapRef, fieldCallRef);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class valueType = field.getType();
                if (opcode == '\u00e8') {
                    handle = lookup.findGetter(owner, name, valueType);
                } else if (opcode == '\u00e4') {
                    handle = lookup.findSetter(owner, name, valueType);
                } else if (opcode == 'q') {
                    handle = lookup.findStaticGetter(owner, name, valueType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, valueType);
                }
            } else {
                method = resolveMethod(fieldBootstrapRef, fieldCallRef);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00f1') {
                    handle = lookup.findVirtual(owner, name, signature);
                } else if (opcode == '\u00ec') {
                    handle = lookup.findStatic(owner, name, signature);
                } else {
                    handle = lookup.findSpecial(owner, name, signature, owner);
                }
            }
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String shape,
            MethodType type, Object[] args) throws Throwable {
        MethodHandle handle = createHandle(lookup, callSite, shape, type, (Long) args[args.length - 2],
                (Long) args[args.length - 1]);
        callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String shape, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(bootstrapInvokeHandle().asCollector(Object[].class, type.parameterCount()),
                            0, lookup, callSite, shape, type),
                    type));
        } catch (Exception e) {
            throw new RuntimeException(
                    "" + " : " + shape + " : " + type.toString(), e);
        }
        return callSite;
    }

    private static int intCallA(long key, long callSiteRef) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        longLongIntType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, callSiteRef);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1,
                        MethodHandles.lookup().findStatic(DynamicLinker.class, "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType longLongIntType() {
        return MethodType.methodType(int.class, new Class<?>[] { long.class, long.class });
    }

    private static int intCallB(long key, long callSiteRef) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        longLongIntType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, callSiteRef);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static void voidCall(int intArg, long key, long callSiteRef) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        intLongLongVoidType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(intArg, key, callSiteRef);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodType intLongLongVoidType() {
        return MethodType.methodType(void.class, new Class<?>[] { int.class, long.class, long.class });
    }

    private static MethodHandle bootstrapInvokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4,
                        MethodHandles.lookup().findStatic(DynamicLinker.class, "",
                                bootstrapInvokeType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(4, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapInvokeType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class });
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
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
            } catch (Error error) {
                throw error;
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
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(error.getMessage());
            }
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
