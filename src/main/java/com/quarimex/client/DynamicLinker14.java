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

@Environment(EnvType.CLIENT)
final class DynamicLinker14 {
    private static final String[] decodedStrings = new String[4];
    private static final Object[] resolvedConstants = new Object[4];

    static double computeClampedScale(long saltA, Actor actor, double offset, AimConfig config) {
        long seed = saltA ^ 0x3348fc06f6aL;
        long seed2 = saltA ^ 0x6434b4282c56L;
        boolean fixed = invokeLinkedBoolean(5219540916358427472L, saltA);
        double tickLen = TickTiming.getMsPerTick();
        double noise = actor.elapsed(System.nanoTime(), seed);
        double jitter = SampleTimer.computeDelay(seed2);
        double ticks = fixed ? Math.floor(config.interval) : config.interval > 0.0 ? Math.floor(offset / config.interval) : 0.0;
        return Math.max(0.0, Math.min(30.0, (noise + jitter + config.bias) / tickLen + ticks));
    }

    private static int decodeStringAt(long seed, long low) {
        long k = seed ^ (low << 48 | low);
        int idx = (int) (k >>> 46);
        if (decodedStrings[idx] != null) {
            return idx;
        }
        Object element = resolvedConstants[idx];
        if (!(element instanceof String encoded)) {
            return idx;
        }
        int base;

        // Offset subtracted from each key digit, picked by bits 42-47 of the mixed seed
        switch ((int) (k >>> 42 & 63)) {
            case 0  ->  base = 36;
            case 1  ->  base = 50;
            case 2  ->  base = 14;
            case 3  ->  base = 21;
            case 4  ->  base = 20;
            case 5  ->  base = 10;
            case 6  ->  base = 8;
            case 7  ->  base = 63;
            case 8  ->  base = 33;
            case 9  ->  base = 16;
            case 10 ->  base = 61;
            case 11 ->  base = 22;
            case 12 ->  base = 28;
            case 13 ->  base = 1;
            case 14 ->  base = 5;
            case 15 ->  base = 45;
            case 16 ->  base = 15;
            case 17 ->  base = 34;
            case 18 ->  base = 54;
            case 19 ->  base = 40;
            case 20 ->  base = 56;
            case 21 ->  base = 24;
            case 22 ->  base = 51;
            case 23 ->  base = 58;
            case 24 ->  base = 41;
            case 25 ->  base = 2;
            case 26 ->  base = 42;
            case 27 ->  base = 52;
            case 28 ->  base = 29;
            case 29 ->  base = 44;
            case 30 ->  base = 30;
            case 31 ->  base = 0;
            case 32 ->  base = 27;
            case 33 ->  base = 13;
            case 34 ->  base = 60;
            case 35 ->  base = 17;
            case 36 ->  base = 32;
            case 37 ->  base = 62;
            case 38 ->  base = 11;
            case 39 ->  base = 59;
            case 40 ->  base = 39;
            case 41 ->  base = 53;
            case 42 ->  base = 31;
            case 43 ->  base = 47;
            case 44 ->  base = 43;
            case 45 ->  base = 48;
            case 46 ->  base = 49;
            case 47 ->  base = 25;
            case 48 ->  base = 23;
            case 49 ->  base = 35;
            case 50 ->  base = 26;
            case 51 ->  base = 7;
            case 52 ->  base = 38;
            case 53 ->  base = 9;
            case 54 ->  base = 19;
            case 55 ->  base = 57;
            case 56 ->  base = 37;
            case 57 ->  base = 3;
            case 58 ->  base = 6;
            case 59 ->  base = 55;
            case 60 ->  base = 12;
            case 61 ->  base = 18;
            case 62 ->  base = 46;
            default ->  base = 4;
        }
        int[] keyDigits = new int[6];
        for (int n = 0; n < 6; n++) {
            int d = (int) (k >>> 7 * (5 - n) & 127) - base;
            keyDigits[n] = d < 0 ? d + 128 : d;
        }
        char[] arr = encoded.toCharArray();
        for (int n = 0; n < arr.length; n++) {
            int d = keyDigits[n % keyDigits.length];
            if (d == 0) break;
            arr[n] ^= d;
        }
        decodedStrings[idx] = new String(arr);
        return idx;
    }

    private static void initConstants() {
        resolvedConstants[0] = "";
        resolvedConstants[1] = boolean.class;
        decodedStrings[1] = "java/lang/Boolean";
        resolvedConstants[2] = "";
        resolvedConstants[3] = "";
    }

    private static Class resolveClass(long seed, long low) {
        int idx = decodeStringAt(seed, low);
        Object element = resolvedConstants[idx];
        try {
            if (element instanceof String) {
                Class loaded = Class.forName(decodedStrings[idx]);
                resolvedConstants[idx] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) element;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class start, String name, Class type) {
        Field domain = findDeclaredField(start, name, type);
        if (domain != null) {
            return domain;
        }
        Class[] ifaces = start.getInterfaces();
        if (ifaces == null) {
            return null;
        }
        for (int i = 0; i < ifaces.length; i++) {
            Field result = findFieldInHierarchy(ifaces[i], name, type);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Field resolveField(long seed, long low) {
        int idx = decodeStringAt(seed, low);
        Object element = resolvedConstants[idx];
        if (element instanceof String) {
            // Spec layout: owner id, field name, type id, separated by char 8
            String spec = decodedStrings[idx];
            int p1 = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, p1), 36), 0L);
            p1++;
            int p2 = spec.indexOf(8, p1);
            String fieldName = spec.substring(p1, p2);
            p2++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(p2), 36), 0L);
            Class search = owner;
            while (true) {
                Field domain = findDeclaredField(search, fieldName, fieldType);
                if (domain != null) {
                    resolvedConstants[idx] = domain;
                    return domain;
                }
                Class[] ifaces = search.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field result = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                        if (result != null) {
                            resolvedConstants[idx] = result;
                            return result;
                        }
                    }
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                search = search.getSuperclass();
                if (search == null) {
                    search = resolveClass(140999338483695L, 0L);
                }
            }
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(msg.toString());
        }
        return (Field) element;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int argCount, Class[] argTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(name) || methods[i].getReturnType() != returnType) {
                continue;
            }
            Class[] methodArgs = methods[i].getParameterTypes();
            if (methodArgs.length != argCount) {
                continue;
            }
            boolean match = true;
            for (int a = 0; a < argCount; a++) {
                if (methodArgs[a] != argTypes[a]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return methods[i];
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class start, String name, Class returnType, int argCount, Class[] argTypes) {
        Method domain = findDeclaredMethod(start, name, returnType, argCount, argTypes);
        if (domain != null) {
            return domain;
        }
        Class[] ifaces = start.getInterfaces();
        if (ifaces == null) {
            return null;
        }
        for (int i = 0; i < ifaces.length; i++) {
            Method result = findMethodInHierarchy(ifaces[i], name, returnType, argCount, argTypes);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private static Method resolveMethod(long seed, long low) {
        int idx = decodeStringAt(seed, low);
        Object element = resolvedConstants[idx];
        if (element instanceof String) {
            // Spec layout: owner id, method name, argument type ids, return type id, separated by char 8
            String spec = decodedStrings[idx];
            int p1 = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, p1), 36), 0L);
            p1++;
            int p2 = spec.indexOf(8, p1);
            String methodName = spec.substring(p1, p2);
            int tokenCount = -1;
            int p3 = p2;
            do {
                tokenCount++;
                p3++;
            } while ((p3 = spec.indexOf(8, p3)) > -1);
            int argCount = tokenCount - 1;
            Class resultType = null;
            Class[] argTypes = new Class[argCount];
            int p4 = p2 + 1;
            for (int i = 0; i < tokenCount; i++) {
                int p5 = spec.indexOf(8, p4);
                Class cls = resolveClass(Long.parseLong(spec.substring(p4, p5), 36), 0L);
                if (i < argCount) {
                    argTypes[i] = cls;
                    p4 = p5 + 1;
                    continue;
                }
                resultType = cls;
                p4 = p5 + 1;
            }
            Class search = owner;
            while (true) {
                Method domain = findDeclaredMethod(search, methodName, resultType, argCount, argTypes);
                if (domain != null) {
                    resolvedConstants[idx] = domain;
                    return domain;
                }
                if (search.getName().equals("java.lang.Object")) {
                    break;
                }
                search = search.getSuperclass();
                if (search == null) {
                    resolveClass(140999338483695L, 0L);
                    break;
                }
            }
            Class ifaceSearch = owner;
            while (true) {
                Class[] ifaces = ifaceSearch.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method result = findMethodInHierarchy(ifaces[i], methodName, resultType, argCount, argTypes);
                        if (result != null) {
                            resolvedConstants[idx] = result;
                            return result;
                        }
                    }
                }
                if (ifaceSearch.getName().equals("java.lang.Object")) {
                    break;
                }
                ifaceSearch = ifaceSearch.getSuperclass();
                if (ifaceSearch == null) {
                    ifaceSearch = resolveClass(140999338483695L, 0L);
                }
            }
            StringBuffer msg = new StringBuffer();
            msg.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(resultType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < argCount; i++) {
                msg.append(argTypes[i].getName());
                if (i + 1 < argCount) {
                    msg.append(", ");
                }
            }
            msg.append(')');
            throw new RuntimeException(msg.toString());
        }
        return (Method) element;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup callerLookup, MutableCallSite site, String spec, MethodType methodType, long seed, long low) {
        char opcode = spec.charAt(0);
        MethodHandle target = null;
        Field boundField = null;
        Method boundMethod = null;
        try {
            if (opcode == 254 || opcode == 82 || opcode == 110 || opcode == 122) {
                boundField = resolveField(seed, low);
                Class owner = boundField.getDeclaringClass();
                String fieldName = boundField.getName();
                Class fieldType = boundField.getType();
                if (opcode == 254) {
                    target = callerLookup.findGetter(owner, fieldName, fieldType);
                } else if (opcode == 82) {
                    target = callerLookup.findSetter(owner, fieldName, fieldType);
                } else if (opcode == 110) {
                    target = callerLookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    target = callerLookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                boundMethod = resolveMethod(seed, low);
                Class owner = boundMethod.getDeclaringClass();
                String methodName = boundMethod.getName();
                MethodType mt = MethodType.methodType(boundMethod.getReturnType(), boundMethod.getParameterTypes());
                if (opcode == 232) {
                    target = callerLookup.findVirtual(owner, methodName, mt);
                } else if (opcode == 236) {
                    target = callerLookup.findStatic(owner, methodName, mt);
                } else {
                    target = callerLookup.findSpecial(owner, methodName, mt, owner);
                }
            }
            // The two trailing long arguments are only used for lookup and are dropped
            return MethodHandles.dropArguments(target, methodType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
                    .append(" : ")
                    .append(boundField != null ? boundField.toString() : (boundMethod != null ? boundMethod.toString() : " null "))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup callerLookup, MutableCallSite site, String spec, MethodType methodType, Object[] args) throws Throwable {
        long seed = (long) args[args.length - 2];
        long low = (long) args[args.length - 1];
        MethodHandle handle = createHandle(callerLookup, site, spec, methodType, seed, low);
        site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
        MethodHandle spread = handle.asSpreader(Object[].class, args.length);
        return spread.invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType methodType) {
        MutableCallSite site = new MutableCallSite(methodType);
        try {
            MethodHandle handle = MethodHandles.insertArguments(invokeHandle(), 0, caller, site, name, methodType);
            MethodHandle collected = handle.asCollector(Object[].class, methodType.parameterCount());
            site.setTarget(MethodHandles.explicitCastArguments(collected, methodType));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    private static boolean invokeLinkedBoolean(long seed, long low) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                CallSite site = (CallSite) LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(seed, low);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle h = MethodHandles.lookup()
                        .findStatic(DynamicLinker14.class, "", bootstrapType());
                cell = LinkageCell.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType booleanType() {
        return MethodType.methodType(
                boolean.class,
                new Class<?>[]{long.class, long.class});
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle h = MethodHandles.lookup()
                        .findStatic(DynamicLinker14.class, "", invokeType());
                cell = LinkageCell.keep(2, h, null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    static  {
        initConstants();
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new LinkageCell(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ...args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ...args) {
            try {
                MethodType t = bootstrap.type();
                if (t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class receiver = (Class) args[2];
                return MethodHandles.identity(receiver).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError cause) {
                return cause;
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() != null ? e.getCause() : e);
            return result;
        }

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
