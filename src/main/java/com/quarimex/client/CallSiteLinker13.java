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

@Environment(EnvType.CLIENT)
final class CallSiteLinker13 {
    static void tickClient(class_310 client, long id) {
        long key = id;
        long packed = key ^ 0x578339601369L;
        int high = (int)(packed >>> 32);
        int mid = (int)(packed << 32 >>> 48);
        char low = (char)(packed << 48 >>> 48);
        long filterKey = key ^ 0x4286f7f9eca4L;
        long queryKey = key ^ 0x16bc0cf95ff6L;
        long extraKey = key ^ 0x7502fc418459L;
        EntityCache.updateTrackers(high, (short)mid, (char)low, client);
        boolean blocked = CallSiteLinker13.checkClient(-3757230993357496846L, id);
        EntityQuery entityQuery = EntityQuery.get(queryKey);
        boolean skip = blocked;
        try {
            if (skip) {
                return;
            }
            if (!entityQuery.enabled) {
                BlockFilter.target = null;
                return;
            }
            // The sign of the key decides which client state checks run
            if (id >= 0L && !skip && client.field_1687 == null) {
                BlockFilter.target = null;
                return;
            }
            if (id > 0L && !skip && client.field_1724 == null) {
                BlockFilter.target = null;
                return;
            }
            if (id >= 0L && !skip && client.field_1755 != null) {
                BlockFilter.target = null;
                return;
            }
            if (!skip) {
                BlockFilter.tick(client, filterKey);
                if (!entityQuery.extraEnabled) {
                    return;
                }
            }
            BlockFilter.tickExtra(client, extraKey);
        }
        catch (MatchException matchException) {
            throw matchException;
        }
    }

    private static final Object[] resolvedCache = new Object[4];
    private static final String[] stringTable = new String[4];

    // Decodes the table entry whose index is packed into the key
    private static int decodeIndex(long key, long seed) {
        int value;
        long mixed = key ^ (seed << 48 | seed);
        int index = (int)(mixed >>> 46);
        if (stringTable[index] != null) {
            return index;
        }
        Object object = resolvedCache[index];
        if (object instanceof String) {
            value = (int)(mixed >>> 42 & 0x3FL);
            switch (value) {
                case 0: {
                    value = 19;
                    break;
                }
                case 1: {
                    value = 3;
                    break;
                }
                case 2: {
                    value = 59;
                    break;
                }
                case 3: {
                    value = 50;
                    break;
                }
                case 4: {
                    value = 29;
                    break;
                }
                case 5: {
                    value = 28;
                    break;
                }
                case 6: {
                    value = 17;
                    break;
                }
                case 7: {
                    value = 53;
                    break;
                }
                case 8: {
                    value = 23;
                    break;
                }
                case 9: {
                    value = 27;
                    break;
                }
                case 10: {
                    value = 31;
                    break;
                }
                case 11: {
                    value = 43;
                    break;
                }
                case 12: {
                    value = 35;
                    break;
                }
                case 13: {
                    value = 52;
                    break;
                }
                case 14: {
                    value = 60;
                    break;
                }
                case 15: {
                    value = 13;
                    break;
                }
                case 16: {
                    value = 10;
                    break;
                }
                case 17: {
                    value = 38;
                    break;
                }
                case 18: {
                    value = 63;
                    break;
                }
                case 19: {
                    value = 8;
                    break;
                }
                case 20: {
                    value = 33;
                    break;
                }
                case 21: {
                    value = 37;
                    break;
                }
                case 22: {
                    value = 2;
                    break;
                }
                case 23: {
                    value = 0;
                    break;
                }
                case 24: {
                    value = 42;
                    break;
                }
                case 25: {
                    value = 12;
                    break;
                }
                case 26: {
                    value = 11;
                    break;
                }
                case 27: {
                    value = 5;
                    break;
                }
                case 28: {
                    value = 6;
                    break;
                }
                case 29: {
                    value = 41;
                    break;
                }
                case 30: {
                    value = 7;
                    break;
                }
                case 31: {
                    value = 56;
                    break;
                }
                case 32: {
                    value = 44;
                    break;
                }
                case 33: {
                    value = 55;
                    break;
                }
                case 34: {
                    value = 18;
                    break;
                }
                case 35: {
                    value = 15;
                    break;
                }
                case 36: {
                    value = 32;
                    break;
                }
                case 37: {
                    value = 61;
                    break;
                }
                case 38: {
                    value = 22;
                    break;
                }
                case 39: {
                    value = 57;
                    break;
                }
                case 40: {
                    value = 58;
                    break;
                }
                case 41: {
                    value = 40;
                    break;
                }
                case 42: {
                    value = 20;
                    break;
                }
                case 43: {
                    value = 39;
                    break;
                }
                case 44: {
                    value = 26;
                    break;
                }
                case 45: {
                    value = 46;
                    break;
                }
                case 46: {
                    value = 21;
                    break;
                }
                case 47: {
                    value = 14;
                    break;
                }
                case 48: {
                    value = 16;
                    break;
                }
                case 49: {
                    value = 62;
                    break;
                }
                case 50: {
                    value = 51;
                    break;
                }
                case 51: {
                    value = 45;
                    break;
                }
                case 52: {
                    value = 24;
                    break;
                }
                case 53: {
                    value = 9;
                    break;
                }
                case 54: {
                    value = 36;
                    break;
                }
                case 55: {
                    value = 30;
                    break;
                }
                case 56: {
                    value = 47;
                    break;
                }
                case 57: {
                    value = 49;
                    break;
                }
                case 58: {
                    value = 4;
                    break;
                }
                case 59: {
                    value = 1;
                    break;
                }
                case 60: {
                    value = 25;
                    break;
                }
                case 61: {
                    value = 48;
                    break;
                }
                case 62: {
                    value = 54;
                    break;
                }
                default: {
                    value = 34;
                }
            }
            int offset = value;
            int[] masks = new int[6];
            int i = 0;
            while (i < 6) {
                value = (int)(mixed >>> 7 * (5 - i) & 0x7FL) - offset;
                if (value < 0) {
                    value = value + 128;
                }
                masks[i] = value;
                ++i;
            }
            char[] chars = ((String)object).toCharArray();
            int j = 0;
            while (j < chars.length) {
                value = masks[j % masks.length];
                if (value == 0) break;
                chars[j] = (char)(chars[j] ^ value);
                ++j;
            }
            stringTable[index] = new String(chars);
        }
        return index;
    }

    private static void initStrings() {
        CallSiteLinker13.resolvedCache[0] = "";
        CallSiteLinker13.resolvedCache[1] = Boolean.TYPE;
        stringTable[1] = "java/lang/Boolean";
        CallSiteLinker13.resolvedCache[2] = "";
        CallSiteLinker13.resolvedCache[3] = "";
    }

    private static Class resolveClass(long key, long seed) {
        Object object = null;
        int index = CallSiteLinker13.decodeIndex(key, seed);
        object = CallSiteLinker13.resolvedCache[index];
        try {
            if (object instanceof String) {
                object = Class.forName(stringTable[index]);
                CallSiteLinker13.resolvedCache[index] = object;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class)object;
    }

    private static Field findField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field field = CallSiteLinker13.findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((field = CallSiteLinker13.findFieldRecursive(interfaces[i], name, type)) == null) continue;
                return field;
            }
        }
        return null;
    }

    private static Field resolveField(long key, long seed) {
        int index = CallSiteLinker13.decodeIndex(key, seed);
        Object object = resolvedCache[index];
        if (object instanceof String) {
            String descriptor = stringTable[index];
            int start = descriptor.indexOf(8);
            Class owner = CallSiteLinker13.resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            int end = descriptor.indexOf(8, ++start);
            String name = descriptor.substring(start, end);
            Class type = CallSiteLinker13.resolveClass(Long.parseLong(descriptor.substring(++end), 36), 0L);
            Class<?> current = owner;
            Field field = null;
            while (true) {
                if ((field = CallSiteLinker13.findField(current, name, type)) != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((field = CallSiteLinker13.findFieldRecursive(interfaces[i], name, type)) == null) continue;
                        resolvedCache[index] = field;
                        return field;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = CallSiteLinker13.resolveClass(208103146053787L, 0L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field)object;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] declaredTypes = method.getParameterTypes();
            if (declaredTypes.length != parameterCount) continue;
            boolean matches = true;
            int i = 0;
            while (i < parameterCount) {
                if (declaredTypes[i] != parameterTypes[i]) {
                    matches = false;
                    break;
                }
                ++i;
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = CallSiteLinker13.findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = CallSiteLinker13.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                return method;
            }
        }
        return null;
    }

    private static Method resolveMethod(long key, long seed) {
        int index = CallSiteLinker13.decodeIndex(key, seed);
        Object object = resolvedCache[index];
        if (object instanceof String) {
            String descriptor = stringTable[index];
            int start = descriptor.indexOf(8);
            Class owner = CallSiteLinker13.resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            int end = descriptor.indexOf(8, ++start);
            String name = descriptor.substring(start, end);
            int position = end;
            int typeCount = -1;
            do {
                ++typeCount;
            } while ((position = descriptor.indexOf(8, ++position)) > -1);
            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int typeStart = end + 1;
            for (int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = CallSiteLinker13.resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36), 0L);
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            Class<?> current = owner;
            Method method = null;
            while (true) {
                method = CallSiteLinker13.findMethod(current, name, returnType, parameterCount, parameterTypes);
                if (null != method) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                CallSiteLinker13.resolveClass(208103146053787L, 0L);
                break;
            }
            current = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((method = CallSiteLinker13.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null) continue;
                        resolvedCache[index] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = CallSiteLinker13.resolveClass(208103146053787L, 0L);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int printed = 0;
            while (printed < parameterCount) {
                stringBuffer.append(parameterTypes[printed].getName());
                if (++printed < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key, long seed) {
        MethodHandle methodHandle;
        methodHandle = null;
        char kind = name.charAt(0);
        Object owner = null;
        Field field = null;
        Method method = null;
        try {
            if (kind == 'J' || kind == 'm' || kind == '\u00de' || kind == '\u00e1') {
                field = CallSiteLinker13.resolveField(key, seed);
                owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'J') {
                    methodHandle = lookup.findGetter((Class)owner, fieldName, fieldType);
                } else if (kind == 'm') {
                    methodHandle = lookup.findSetter((Class)owner, fieldName, fieldType);
                } else if (kind == '\u00de') {
                    methodHandle = lookup.findStaticGetter((Class)owner, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter((Class)owner, fieldName, fieldType);
                }
            } else {
                method = CallSiteLinker13.resolveMethod(key, seed);
                owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ce') {
                    methodHandle = lookup.findVirtual((Class)owner, methodName, signature);
                } else if (kind == 'A') {
                    methodHandle = lookup.findStatic((Class)owner, methodName, signature);
                } else {
                    methodHandle = lookup.findSpecial((Class)owner, methodName, signature, (Class)owner);
                }
            }
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        }
        catch (Exception exception) {
            String message;
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(method != null ? method.toString() : (field != null ? field.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message = stringBuilder.toString());
        }
        return methodHandle;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) throws Throwable {
        int keyIndex = arguments.length - 2;
        long key = (Long)arguments[keyIndex];
        MethodHandle methodHandle = CallSiteLinker13.createHandle(lookup, mutableCallSite, name, methodType, key, (Long)arguments[++keyIndex]);
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        MethodHandle spreader = methodHandle;
        spreader = spreader.asSpreader(Object[].class, arguments.length);
        return spreader.invoke(arguments);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = CallSiteLinker13.invokeHandle().asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, name, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("").append(" : ").append(name).append(" : ").append(methodType.toString());
            throw new RuntimeException(stringBuilder.toString(), exception);
        }
        return mutableCallSite;
    }

    static {
        CallSiteLinker13.initStrings();
    }

    private static boolean checkClient(long token, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(CallSiteLinker13.bootstrapHandle(), MethodHandles.lookup(), "", CallSiteLinker13.checkType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(token, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker13.class, "", CallSiteLinker13.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(CallSite.class, parameters);
        return methodType;
    }

    private static MethodType checkType() {
        Class<?>[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        MethodType methodType = MethodType.methodType(Boolean.TYPE, parameters);
        return methodType;
    }

    private static MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker13.class, "", CallSiteLinker13.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        MethodType methodType = MethodType.methodType(Object.class, parameters);
        return methodType;
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            block6: {
                Object made;
                try {
                    made = bootstrap.invokeWithArguments(arguments);
                    if (!(made instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) break block6;
                }
                catch (Error error) {
                    throw error;
                }
                catch (Throwable throwable) {
                    throw new BootstrapMethodError(throwable);
                }
                return made;
            }
            throw new WrongMethodTypeException();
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
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
