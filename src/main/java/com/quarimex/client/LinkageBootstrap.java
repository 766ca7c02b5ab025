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
import net.minecraft.class_2960;
import net.minecraft.class_332;

@Environment(value=EnvType.CLIENT)
public final class LinkageBootstrap {
    private static final int PRIMARY;
    private static final int PRIMARY_MIRROR;
    private static final int SECONDARY;
    private static final int PRIMARY_COPY;
    private static final int TERTIARY;
    private static final int UNSET = -1;
    private static final int BASE;
    private static final String NOTE;
    private static final String HINT;
    private static final String CAPTION;
    private static final String TEXT;
    private static final int EXTRA;
    private static final int OFFSET;
    static final class_2960[] TEXTURES;
    private static final Object[] ENTRIES;
    private static final String[] DECODED;

    // Decodes the packed text table and numeric constants, then builds the texture identifiers.
    static {
        try {
            long key = 42687894731847L;
            long mixed = key ^ 0x36FA8E167EC5L;
            int high = (int)(mixed >>> 48);
            int middle = (int)(mixed << 16 >>> 48);
            int low = (int)(mixed << 32 >>> 32);
            ENTRIES = new Object[8];
            DECODED = new String[8];
            LinkageBootstrap.initPrimitiveTypes();
            String[] texts = new String[6];
            int count = 0;
            String source = "";
            int sourceLength = "".length();
            int segmentLength = 23;
            int position = -1;
            boolean lastSource = false;
            while (true) {
                ++position;
                char[] chars = source.substring(position, position + segmentLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0: {
                            mask = 100;
                            break;
                        }
                        case 1: {
                            mask = 35;
                            break;
                        }
                        case 2: {
                            mask = 8;
                            break;
                        }
                        case 3: {
                            mask = 31;
                            break;
                        }
                        case 4: {
                            mask = 13;
                            break;
                        }
                        case 5: {
                            mask = 114;
                            break;
                        }
                        default: {
                            mask = 52;
                        }
                    }
                    chars[index] = (char)(chars[index] ^ mask);
                    ++index;
                } while (index < chars.length);
                texts[count++] = new String(chars).intern();
                if ((position += segmentLength) < sourceLength) {
                    // Each following segment is prefixed by its length.
                    segmentLength = source.charAt(position);
                    continue;
                }
                if (lastSource) break;
                source = "";
                sourceLength = "".length();
                segmentLength = 7;
                position = -1;
                lastSource = true;
            }
            HINT = texts[5];
            NOTE = texts[4];
            CAPTION = texts[3];
            TEXT = texts[1];
            long[] values = new long[7];
            int valueCount = 0;
            String packed = "";
            int packedLength = "".length();
            int offset = 0;
            boolean lastPacked = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = packed.substring(start, offset).getBytes("ISO-8859-1");
                long raw = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48
                        | (bytes[2] & 0xFFL) << 40 | (bytes[3] & 0xFFL) << 32
                        | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
                        | (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
                values[valueCount++] = raw ^ key;
                if (offset < packedLength) continue;
                if (lastPacked) break;
                packed = "";
                packedLength = "".length();
                offset = 0;
                lastPacked = true;
            }
            PRIMARY = (int)values[5];
            SECONDARY = (int)values[2];
            PRIMARY_MIRROR = (int)values[5];
            OFFSET = (int)values[1];
            BASE = (int)values[0];
            EXTRA = (int)values[4];
            PRIMARY_COPY = (int)values[5];
            TERTIARY = (int)values[3];
            TEXTURES = new class_2960[(int)values[6]];
            for (int frame = 1; frame <= TEXTURES.length; ++frame) {
                TEXTURES[frame - 1] = LinkageBootstrap.linkSite((short)high, (char)middle, low, texts[0] + frame + texts[2], 4343437907235509868L, key);
            }
        }
        catch (Throwable throwable) {
            throw LinkageBootstrap.sneakyThrow(throwable);
        }
    }

    private LinkageBootstrap() {
    }

    public static void draw(long key, class_332 context) {
        HudRenderer.render(key ^ 0xF663B4DB445L, context);
    }

    // Decodes the pool entry selected by the key pair and returns its index.
    private static int decodeString(long key, long mask) {
        long mixed = key ^ (mask << 48 | mask);
        int index = (int)(mixed >>> 46);
        if (DECODED[index] != null) {
            return index;
        }
        Object entry = ENTRIES[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift;
        switch ((int)(mixed >>> 42 & 0x3FL)) {
            case 0: {
                shift = 19;
                break;
            }
            case 1: {
                shift = 46;
                break;
            }
            case 2: {
                shift = 33;
                break;
            }
            case 3: {
                shift = 24;
                break;
            }
            case 4: {
                shift = 40;
                break;
            }
            case 5: {
                shift = 54;
                break;
            }
            case 6: {
                shift = 3;
                break;
            }
            case 7: {
                shift = 53;
                break;
            }
            case 8: {
                shift = 61;
                break;
            }
            case 9: {
                shift = 12;
                break;
            }
            case 10: {
                shift = 5;
                break;
            }
            case 11: {
                shift = 35;
                break;
            }
            case 12: {
                shift = 48;
                break;
            }
            case 13: {
                shift = 6;
                break;
            }
            case 14: {
                shift = 45;
                break;
            }
            case 15: {
                shift = 9;
                break;
            }
            case 16: {
                shift = 39;
                break;
            }
            case 17: {
                shift = 7;
                break;
            }
            case 18: {
                shift = 4;
                break;
            }
            case 19: {
                shift = 38;
                break;
            }
            case 20: {
                shift = 37;
                break;
            }
            case 21: {
                shift = 21;
                break;
            }
            case 22: {
                shift = 63;
                break;
            }
            case 23: {
                shift = 26;
                break;
            }
            case 24: {
                shift = 0;
                break;
            }
            case 25: {
                shift = 58;
                break;
            }
            case 26: {
                shift = 60;
                break;
            }
            case 27: {
                shift = 52;
                break;
            }
            case 28: {
                shift = 59;
                break;
            }
            case 29: {
                shift = 22;
                break;
            }
            case 30: {
                shift = 8;
                break;
            }
            case 31: {
                shift = 14;
                break;
            }
            case 32: {
                shift = 31;
                break;
            }
            case 33: {
                shift = 56;
                break;
            }
            case 34: {
                shift = 55;
                break;
            }
            case 35: {
                shift = 18;
                break;
            }
            case 36: {
                shift = 17;
                break;
            }
            case 37: {
                shift = 32;
                break;
            }
            case 38: {
                shift = 13;
                break;
            }
            case 39: {
                shift = 1;
                break;
            }
            case 40: {
                shift = 28;
                break;
            }
            case 41: {
                shift = 2;
                break;
            }
            case 42: {
                shift = 15;
                break;
            }
            case 43: {
                shift = 41;
                break;
            }
            case 44: {
                shift = 16;
                break;
            }
            case 45: {
                shift = 30;
                break;
            }
            case 46: {
                shift = 62;
                break;
            }
            case 47: {
                shift = 43;
                break;
            }
            case 48: {
                shift = 27;
                break;
            }
            case 49: {
                shift = 50;
                break;
            }
            case 50: {
                shift = 44;
                break;
            }
            case 51: {
                shift = 42;
                break;
            }
            case 52: {
                shift = 47;
                break;
            }
            case 53: {
                shift = 34;
                break;
            }
            case 54: {
                shift = 36;
                break;
            }
            case 55: {
                shift = 57;
                break;
            }
            case 56: {
                shift = 10;
                break;
            }
            case 57: {
                shift = 20;
                break;
            }
            case 58: {
                shift = 23;
                break;
            }
            case 59: {
                shift = 25;
                break;
            }
            case 60: {
                shift = 29;
                break;
            }
            case 61: {
                shift = 11;
                break;
            }
            case 62: {
                shift = 49;
                break;
            }
            default: {
                shift = 51;
            }
        }
        int[] offsets = new int[6];
        for (int i = 0; i < 6; ++i) {
            int value = (int)(mixed >>> 7 * (5 - i) & 0x7FL) - shift;
            if (value < 0) {
                value += 128;
            }
            offsets[i] = value;
        }
        char[] chars = ((String)entry).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int value = offsets[i % offsets.length];
            if (value == 0) break;
            chars[i] = (char)(chars[i] ^ value);
        }
        DECODED[index] = new String(chars);
        return index;
    }

    private static void initPrimitiveTypes() {
        ENTRIES[0] = "";
        ENTRIES[1] = short.class;
        DECODED[1] = "java/lang/Short";
        ENTRIES[2] = char.class;
        DECODED[2] = "java/lang/Character";
        ENTRIES[3] = int.class;
        DECODED[3] = "java/lang/Integer";
        ENTRIES[4] = "";
        ENTRIES[5] = "";
        ENTRIES[6] = "";
        ENTRIES[7] = "";
    }

    private static Class resolveClass(long key, long mask) {
        int index = LinkageBootstrap.decodeString(key, mask);
        Object entry = ENTRIES[index];
        try {
            if (entry instanceof String) {
                Class clazz = Class.forName(DECODED[index]);
                LinkageBootstrap.ENTRIES[index] = clazz;
                return clazz;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)entry;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field field = LinkageBootstrap.findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = LinkageBootstrap.findFieldRecursive(interfaces[i], name, type);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    private static Field resolveField(long key, long mask) {
        int index = LinkageBootstrap.decodeString(key, mask);
        Object entry = ENTRIES[index];
        if (entry instanceof String) {
            String descriptor = DECODED[index];
            int separator = descriptor.indexOf(8);
            Class owner = LinkageBootstrap.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int nameStart = ++separator;
            separator = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, separator);
            int typeStart = ++separator;
            Class type = LinkageBootstrap.resolveClass(Long.parseLong(descriptor.substring(typeStart), 36), 0L);
            Class current = owner;
            while (true) {
                Field field;
                if ((field = LinkageBootstrap.findField(current, name, type)) != null) {
                    LinkageBootstrap.ENTRIES[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = LinkageBootstrap.findFieldRecursive(interfaces[i], name, type);
                        if (inherited == null) continue;
                        LinkageBootstrap.ENTRIES[index] = inherited;
                        return inherited;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = LinkageBootstrap.resolveClass(475807521723930L, 0L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field)entry;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        block0: for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) continue;
            for (int j = 0; j < parameterCount; ++j) {
                if (declaredTypes[j] == parameterTypes[j]) continue;
                continue block0;
            }
            return method;
        }
        return null;
    }

    private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = LinkageBootstrap.findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = LinkageBootstrap.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited == null) continue;
                return inherited;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key, long mask) {
        int index = LinkageBootstrap.decodeString(key, mask);
        Object entry = ENTRIES[index];
        if (entry instanceof String) {
            String descriptor = DECODED[index];
            int separator = descriptor.indexOf(8);
            Class owner = LinkageBootstrap.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int nameStart = ++separator;
            separator = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, separator);
            int typeCount = -1;
            int cursor = separator;
            do {
                ++typeCount;
                ++cursor;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
            Class[] parameterTypes = new Class[typeCount - 1];
            // The last type read is the return type.
            Class returnType = null;
            int typeStart = separator + 1;
            for (int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = LinkageBootstrap.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36), 0L);
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class current = owner;
            while (true) {
                Method method;
                if ((method = LinkageBootstrap.findMethod(current, name, returnType, parameterTypes.length, parameterTypes)) != null) {
                    LinkageBootstrap.ENTRIES[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                LinkageBootstrap.resolveClass(475807521723930L, 0L);
                break;
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = LinkageBootstrap.findMethodRecursive(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                        if (method == null) continue;
                        LinkageBootstrap.ENTRIES[index] = method;
                        return method;
                    }
                }
                if (searched.getName().equals("java.lang.Object")) break;
                if ((searched = searched.getSuperclass()) != null) continue;
                searched = LinkageBootstrap.resolveClass(475807521723930L, 0L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterTypes.length; ++i) {
                stringBuffer.append(parameterTypes[i].getName());
                if (i + 1 >= parameterTypes.length) continue;
                stringBuffer.append("");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)entry;
    }

    // The first character of the site name selects a field getter/setter or a virtual, static or special call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType siteType, long key, long mask) {
        MethodHandle methodHandle;
        char kind = siteName.charAt(0);
        Method method = null;
        Field field = null;
        try {
            if (kind == '\u00d3' || kind == '\u00fb' || kind == 'E' || kind == 'K') {
                field = LinkageBootstrap.resolveField(key, mask);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (kind == '\u00d3') {
                    methodHandle = lookup.findGetter(owner, name, type);
                } else if (kind == '\u00fb') {
                    methodHandle = lookup.findSetter(owner, name, type);
                } else if (kind == 'E') {
                    methodHandle = lookup.findStaticGetter(owner, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = LinkageBootstrap.resolveMethod(key, mask);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'j') {
                    methodHandle = lookup.findVirtual(owner, name, handleType);
                } else if (kind == 'Z') {
                    methodHandle = lookup.findStatic(owner, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, handleType, owner);
                }
            }
            methodHandle = MethodHandles.dropArguments(methodHandle, siteType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append("").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append("").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return methodHandle;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String siteName, MethodType siteType, Object[] arguments) {
        try {
            long key = (Long)arguments[arguments.length - 2];
            long mask = (Long)arguments[arguments.length - 1];
            MethodHandle methodHandle = LinkageBootstrap.createHandle(lookup, callSite, siteName, siteType, key, mask);
            callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, siteType));
            return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable throwable) {
            throw LinkageBootstrap.sneakyThrow(throwable);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType siteType) {
        MutableCallSite callSite = new MutableCallSite(siteType);
        try {
            MethodHandle methodHandle = LinkageBootstrap.invokeBootstrapHandle();
            methodHandle = methodHandle.asCollector(Object[].class, siteType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, callSite, siteName, siteType);
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, siteType);
            callSite.setTarget(methodHandle);
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("").append("").append(siteName).append("").append(siteType.toString());
            throw new RuntimeException(stringBuilder.toString(), exception);
        }
        return callSite;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static class_2960 linkSite(short high, char middle, int low, Object argument, long key, long mask) {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.site(LinkageBootstrap.linkSiteBootstrapHandle(), MethodHandles.lookup(), "", LinkageBootstrap.linkSiteType()), null);
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            return (class_2960)((CallSite)linked.get()).getTarget().invokeExact(high, middle, low, argument, key, mask);
        }
        catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle linkSiteBootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(LinkageBootstrap.class, "", LinkageBootstrap.linkSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType linkSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType linkSiteType() {
        return MethodType.methodType(class_2960.class, new Class[]{short.class, char.class, int.class, Object.class, Long.TYPE, Long.TYPE});
    }

    private static MethodHandle invokeBootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(LinkageBootstrap.class, "", LinkageBootstrap.invokeBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(2, null, LinkCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            LinkCell linkCell = cells.get(cell);
            return linkCell;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
