package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class CallSiteLinker2 {
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            LinkCell.cells.compareAndSet(slot, null, new LinkCell(value, error));
            return LinkCell.cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite)value;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError)source.getCause();
            }
            LinkageError linked = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                linked = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                linked = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                linked = new NoSuchFieldError(source.getMessage());
            }
            linked.initCause(source.getCause() == null ? source : source.getCause());
            return linked;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    private static final Object[] resolvedCache = new Object[4];
    private static final String[] decodedStrings = new String[4];

    static {
        CallSiteLinker2.initStringPool();
    }

    // Collects other living, visible, non-spectator players within range that the query accepts.
    static List findNearbyPlayers(final class_310 client, final class_243 center, final long callerSeed, final EntityQuery query) {
        final long targetKey = callerSeed ^ 0x757634c0998aL;
        final long fragmentKey = callerSeed ^ 0x6445152d1205L;

        boolean flagged = isFlagged(4709046908211052533L, callerSeed);

        List players = new ArrayList();
        List<class_742> nearbyPlayers = !flagged && client.field_1687 == null
            ? new ArrayList()
            : client.field_1687.method_18456();

        for (class_742 thisPlayer : nearbyPlayers) {
            if (callerSeed < 0L || (!flagged && thisPlayer == null)) {
                continue;
            }
            if (flagged || thisPlayer != client.field_1724) {
                if (flagged || thisPlayer.method_5805() && !thisPlayer.method_7325() && !thisPlayer.method_5767()) {
                    double distance = center.method_1022(thisPlayer.method_73189());

                    // once the linked flag is set, the search stops without collecting anyone
                    if (flagged) {
                        return players;
                    }

                    if (!(distance > 160.0) && !(distance < 0.2)) {
                        if (BlockFilter.matches(PlayerTargets.resolveTarget(thisPlayer, targetKey), fragmentKey, query)) {
                            players.add(thisPlayer);
                        }
                    }
                }
            }
        }

        return players;
    }

    // XOR-decodes the pooled string of the slot selected by the key and caches it
    private static int decodeString(long encoded, long stringConstKey) {
        long keyLong = encoded ^ (stringConstKey << 48 | stringConstKey);
        int fragmentGroup = (int)(keyLong >>> 46);

        if (CallSiteLinker2.decodedStrings[fragmentGroup] != null) {
            return fragmentGroup;
        }

        Object fragment = CallSiteLinker2.resolvedCache[fragmentGroup];
        if (!(fragment instanceof String)) {
            return fragmentGroup;
        }

        int decodeKey = 0;

        switch ((int)(keyLong >>> 42 & 63)) {
            case 0: {
                decodeKey = 38;
                break;
            }
            case 1: {
                decodeKey = 49;
                break;
            }
            case 2: {
                decodeKey = 17;
                break;
            }
            case 3: {
                decodeKey = 19;
                break;
            }
            case 4: {
                decodeKey = 55;
                break;
            }
            case 5: {
                decodeKey = 8;
                break;
            }
            case 6: {
                decodeKey = 63;
                break;
            }
            case 7: {
                decodeKey = 11;
                break;
            }
            case 8: {
                decodeKey = 23;
                break;
            }
            case 9: {
                decodeKey = 62;
                break;
            }
            case 10: {
                decodeKey = 32;
                break;
            }
            case 11: {
                decodeKey = 31;
                break;
            }
            case 12: {
                decodeKey = 36;
                break;
            }
            case 13: {
                decodeKey = 35;
                break;
            }
            case 14: {
                decodeKey = 30;
                break;
            }
            case 15: {
                decodeKey = 42;
                break;
            }
            case 16: {
                decodeKey = 21;
                break;
            }
            case 17: {
                decodeKey = 3;
                break;
            }
            case 18: {
                decodeKey = 48;
                break;
            }
            case 19: {
                decodeKey = 18;
                break;
            }
            case 20: {
                decodeKey = 6;
                break;
            }
            case 21: {
                decodeKey = 56;
                break;
            }
            case 22: {
                decodeKey = 54;
                break;
            }
            case 23: {
                decodeKey = 33;
                break;
            }
            case 24: {
                decodeKey = 28;
                break;
            }
            case 25: {
                decodeKey = 4;
                break;
            }
            case 26: {
                decodeKey = 58;
                break;
            }
            case 27: {
                decodeKey = 12;
                break;
            }
            case 28: {
                decodeKey = 34;
                break;
            }
            case 29: {
                decodeKey = 5;
                break;
            }
            case 30: {
                decodeKey = 37;
                break;
            }
            case 31: {
                decodeKey = 57;
                break;
            }
            case 32: {
                decodeKey = 10;
                break;
            }
            case 33: {
                decodeKey = 61;
                break;
            }
            case 34: {
                decodeKey = 9;
                break;
            }
            case 35: {
                decodeKey = 7;
                break;
            }
            case 36: {
                decodeKey = 2;
                break;
            }
            case 37: {
                decodeKey = 22;
                break;
            }
            case 38: {
                decodeKey = 29;
                break;
            }
            case 39: {
                decodeKey = 15;
                break;
            }
            case 40: {
                decodeKey = 50;
                break;
            }
            case 41: {
                decodeKey = 60;
                break;
            }
            case 42: {
                decodeKey = 43;
                break;
            }
            case 43: {
                decodeKey = 59;
                break;
            }
            case 44: {
                decodeKey = 53;
                break;
            }
            case 45: {
                decodeKey = 41;
                break;
            }
            case 46: {
                decodeKey = 20;
                break;
            }
            case 47: {
                decodeKey = 1;
                break;
            }
            case 48: {
                decodeKey = 26;
                break;
            }
            case 49: {
                decodeKey = 14;
                break;
            }
            case 50: {
                decodeKey = 40;
                break;
            }
            case 51: {
                decodeKey = 13;
                break;
            }
            case 52: {
                decodeKey = 24;
                break;
            }
            case 53: {
                decodeKey = 51;
                break;
            }
            case 54: {
                decodeKey = 45;
                break;
            }
            case 55: {
                decodeKey = 44;
                break;
            }
            case 56: {
                decodeKey = 39;
                break;
            }
            case 57: {
                decodeKey = 25;
                break;
            }
            case 58: {
                decodeKey = 46;
                break;
            }
            case 59: {
                decodeKey = 52;
                break;
            }
            case 60: {
                decodeKey = 27;
                break;
            }
            case 61: {
                decodeKey = 16;
                break;
            }
            case 62: {
                decodeKey = 0;
                break;
            }
            default: {
                decodeKey = 47;
            }
        }

        int[] keyOffsets = new int[6];
        for (int offsetIndex = 0; offsetIndex < keyOffsets.length; ++offsetIndex) {
            int offset = (int)(keyLong >>> 7 * (5 - offsetIndex) & 127L) - decodeKey;
            if (offset < 0) {
                offset += 128;
            }
            keyOffsets[offsetIndex] = offset;
        }

        char[] decoded = ((String)fragment).toCharArray();
        for (int charIndex = 0; charIndex < decoded.length; ++charIndex) {
            int offset = keyOffsets[charIndex % keyOffsets.length];
            if (offset == 0) {
                break;
            }
            decoded[charIndex] = (char)(decoded[charIndex] ^ offset);
        }

        CallSiteLinker2.decodedStrings[fragmentGroup] = new String(decoded);
        return fragmentGroup;
    }

    private static void initStringPool() {
        CallSiteLinker2.resolvedCache[0] = "";
        CallSiteLinker2.resolvedCache[1] = Boolean.TYPE;
        CallSiteLinker2.decodedStrings[1] = "java/lang/Boolean";
        CallSiteLinker2.resolvedCache[2] = "";
        CallSiteLinker2.resolvedCache[3] = "";
    }

    private static Class resolveClass(long encodedClassSpec, long stringConstKey) {
        int cacheSlot = CallSiteLinker2.decodeString(encodedClassSpec, stringConstKey);
        Object cached = CallSiteLinker2.resolvedCache[cacheSlot];

        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(CallSiteLinker2.decodedStrings[cacheSlot]);
                CallSiteLinker2.resolvedCache[cacheSlot] = resolved;
                return resolved;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    private static Field findDeclaredField(Class ownerClass, String fieldName, Class fieldType) {
        for (Field declaredField : ownerClass.getDeclaredFields()) {
            if (!declaredField.getName().equals(fieldName) || declaredField.getType() != fieldType) {
                continue;
            }
            return declaredField;
        }

        return null;
    }

    private static Field findFieldInHierarchy(Class ownerClass, String fieldName, Class fieldType) {
        Field field = CallSiteLinker2.findDeclaredField(ownerClass, fieldName, fieldType);

        if (field != null) {
            return field;
        }

        Class[] interfaces = ownerClass.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = CallSiteLinker2.findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }

        return null;
    }

    private static Field resolveField(long encodedFieldSpec, long stringConstKey) {
        int cacheSlot = CallSiteLinker2.decodeString(encodedFieldSpec, stringConstKey);
        Object cached = CallSiteLinker2.resolvedCache[cacheSlot];
        if (cached instanceof String) {
            String fieldSpec = CallSiteLinker2.decodedStrings[cacheSlot];
            int delimiterPos = fieldSpec.indexOf('\b');
            Class ownerClass = CallSiteLinker2.resolveClass(Long.parseLong(fieldSpec.substring(0, delimiterPos), 36), 0);

            int fieldPos = delimiterPos + 1;
            int namePos = fieldSpec.indexOf('\b', fieldPos);
            String fieldName = fieldSpec.substring(fieldPos, namePos);
            long typeConstHigh = 0L;
            int typePos = namePos + 1;
            Class fieldType = CallSiteLinker2.resolveClass(Long.parseLong(fieldSpec.substring(typePos), 36), typeConstHigh);
            Class hierarchyClass = ownerClass;

            while (true) {
                Field field = CallSiteLinker2.findDeclaredField(hierarchyClass, fieldName, fieldType);
                if (field != null) {
                    CallSiteLinker2.resolvedCache[cacheSlot] = field;
                    return field;
                }
                Class[] interfaces = hierarchyClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = CallSiteLinker2.findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            CallSiteLinker2.resolvedCache[cacheSlot] = field;
                            return field;
                        }
                    }
                }
                if (hierarchyClass.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                hierarchyClass = hierarchyClass.getSuperclass();
                if (hierarchyClass == null) {
                    hierarchyClass = CallSiteLinker2.resolveClass(183641305190252L, typeConstHigh);
                }
            }
        }

        return (Field)cached;
    }

    private static Method findDeclaredMethod(Class ownerClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : ownerClass.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] methodParameters = method.getParameterTypes();
            if (methodParameters.length != parameterCount) {
                continue;
            }
            boolean matches = true;

            for (int i = 0; i < parameterCount; ++i) {
                if (methodParameters[i] == parameterTypes[i]) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class ownerClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = CallSiteLinker2.findDeclaredMethod(ownerClass, methodName, returnType, parameterCount, parameterTypes);

        if (method != null) {
            return method;
        }

        Class[] interfaces = ownerClass.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = CallSiteLinker2.findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }

        return null;
    }

    private static Method resolveMethod(long encodedMethodSpec, long stringConstKey) {
        int cacheSlot = CallSiteLinker2.decodeString(encodedMethodSpec, stringConstKey);
        Object cached = CallSiteLinker2.resolvedCache[cacheSlot];

        if (cached instanceof String) {
            String methodSpec = CallSiteLinker2.decodedStrings[cacheSlot];
            int delimiterPos = methodSpec.indexOf('\b');
            Class ownerClass = CallSiteLinker2.resolveClass(Long.parseLong(methodSpec.substring(0, delimiterPos), 36), 0L);
            Class returnType = null;

            int namePos = delimiterPos + 1;
            int argsPos = methodSpec.indexOf('\b', namePos);
            String methodName = methodSpec.substring(namePos, argsPos);
            int parameterCount = -1;
            int parameterScanPos = argsPos;

            while ((parameterScanPos = methodSpec.indexOf('\b', parameterScanPos + 1)) > -1) {
                ++parameterCount;
            }

            Class[] parameterTypes = new Class[parameterCount];

            int cursor = argsPos + 1;

            // the last encoded type is the return type, the ones before it are the parameters
            for (int parameterIndex = 0; parameterIndex < parameterCount + 1; ++parameterIndex) {
                int parameterPos = methodSpec.indexOf('\b', cursor);
                long typeConstHigh = 0L;
                returnType = CallSiteLinker2.resolveClass(Long.parseLong(methodSpec.substring(cursor, parameterPos), 36), typeConstHigh);
                if (parameterIndex < parameterCount) {
                    parameterTypes[parameterIndex] = returnType;
                }
                cursor = parameterPos + 1;
            }

            Class hierarchyClass = ownerClass;

            do {
                Method method = CallSiteLinker2.findDeclaredMethod(hierarchyClass, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    CallSiteLinker2.resolvedCache[cacheSlot] = method;
                    return method;
                }

                if (hierarchyClass.getName().equals("java.lang.Object")) {
                    break;
                }

                hierarchyClass = hierarchyClass.getSuperclass();
                if (hierarchyClass == null) {
                    CallSiteLinker2.resolveClass(183641305190252L, 0L);
                    break;
                }
            } while (true);

            hierarchyClass = ownerClass;

            while (true) {
                Class[] interfaces = hierarchyClass.getInterfaces();
                if (interfaces != null) {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                        Method method = CallSiteLinker2.findMethodInHierarchy(interfaces[interfaceIndex], methodName, returnType, parameterCount, parameterTypes);
                        if (method == null) continue;
                        CallSiteLinker2.resolvedCache[cacheSlot] = method;
                        return method;
                    }
                }
                if (hierarchyClass.getName().equals("java.lang.Object")) break;
                if ((hierarchyClass = hierarchyClass.getSuperclass()) != null) continue;
                hierarchyClass = CallSiteLinker2.resolveClass(183641305190252L, 0L);
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int parameterIndex = 0; parameterIndex < parameterCount; ++parameterIndex) {
                buffer.append(parameterTypes[parameterIndex].getName());
                if (parameterIndex + 1 >= parameterCount) continue;
                buffer.append(", ");
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }

        return (Method)cached;
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String dispatchCode, MethodType callSiteType, long encodedOwnerSpec, long stringConstKey) {
        char dispatchKind = dispatchCode.charAt(0);
        MethodHandle handle = null;
        Field cachedField = null;
        Method cachedMethod = null;

        try {
            if (dispatchKind == 255 || dispatchKind == 204 || dispatchKind == 111 || dispatchKind == 70) {
                cachedField = CallSiteLinker2.resolveField(encodedOwnerSpec, stringConstKey);
                Class ownerClass = cachedField.getDeclaringClass();
                String fieldName = cachedField.getName();
                Class fieldType = cachedField.getType();

                if (dispatchKind == 255) {
                    handle = lookup.findGetter(ownerClass, fieldName, fieldType);
                } else if (dispatchKind == 204) {
                    handle = lookup.findSetter(ownerClass, fieldName, fieldType);
                } else if (dispatchKind == 111) {
                    handle = lookup.findStaticGetter(ownerClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(ownerClass, fieldName, fieldType);
                }
            } else {
                cachedMethod = CallSiteLinker2.resolveMethod(encodedOwnerSpec, stringConstKey);
                Class ownerClass = cachedMethod.getDeclaringClass();
                String methodName = cachedMethod.getName();
                MethodType methodType = MethodType.methodType(cachedMethod.getReturnType(), cachedMethod.getParameterTypes());

                if (dispatchKind == 89) {
                    handle = lookup.findVirtual(ownerClass, methodName, methodType);
                } else if (dispatchKind == 69) {
                    handle = lookup.findStatic(ownerClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
                }
            }

            // the two trailing key arguments of the call site are not passed on
            return MethodHandles.dropArguments(handle, callSiteType.parameterCount() - 2, long.class, long.class);
        }
        catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(cachedField != null ? cachedField.toString() : (cachedMethod != null ? cachedMethod.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String dispatchCode, MethodType callSiteType, Object[] arguments) throws Throwable {
        long encodedOwnerSpec = (Long)arguments[arguments.length - 2];
        long stringConstKey = (Long)arguments[arguments.length - 1];

        MethodHandle methodHandle = CallSiteLinker2.createMethodHandle(lookup, callSite, dispatchCode, callSiteType, encodedOwnerSpec, stringConstKey);

        callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, callSiteType));

        return methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String dispatchCode, MethodType callSiteType) {
        MutableCallSite callSite = new MutableCallSite(callSiteType);

        try {
            MethodHandle collector = CallSiteLinker2.collectorHandle().asCollector(Object[].class, callSiteType.parameterCount());
            MethodHandle bootstrapHandle = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, callSite, dispatchCode, callSiteType});
            MethodHandle targetHandle = MethodHandles.explicitCastArguments(bootstrapHandle, callSiteType);
            callSite.setTarget(targetHandle);
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(dispatchCode).append(" : ").append(callSiteType.toString()).toString(), e);
        }
    }

    private static boolean isFlagged(long encodedOwnerSpec, long stringConstKey) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
            } catch (LinkageError failure) {
                cell = LinkCell.keep(0, null, failure);
            }
        }
        try {
            return (boolean)((CallSite)cell.get()).getTarget().invokeExact(encodedOwnerSpec, stringConstKey);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkCell.keep(1, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(1, null, failure);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType flagType() {
        Class<?>[] args = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, args);
    }

    private static MethodHandle collectorHandle() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker2.class, "", collectorType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = LinkCell.keep(2, null, LinkCell.failure(failure));
            } catch (LinkageError failure) {
                cell = LinkCell.keep(2, null, failure);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType collectorType() {
        Class<?>[] args = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, args);
    }
}
