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
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class ReflectionBootstrap3 {
    private static final Object[] constantCache = new Object[4];
    private static final String[] constantNames = new String[4];

    static {
        initConstants();
    }

    // Sums the vectors of the list and divides by their count; the key arguments steer the control flow
    static class_243 averageVector(int flag, List vecList, int classIdLo, byte opId) {
        long seed = (long) flag << 32 | (long) classIdLo << 40 >>> 32 | (long) opId << 56 >>> 56;
        class_243 result = class_243.field_1353;
        boolean phase = decideFlag(-3047267780421832633L, seed);
        Iterator iter = vecList.iterator();
        while (true) {
            class_243 current = null;
            int state;
            if (iter.hasNext()) {
                current = (class_243) iter.next();
                state = 0;
            } else {
                state = 1;
            }

            while (true) {
                class_243 next;
                if (state == 0) {
                    class_243 item = current;
                    if (opId < 0) {
                        next = result.method_1019(item);
                        if (phase) {
                            return next;
                        }

                        result = next;
                    }

                    if (phase) {
                        state = 1;
                        continue;
                    }
                    break;
                }

                current = result;
                if (opId < 0) {
                    next = current.method_1021(1.0D / (double) vecList.size());
                    return next;
                }

                state = 0;
            }
        }
    }

    // Decrypts the cached string of the slot that the two keys select
    private static int decodeSlot(long v1, long v0) {
        long combined = v1 ^ (v0 << 48 | v0);
        int slot = (int)(combined >>> 46);
        if (constantNames[slot] != null) {
            return slot;
        } else {
            Object raw = constantCache[slot];
            if (!(raw instanceof String)) {
                return slot;
            } else {
                int keyBase;
                switch((int)(combined >>> 42 & 63L)) {
                case 0:
                    keyBase = 19;
                    break;
                case 1:
                    keyBase = 30;
                    break;
                case 2:
                    keyBase = 25;
                    break;
                case 3:
                    keyBase = 23;
                    break;
                case 4:
                    keyBase = 6;
                    break;
                case 5:
                    keyBase = 59;
                    break;
                case 6:
                    keyBase = 43;
                    break;
                case 7:
                    keyBase = 45;
                    break;
                case 8:
                    keyBase = 61;
                    break;
                case 9:
                    keyBase = 57;
                    break;
                case 10:
                    keyBase = 20;
                    break;
                case 11:
                    keyBase = 17;
                    break;
                case 12:
                    keyBase = 42;
                    break;
                case 13:
                    keyBase = 8;
                    break;
                case 14:
                    keyBase = 24;
                    break;
                case 15:
                    keyBase = 58;
                    break;
                case 16:
                    keyBase = 12;
                    break;
                case 17:
                    keyBase = 50;
                    break;
                case 18:
                    keyBase = 7;
                    break;
                case 19:
                    keyBase = 51;
                    break;
                case 20:
                    keyBase = 2;
                    break;
                case 21:
                    keyBase = 52;
                    break;
                case 22:
                    keyBase = 44;
                    break;
                case 23:
                    keyBase = 55;
                    break;
                case 24:
                    keyBase = 14;
                    break;
                case 25:
                    keyBase = 49;
                    break;
                case 26:
                    keyBase = 31;
                    break;
                case 27:
                    keyBase = 56;
                    break;
                case 28:
                    keyBase = 46;
                    break;
                case 29:
                    keyBase = 21;
                    break;
                case 30:
                    keyBase = 63;
                    break;
                case 31:
                    keyBase = 1;
                    break;
                case 32:
                    keyBase = 60;
                    break;
                case 33:
                    keyBase = 11;
                    break;
                case 34:
                    keyBase = 33;
                    break;
                case 35:
                    keyBase = 32;
                    break;
                case 36:
                    keyBase = 28;
                    break;
                case 37:
                    keyBase = 34;
                    break;
                case 38:
                    keyBase = 39;
                    break;
                case 39:
                    keyBase = 29;
                    break;
                case 40:
                    keyBase = 0;
                    break;
                case 41:
                    keyBase = 16;
                    break;
                case 42:
                    keyBase = 13;
                    break;
                case 43:
                    keyBase = 5;
                    break;
                case 44:
                    keyBase = 15;
                    break;
                case 45:
                    keyBase = 41;
                    break;
                case 46:
                    keyBase = 53;
                    break;
                case 47:
                    keyBase = 36;
                    break;
                case 48:
                    keyBase = 3;
                    break;
                case 49:
                    keyBase = 40;
                    break;
                case 50:
                    keyBase = 54;
                    break;
                case 51:
                    keyBase = 38;
                    break;
                case 52:
                    keyBase = 48;
                    break;
                case 53:
                    keyBase = 47;
                    break;
                case 54:
                    keyBase = 27;
                    break;
                case 55:
                    keyBase = 18;
                    break;
                case 56:
                    keyBase = 37;
                    break;
                case 57:
                    keyBase = 26;
                    break;
                case 58:
                    keyBase = 10;
                    break;
                case 59:
                    keyBase = 22;
                    break;
                case 60:
                    keyBase = 4;
                    break;
                case 61:
                    keyBase = 62;
                    break;
                case 62:
                    keyBase = 35;
                    break;
                default:
                    keyBase = 9;
                }

                int[] keyBuffer = new int[6];

                for(int ki = 0; ki < 6; ++ki) {
                    int val = (int)(combined >>> 7 * (5 - ki) & 127L) - keyBase;
                    if (val < 0) {
                        val += 128;
                    }

                    keyBuffer[ki] = val;
                }

                char[] encrypted = ((String)raw).toCharArray();

                for(int ci = 0; ci < encrypted.length; ++ci) {
                    int keyByte = keyBuffer[ci % keyBuffer.length];
                    if (keyByte == 0) {
                        break;
                    }

                    encrypted[ci] = (char)(encrypted[ci] ^ keyByte);
                }

                constantNames[slot] = new String(encrypted);
                return slot;
            }
        }
    }

    private static void initConstants() {
        constantCache[0] = "";
        constantCache[1] = Boolean.TYPE;
        constantNames[1] = "java/lang/Boolean";
        constantCache[2] = "";
        constantCache[3] = "";
    }

    private static Class resolveClass(long v1, long v0) {
        int slot = decodeSlot(v1, v0);
        Object cached = constantCache[slot];

        try {
            if (cached instanceof String) {
                Class loaded = Class.forName(constantNames[slot]);
                constantCache[slot] = loaded;
                return loaded;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }

        return (Class)cached;
    }

    private static Field findField(Class cls, String name, Class fieldType) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }

        return null;
    }

    private static Field findFieldInSupers(Class cls, String name, Class fieldType) {
        Field field = findField(cls, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldInSupers(interfaces[i], name, fieldType);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    private static Field resolveField(long v1, long v0) {
        int slot = decodeSlot(v1, v0);
        Object entry = constantCache[slot];
        if (entry instanceof String) {
            String descriptor = constantNames[slot];
            int sep1 = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36), 0L);
            int sep2 = descriptor.indexOf(8, sep1 + 1);
            String fieldName = descriptor.substring(sep1 + 1, sep2);
            String typeName = descriptor.substring(sep2 + 1);
            Class fieldType = resolveClass(Long.parseLong(typeName, 36), 0L);
            Class current = owner;

            while(true) {
                Field field = findField(current, fieldName, fieldType);
                if (field != null) {
                    constantCache[slot] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInSupers(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            constantCache[slot] = field;
                            return field;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(msg.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(169839031963816L, 0L);
                }
            }
        } else {
            return (Field)entry;
        }
    }

    private static Method findMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        nextMethod:
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class[] params = m.getParameterTypes();
                if (params.length == paramCount) {
                    for(int pi = 0; pi < paramCount; ++pi) {
                        if (params[pi] != paramTypes[pi]) {
                            continue nextMethod;
                        }
                    }

                    return m;
                }
            }
        }

        return null;
    }

    private static Method findMethodInSupers(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(cls, name, retType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = findMethodInSupers(interfaces[i], name, retType, paramCount, paramTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long v1, long v0) {
        int slot = decodeSlot(v1, v0);
        Object entry = constantCache[slot];
        if (entry instanceof String) {
            String descriptor = constantNames[slot];
            int sep1 = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36), 0L);
            int sep2 = descriptor.indexOf(8, sep1 + 1);
            String methodName = descriptor.substring(sep1 + 1, sep2);
            int totalSeps = -1;
            int pos = sep2;

            do {
                ++totalSeps;
            } while((pos = descriptor.indexOf(8, pos + 1)) > -1);

            int paramCount = totalSeps - 1;
            Class[] paramTypes = new Class[paramCount];
            Class retType = null;
            int cursor = sep2 + 1;

            for(int ti = 0; ti < totalSeps; ++ti) {
                int nextSep = descriptor.indexOf(8, cursor);
                retType = resolveClass(Long.parseLong(descriptor.substring(cursor, nextSep), 36), 0L);
                if (ti < paramCount) {
                    paramTypes[ti] = retType;
                }

                cursor = nextSep + 1;
            }

            Class current = owner;

            while(true) {
                Method method = findMethod(current, methodName, retType, paramCount, paramTypes);
                if (method != null) {
                    constantCache[slot] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(169839031963816L, 0L);
                    break;
                }
            }

            current = owner;

            while(true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInSupers(interfaces[i], methodName, retType, paramCount, paramTypes);
                        if (method != null) {
                            constantCache[slot] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(retType.getName()).append(' ').append(methodName).append('(');

                    for(int pi = 0; pi < paramCount; ++pi) {
                        msg.append(paramTypes[pi].getName());
                        if (pi + 1 < paramCount) {
                            msg.append(", ");
                        }
                    }

                    msg.append(')');
                    throw new RuntimeException(msg.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(169839031963816L, 0L);
                }
            }
        } else {
            return (Method)entry;
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long v1, long v0) {
        char op = name.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle mh;
            if (op != 199 && op != 82 && op != 118 && op != 72) {
                method = resolveMethod(v1, v0);
                Class owner = method.getDeclaringClass();
                String mName = method.getName();
                MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 99) {
                    mh = caller.findVirtual(owner, mName, mType);
                } else if (op == 87) {
                    mh = caller.findStatic(owner, mName, mType);
                } else {
                    mh = caller.findSpecial(owner, mName, mType, owner);
                }
            } else {
                field = resolveField(v1, v0);
                Class owner = field.getDeclaringClass();
                String fName = field.getName();
                Class fType = field.getType();
                if (op == 199) {
                    mh = caller.findGetter(owner, fName, fType);
                } else if (op == 82) {
                    mh = caller.findSetter(owner, fName, fType);
                } else if (op == 118) {
                    mh = caller.findStaticGetter(owner, fName, fType);
                } else {
                    mh = caller.findStaticSetter(owner, fName, fType);
                }
            }

            return MethodHandles.dropArguments(mh, type.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception exception) {
            StringBuilder msg = new StringBuilder();
            msg.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
        int v1Idx = args.length - 2;
        long v1 = (Long)args[v1Idx];
        int v0Idx = args.length - 1;
        long v0 = (Long)args[v0Idx];
        MethodHandle mh = createHandle(caller, site, name, type, v1, v0);
        site.setTarget(MethodHandles.explicitCastArguments(mh, type));
        return mh.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle target = invokeBootstrap();
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target.asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append("").append(" : ").append(name).append(" : ").append(type.toString());
            throw new RuntimeException(message.toString(), exception);
        }

        return site;
    }

    private static boolean decideFlag(long v1, long v0) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                CallSite bootstrapSite = (CallSite)LinkageCell.site(flagBootstrap(), MethodHandles.lookup(), "", flagType());
                cell = LinkageCell.keep(0, bootstrapSite, null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(v1, v0);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle flagBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ReflectionBootstrap3.class, "", bootstrapType());
                cell = LinkageCell.keep(1, mh, null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType flagType() {
        Class[] params = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, params);
    }

    private static MethodHandle invokeBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(ReflectionBootstrap3.class, "", invokeType());
                cell = LinkageCell.keep(2, mh, null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    private static MethodType invokeType() {
        Class[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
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
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
