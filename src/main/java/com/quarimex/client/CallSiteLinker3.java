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
import net.minecraft.class_310;
import net.minecraft.class_640;

@Environment(EnvType.CLIENT)
final class CallSiteLinker3 {
    private static final Object[] cache = new Object[4];
    private static final String[] names = new String[4];

    static {
        initTables();
    }

    static double getLatency(int keyHigh, int keyMiddle, byte keyLow) {
        int guard = latencyLink(-4633937476942458068L, (long)keyHigh << 32 | (long)keyMiddle << 40 >>> 32 | (long)keyLow << 56 >>> 56);
        class_310 client = class_310.method_1551();
        if (0 != guard || null != client.method_1562()) {
            if (0 != guard || null != client.field_1724) {
                class_640 entry = client.method_1562().method_2871(client.field_1724.method_5667());
                if (keyLow <= 0 && 0 == guard) {
                    if (entry == null) {
                        return Double.NaN;
                    }
                }

                int latency;
                if (0 != guard) {
                    latency = entry.method_2959();
                } else {
                    if (!(entry.method_2959() > 0)) {
                        return Double.NaN;
                    }

                    latency = entry.method_2959();
                }

                return latency;
            }
        }

        return Double.NaN;
    }

    // Derives a table index from the key and decodes the string stored there once.
    private static int decodeString(long key, long salt) {
        key ^= salt << 48 | salt;
        int index = (int)(key >>> 46);
        if (names[index] != null) {
            return index;
        } else {
            Object stored = cache[index];
            if (!(stored instanceof String)) {
                return index;
            } else {
                int selector = 0;
                selector = (int)(key >>> 42 & 63L);
                int offset;
                switch (selector) {
                    case 0:
                        offset = 34;
                        break;
                    case 1:
                        offset = 62;
                        break;
                    case 2:
                        offset = 16;
                        break;
                    case 3:
                        offset = 52;
                        break;
                    case 4:
                        offset = 26;
                        break;
                    case 5:
                        offset = 21;
                        break;
                    case 6:
                        offset = 46;
                        break;
                    case 7:
                        offset = 2;
                        break;
                    case 8:
                        offset = 31;
                        break;
                    case 9:
                        offset = 14;
                        break;
                    case 10:
                        offset = 19;
                        break;
                    case 11:
                        offset = 42;
                        break;
                    case 12:
                        offset = 33;
                        break;
                    case 13:
                        offset = 5;
                        break;
                    case 14:
                        offset = 58;
                        break;
                    case 15:
                        offset = 0;
                        break;
                    case 16:
                        offset = 49;
                        break;
                    case 17:
                        offset = 55;
                        break;
                    case 18:
                        offset = 24;
                        break;
                    case 19:
                        offset = 3;
                        break;
                    case 20:
                        offset = 32;
                        break;
                    case 21:
                        offset = 40;
                        break;
                    case 22:
                        offset = 17;
                        break;
                    case 23:
                        offset = 12;
                        break;
                    case 24:
                        offset = 43;
                        break;
                    case 25:
                        offset = 13;
                        break;
                    case 26:
                        offset = 37;
                        break;
                    case 27:
                        offset = 57;
                        break;
                    case 28:
                        offset = 4;
                        break;
                    case 29:
                        offset = 8;
                        break;
                    case 30:
                        offset = 20;
                        break;
                    case 31:
                        offset = 35;
                        break;
                    case 32:
                        offset = 50;
                        break;
                    case 33:
                        offset = 25;
                        break;
                    case 34:
                        offset = 7;
                        break;
                    case 35:
                        offset = 11;
                        break;
                    case 36:
                        offset = 10;
                        break;
                    case 37:
                        offset = 54;
                        break;
                    case 38:
                        offset = 47;
                        break;
                    case 39:
                        offset = 9;
                        break;
                    case 40:
                        offset = 44;
                        break;
                    case 41:
                        offset = 1;
                        break;
                    case 42:
                        offset = 15;
                        break;
                    case 43:
                        offset = 61;
                        break;
                    case 44:
                        offset = 41;
                        break;
                    case 45:
                        offset = 48;
                        break;
                    case 46:
                        offset = 23;
                        break;
                    case 47:
                        offset = 28;
                        break;
                    case 48:
                        offset = 30;
                        break;
                    case 49:
                        offset = 53;
                        break;
                    case 50:
                        offset = 60;
                        break;
                    case 51:
                        offset = 39;
                        break;
                    case 52:
                        offset = 45;
                        break;
                    case 53:
                        offset = 29;
                        break;
                    case 54:
                        offset = 38;
                        break;
                    case 55:
                        offset = 6;
                        break;
                    case 56:
                        offset = 59;
                        break;
                    case 57:
                        offset = 36;
                        break;
                    case 58:
                        offset = 63;
                        break;
                    case 59:
                        offset = 56;
                        break;
                    case 60:
                        offset = 27;
                        break;
                    case 61:
                        offset = 22;
                        break;
                    case 62:
                        offset = 51;
                        break;
                    default:
                        offset = 18;
                }

                int shift = offset;
                int[] mask = new int[6];

                for(int i = 0; i < 6; ++i) {
                    int part = (int)(key >>> 7 * (5 - i) & 127L) - shift;
                    if (part < 0) {
                        part += 128;
                    }

                    mask[i] = part;
                }

                char[] chars = ((String)stored).toCharArray();

                for(int i = 0; i < chars.length; ++i) {
                    int bits = mask[i % mask.length];
                    if (bits == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ bits);
                }

                names[index] = new String(chars);
                return index;
            }
        }
    }

    private static void initTables() {
        Object[] table = cache;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
    }

    private static Class loadClass(long key, long salt) {
        Object loaded = null;
        int index = decodeString(key, salt);
        Object cached = cache[index];

        try {
            if (cached instanceof String) {
                loaded = Class.forName(names[index]);
                cache[index] = loaded;
                return (Class)loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        loaded = (Class)cached;
        return (Class)loaded;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        Field[] candidates = fields;
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field field = candidates[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Field inherited = findField(interfaces[i], name, type);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    // The descriptor holds the owner class key, the field name and the type key, separated by '\b'.
    private static Field resolveField(long key, long salt) {
        int index = decodeString(key, salt);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            int separator = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            separator = separator + 1;
            int typeStart = descriptor.indexOf(8, separator);
            String fieldName = descriptor.substring(separator, typeStart);
            typeStart = typeStart + 1;
            Class fieldType = loadClass(Long.parseLong(descriptor.substring(typeStart), 36), 0L);
            Class current = owner;

            while (true) {
                Field found = findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    cache[index] = found;
                    return found;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findField(interfaces[i], fieldName, fieldType);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = loadClass(144239710466996L, 0L);
                }
            }
        } else {
            return (Field)cached;
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        Method[] candidates = methods;
        int count = methods.length;

        for(int i = 0; i < count; ++i) {
            Method method = candidates[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int position = 0;

                    while(true) {
                        if (position >= parameterCount) {
                            return method;
                        }

                        if (declaredTypes[position] != parameterTypes[position]) {
                            break;
                        }

                        ++position;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        return inherited;
                    }
                }
            }

            return null;
        }
    }

    // The descriptor holds the owner class key, the method name, the parameter type keys and the
    // return type key, each followed by '\b'.
    private static Method resolveMethod(long key, long salt) {
        int index = decodeString(key, salt);
        Object cached = cache[index];
        if (cached instanceof String) {
            String descriptor = names[index];
            int separator = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            separator = separator + 1;
            int nameEnd = descriptor.indexOf(8, separator);
            String methodName = descriptor.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;

            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            Class[] parameterTypes = new Class[typeCount - 1];
            int start = nameEnd + 1;
            Class returnType = null;

            for(int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, start);
                returnType = loadClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;

            while (true) {
                Method found = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (found != null) {
                    cache[index] = found;
                    return found;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    loadClass(144239710466996L, 0L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethod(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = loadClass(144239710466996L, 0L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for(int i = 0; i < parameterTypes.length; ++i) {
                message.append(parameterTypes[i].getName());
                if (i + 1 < parameterTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)cached;
        }
    }

    // The first character of the name selects the kind of handle: field getter/setter,
    // static field getter/setter, virtual, static or special method.
    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key, long salt) {
        char kind = name.charAt(0);
        Object unused = null;
        Field field = null;
        Method method = null;

        try {
            Object target;
            if (kind == 243 || kind == 'j' || kind == 250 || kind == 244) {
                field = resolveField(key, salt);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 243) {
                    target = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 'j') {
                    target = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 250) {
                    target = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    target = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key, salt);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 224) {
                    target = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 220) {
                    target = lookup.findStatic(owner, methodName, methodType);
                } else {
                    target = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            MethodHandle handle = (MethodHandle)target;
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // The last two arguments are the key and salt of the member to link.
    private static Object invokeCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) throws Throwable {
        long key = (Long)arguments[arguments.length - 2];
        long salt = (Long)arguments[arguments.length - 2 + 1];
        MethodHandle handle = buildHandle(lookup, site, name, type, key, salt);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
        Object result = spreader.invoke(arguments);
        return result;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle invoker = invokeHandle();
            MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static int latencyLink(long key, long salt) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = latencyType();
                cell = LinkageCell.keep(0, LinkageCell.makeSite(bootstrap, lookup, name, type), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            CallSite site = (CallSite)cell.get();
            MethodHandle target = site.getTarget();
            return (int)target.invokeExact(key, salt);
        } catch (Throwable thrown) {
            throw LinkageCell.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.toError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType latencyType() {
        Class[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        MethodType type = MethodType.methodType(Integer.TYPE, parameters);
        return type;
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker3.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.toError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    // Holds a linked value or the error raised while linking it, one cell per site.
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object makeSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    Class type = (Class)arguments[2];
                    return MethodHandles.identity(type).invoke(made);
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toError(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
