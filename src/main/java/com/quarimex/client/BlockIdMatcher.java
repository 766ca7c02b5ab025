package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
final class BlockIdMatcher {
    private static final long delimiter;
    private static final Object[] resolvedCache = new Object[4];
    private static final String[] encodedStrings = new String[4];

    static boolean blockMatches(class_2680 state, long key, List<String> entries) {
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        boolean flag = callBlockMatches(-4759816430156270658L, key);

        Iterator<String> iterator = entries.iterator();
        while (iterator.hasNext()) {
            String entry = iterator.next();
            if (!flag) {
                if (key > 0L && entry == null) {
                    continue;
                }

                if (entry.isBlank()) {
                    if (key > 0L) {
                        continue;
                    }

                    // a non-positive key never leaves the loop here
                    while (true) {
                    }
                }

                entry = entry.trim().toLowerCase(Locale.ROOT);
            }

            int separator = entry.indexOf((int) delimiter);
            if (flag) {
                return (separator & 1) != 0;
            }

            if (key < 0L) {
                if (separator != 0) {
                    return true;
                }

                continue;
            }

            if (separator >= 0) {
                // entries with a namespace must match the full id
                if (blockId.equals(entry)) {
                    return true;
                }
            } else if (blockId.contains(entry)) {
                return true;
            }
        }

        if (key > 0L) {
            return false;
        }

        // a non-positive key never leaves the loop here
        while (true) {
        }
    }

    private static int decodeString(long encoded, long salt) {
        encoded ^= salt << 48 | salt;
        int index = (int)(encoded >>> 46);
        if (encodedStrings[index] != null) {
            return index;
        } else {
            Object cached = resolvedCache[index];
            if (cached instanceof String) {
                int offset = 0;
                switch((int)(encoded >>> 42 & 63L)) {
                    case 0:
                        offset = 56;
                        break;
                    case 1:
                        offset = 19;
                        break;
                    case 2:
                        offset = 30;
                        break;
                    case 3:
                        offset = 62;
                        break;
                    case 4:
                        offset = 6;
                        break;
                    case 5:
                        offset = 42;
                        break;
                    case 6:
                        offset = 23;
                        break;
                    case 7:
                        offset = 58;
                        break;
                    case 8:
                        offset = 13;
                        break;
                    case 9:
                        offset = 14;
                        break;
                    case 10:
                        offset = 17;
                        break;
                    case 11:
                        offset = 35;
                        break;
                    case 12:
                        offset = 46;
                        break;
                    case 13:
                        offset = 2;
                        break;
                    case 14:
                        offset = 31;
                        break;
                    case 15:
                        offset = 20;
                        break;
                    case 16:
                        offset = 10;
                        break;
                    case 17:
                        offset = 60;
                        break;
                    case 18:
                        offset = 9;
                        break;
                    case 19:
                        offset = 12;
                        break;
                    case 20:
                        offset = 50;
                        break;
                    case 21:
                        offset = 45;
                        break;
                    case 22:
                        offset = 8;
                        break;
                    case 23:
                        offset = 53;
                        break;
                    case 24:
                        offset = 63;
                        break;
                    case 25:
                        offset = 33;
                        break;
                    case 26:
                        offset = 59;
                        break;
                    case 27:
                        offset = 47;
                        break;
                    case 28:
                        offset = 22;
                        break;
                    case 29:
                        offset = 29;
                        break;
                    case 30:
                        offset = 49;
                        break;
                    case 31:
                        offset = 5;
                        break;
                    case 32:
                        offset = 40;
                        break;
                    case 33:
                        offset = 21;
                        break;
                    case 34:
                        offset = 25;
                        break;
                    case 35:
                        offset = 11;
                        break;
                    case 36:
                        offset = 48;
                        break;
                    case 37:
                        offset = 7;
                        break;
                    case 38:
                        offset = 43;
                        break;
                    case 39:
                        offset = 34;
                        break;
                    case 40:
                        offset = 16;
                        break;
                    case 41:
                        offset = 3;
                        break;
                    case 42:
                        offset = 57;
                        break;
                    case 43:
                        offset = 37;
                        break;
                    case 44:
                        offset = 28;
                        break;
                    case 45:
                        offset = 39;
                        break;
                    case 46:
                        offset = 15;
                        break;
                    case 47:
                        offset = 51;
                        break;
                    case 48:
                        offset = 38;
                        break;
                    case 49:
                        offset = 55;
                        break;
                    case 50:
                        offset = 52;
                        break;
                    case 51:
                        offset = 36;
                        break;
                    case 52:
                        offset = 54;
                        break;
                    case 53:
                        offset = 4;
                        break;
                    case 54:
                        offset = 26;
                        break;
                    case 55:
                        offset = 41;
                        break;
                    case 56:
                        offset = 32;
                        break;
                    case 57:
                        offset = 61;
                        break;
                    case 58:
                        offset = 18;
                        break;
                    case 59:
                        offset = 1;
                        break;
                    case 60:
                        offset = 44;
                        break;
                    case 61:
                        offset = 24;
                        break;
                    case 62:
                        offset = 27;
                }

                int shift = offset;
                int[] keys = new int[6];

                // six 7-bit key parts, each shifted down by the selected offset
                for(int i = 0; i < keys.length; ++i) {
                    int part = (int)(encoded >>> 7 * (keys.length - i - 1) & 127L);
                    int value = part - shift;
                    if (value < 0) {
                        value += 128;
                    }

                    keys[i] = value;
                }

                char[] chars = ((String)cached).toCharArray();

                for(int i = 0; i < chars.length; ++i) {
                    int mask = keys[i % keys.length];
                    if (mask == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ mask);
                }

                encodedStrings[index] = new String(chars);
                return index;
            } else {
                return index;
            }
        }
    }

    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = boolean.class;
        encodedStrings[1] = "java/lang/Boolean";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    private static Class resolveClass(long encoded, long salt) {
        int index = decodeString(encoded, salt);
        Object cached = resolvedCache[index];
        Class type;

        try {
            if (cached instanceof String) {
                type = Class.forName(encodedStrings[index]);
                resolvedCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        type = (Class)cached;
        return type;
    }

    private static Field findDeclaredField(Class<?> owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    private static Field findField(Class<?> owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field found = findField(interfaces[i], name, type);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Field resolveField(long encoded, long salt) {
        int index = decodeString(encoded, salt);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = encodedStrings[index];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int nameStart = separator + 1;
            separator = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, separator);
            ++separator;
            Class type = resolveClass(Long.parseLong(descriptor.substring(separator), 36), 0L);
            Class current = owner;

            while(true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            resolvedCache[index] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(161368937446702L, 0L);
                }
            }
        } else {
            return (Field)cached;
        }
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] parameters = methods[i].getParameterTypes();
                if (parameters.length == parameterCount) {
                    int matched = 0;

                    while(matched < parameterCount) {
                        if (parameters[matched] != parameterTypes[matched]) {
                            break;
                        }

                        ++matched;
                    }

                    if (matched == parameterCount) {
                        return methods[i];
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class<?> owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method found = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long encoded, long salt) {
        int index = decodeString(encoded, salt);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = encodedStrings[index];
            int nameStart = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
            nameStart = 1 + nameStart;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;

            do {
                ++typeCount;
                ++position;
            } while((position = descriptor.indexOf(8, position)) > -1);

            // the last type in the descriptor is the return type
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36), 0L);
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class current = owner;

            while(true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(161368937446702L, 0L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(161368937446702L, 0L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;

            while(i < parameterCount) {
                message.append(parameterTypes[i].getName());
                ++i;
                if (i < parameterCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)cached;
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long encoded, long salt) {
        char kind = name.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            if (kind != 'Õ' && kind != 'w' && kind != 'Ç' && kind != 'Z') {
                method = resolveMethod(encoded, salt);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'à') {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 'e') {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            } else {
                field = resolveField(encoded, salt);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'Õ') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'w') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 'Ç') {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }

            // the two trailing long arguments only carry the lookup key
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) throws Throwable {
        int keyIndex = arguments.length - 2;
        long encoded = (Long)arguments[keyIndex];
        keyIndex = arguments.length - 2 + 1;
        MethodHandle handle = createHandle(lookup, site, name, type, encoded, (Long)arguments[keyIndex]);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        handle = handle.asSpreader(Object[].class, arguments.length);
        Object result = handle.invoke(arguments);
        return result;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static boolean callBlockMatches(long encoded, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        boolean result;
        try {
            result = (boolean) ((CallSite)linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }

        return result;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BlockIdMatcher.class, "", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;

        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType matchType() {
        Class[] parameters = new Class[2];
        parameters[0] = Long.TYPE;
        parameters[1] = Long.TYPE;

        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    private static MethodHandle invokeHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(BlockIdMatcher.class, "", invokeType());
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokeType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;

        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    static {
        initStrings();
        delimiter = 0x8e3ab241d77f7efbL ^ 0x2023d77f7ec1L;
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                made = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
