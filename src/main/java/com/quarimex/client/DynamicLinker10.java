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
final class DynamicLinker10 {
    
    private static final Object[] cache = new Object[4];
    private static final String[] names = new String[4];
    
    static {
        initTables();
    }
    
    static boolean isOddDifference(int a, int b, long t, int div) {
        long key = 2624165148309598046L;
        long seed = t;
        int linked = callLinkedInt(key, seed);
        int value = a;
        int modulus = b;
        if (t >= 0L) {
            if (linked == 0) {
                if (value < modulus) {
                    return false;
                }
                value = (a - b) / div;
                modulus = 2;
            }
            value %= modulus;
            modulus = linked;
        }
        if (modulus != 0) {
            return (value & 1) != 0;
        }
        return value == 0;
    }
    
    private static int callLinkedInt(long key, long seed) {
        BootstrapCell bc = BootstrapCell.cells.get(0);
        if (bc == null) {
            try {
                bc = BootstrapCell.keep(0, BootstrapCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError le) {
                bc = BootstrapCell.keep(0, null, le);
            }
        }
        try {
            return (int) ((CallSite) bc.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) {
            throw BootstrapCell.pass(t);
        }
    }
    
    // Decodes the string stored in the slot selected by the key and returns the slot index
    private static int decodeString(long key, long seed) {
        long packed = key ^ (seed << 48 | seed);
        int index = (int) (packed >>> 46);
        
        if (names[index] != null) {
            return index;
        }
        
        Object cached = cache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        
        int offset;
        switch ((int) (packed >>> 42 & 0x3f)) {
            case 0: offset = 28; break;
            case 1: offset = 46; break;
            case 2: offset = 2; break;
            case 3: offset = 52; break;
            case 4: offset = 39; break;
            case 5: offset = 20; break;
            case 6: offset = 19; break;
            case 7: offset = 4; break;
            case 8: offset = 30; break;
            case 9: offset = 10; break;
            case 10: offset = 63; break;
            case 11: offset = 21; break;
            case 12: offset = 1; break;
            case 13: offset = 42; break;
            case 14: offset = 53; break;
            case 15: offset = 37; break;
            case 16: offset = 48; break;
            case 17: offset = 35; break;
            case 18: offset = 9; break;
            case 19: offset = 38; break;
            case 20: offset = 36; break;
            case 21: offset = 15; break;
            case 22: offset = 49; break;
            case 23: offset = 18; break;
            case 24: offset = 11; break;
            case 25: offset = 54; break;
            case 26: offset = 61; break;
            case 27: offset = 13; break;
            case 28: offset = 45; break;
            case 29: offset = 0; break;
            case 30: offset = 31; break;
            case 31: offset = 59; break;
            case 32: offset = 58; break;
            case 33: offset = 24; break;
            case 34: offset = 44; break;
            case 35: offset = 56; break;
            case 36: offset = 32; break;
            case 37: offset = 8; break;
            case 38: offset = 14; break;
            case 39: offset = 62; break;
            case 40: offset = 40; break;
            case 41: offset = 3; break;
            case 42: offset = 50; break;
            case 43: offset = 5; break;
            case 44: offset = 7; break;
            case 45: offset = 33; break;
            case 46: offset = 12; break;
            case 47: offset = 23; break;
            case 48: offset = 17; break;
            case 49: offset = 6; break;
            case 50: offset = 29; break;
            case 51: offset = 57; break;
            case 52: offset = 43; break;
            case 53: offset = 27; break;
            case 54: offset = 47; break;
            case 55: offset = 60; break;
            case 56: offset = 55; break;
            case 57: offset = 34; break;
            case 58: offset = 51; break;
            case 59: offset = 16; break;
            case 60: offset = 25; break;
            case 61: offset = 26; break;
            case 62: offset = 41; break;
            default: offset = 22; break;
        }
        
        int[] decoded = new int[6];
        for (int i = 0; i < 6; i++) {
            int val = (int) (packed >>> 7 * (5 - i) & 0x7f) - offset;
            decoded[i] = val < 0 ? val + 128 : val;
        }
        
        char[] result = ((String) cached).toCharArray();
        for (int i = 0; i < result.length; i++) {
            int k = decoded[i % decoded.length];
            if (k == 0) break;
            result[i] = (char) (((char) result[i]) ^ k);
        }
        names[index] = new String(result);
        return index;
    }
    
    private static void initTables() {
        cache[0] = "";
        names[1] = "java/lang/Integer";
        cache[1] = int.class;
        cache[2] = "";
        cache[3] = "";
    }
    
    private static Class resolveClass(long key, long seed) {
        int idx = decodeString(key, seed);
        Object val = cache[idx];
        
        try {
            if (val instanceof String) {
                Class cls = Class.forName(names[idx]);
                cache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        
        return (Class) val;
    }
    
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == type) {
                return f;
            }
        }
        return null;
    }
    
    private static Field findField(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findField(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }
    
    // Descriptor layout: owner class key, field name and field type key, separated by '\b'
    private static Field resolveField(long key, long seed) {
        int idx = decodeString(key, seed);
        Object cached = cache[idx];
        
        if (cached instanceof String) {
            String name = names[idx];
            int p1 = name.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(name.substring(0, p1), 36), 0L);
            int p2 = name.indexOf('\b', p1 + 1);
            String fieldName = name.substring(p1 + 1, p2);
            Class cls2 = resolveClass(Long.parseLong(name.substring(p2 + 1), 36), 0L);
            
            Class c = cls;
            while (true) {
                Field f = findDeclaredField(c, fieldName, cls2);
                if (f != null) {
                    cache[idx] = f;
                    return f;
                }
                
                Class[] ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        f = findField(ifaces[i], fieldName, cls2);
                        if (f != null) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                
                if (c.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ')
                      .append(cls2.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(145364370603533L, 0L);
                }
            }
        }
        
        return (Field) cached;
    }
    
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int argc, Class[] argTypes) {
        Method[] methods = cls.getDeclaredMethods();
        outer:
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class[] params = m.getParameterTypes();
                if (params.length == argc) {
                    for (int j = 0; j < argc; j++) {
                        if (params[j] != argTypes[j]) continue outer;
                    }
                    return m;
                }
            }
        }
        return null;
    }
    
    private static Method findMethod(Class cls, String name, Class retType, int argc, Class[] argTypes) {
        Method m = findDeclaredMethod(cls, name, retType, argc, argTypes);
        if (m != null) return m;
        
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethod(ifaces[i], name, retType, argc, argTypes);
                if (m != null) return m;
            }
        }
        return null;
    }
    
    // Descriptor layout: owner class key, method name, parameter type keys and the return type key last
    private static Method resolveMethod(long key, long seed) {
        int idx = decodeString(key, seed);
        Object cached = cache[idx];
        
        if (cached instanceof String) {
            String name = names[idx];
            int p1 = name.indexOf('\b');
            Class cls = resolveClass(Long.parseLong(name.substring(0, p1), 36), 0L);
            int p2 = name.indexOf('\b', p1 + 1);
            String methodName = name.substring(p1 + 1, p2);
            
            int begin = p2, argc = -1;
            do {
                argc++;
                begin++;
            } while ((begin = name.indexOf('\b', begin)) > -1);
            
            Class retType = null;
            Class[] argTypes = new Class[argc - 1];
            int off = p2 + 1, len = 0;
            
            for (int k = 0; k < argc; k++) {
                len = name.indexOf('\b', off);
                retType = resolveClass(Long.parseLong(name.substring(off, len), 36), 0L);
                if (k < argc - 1) argTypes[k] = retType;
                off = len + 1;
            }
            
            Class c = cls;
            Method m;
            while (true) {
                m = findDeclaredMethod(c, methodName, retType, argc - 1, argTypes);
                if (m != null) {
                    cache[idx] = m;
                    return m;
                }
                
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(145364370603533L, 0L);
                    break;
                }
            }
            
            Class[] ifaces;
            c = cls;
            while (true) {
                ifaces = c.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        m = findMethod(ifaces[i], methodName, retType, argc - 1, argTypes);
                        if (m != null) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) {
                    c = resolveClass(145364370603533L, 0L);
                }
            }
            
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ')
              .append(retType.getName()).append(' ').append(methodName).append('(');
            for (int k = 0; k < argc - 1; k++) {
                sb.append(argTypes[k].getName());
                if (k + 1 < argc - 1) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        
        return (Method) cached;
    }
    
    // The first character of the call-site name selects the kind of member access
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key, long seed) {
        char opcode = name.charAt(0);
        Method m = null;
        Field f = null;
        
        try {
            MethodHandle h;
            if (opcode == '\u00e9' || opcode == '\u00cb' || opcode == '\u00da' || opcode == '\u00fd') {
                f = resolveField(key, seed);
                Class cls = f.getDeclaringClass();
                String name2 = f.getName();
                Class type2 = f.getType();
                if (opcode == '\u00e9') {
                    h = lookup.findGetter(cls, name2, type2);
                } else if (opcode == '\u00cb') {
                    h = lookup.findSetter(cls, name2, type2);
                } else if (opcode == '\u00da') {
                    h = lookup.findStaticGetter(cls, name2, type2);
                } else {
                    h = lookup.findStaticSetter(cls, name2, type2);
                }
            } else {
                m = resolveMethod(key, seed);
                Class cls = m.getDeclaringClass();
                String name2 = m.getName();
                MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (opcode == '\u00c8') {
                    h = lookup.findVirtual(cls, name2, methodType);
                } else if (opcode == (char) 109) {
                    h = lookup.findStatic(cls, name2, methodType);
                } else {
                    h = lookup.findSpecial(cls, name2, methodType, cls);
                }
            }
            return MethodHandles.dropArguments(h, type.parameterCount() - 2, new Class[]{long.class, long.class});
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName())
              .append(" : ")
              .append((f != null ? f.toString() : (m != null ? m.toString() : " null ")))
              .append(" : ")
              .append(e.toString());
            
            throw new RuntimeException(sb.toString());
        }
    }
    
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
        long k1 = (Long) args[args.length - 2];
        long k2 = (Long) args[args.length - 1];
        MethodHandle h = createHandle(lookup, site, name, type, k1, k2);
        site.setTarget(MethodHandles.explicitCastArguments(h, type));
        return h.asSpreader(Object[].class, args.length).invoke(args);
    }
    
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite sitex = new MutableCallSite(type);
        try {
            MethodHandle invoker = invokerHandle().asCollector(Object[].class, type.parameterCount());
            invoker = MethodHandles.insertArguments(invoker, 0, lookup, sitex, name, type);
            sitex.setTarget(MethodHandles.explicitCastArguments(invoker, type));
            return sitex;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }
    
    private static final class BootstrapCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(3);
        
        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static BootstrapCell keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new BootstrapCell(value, error));
            return cells.get(i);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object linkSite(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                Object expectedType = args[2];
                if (!((CallSite) made).getTarget().type().equals(expectedType)) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        BootstrapCell bc = BootstrapCell.cells.get(1);
        if (bc == null) {
            try {
                bc = BootstrapCell.keep(1, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                bc = BootstrapCell.keep(1, null, BootstrapCell.failure(e));
            } catch (LinkageError err) {
                bc = BootstrapCell.keep(1, null, err);
            }
        }
        return (MethodHandle) bc.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    
    private static MethodType intLongType() {
        return MethodType.methodType(int.class, new Class<?>[]{long.class, long.class});
    }
    
    private static MethodHandle invokerHandle() {
        BootstrapCell bc = BootstrapCell.cells.get(2);
        if (bc == null) {
            try {
                bc = BootstrapCell.keep(2, MethodHandles.lookup().findStatic(DynamicLinker10.class, "", invokerType()), null);
            } catch (ReflectiveOperationException e) {
                bc = BootstrapCell.keep(2, null, BootstrapCell.failure(e));
            } catch (LinkageError err) {
                bc = BootstrapCell.keep(2, null, err);
            }
        }
        return (MethodHandle) bc.get();
    }
    
    private static MethodType invokerType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
}
