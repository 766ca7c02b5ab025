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
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(value=EnvType.CLIENT)
final class CallSiteLinker12 {
    private static final Object[] resolvedCache = new Object[4];
    private static final String[] stringTable = new String[4];

    static {
        initTables();
    }

    // Picks the other player whose center lies closest to the view direction, within a 6 degree cone.
    static class_742 findTargetPlayer(class_310 client, long event) {
        class_243 eyePos = client.field_1724.method_33571();
        int siteValue = CallSiteLinker12.decodeSite(6979715837570646493L, event);
        class_243 lookVec = client.field_1724.method_5828(1.0f);
        int guard = siteValue;
        double bestAngle = Math.cos(Math.toRadians(6.0));
        class_742 nearest = null;
        Iterator iterator = client.field_1687.method_18456().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                if (event > 0L) {
                    return nearest;
                }
                continue;
            }
            class_742 player = (class_742)iterator.next();
            if (event > 0L && guard != 0) {
                return player;
            }
            if (guard == 0 && player == client.field_1724) continue;
            class_243 diff = player.method_5829().method_1005().method_1020(eyePos);
            double distance = diff.method_1033();
            double dot;
            if (event < 0L) {
                dot = distance;
            } else if (guard != 0) {
                dot = distance / 1.0E-6;
            } else {
                if (distance < 1.0E-6) continue;
                dot = diff.method_1026(lookVec) / distance;
            }
            if (event < 0L || guard != 0 || dot > bestAngle) {
                if (event >= 0L) {
                    bestAngle = dot;
                }
                nearest = player;
            }
        }
    }

    // Decodes the table entry selected by the key in place and returns its slot.
    private static int decryptEntry(long v, long salt) {
        long key = v ^ (salt << 48 | salt);
        int slot = (int)(key >>> 46);
        if (stringTable[slot] != null) {
            return slot;
        }
        Object cell = resolvedCache[slot];
        if (!(cell instanceof String)) {
            return slot;
        }
        int idx = (int)(key >>> 42 & 0x3FL);
        int k = switch (idx) {
            case 0 -> 43;
            case 1 -> 40;
            case 2 -> 59;
            case 3 -> 8;
            case 4 -> 29;
            case 5 -> 34;
            case 6 -> 0;
            case 7 -> 54;
            case 8 -> 4;
            case 9 -> 42;
            case 10 -> 12;
            case 11 -> 41;
            case 12 -> 17;
            case 13 -> 58;
            case 14 -> 52;
            case 15 -> 62;
            case 16 -> 36;
            case 17 -> 37;
            case 18 -> 28;
            case 19 -> 55;
            case 20 -> 27;
            case 21 -> 6;
            case 22 -> 1;
            case 23 -> 53;
            case 24 -> 47;
            case 25 -> 60;
            case 26 -> 11;
            case 27 -> 35;
            case 28 -> 18;
            case 29 -> 45;
            case 30 -> 30;
            case 31 -> 23;
            case 32 -> 15;
            case 33 -> 44;
            case 34 -> 3;
            case 35 -> 63;
            case 36 -> 57;
            case 37 -> 31;
            case 38 -> 22;
            case 39 -> 24;
            case 40 -> 21;
            case 41 -> 16;
            case 42 -> 19;
            case 43 -> 26;
            case 44 -> 39;
            case 45 -> 48;
            case 46 -> 25;
            case 47 -> 9;
            case 48 -> 46;
            case 49 -> 33;
            case 50 -> 50;
            case 51 -> 51;
            case 52 -> 49;
            case 53 -> 32;
            case 54 -> 14;
            case 55 -> 61;
            case 56 -> 2;
            case 57 -> 56;
            case 58 -> 38;
            case 59 -> 5;
            case 60 -> 10;
            case 61 -> 7;
            case 62 -> 20;
            default -> 13;
        };
        int offset = k;
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; ++i) {
            int d = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (d < 0) {
                d += 128;
            }
            keys[i] = d;
        }
        char[] chars = ((String)cell).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int kval = keys[i % keys.length];
            if (kval == 0) break;
            chars[i] = (char)(chars[i] ^ kval);
        }
        CallSiteLinker12.stringTable[slot] = new String(chars);
        return slot;
    }

    private static void initTables() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
    }

    private static Class resolveClass(long v, long v2) {
        int id;
        Object entry;
        Class cls = null;
        int slot = CallSiteLinker12.decryptEntry(v, v2);
        Object object = entry = resolvedCache[slot];
        try {
            if (object instanceof String) {
                resolvedCache[id = slot] = cls = Class.forName(stringTable[id]);
                return cls;
            }
        }
        catch (Exception x) {
            throw new RuntimeException(x.toString());
        }
        cls = (Class)entry;
        return cls;
    }

    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] declaredFields;
        for (Field element : declaredFields = cls.getDeclaredFields()) {
            if (!element.getName().equals(name) || element.getType() != type) continue;
            return element;
        }
        return null;
    }

    private static Field findInheritedField(Class<?> cls, String name, Class<?> type) {
        Field f;
        Class<?>[] interfaces;
        Field f2 = CallSiteLinker12.findDeclaredField(cls, name, type);
        if (f2 != null) {
            return f2;
        }
        Class<?>[] found = interfaces = cls.getInterfaces();
        if (found != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((f = CallSiteLinker12.findInheritedField(interfaces[i], name, type)) == null) continue;
                return f;
            }
        }
        return null;
    }

    private static Field resolveField(long v, long v2) {
        int id;
        String spec;
        Field found;
        Field f = null;
        int slot = CallSiteLinker12.decryptEntry(v, v2);
        Object object = resolvedCache[slot];
        if (!(object instanceof String)) {
            return (Field)object;
        }
        int d = (spec = stringTable[id = slot]).indexOf(8);
        Class owner = CallSiteLinker12.resolveClass(Long.parseLong(spec.substring(0, d), 36), 0L);
        int start = d + 1;
        int end = spec.indexOf(8, start);
        String fieldName = spec.substring(start, end);
        start = end + 1;
        long l = Long.parseLong(spec.substring(start), 36);
        Class fieldType = CallSiteLinker12.resolveClass(l, 0L);
        Class searchCls = owner;
        while ((found = CallSiteLinker12.findDeclaredField(searchCls, fieldName, fieldType)) == null) {
            Class<?>[] interfaces;
            Class<?>[] declared = interfaces = searchCls.getInterfaces();
            if (declared != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((f = CallSiteLinker12.findInheritedField(interfaces[i], fieldName, fieldType)) == null) continue;
                    resolvedCache[id] = f;
                    return f;
                }
            }
            if (!searchCls.getName().equals("java.lang.Object")) {
                searchCls = searchCls.getSuperclass();
                if (searchCls != null) continue;
                searchCls = (Class)CallSiteLinker12.resolveClass(190359329927587L, 0L);
                continue;
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName());
            sb.append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        resolvedCache[id] = found;
        return found;
    }

    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Method[] declaredMethods;
        for (Method element : declaredMethods = cls.getDeclaredMethods()) {
            Class<?>[] cs;
            if (!element.getName().equals(name) || element.getReturnType() != returnType || (cs = element.getParameterTypes()).length != paramCount) continue;
            boolean match = true;
            for (int i = 0; i < paramCount; ++i) {
                if (cs[i] == params[i]) continue;
                match = false;
                break;
            }
            if (!match) continue;
            return element;
        }
        return null;
    }

    private static Method findInheritedMethod(Class<?> cls, String name, Class<?> returnType, int paramCount, Class<?>[] params) {
        Class<?>[] interfaces;
        Method f = CallSiteLinker12.findDeclaredMethod(cls, name, returnType, paramCount, params);
        if (f != null) {
            return f;
        }
        Class<?>[] declared = interfaces = cls.getInterfaces();
        if (declared != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method g = CallSiteLinker12.findInheritedMethod(interfaces[i], name, returnType, paramCount, params);
                if (g == null) continue;
                return g;
            }
        }
        return null;
    }

    private static Method resolveMethod(long v, long v2) {
        int id;
        String spec;
        Class<?>[] interfaces;
        Method found;
        Method f = null;
        int slot = CallSiteLinker12.decryptEntry(v, v2);
        Object object = resolvedCache[slot];
        if (!(object instanceof String)) {
            return (Method)object;
        }
        int d = (spec = stringTable[id = slot]).indexOf(8);
        Class owner = CallSiteLinker12.resolveClass(Long.parseLong(spec.substring(0, d), 36), 0L);
        int pos = d + 1;
        int nameEnd = spec.indexOf(8, pos);
        String methodName = spec.substring(pos, nameEnd);
        int count = -1;
        pos = nameEnd;
        do {
            ++count;
        } while ((pos = spec.indexOf(8, pos + 1)) > -1);
        int numParams = count - 1;
        Class[] paramSlots = new Class[numParams];
        Class retClass = null;
        pos = nameEnd + 1;
        for (int i = 0; i < count; ++i) {
            int next = spec.indexOf(8, pos);
            retClass = CallSiteLinker12.resolveClass(Long.parseLong(spec.substring(pos, next), 36), 0L);
            if (i < numParams) {
                paramSlots[i] = retClass;
            }
            pos = next + 1;
        }
        Class searchCls = owner;
        while ((found = CallSiteLinker12.findDeclaredMethod(searchCls, methodName, retClass, numParams, paramSlots)) == null) {
            if (searchCls.getName().equals("java.lang.Object")) break;
            searchCls = searchCls.getSuperclass();
            if (searchCls != null) continue;
            CallSiteLinker12.resolveClass(190359329927587L, 0L);
            break;
        }
        if (found != null) {
            resolvedCache[id] = found;
            return found;
        }
        searchCls = owner;
        do {
            if ((interfaces = searchCls.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((f = CallSiteLinker12.findInheritedMethod(interfaces[i], methodName, retClass, numParams, paramSlots)) == null) continue;
                    resolvedCache[id] = f;
                    return f;
                }
            }
            if (searchCls.getName().equals("java.lang.Object")) break;
            searchCls = searchCls.getSuperclass();
            if (searchCls != null) continue;
            searchCls = (Class)CallSiteLinker12.resolveClass(190359329927587L, 0L);
        } while (true);
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName());
        sb.append(' ').append(retClass.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < numParams; ++i) {
            sb.append(paramSlots[i].getName());
            if (i + 1 >= numParams) continue;
            sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, long v, long v2) {
        Method method;
        Field field;
        char opcode = tag.charAt(0);
        MethodHandle base = null;
        Class owner = null;
        String memberName = null;
        Class rawType = null;
        field = null;
        method = null;
        try {
            if (opcode == 'n' || opcode == 'K' || opcode == 'q' || opcode == '\u00fd') {
                field = CallSiteLinker12.resolveField(v, v2);
                owner = field.getDeclaringClass();
                memberName = field.getName();
                rawType = field.getType();
                base = opcode == 'n' ? (MethodHandle)lookup.findStaticGetter(owner, memberName, rawType) : (opcode == 'K' ? (MethodHandle)lookup.findGetter(owner, memberName, rawType) : (opcode == 'q' ? (MethodHandle)lookup.findStaticSetter(owner, memberName, rawType) : lookup.findSetter(owner, memberName, rawType)));
            } else {
                MethodType descType;
                method = CallSiteLinker12.resolveMethod(v, v2);
                owner = method.getDeclaringClass();
                memberName = method.getName();
                Class<?> returnType = method.getReturnType();
                Class<?>[] paramTypes = method.getParameterTypes();
                descType = MethodType.methodType(returnType, paramTypes);
                base = opcode == 'c' ? (MethodHandle)lookup.findVirtual(owner, memberName, descType) : (opcode == 'p' ? (MethodHandle)lookup.findStatic(owner, memberName, descType) : lookup.findSpecial(owner, memberName, descType, owner));
            }
            return MethodHandles.dropArguments(base, mt.parameterCount() - 2, Long.TYPE, Long.TYPE);
        }
        catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append(x.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ");
            sb.append(x.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String tag, MethodType mt, Object[] extra) throws Throwable {
        int index = extra.length - 2;
        int next = index;
        long v = (Long)extra[index];
        long v2 = (Long)extra[++next];
        MethodHandle target = CallSiteLinker12.makeHandle(lookup, callSite, tag, mt, v, v2);
        callSite.setTarget(MethodHandles.explicitCastArguments(target, mt));
        MethodHandle spreader = target.asSpreader(Object[].class, extra.length);
        return spreader.invoke(extra);
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String tag, MethodType mt) {
        MutableCallSite callSite = new MutableCallSite(mt);
        try {
            MethodHandle stub = CallSiteLinker12.invokeLinkedHandle();
            stub = stub.asCollector(Object[].class, mt.parameterCount());
            stub = MethodHandles.insertArguments(stub, 0, lookup, callSite, tag, mt);
            callSite.setTarget(MethodHandles.explicitCastArguments(stub, mt));
            return callSite;
        }
        catch (Exception t) {
            throw new RuntimeException("" + " : " + tag + " : " + mt.toString(), t);
        }
    }

    private static int decodeSite(long v, long v2) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                CallSite callSite = (CallSite)CallSiteCache.site(CallSiteLinker12.decodeBootstrap(), MethodHandles.lookup(), "", CallSiteLinker12.decodeType());
                cached = CallSiteCache.keep(0, callSite, null);
            }
            catch (LinkageError t) {
                cached = CallSiteCache.keep(0, null, t);
            }
        }
        try {
            return (int)((CallSite)cached.get()).getTarget().invokeExact(v, v2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle decodeBootstrap() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CallSiteLinker12.class, "", CallSiteLinker12.bootstrapType());
                cached = CallSiteCache.keep(1, handle, null);
            }
            catch (ReflectiveOperationException t) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(t));
            }
            catch (LinkageError t) {
                cached = CallSiteCache.keep(1, null, t);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(Integer.TYPE, Long.TYPE, Long.TYPE);
    }

    private static MethodHandle invokeLinkedHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CallSiteLinker12.class, "", CallSiteLinker12.invokeLinkedType());
                cached = CallSiteCache.keep(2, handle, null);
            }
            catch (ReflectiveOperationException t) {
                cached = CallSiteCache.keep(2, null, CallSiteCache.failure(t));
            }
            catch (LinkageError t) {
                cached = CallSiteCache.keep(2, null, t);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType invokeLinkedType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}
