package com.quarimex.client;

import com.google.gson.JsonElement;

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

// Reads a string member of a JSON object; members and classes are resolved through dynamically linked call sites
@Environment(EnvType.CLIENT)
final class ReflectiveLinker10 {


    private static final Object[] cache = new Object[4];


    private static final String[] strings = new String[4];


    // Maps the 6-bit selector of a key to the offset subtracted from each key byte
    private static final int[] OFFSET_TABLE = {
            3, 41, 39, 11, 63, 10, 62, 1, 61, 4, 21, 0, 19, 37, 55, 34,
            40, 60, 25, 36, 46, 43, 6, 38, 42, 23, 44, 29, 9, 22, 30, 26,
            12, 52, 17, 33, 24, 13, 32, 47, 8, 18, 57, 59, 54, 2, 51, 28,
            16, 5, 31, 58, 48, 20, 27, 45, 56, 15, 14, 7, 35, 49, 53, 50
    };


    static String getJsonString(JsonElement json, String key, long ro) {
        var linked = linkSite(560112932098477761L, ro);
        var obj = json.getAsJsonObject();
        var element = obj.get(key);
        if (ro > 0L && linked == 0 && element == null) {
            return null;
        }
        return linked == 0 && element.isJsonNull() ? null : element.getAsString();
    }

    // Decodes the cached string at the index derived from the key and returns that index
    private static int decodeString(long id, long k0) {
        id = id ^ (k0 << 48 | k0);
        int index = (int) (id >>> 46);
        if (strings[index]!=null) return index;
        if (!(cache[index] instanceof String)) return index;
        int offset = OFFSET_TABLE[(int) ((id >>> 42) & 63)]; // 6 bits select one of 64 offsets
        int[] table = new int[6];
        for (int i = 0; i < 6; i++) {
            int raw = (int) ((id >>> (7 * (5 - i))) & 127);
            int val = raw - offset;
            table[i] = val < 0 ? val + 128 : val;
        }
        int klen = table.length;
        char[] chars = ((String) cache[index]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = table[i % klen];
            if (key == 0) break;
            chars[i] = (char) (chars[i] ^ key);
        }
        strings[index] = new String(chars);
        return index;
    }

    private static void initConstants() {
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";  cache[2] = "";
        cache[3] = "";
    }

    static {
        initConstants();
    }
    private static Class resolveClass(long id, long k0) {
        int index = decodeString(id, k0);
        Object o = cache[index];
        Class cls;
        try {
            if (o instanceof String) {
                cls = Class.forName(strings[index]);
                cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) o;
        return cls;
    }

    private static Field findDeclaredField(Class targetClass, String name, Class type) {
        Field[] fields = targetClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findField(Class targetClass, String name, Class type) {
        Field field = findDeclaredField(targetClass, name, type);
        if (field != null) return field;

        Class[] interfaces = targetClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findField(interfaces[i], name, type);
                if (field != null) return field;
            }
        }
        return null;
    }

    private static Field resolveField(long id, long k0) {
        int index = decodeString(id, k0);
        Object o = cache[index];
        if (o instanceof String) {            String data = strings[index];
            int pos0 = data.indexOf(8);
            Class owner = resolveClass(Long.parseLong(data.substring(0, pos0), 36), 0);
            int pos1 = data.indexOf(8, pos0 + 1);
            String fieldName = data.substring(pos0 + 1, pos1);
            Class fieldType = resolveClass(Long.parseLong(data.substring(pos1 + 1), 36), 0);
            Field field = null;
            Class cls = owner;
            while(true) {
                field = findDeclaredField(cls, fieldName, fieldType);
                if (field != null) {
                    break;
                }

                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    boolean result = false;
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findField(interfaces[i], fieldName, fieldType);
                        if (field != null) {
                            result = true;
                            break;
                        }
                    }
                    if (result) {
                        break;
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer bufferException = new StringBuffer();
                    bufferException.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(bufferException.toString());
                }

                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(200987588111322L, 0);
                }
            }
            cache[index] = field;
            o = field;

        }
        return (Field) o;
    }

    private static Method findDeclaredMethod(Class targetClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = targetClass.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] mParamTypes = method.getParameterTypes();
                if (mParamTypes.length == paramCount) {
                    boolean result = true;
                    for (int i = 0; i < paramCount; ++i) {
                        if (mParamTypes[i] != paramTypes[i]) {
                            result = false;
                            break;
                        }
                    }
                    if (result) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class targetClass, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(targetClass, name, returnType, paramCount, paramTypes);
        if (method != null) return method;

        Class[] interfaces = targetClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) return method;
            }
        }
        return null;
    }

    private static Method resolveMethod(long id, long k0) {
        int index = decodeString(id, k0);
        Object o = cache[index];
        if (o instanceof String) {            String data = strings[index];
            Method method = null;
            int pos0 = data.indexOf(8);
            Class owner = resolveClass(Long.parseLong(data.substring(0, pos0), 36), 0);
            int pos1 = data.indexOf(8, pos0 + 1);
            String methodName = data.substring(pos0 + 1, pos1);
            int i, lastPos = pos1;
            for (i = -1; ++i > -1;) {
                lastPos++;
                lastPos = data.indexOf(8, lastPos);
                if (!(lastPos > -1)) break;
            }

            int paramCount = i - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            lastPos = pos1 + 1;
            for (i = 0; i < paramCount + 1; i++) {
                pos1 = data.indexOf(8, lastPos);
                returnType = resolveClass(Long.parseLong(data.substring(lastPos, pos1), 36), 0);
                if (i < paramCount) paramTypes[i] = returnType;
                lastPos = pos1 + 1;
            }
            boolean result = false;

            Class cls = owner;
            while(true) {
                method = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
                if (method != null) {
                    result = true;
                    break;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(200987588111322L, 0);
                    break;
                }
            }
            cls = owner;
            while(!result) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        method = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (method != null) {
                            result = true;
                            break;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = resolveClass(200987588111322L, 0);
                }
            }
            if (result) {
                cache[index] = method;
                return method;
            } else {
                StringBuffer bufferException = new StringBuffer();
                bufferException.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName);
                bufferException.append('(');
                for (i = 0; i < paramCount; i++) {
                    bufferException.append(paramTypes[i].getName());
                    if (i + 1 < paramCount) bufferException.append(", ");
                }
                bufferException.append(')');
                throw new RuntimeException(bufferException.toString());
            }
        } else {
            return (Method) o;
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite ms, String mode, MethodType type, long id, long k0) {
        char opcode = mode.charAt(0);
        Method method = null; Field field = null;
        try {
            MethodHandle mh;
            if (opcode == '\u00fc' | opcode == '\u00c0' | opcode == '\u00d8' | opcode == 'P') {
                field = resolveField(id, k0);
                Class cls = field.getDeclaringClass();
                String name = field.getName();
                Class clsType = field.getType();
                if (opcode == 'P') {
                    mh = lookup.findGetter(cls, name, clsType);// Getter
                } else if (opcode == '\u00d8') {
                    mh = lookup.findSetter(cls, name, clsType);// Setter
                } else if (opcode == '\u00c0') {
                    mh = lookup.findStaticGetter(cls, name, clsType);// Static getter
                } else {
                    mh = lookup.findStaticSetter(cls, name, clsType);// Static setter
                }
            } else {
                method = resolveMethod(id, k0);
                Class cls = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (opcode == '\u00e7') {
                    mh = lookup.findVirtual(cls, name, mt);// Virtual
                } else {
                    if (opcode == '\u00ff') {
                        mh = lookup.findStatic(cls, name, mt);// Static
                    } else {
                        mh = lookup.findSpecial(cls, name, mt, cls);// Special
                    }
                }
            }
            return java.lang.invoke.MethodHandles.dropArguments(mh, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder eMsg = new StringBuilder();
            eMsg.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(eMsg.toString());
        }
    }
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite ms, String mode, java.lang.invoke.MethodType type, Object[] args) throws Throwable {MethodHandle mh = resolveHandle(lookup, ms, mode, type,(long) args[args.length - 2], (long) args[args.length - 1]);
        ms.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, type));
        return mh.asSpreader(Object[].class, args.length).invoke(args);
    }
    private static java.lang.invoke.CallSite bootstrap(MethodHandles.Lookup lookup, String mode, MethodType type) {
        MutableCallSite ms = new MutableCallSite(type);
        try {
            ms.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(
                    java.lang.invoke.MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, ms, mode, type), type));
            return ms;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + mode + " : " + type.toString(), e);
        }
    }



    private static int linkSite(long idOffset, long offset) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", intLongLongType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            CallSite cs = (CallSite) linkage.get();
            MethodHandle mh = cs.getTarget();
            return (int) mh.invokeExact(idOffset, offset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                Object handle = java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveLinker10.class, "", bootstrapType());
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    private static MethodType intLongLongType() {
        Class[] params = {long.class, long.class};
        return MethodType.methodType(int.class, params);
    }

    private static MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object handle = java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveLinker10.class, "", invokeType());
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        Class[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                CallSite cs = (CallSite) callSite;
                if (!cs.getTarget().type().equals((MethodType) args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
