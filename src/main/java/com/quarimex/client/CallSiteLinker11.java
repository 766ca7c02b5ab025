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
import net.minecraft.class_238;

@Environment(EnvType.CLIENT)
final class CallSiteLinker11 {
    private static final Object[] linkCache = new Object[4];
    private static final String[] nameCache = new String[4];

    // Decodes the cached entry name for the slot selected by the key pair.
    private static int decodeSlot(long entropy, long seed) {
        long decoded = entropy ^ ((seed << 48L) | seed);
        int slot = (int) (decoded >>> 46L);
        if (nameCache[slot] != null) return slot;
        Object obj = linkCache[slot];
        if (!(obj instanceof String)) return slot;
        String s = (String) obj;
        int shift = (int) ((decoded >>> 42L) & 63L);
        int ch; switch(shift) {
            case 0: ch = 21; break;
            case 1: ch = 58; break;
            case 2: ch = 54; break;
            case 3: ch = 40; break;
            case 4: ch = 42; break;
            case 5: ch = 45; break;
            case 6: ch = 4; break;
            case 7: ch = 50; break;
            case 8: ch = 33; break;
            case 9: ch = 19; break;
            case 10: ch = 20; break;
            case 11: ch = 43; break;
            case 12: ch = 5; break;
            case 13: ch = 39; break;
            case 14: ch = 49; break;
            case 15: ch = 29; break;
            case 16: ch = 56; break;
            case 17: ch = 2; break;
            case 18: ch = 24; break;
            case 19: ch = 37; break;
            case 20: ch = 15; break;
            case 21: ch = 11; break;
            case 22: ch = 34; break;
            case 23: ch = 55; break;
            case 24: ch = 18; break;
            case 25: ch = 48; break;
            case 26: ch = 22; break;
            case 27: ch = 12; break;
            case 28: ch = 60; break;
            case 29: ch = 61; break;
            case 30: ch = 0; break;
            case 31: ch = 6; break;
            case 32: ch = 41; break;
            case 33: ch = 28; break;
            case 34: ch = 9; break;
            case 35: ch = 63; break;
            case 36: ch = 57; break;
            case 37: ch = 46; break;
            case 38: ch = 16; break;
            case 39: ch = 23; break;
            case 40: ch = 31; break;
            case 41: ch = 59; break;
            case 42: ch = 3; break;
            case 43: ch = 25; break;
            case 44: ch = 26; break;
            case 45: ch = 8; break;
            case 46: ch = 38; break;
            case 47: ch = 47; break;
            case 48: ch = 62; break;
            case 49: ch = 51; break;
            case 50: ch = 30; break;
            case 51: ch = 17; break;
            case 52: ch = 7; break;
            case 53: ch = 1; break;
            case 54: ch = 35; break;
            case 55: ch = 44; break;
            case 56: ch = 52; break;
            case 57: ch = 13; break;
            case 58: ch = 32; break;
            case 59: ch = 36; break;
            case 60: ch = 10; break;
            case 61: ch = 53; break;
            case 62: ch = 27; break;
            default:
                ch = 14;
                break;
        }
        int key = ch;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int k = (int) ((decoded >>> (7 * (5 - i))) & 127) - key;
            keys[i] = k < 0 ? k + 128 : k;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) break;
            chars[i] = (char)(chars[i] ^ k);
        }
        nameCache[slot] = new String(chars);
        return slot;
    }
    static {
        linkCache[0] = "";
        linkCache[1] = boolean.class;
        nameCache[1] = "java/lang/Boolean";
        linkCache[2] = "";
        linkCache[3] = "";
    }

    private static Class<?> resolveClass(long entropy, long seed) {
        Object cached = null;
       int slot = decodeSlot(entropy, seed);
       Object obj = linkCache[slot];
       try {
         if (obj instanceof String) {
            Class clazz = Class.forName(nameCache[slot]);
            linkCache[slot] = clazz;
            return clazz;
         }
       } catch (Exception e) {
          throw new RuntimeException(e.toString());
       }
       return (Class) obj;
    }


    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> fieldType) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class<?> clazz, String name, Class<?> fieldType) {
        Field result = findDeclaredField(clazz, name, fieldType);
        if (result != null) {
            return result;
        }
        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = findFieldInHierarchy(ifaces[i], name, fieldType);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long entropy, long seed) {
        int slot = decodeSlot(entropy, seed);
        Object obj = linkCache[slot];
        if (obj instanceof String) {
            String encoded = (String) nameCache[slot];
            int delim = encoded.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(encoded.substring(0, delim), 36), 0);

            int start = delim + 1;
            delim = encoded.indexOf(8, start);
            String fieldName = encoded.substring(start, delim);

            start = delim + 1;
            Class fieldType = resolveClass(Long.parseLong(encoded.substring(start), 36), 0);

            Field field = null;
            Class search = ownerClass;
            do {
                field = findDeclaredField(search, fieldName, fieldType);
                if (field != null) break;
                boolean foundIface = false;
                Class<?>[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                        if (field != null) {
                            foundIface = true;
                            break;
                        }
                    }
                }
                if (foundIface) break;
                if (search.getName().equals("java.lang.Object")) break;
                search = search.getSuperclass();
                if (search == null)
                    search = resolveClass(170402082242979L, 0L);
            } while (true);

            if (field == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ")
                    .append(ownerClass.getName())
                    .append(' ')
                    .append(fieldType.getName())
                    .append(' ')
                    .append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            linkCache[slot] = field;
            return field;
        }
        return (Field) obj;
    }

    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getReturnType() != retType) continue;
            Class<?>[] mParams = m.getParameterTypes();
            if (mParams.length != paramCount) continue;
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (mParams[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) return m;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class<?> clazz, String name, Class<?> retType, int paramCount, Class<?>[] paramTypes) {
        Method result = findDeclaredMethod(clazz, name, retType, paramCount, paramTypes);
        if (result != null) {
            return result;
        }
        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                result = findMethodInHierarchy(ifaces[i], name, retType, paramCount, paramTypes);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long entropy, long seed) {
        int slot = decodeSlot(entropy, seed);
        Object obj = linkCache[slot];
        if (obj instanceof String) {
            String encoded = (String) nameCache[slot];
            int delim = encoded.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(encoded.substring(0, delim), 36), 0);

            int start = delim + 1;
            delim = encoded.indexOf(8, start);
            String methodName = encoded.substring(start, delim);

            start = delim + 1;
            // counts the type entries after the method name; the last one is the return type
            int segmentCount = -1;
            do {
                delim++;
                segmentCount++;
            } while ((delim = encoded.indexOf(8, delim)) > -1);

            int paramCount = segmentCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class retType = null;
            int pos = start;
            int seg = 0;
            while (seg < segmentCount) {
                delim = encoded.indexOf(8, pos);
                Class cls;
                cls = resolveClass(Long.parseLong(encoded.substring(pos, delim), 36), 0);
                if (seg < paramCount) {
                    paramTypes[seg] = cls;
                } else {
                    retType = cls;
                }
                pos = delim + 1;
                seg++;
            }
            Method method = null;
            boolean done = false;
            Class search = ownerClass;
            do {
                method = findDeclaredMethod(search, methodName, retType, paramCount, paramTypes);
                if (method != null) {
                    done = true;
                    break;
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                search = search.getSuperclass();
                if (search == null){
                    resolveClass(170402082242979L, 0L);
                    break;
                }
            } while (!done);

            if (!done) {
                search = ownerClass;
                do {
                    Class<?>[] ifaces = search.getInterfaces();
                    if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                            method = findMethodInHierarchy(ifaces[i], methodName, retType, paramCount, paramTypes);
                            if (method != null) {
                                done = true;
                                break;
                            }
                        }
                    }
                    if (done) break;
                    if (search.getName().equals("java.lang.Object")) break;
                    search = search.getSuperclass();
                    if (search == null)
                        search = resolveClass(170402082242979L, 0L);
                } while (!done);
            }
            if (method == null) {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ")
                    .append(ownerClass.getName())
                    .append(' ')
                    .append(retType.getName())
                    .append(' ')
                    .append(methodName)
                    .append('(');
                int i = 0;
                while (i < paramCount) {
                    sb.append(paramTypes[i].getName());
                    i++;
                    if (i < paramCount) {
                        sb.append(", ");
                    }
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
            linkCache[slot] = method;
            return method;
        }
        return (Method) obj;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long id1, long id2) {
        char prefix = name.charAt(0);
        Object base = null;

        Method targetMethod = null;
        Field targetField = null;
        try {
            MethodHandle handle;
            boolean isMethod = (prefix != 'g' && prefix != 'p' && prefix != '$' && prefix != 'Ê');
            if (!isMethod) {
                targetField = resolveField(id1, id2);
                Class<?> owner = targetField.getDeclaringClass();
                String fieldName = targetField.getName();
                Class<?> fieldType = targetField.getType();
                if (prefix == 'g') {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (prefix == 'p') {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (prefix == '$'){
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                targetMethod = resolveMethod(id1, id2);
                Class<?> owner = targetMethod.getDeclaringClass();
                String mName = targetMethod.getName();
                MethodType mType = MethodType.methodType(targetMethod.getReturnType(), targetMethod.getParameterTypes());
                if (prefix == 'ã') {
                    handle = lookup.findVirtual(owner, mName, mType);
                } else if (prefix == 'f') {
                    handle = lookup.findStatic(owner, mName, mType);
                } else {
                    handle = lookup.findSpecial(owner, mName, mType, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            Object target = targetField != null ? targetField : (targetMethod != null ? targetMethod : " null ");
            sb.append(e.getClass().getName())
                .append(" : ")
                .append(target.toString())
                .append(" : ")
                .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) throws Throwable {
        MethodHandle linked = createHandle(lookup, callSite, name, type, (Long) args[args.length - 2], (Long) args[args.length - 1]);
        callSite.setTarget(MethodHandles.explicitCastArguments(linked, type));
        return linked.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle resolver = invokeHandle().asCollector(Object[].class, type.parameterCount());
            resolver = MethodHandles.insertArguments(resolver, 0, lookup, callSite, name, type);
            resolver = MethodHandles.explicitCastArguments(resolver, type);
            callSite.setTarget(resolver);
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
        return callSite;
    }

    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object makeSite(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object makeConstant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    static ShapeSampler sampleShapes(Snapshot snapshot, long rays, double sampleSpacing, double expand) {
        linkedCompare(-4162503280720593634L, rays);
        List<class_238> sampledShapes = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (PathSampler channel : snapshot.samples()) {
            if (channel.length() < 0.03) continue;
            class_238 box = snapshot.sampleBox(channel, sampleSpacing);
            if (expand > 0.0) {
                box = box.method_35580(box.method_17939() * expand, box.method_17940() * expand, box.method_17941() * expand);
            }
            sampledShapes.add(box);
            distances.add(channel.length());
        }
        double[] distance = new double[distances.size()];
        for (int i = 0; i < distance.length; i++) {
            distance[i] = distances.get(i);
        }
        double penumbraAngle = Math.min(0.5, 0.04 * Math.max(0.0, sampleSpacing));
        return new ShapeSampler(sampledShapes.toArray(new class_238[0]), distance, penumbraAngle);
    }

    private static boolean linkedCompare(long entropy, long seed) {
        LinkCell link = LinkCell.cells.get(0);
        if (link == null) {
            try {
                link = LinkCell.store(0, LinkCell.makeSite(compareHandle(), MethodHandles.lookup(), "$", compareType()), null);
            } catch (LinkageError e) {
                link = LinkCell.store(0, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(entropy, seed);
        } catch (Throwable t) {
            throw LinkCell.rethrow(t);
        }
    }

    private static MethodHandle compareHandle() {
        LinkCell link = LinkCell.cells.get(1);
        if (link == null) {
            try {
                link = LinkCell.store(1, MethodHandles.lookup().findStatic(CallSiteLinker11.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = LinkCell.store(1, null, LinkCell.toError(e));
            } catch (LinkageError e) {
                link = LinkCell.store(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType compareType() {
        return MethodType.methodType(boolean.class, long.class, long.class);
    }

    private static MethodHandle invokeHandle() {
        LinkCell link = LinkCell.cells.get(2);
        if (link == null) {
            try {
                link = LinkCell.store(2, MethodHandles.lookup().findStatic(CallSiteLinker11.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                link = LinkCell.store(2, null, LinkCell.toError(e));
            } catch (LinkageError e) {
                link = LinkCell.store(2, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }
}
