package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class MethodLinker {

    // Runs as a small state machine: 0 applies the pending product, 1 moves to the next step,
    // anything else solves for the remaining offset.
    static double computeDecay(double target, int n, long key) {
        int flag = linkedIndex(-1447991721772815759L, key);
        double s = 1.0;
        double v = 0.0;
        double totalS = 0.0;
        double totalV = 0.0;
        int i = 0;
        step: while (true) {
            double x = 0.0;
            double y = 0.0;
            int state;
            if (i < n) {
                totalS += s;
                totalV += v;
                s *= 0.98;
                if (key >= 0L) {
                    x = v - 0.08;
                    y = 0.98;
                    state = 0;
                } else {
                    state = 1;
                }
            } else {
                state = 2;
            }
            while (true) {
                double product;
                switch (state) {
                    case 0:
                        product = x * y;
                        if (flag == 0) {
                            v = product;
                            i++;
                            state = 1;
                            continue;
                        }
                        break;
                    case 1:
                        if (flag != 0) {
                            state = 2;
                            continue;
                        }
                        continue step;
                    default:
                        x = target - totalV;
                        y = totalS;
                        if (key > 0L) {
                            product = x / y;
                            break;
                        }
                        state = 0;
                        continue;
                }
                return s * product + v;
            }
        }
    }
    private static final Object[] cache = new Object[4];
    private static final String[] names = new String[4];

    static { initTables(); }

    // XOR-decodes the string stored at the slot selected by the key and caches the result
    private static int decodeName(long encoded, long scramble) {
        encoded = encoded ^ (scramble << 48 | scramble);
        int index = (int)(encoded >>> 46);
        if(names[index] != null) return index;
        Object raw = cache[index];
        if(!(raw instanceof String)) return index;
        int key0;
        switch((int)(encoded >>> 42 & 63L)) {
            case 0: key0 = 29; break;
            case 1: key0 = 44; break;
            case 2: key0 = 7; break;
            case 3: key0 = 12; break;
            case 4: key0 = 32; break;
            case 5: key0 = 8; break;
            case 6: key0 = 33; break;
            case 7: key0 = 47; break;
            case 8: key0 = 5; break;
            case 9: key0 = 25; break;
            case 10: key0 = 56; break;
            case 11: key0 = 40; break;
            case 12: key0 = 6; break;
            case 13: key0 = 58; break;
            case 14: key0 = 30; break;
            case 15: key0 = 31; break;
            case 16: key0 = 49; break;
            case 17: key0 = 46; break;
            case 18: key0 = 9; break;
            case 19: key0 = 26; break;
            case 20: key0 = 43; break;
            case 21: key0 = 57; break;
            case 22: key0 = 2; break;
            case 23: key0 = 14; break;
            case 24: key0 = 11; break;
            case 25: key0 = 50; break;
            case 26: key0 = 34; break;
            case 27: key0 = 36; break;
            case 28: key0 = 0; break;
            case 29: key0 = 20; break;
            case 30: key0 = 28; break;
            case 31: key0 = 45; break;
            case 32: key0 = 41; break;
            case 33: key0 = 22; break;
            case 34: key0 = 27; break;
            case 35: key0 = 13; break;
            case 36: key0 = 23; break;
            case 37: key0 = 1; break;
            case 38: key0 = 15; break;
            case 39: key0 = 24; break;
            case 40: key0 = 39; break;
            case 41: key0 = 54; break;
            case 42: key0 = 35; break;
            case 43: key0 = 38; break;
            case 44: key0 = 4; break;
            case 45: key0 = 62; break;
            case 46: key0 = 59; break;
            case 47: key0 = 37; break;
            case 48: key0 = 21; break;
            case 49: key0 = 53; break;
            case 50: key0 = 10; break;
            case 51: key0 = 51; break;
            case 52: key0 = 52; break;
            case 53: key0 = 48; break;
            case 54: key0 = 3; break;
            case 55: key0 = 60; break;
            case 56: key0 = 63; break;
            case 57: key0 = 42; break;
            case 58: key0 = 61; break;
            case 59: key0 = 19; break;
            case 60: key0 = 17; break;
            case 61: key0 = 55; break;
            case 62: key0 = 18; break;
            default: key0 = 16; break;
        }
        int[] key = new int[6];
        for(int i = 0; i < 6; i++) {
            key[i] = (int)(encoded >>> 7 * (5 - i) & 127L) - key0;
            if(key[i] < 0) key[i] += 128;
        }
        char[] chars = ((String)raw).toCharArray();
        for(int i = 0; i < chars.length; i++) {
            int k = key[i % key.length];
            if(k == 0) break;
            chars[i] = (char)(chars[i] ^ k);
        }
        names[index] = new String(chars);
        return index;
    }

    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
    }

    private static Class loadClass(long enc, long scramble) {
        int i = decodeName(enc, scramble);
        Object entry = cache[i];
        try {
            if(entry instanceof String) {
                Class c = Class.forName(names[i]);
                cache[i] = c;
                return c;
            }
        } catch(Exception e) { throw new RuntimeException(e.toString()); }
        return (Class)entry;
    }

    private static Field findDeclaredField(Class decl, String name, Class type) {
        Field[] fields = decl.getDeclaredFields();
        for(int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            if(field.getName().equals(name) && field.getType() == type)
                return field;
        }
        return null;
    }

    private static Field findField(Class decl, String name, Class type) {
        Field f = findDeclaredField(decl, name, type);
        if(f != null) return f;
        Class[] interfaces = decl.getInterfaces();
        for(int j = 0; interfaces != null && j < interfaces.length; j++) {
            f = findField(interfaces[j], name, type);
            if(f != null) return f;
        }
        return null;
    }

    // The decoded entry is "<owner class key>\b<field name>\b<field type key>"
    private static Field resolveField(long enc, long scramble) {
        int slot = decodeName(enc, scramble);
        if(!(cache[slot] instanceof String)) return (Field)cache[slot];
        String sparam = names[slot];
        int sep = sparam.indexOf('\u0008');
        long enc1 = Long.parseLong(sparam.substring(0, sep), 36);
        Class decl = loadClass(enc1, 0);
        int start = sep + 1;
        int end = sparam.indexOf('\u0008', start);
        String name = sparam.substring(start, end);
        start = end + 1;
        long enc2 = Long.parseLong(sparam.substring(start), 36);
        Class type = loadClass(enc2, 0);
        Class current = decl;
        for(;;) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
                cache[slot] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            for(int j = 0; interfaces != null && j < interfaces.length; j++) {
                field = findField(interfaces[j], name, type);
                if(field != null) {
                    cache[slot] = field;
                    return field;
                }
            }
            if(current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if(current == null) current = loadClass(181908944734122L, 0);
        }
        StringBuffer sInfo = new StringBuffer();
        sInfo.append("NoSuchFieldException in ")
             .append(decl.getName())
             .append(' ')
             .append(type.getName())
             .append(' ')
             .append(name);
        throw new RuntimeException(sInfo.toString());
    }

    private static Method findDeclaredMethod(Class decl, String name, Class rtype, int argcount, Class[] paramtypes) {
        Method[] methods = decl.getDeclaredMethods();
        for(int j = 0; j < methods.length; j++) {
            Method method = methods[j];
            if(method.getName().equals(name)
             && method.getReturnType() == rtype) {
                Class[] mptypes = method.getParameterTypes();
                if(mptypes.length == argcount) {
                    int k;
                    for(k = 0; k < argcount; k++)
                        if(mptypes[k] != paramtypes[k]) break;
                    if(k >= argcount)
                        return method;
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class decl, String name, Class rtype, int argcount, Class[] paramtypes) {
        Method m = findDeclaredMethod(decl, name, rtype, argcount, paramtypes);
        if(m != null) return m;
        Class[] interfaces = decl.getInterfaces();
        for(int j = 0; interfaces != null && j < interfaces.length; j++) {
            m = findMethod(interfaces[j], name, rtype, argcount, paramtypes);
            if(m != null) return m;
        }
        return null;
    }

    // The decoded entry is "<owner class key>\b<method name>\b<type key>\b...", the last type being the return type
    private static Method resolveMethod(long enc, long scramble) {
        int slot = decodeName(enc, scramble);
        if(!(cache[slot] instanceof String)) return (Method)cache[slot];
        String sparam = names[slot];
        int sep = sparam.indexOf('\u0008');
        long enc1 = Long.parseLong(sparam.substring(0, sep), 36);
        Class decl = loadClass(enc1, 0);
        int start = sep + 1;
        int end = sparam.indexOf('\u0008', start);
        String name = sparam.substring(start, end);
        int typeCount = -1;
        int pos = end;
        do { typeCount++; pos++; } while((pos = sparam.indexOf('\u0008', pos)) > -1);
        int argCount = typeCount - 1;
        Class[] paramtypes = new Class[argCount];
        Class rtype = null;
        start = end;
        for(int k = 0; k < typeCount; k++) {
            start++;
            int next = sparam.indexOf('\u0008', start);
            long enc2 = Long.parseLong(sparam.substring(start, next), 36);
            rtype = loadClass(enc2, 0);
            if(k < argCount)
                paramtypes[k] = rtype;
            start = next;
        }
        Class current = decl;
        for(;;) {
            Method method = findDeclaredMethod(current, name, rtype, argCount, paramtypes);
            if(method != null) {
                cache[slot] = method;
                return method;
            }
            if(current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if(current == null) {
                loadClass(181908944734122L, 0);
                break;
            }
        }
        current = decl;
        for(;;) {
            Class[] interfaces = current.getInterfaces();
            for(int j = 0; interfaces != null && j < interfaces.length; j++) {
                Method method = findMethod(interfaces[j], name, rtype, argCount, paramtypes);
                if(method != null) {
                    cache[slot] = method;
                    return method;
                }
            }
            if(current.getName().equals("java.lang.Object")) break;
            current = current.getSuperclass();
            if(current == null) current = loadClass(181908944734122L, 0);
        }
        StringBuffer sInfo = new StringBuffer();
        sInfo.append("NoSuchMethodException in ")
             .append(decl.getName())
             .append(' ')
             .append(rtype.getName())
             .append(' ')
             .append(name)
             .append('(');
        for(int k = 0; k < argCount; k++) {
            sInfo.append(paramtypes[k].getName());
            if(k + 1 < argCount)
                sInfo.append(", ");
        }
        sInfo.append(')');
        throw new RuntimeException(sInfo.toString());
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String sparam, MethodType typeParam, long enc1, long scramble1) {
        int t = sparam.charAt(0);
        MethodHandle mhandle = null;
        Field field = null;
        Method method = null;
        try {
            Class decl;
            String name;
            MethodType mtype;
            Class type;
            if(t == 121 || t == 116 || t == 84 || t == 202) {
                field = resolveField(enc1, scramble1);
                decl = field.getDeclaringClass();
                name = field.getName();
                type = field.getType();
                if(t == 121) {
                    mhandle = lookup.findGetter(decl, name, type);
                } else if(t == 116) {
                    mhandle = lookup.findSetter(decl, name, type);
                } else if(t == 84) {
                    mhandle = lookup.findStaticGetter(decl, name, type);
                } else {
                    mhandle = lookup.findStaticSetter(decl, name, type);
                }
            } else {
                method = resolveMethod(enc1, scramble1);
                decl = method.getDeclaringClass();
                name = method.getName();
                mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(t == 70) {
                    mhandle = lookup.findVirtual(decl, name, mtype);
                } else if(t == 251) {
                    mhandle = lookup.findStatic(decl, name, mtype);
                } else {
                    mhandle = lookup.findSpecial(decl, name, mtype, decl);
                }
            }
            return MethodHandles.dropArguments(mhandle, typeParam.parameterCount() - 2, long.class, long.class);
        } catch(Exception e) {
            StringBuilder sbInfo = new StringBuilder();
            sbInfo.append(e.getClass().getName())
                  .append(" : ")
                  .append(field != null ? field.toString()
                        : method != null ? method.toString() : " null ")
                  .append(" : ")
                  .append(e.toString());
            throw new RuntimeException(sbInfo.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callsite, String sparam, MethodType typeParam, Object[] args) throws Throwable {
        long enc1 = (long)args[args.length - 2], scramble1 = (long)args[args.length - 1];
        MethodHandle mhandle = createHandle(lookup, callsite, sparam, typeParam, enc1, scramble1);
        callsite.setTarget(MethodHandles.explicitCastArguments(mhandle, typeParam));
        return mhandle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String sparam, MethodType typeParam) {
        MutableCallSite callsite = new MutableCallSite(typeParam);
        try {
            MethodHandle mh = invokeHandle();
            mh = mh.asCollector(Object[].class, typeParam.parameterCount());
            mh = MethodHandles.insertArguments(mh, 0, lookup, callsite, sparam, typeParam);
            mh = MethodHandles.explicitCastArguments(mh, typeParam);
            callsite.setTarget(mh);
            return callsite;
        } catch(Exception e) {
            throw new RuntimeException("" + " : " + sparam + " : " + typeParam.toString(), e);
        }
    }

    private static int linkedIndex(long enc0, long scramble0) {
        LinkageCell callsite = LinkageCell.cells.get(0);
        if(callsite == null) {
            try {
                callsite = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType()), null);
            } catch(LinkageError le) {
                callsite = LinkageCell.keep(0, null, le);
            }
        }
        try {
            return (int)((CallSite)callsite.get()).getTarget().invokeExact(enc0, scramble0);
        } catch(Throwable t) {
            throw LinkageCell.pass(t);
        }

    }
    private static MethodHandle bootstrapHandle() {
        LinkageCell r = LinkageCell.cells.get(1);
        if(r == null) {
            try {
                r = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MethodLinker.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException e) {
                r = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch(LinkageError le) {
                r = LinkageCell.keep(1, null, le);
            }
        }
        return (MethodHandle)r.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType indexType() {
        Class<?>[] parameters = { long.class, long.class };
        return MethodType.methodType(int.class, parameters);
    }
    private static MethodHandle invokeHandle() {
        LinkageCell r = LinkageCell.cells.get(2);
        if(r == null) {
            try {
                r = LinkageCell.keep(2, MethodHandles.lookup().findStatic(MethodLinker.class, "", invokeType()), null);
            } catch(ReflectiveOperationException e) {
                r = LinkageCell.keep(2, null, LinkageCell.failure(e));
            } catch(LinkageError le) {
                r = LinkageCell.keep(2, null, le);
            }
        }
        return (MethodHandle)r.get();
    }
    private static MethodType invokeType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkageCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static LinkageCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new LinkageCell(value, error));
            return cells.get(i);
        }
        Object get() {
            if(error != null) throw error;
            return value;
        }
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object r = handle.invokeWithArguments(args);
                if(!(r instanceof CallSite)) throw new ClassCastException();
                if(!((CallSite)r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if(handle.type().parameterCount() < 2
                 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2])
                        .invoke(handle.invokeWithArguments(args));
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)
                r = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)
                r = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)
                r = new NoSuchFieldError(e.getMessage());
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
