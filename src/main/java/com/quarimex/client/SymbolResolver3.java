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
import net.minecraft.class_1799;

@Environment(EnvType.CLIENT)
final class SymbolResolver3 {
    private static final Object[] cache = new Object[4];
    private static final String[] names = new String[4];

    static {
        initTable();
    }

    static double getItemDuration(long seed, class_1799 stack) {
        long key = seed ^ 0x40c08a699876L;
        int flag = slotIndex(-2615541816292925289L, seed);
        Long value = SeenItemStore.durations.get(SeenItemStore.keyOf(stack, key));
        int check = flag;
        try {
            if (check == 0 && value == null) {
                return -1.0;
            }
        }
        catch (MatchException matchException) {
            throw matchException;
        }
        // stored value scaled down by 1e6
        return value.longValue() / 1000000.0;
    }

    // XOR-decodes the table entry selected by the key and stores the result in names
    private static int decodeString(long id, long mix) {
        long key = id ^ (mix << 48 | mix);
        int index = (int)(key >>> 46);
        if (names[index] != null) return index;
        Object raw = cache[index];
        if (!(raw instanceof String)) return index;
        int seed = 0;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                seed = 44;
                break;
            }
            case 1: {
                seed = 43;
                break;
            }
            case 2: {
                seed = 6;
                break;
            }
            case 3: {
                seed = 10;
                break;
            }
            case 4: {
                seed = 17;
                break;
            }
            case 5: {
                seed = 36;
                break;
            }
            case 6: {
                seed = 58;
                break;
            }
            case 7: {
                seed = 52;
                break;
            }
            case 8: {
                seed = 54;
                break;
            }
            case 9: {
                seed = 5;
                break;
            }
            case 10: {
                seed = 46;
                break;
            }
            case 11: {
                seed = 9;
                break;
            }
            case 12: {
                seed = 47;
                break;
            }
            case 13: {
                seed = 24;
                break;
            }
            case 14: {
                seed = 48;
                break;
            }
            case 15: {
                seed = 21;
                break;
            }
            case 16: {
                seed = 49;
                break;
            }
            case 17: {
                seed = 51;
                break;
            }
            case 18: {
                seed = 25;
                break;
            }
            case 19: {
                seed = 31;
                break;
            }
            case 20: {
                seed = 7;
                break;
            }
            case 21: {
                seed = 45;
                break;
            }
            case 22: {
                seed = 62;
                break;
            }
            case 23: {
                seed = 38;
                break;
            }
            case 24: {
                seed = 19;
                break;
            }
            case 25: {
                seed = 26;
                break;
            }
            case 26: {
                seed = 16;
                break;
            }
            case 27: {
                seed = 2;
                break;
            }
            case 28: {
                seed = 28;
                break;
            }
            case 29: {
                seed = 0;
                break;
            }
            case 30: {
                seed = 3;
                break;
            }
            case 31: {
                seed = 35;
                break;
            }
            case 32: {
                seed = 34;
                break;
            }
            case 33: {
                seed = 57;
                break;
            }
            case 34: {
                seed = 12;
                break;
            }
            case 35: {
                seed = 1;
                break;
            }
            case 36: {
                seed = 27;
                break;
            }
            case 37: {
                seed = 20;
                break;
            }
            case 38: {
                seed = 14;
                break;
            }
            case 39: {
                seed = 33;
                break;
            }
            case 40: {
                seed = 13;
                break;
            }
            case 41: {
                seed = 63;
                break;
            }
            case 42: {
                seed = 29;
                break;
            }
            case 43: {
                seed = 40;
                break;
            }
            case 44: {
                seed = 22;
                break;
            }
            case 45: {
                seed = 59;
                break;
            }
            case 46: {
                seed = 60;
                break;
            }
            case 47: {
                seed = 41;
                break;
            }
            case 48: {
                seed = 37;
                break;
            }
            case 49: {
                seed = 11;
                break;
            }
            case 50: {
                seed = 23;
                break;
            }
            case 51: {
                seed = 50;
                break;
            }
            case 52: {
                seed = 15;
                break;
            }
            case 53: {
                seed = 42;
                break;
            }
            case 54: {
                seed = 18;
                break;
            }
            case 55: {
                seed = 32;
                break;
            }
            case 56: {
                seed = 53;
                break;
            }
            case 57: {
                seed = 8;
                break;
            }
            case 58: {
                seed = 30;
                break;
            }
            case 59: {
                seed = 39;
                break;
            }
            case 60: {
                seed = 4;
                break;
            }
            case 61: {
                seed = 55;
                break;
            }
            case 62: {
                seed = 61;
                break;
            }
            default: {
                seed = 56;
                break;
            }
        }
        int rotation = seed;
        int[] shifts = new int[6];
        for (int i = 0; i < 6; ++i) {
            int shift = (int)(key >>> 7 * (5 - i) & 0x7FL) - rotation;
            if (shift < 0) {
                shift += 128;
            }
            shifts[i] = shift;
        }
        char[] chars = ((String)raw).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int mask = shifts[i % shifts.length];
            if (mask == 0) break;
            chars[i] = (char)(chars[i] ^ mask);
        }
        names[index] = new String(chars);
        return index;
    }

    private static void initTable() {
        Object[] objectArray = cache;
        objectArray[0] = "";
        objectArray[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        objectArray[2] = "";
        objectArray[3] = "";
    }

    private static Class resolveClass(long id, long mix) {
        Class clazz;
        int index = decodeString(id, mix);
        Object entry = cache[index];
        try {
            if (entry instanceof String) {
                clazz = Class.forName(names[index]);
                cache[index] = clazz;
                return clazz;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)entry;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int i = 0;
        do {
            Field_Block: {
                if (i >= fields.length) return null;
                Field field = fields[i];
                String fieldName = field.getName();
                if (!fieldName.equals(name)) break Field_Block;
                if (field.getType() != type) break Field_Block;
                return field;
            }
            ++i;
        } while (true);
    }

    private static Field findFieldRecursive(Class owner, String name, Class type) {
        Field field = SymbolResolver3.findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;
        int i = 0;
        while (true) {
            if (i >= interfaces.length) return null;
            field = SymbolResolver3.findFieldRecursive(interfaces[i], name, type);
            if (field != null) return field;
            ++i;
        }
    }

    // descriptor layout: owner class id, field name, field type id, separated by '\b'
    private static Field resolveField(long id, long mix) {
        int index = decodeString(id, mix);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Field)entry;
        }
        String descriptor = names[index];
        int split = descriptor.indexOf(8);
        Class owner = SymbolResolver3.resolveClass(Long.parseLong(descriptor.substring(0, split), 36), 0);
        String fieldName = descriptor.substring(split + 1, split = descriptor.indexOf(8, split + 1));
        Class fieldType = SymbolResolver3.resolveClass(Long.parseLong(descriptor.substring(split + 1), 36), 0);
        Class current = owner;
        while (true) {
            Field field;
            if ((field = SymbolResolver3.findDeclaredField(current, fieldName, fieldType)) != null) {
                cache[index] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    field = SymbolResolver3.findFieldRecursive(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                    ++i;
                }
            }
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(stringBuffer.toString());
            }
            current = current.getSuperclass();
            if (current != null) continue;
            current = SymbolResolver3.resolveClass(176226159003513L, 0);
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int i = 0;
        do {
            Method_Block: {
                if (i >= methods.length) return null;
                Method method = methods[i];
                String methodName = method.getName();
                if (!methodName.equals(name)) break Method_Block;
                if (method.getReturnType() != returnType) break Method_Block;
                Class[] types = method.getParameterTypes();
                if (types.length != parameterCount) break Method_Block;
                int j = 0;
                while (j < parameterCount) {
                    if (types[j] != parameterTypes[j]) break Method_Block;
                    ++j;
                }
                return method;
            }
            ++i;
        } while (true);
    }

    private static Method findMethodRecursive(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = SymbolResolver3.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces == null) return null;
        int i = 0;
        while (true) {
            if (i >= interfaces.length) return null;
            method = SymbolResolver3.findMethodRecursive(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (method != null) return method;
            ++i;
        }
    }

    // descriptor layout: owner class id, method name, parameter type ids and the return type id last, separated by '\b'
    private static Method resolveMethod(long id, long mix) {
        int index = decodeString(id, mix);
        Object entry = cache[index];
        if (!(entry instanceof String)) {
            return (Method)entry;
        }
        String descriptor = names[index];
        int split = descriptor.indexOf(8);
        Class owner = SymbolResolver3.resolveClass(Long.parseLong(descriptor.substring(0, split), 36), 0);
        String methodName = descriptor.substring(split + 1, split = descriptor.indexOf(8, split + 1));
        int cursor = split;
        int count = -1;
        do {
            ++count;
            ++cursor;
        } while ((cursor = descriptor.indexOf(8, cursor)) > -1);
        Class[] parameterTypes = new Class[count - 1];
        Class returnType = null;
        split += 1;
        int i = 0;
        while (i < count) {
            cursor = descriptor.indexOf(8, split);
            returnType = SymbolResolver3.resolveClass(Long.parseLong(descriptor.substring(split, cursor), 36), 0);
            if (i < parameterTypes.length) {
                parameterTypes[i] = returnType;
            }
            split = cursor + 1;
            ++i;
        }
        Class current = owner;
        while (true) {
            Method method;
            if ((method = SymbolResolver3.findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes)) != null) {
                cache[index] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current != null) continue;
            SymbolResolver3.resolveClass(176226159003513L, 0);
            break;
        }
        current = owner;
        while (true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
                int j = 0;
                while (j < interfaces.length) {
                    Method method = SymbolResolver3.findMethodRecursive(interfaces[j], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                    ++j;
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if (current != null) continue;
            current = SymbolResolver3.resolveClass(176226159003513L, 0);
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        i = 0;
        while (i < parameterTypes.length) {
            stringBuffer.append(parameterTypes[i].getName());
            if (++i < parameterTypes.length) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    // the first character of the name selects the kind of handle: field accessors for 'q', 'µ', 'f', 'p', methods otherwise
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long id, long mix) {
        char c = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (c != 'q' && c != 'µ' && c != 'f' && c != 'p') {
                method = SymbolResolver3.resolveMethod(id, mix);
                Class clazz = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'Î') {
                    methodHandle = lookup.findVirtual(clazz, methodName, methodType2);
                } else if (c == 'Ë') {
                    methodHandle = lookup.findStatic(clazz, methodName, methodType2);
                } else {
                    methodHandle = lookup.findSpecial(clazz, methodName, methodType2, clazz);
                }
            } else {
                field = SymbolResolver3.resolveField(id, mix);
                Class clazz = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (c == 'q') {
                    methodHandle = lookup.findGetter(clazz, fieldName, fieldType);
                } else if (c == 'µ') {
                    methodHandle = lookup.findSetter(clazz, fieldName, fieldType);
                } else if (c == 'f') {
                    methodHandle = lookup.findStaticGetter(clazz, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(clazz, fieldName, fieldType);
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        }
        catch (Exception e) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(e.getClass().getName()).append(" : ");
            sb2.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            String message = sb2.toString();
            throw new RuntimeException(message);
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] args) throws Throwable {
        MethodHandle methodHandle = SymbolResolver3.createHandle(lookup, mutableCallSite, string, methodType, (Long)args[args.length - 2], (Long)args[args.length - 1]);
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            MethodHandle methodHandle = SymbolResolver3.invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle methodHandle2 = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, name, type);
            MethodHandle methodHandle3 = MethodHandles.explicitCastArguments(methodHandle2, type);
            mutableCallSite.setTarget(methodHandle3);
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    private static int slotIndex(long first, long second) {
        LinkCell linkCell = LinkCell.cells.get(0);
        if (linkCell == null) {
            try {
                Object object = LinkCell.site(SymbolResolver3.bootstrapHandle(), MethodHandles.lookup(), "", SymbolResolver3.slotIndexType());
                linkCell = LinkCell.keep(0, object, null);
            }
            catch (LinkageError linkageError) {
                linkCell = LinkCell.keep(0, null, linkageError);
            }
        }
        try {
            return (int)((CallSite)linkCell.get()).getTarget().invokeExact(first, second);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linkCell = LinkCell.cells.get(1);
        if (linkCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(SymbolResolver3.class, "", SymbolResolver3.bootstrapType());
                linkCell = LinkCell.keep(1, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkCell = LinkCell.keep(1, null, LinkCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkCell = LinkCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkCell.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType slotIndexType() {
        Class[] classArray = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, classArray);
    }

    private static MethodHandle invokeLinkedHandle() {
        LinkCell linkCell = LinkCell.cells.get(2);
        if (linkCell == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(SymbolResolver3.class, "", SymbolResolver3.invokeLinkedType());
                linkCell = LinkCell.keep(2, methodHandle, null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkCell = LinkCell.keep(2, null, LinkCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkCell = LinkCell.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkCell.get();
    }

    private static MethodType invokeLinkedType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    // holds a linked value or the error raised while linking it
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkCell keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new LinkCell(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object ... objectArray) {
            try {
                Object object = factory.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle factory, Object ... objectArray) {
            try {
                if (factory.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle methodHandle = MethodHandles.identity((Class<?>)objectArray[2]);
                return methodHandle.invoke(factory.invokeWithArguments(objectArray));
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

        // rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
