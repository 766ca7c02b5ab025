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
import net.minecraft.class_2561;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
final class EnchantOrder
{

        // Encoded symbols, replaced by the resolved Class, Field or Method once looked up.
        private static final Object[] resolved = new Object[4];
        private static final String[] symbols = new String[4];

        // Slot of the first lore line that maps to one, else the slot of the item's name; -1 for an empty stack.
        static int compareEnchants(class_1799 stack, long workKey) {
                long key = workKey ^ 0x42ac4a9ef479L;
                int flag = linkSite(-5566279150908744669L, workKey);
                Object o = stack;
                if (flag == 0) {
                        if (stack.method_7960()) return -1;
                        o = stack.method_58694(class_9334.field_49632);
                }
                class_9290 ea = (class_9290) o;
                if (flag != 0 || ea != null) {
                        for (class_2561 lv : ea.comp_2400()) {
                                int idx = SeenItemStore.slotOf(key, lv.getString());
                                if (flag != 0 || idx >= 0) return idx;
                        }
                }
                return SeenItemStore.slotOf(key, stack.method_7964().getString());
        }

private static int decodeIndex(long encoded, long seed) {
        long k = encoded ^ (seed << 48 | seed);
        int idx = (int)(k >>> 46);
        if (symbols[idx] != null) return idx;
        Object r = resolved[idx];
        if (!(r instanceof String)) return idx;

        int seedv = (int)(k >>> 42 & 63);
        int base;
        switch (seedv) {
                case 0: base = 34; break;
                case 1: base = 3; break;
                case 2: base = 4; break;
                case 3: base = 0; break;
                case 4: base = 38; break;
                case 5: base = 61; break;
                case 6: base = 36; break;
                case 7: base = 49; break;
                case 8: base = 14; break;
                case 9: base = 54; break;
                case 10: base = 59; break;
                case 11: base = 40; break;
                case 12: base = 42; break;
                case 13: base = 52; break;
                case 14: base = 29; break;
                case 15: base = 26; break;
                case 16: base = 12; break;
                case 17: base = 39; break;
                case 18: base = 63; break;
                case 19: base = 5; break;
                case 20: base = 7; break;
                case 21: base = 28; break;
                case 22: base = 20; break;
                case 23: base = 11; break;
                case 24: base = 13; break;
                case 25: base = 44; break;
                case 26: base = 46; break;
                case 27: base = 24; break;
                case 28: base = 21; break;
                case 29: base = 1; break;
                case 30: base = 57; break;
                case 31: base = 10; break;
                case 32: base = 25; break;
                case 33: base = 15; break;
                case 34: base = 48; break;
                case 35: base = 47; break;
                case 36: base = 2; break;
                case 37: base = 6; break;
                case 38: base = 53; break;
                case 39: base = 41; break;
                case 40: base = 31; break;
                case 41: base = 33; break;
                case 42: base = 32; break;
                case 43: base = 55; break;
                case 44: base = 9; break;
                case 45: base = 19; break;
                case 46: base = 23; break;
                case 47: base = 8; break;
                case 48: base = 62; break;
                case 49: base = 30; break;
                case 50: base = 35; break;
                case 51: base = 22; break;
                case 52: base = 18; break;
                case 53: base = 27; break;
                case 54: base = 45; break;
                case 55: base = 17; break;
                case 56: base = 60; break;
                case 57: base = 43; break;
                case 58: base = 58; break;
                case 59: base = 37; break;
                case 60: base = 16; break;
                case 61: base = 56; break;
                case 62: base = 51; break;
                default: base = 50; break;
        }
        int n = 6;
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) {
                int shift = 7 * (n - 1 - i);
                int kv = (int)(k >>> shift & 127);
                kv = kv - base;
                if (kv < 0) kv += 128;
                keys[i] = kv;
        }
        char[] text = ((String) r).toCharArray();
        for (int i = 0; i < text.length; i++) {
                int kv = keys[i % keys.length];
                if (kv == 0) break;
                text[i] ^= kv;
        }
        symbols[idx] = new String(text);
        return idx;
}

        static {
                resolved[0] = "";
                resolved[1] = Integer.TYPE;
                symbols[1] = "java/lang/Integer";
                resolved[2] = "";
                resolved[3] = "";
        }

        private static Class resolveClass(long encoded, long seed) {
                int idx = decodeIndex(encoded, seed);
                Object t = resolved[idx];
                try { if (t instanceof String) { Class c = Class.forName(symbols[idx]); resolved[idx] = c; return c; } }
                catch(Exception e){ throw new RuntimeException(e.toString()); }
                return (Class) t;
        }

        private static Field findField(Class cl, String name, Class type) {
                for (Field x : cl.getDeclaredFields()) {
                        if ((x.getName().equals(name) && x.getType() == type)) return x;
                }
                return null;
        }

        private static Field findFieldInHierarchy(Class cl, String name, Class type) {
                Field x = findField(cl, name, type);
                if (x != null) return x;
                Class[] ifaces = cl.getInterfaces();
                if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                                Field found = findFieldInHierarchy(ifaces[i], name, type);
                                if (found != null) return found;
                        }
                }
                return null;
        }

private static Field resolveField(long encoded, long seed) {
        int idx = decodeIndex(encoded, seed);
        Object t = resolved[idx];
        if (!(t instanceof String)) {
                return (Field) t;
        } else {
        String d = symbols[idx];
        int sepIdx = d.indexOf('\u0008');
        Class class0 = resolveClass(Long.parseLong(d.substring(0,sepIdx),36),0L);
        int start1 = sepIdx + 1;
        int sepIdx1 = d.indexOf('\u0008', start1);
        String name = d.substring(start1,sepIdx1);
        int start2 = sepIdx1 + 1;
        Class type = resolveClass(Long.parseLong(d.substring(start2),36),0L);
        Class cl = class0;
        while (true) {
        Field x = findField(cl, name, type);
        if (x != null) {
                resolved[idx] = x;

                return x;
        }
        Class[] ifaces = cl.getInterfaces();
        if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                        Field found = findFieldInHierarchy(ifaces[i], name, type);
                        if (found != null) {
                                resolved[idx] = found;
                                return found;
                        }
                }
        }
        if (cl.getName().equals("java.lang.Object")) break;
        Class sup = cl.getSuperclass();
        if (sup == null) {
                sup = resolveClass(170051144900383L,0L);
        }
        cl = sup;
        }
        // to tell which field wasn't found
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException").append(" in ");
        buf.append(class0.getName()).append(" ").append(type.getName()).append(" ").append(name);
        throw new RuntimeException(buf.toString());
        }
        }

        private static Method findMethod(Class cl, String name, Class rtype, int np, Class[] ptypes) {
                for (Method x : cl.getDeclaredMethods()) {
                        if (!(x.getName().equals(name) && x.getReturnType() == rtype)) continue;
                        Class[] t = x.getParameterTypes();
                        if (t.length != np) continue;
                        boolean match = true;
                        for (int i =0 ;i < np;i++) { if (t[i] != ptypes[i]) { match = false; break; } }
                        if (match) return x;
                }
                return null;
        }

        private static Method findMethodInHierarchy(Class cl, String name, Class rtype, int np, Class[] ptypes) {
                Method x = findMethod(cl, name, rtype, np, ptypes);
                if (x != null) return x;
                Class[] ifaces = cl.getInterfaces();
                if (ifaces != null) {
                        for (int i = 0; i < ifaces.length; i++) {
                                Method found = findMethodInHierarchy(ifaces[i], name, rtype, np, ptypes);
                                if (found != null) return found;
                        }
                }
                return null;
        }

private static Method resolveMethod(long encoded, long seed) {
        int idx = decodeIndex(encoded, seed);
        Object t = resolved[idx];
        if (!(t instanceof String)) {
                return (Method) t;
        } else {
        String d = symbols[idx];
        // retrieve class of method
        int next = 0;
        int sepIdx = d.indexOf('\u0008');
        Class class0 = resolveClass(Long.parseLong(d.substring(next,sepIdx),36),0L);
        // retrieve method name
        int start1 = sepIdx + 1;
        sepIdx = d.indexOf('\u0008', start1);
        String name = d.substring(start1,sepIdx);
        // count the type entries after the name
        int depth = -1;
        int ix = sepIdx;
        do { depth++; ix++; } while ((ix = d.indexOf('\u0008',ix)) > -1);
        // parameter types; the last entry is the return type
        int bound = depth - 1;
        Class[] args = new Class[bound];
        // retrieve return type and argument type list
        Class class2 = null;
        int start2 = sepIdx + 1;
        for (int i = 0; i < depth; i++) {
                sepIdx = d.indexOf('\u0008', start2);
                class2 = resolveClass(Long.parseLong(d.substring(start2,sepIdx),36),0L);
                if (i < bound) args[i] = class2;
                start2 = sepIdx + 1;
        }
        Class cl = class0;
        Class klass = class0;
        // search the class and its superclasses
        while (true) {
        Method method = findMethod(cl, name, class2, bound, args);
        if (method != null) {
                resolved[idx] = method;

                return method;
        }
        if (cl.getName().equals("java.lang.Object")) break;
        cl = cl.getSuperclass();
        if (cl == null) {
                resolveClass(170051144900383L,0L);
                break;
        }
        }
        // then the interfaces along the same chain
        while (true) {
        Class[] ifaces = klass.getInterfaces();
        if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                        Method found = findMethodInHierarchy(ifaces[i], name, class2, bound, args);
                        if (found != null) {
                                resolved[idx] = found;
                                return found;
                        }
                }
        }
        if (klass.getName().equals("java.lang.Object")) break;
        Class sup = klass.getSuperclass();
        if (sup == null) {
                sup = resolveClass(170051144900383L,0L);
        }
        klass = sup;
        }
        {
        // to tell which method wasn't found
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException").append(" in ");
        buf.append(class0.getName()).append(" ").append(class2.getName()).append(" ").append(name);
        buf.append('(');
        for (int i = 0; i < bound; ) {
                buf.append(args[i].getName());
                if (++i < bound)
                        buf.append(", ");
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
        }
        }
        }

private static MethodHandle buildHandle(MethodHandles.Lookup lookup,MutableCallSite site,String name,MethodType type,long encoded,long seed) {
MethodHandle h = null;
char kind = name.charAt(0);

Field x = null;
Method m = null;
try {
        if (kind == 253 || kind == 65 || kind == 78 || kind == 86) {
                x = resolveField(encoded,seed);
        }
        else {
                m = resolveMethod(encoded,seed);
        }
        if (kind == 253 || kind == 65 || kind == 78 || kind == 86) {
                Class owner = x.getDeclaringClass();
                String nm = x.getName();
                Class cl = x.getType();
                if (kind == 253) {
                        h = lookup.findGetter(owner, nm, cl);
                }
                else if (kind == 65) {
                        h = lookup.findSetter(owner, nm, cl);
                }
                else if (kind == 78) {
                        h = lookup.findStaticGetter(owner, nm, cl);
                }
                else {
                        h = lookup.findStaticSetter(owner, nm, cl);
                }
        }
        else {
                Class owner = m.getDeclaringClass();
                String nm = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 199) {
                        h = lookup.findVirtual(owner, nm, mt);
                }
                else if (kind == 195) {
                        h = lookup.findStatic(owner, nm, mt);
                }
                else {
                        h = lookup.findSpecial(owner, nm, mt, owner);
                }
        }
        return MethodHandles.dropArguments(h, type.parameterCount() - 2, long.class, long.class);
}
catch (Exception e) {
        StringBuilder buf = new StringBuilder();
                buf.append(e.getClass().getName()).append(" : ");
                buf.append(x != null ? x.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
        throw new RuntimeException(buf.toString());
}
}

private static Object bootstrapInvoke(MethodHandles.Lookup lookup,MutableCallSite site,String name,MethodType type,Object[] extra) throws Throwable {
int eix = extra.length-2;
long encoded = (Long)(extra[eix]);
long seed = (Long)(extra[eix+1]);

MethodHandle h = buildHandle(lookup,site,name,type,encoded,seed);
site.setTarget(MethodHandles.explicitCastArguments(h, type));
return (Object) h.asSpreader(Object[].class, extra.length).invoke(extra);
}

private static CallSite bootstrapSite(MethodHandles.Lookup lookup,String name,MethodType type) {
MutableCallSite site = new MutableCallSite(type);
try {
MethodHandle bootstrap = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class,type.parameterCount()),0,lookup,site,name,type);

site.setTarget(MethodHandles.explicitCastArguments(bootstrap,type));
return (site);
}
catch (Exception e) {
        StringBuilder buf = new StringBuilder();
        buf.append("");
        buf.append(" : ").append(name).append(" : ").append(type.toString()).append("");
        throw new RuntimeException(buf.toString(), e);
}
}

// Holds lazily linked call sites and method handles, or the error from linking them.

private static final class Linkage {
// One cell per call site or method handle, linked on first use.
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
final Object value;
final LinkageError error;

Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
}

Object get() {
        if (error != null) throw error;
        return value;
}

static Object site(MethodHandle delegate, Object... args) {
        try {
                Object site = delegate.invokeWithArguments(args);
if (!(site instanceof CallSite)) {
        throw new ClassCastException();
}

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                }
                return site;
        } catch (Error e) {
                throw e;
        } catch (Throwable t) {
                throw new BootstrapMethodError(t);
        }
}

static Object constant(MethodHandle delegate, Object... args) {
        try {
                if (delegate.type().parameterCount() < 2 ||
                    delegate.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(delegate.invokeWithArguments(args));
        } catch (Error e) {
                throw e;
        } catch (Throwable t) {
                throw new BootstrapMethodError(t);
        }
}

static LinkageError failure(ReflectiveOperationException err) {
        if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
        }
        LinkageError out = new IncompatibleClassChangeError(err.getMessage());
        if (err instanceof IllegalAccessException) {
                out = new IllegalAccessError(err.getMessage());
        }
        if (err instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(err.getMessage());
        }
        if (err instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(err.getMessage());
        }
        out.initCause(err.getCause() == null ? err : err.getCause());
        return out;
}

@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
}
}

/** Invokes the lazily linked (long, long) int call site. */
private static int linkSite(long key, long seed) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
                try {
                        cell = Linkage.keep(0, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", linkSiteType()), null);
                } catch (java.lang.LinkageError err) {
                        cell = Linkage.keep(0, null, err);
                }
        }
        try { return (int) ((CallSite) cell.get()).getTarget().invokeExact(key, seed); } catch (Throwable t) { throw Linkage.pass(t); }
}

/** Resolves this class' callsite bootstrap method. */
private static MethodHandle siteBootstrap() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
                try {
                        cell = Linkage.keep(1, MethodHandles.lookup().findStatic(EnchantOrder.class, "", siteBootstrapType()), null);
                } catch (ReflectiveOperationException err) {
                        cell = Linkage.keep(1, null, Linkage.failure(err));
                } catch (java.lang.LinkageError err) {
                        cell = Linkage.keep(1, null, err);
                }
        }
        return (MethodHandle) cell.get();
}

/** Builds callsite bootstrap method type. */
private static MethodType siteBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
}

/** Builds the method type of the call site used by linkSite. */
private static MethodType linkSiteType() {
        return MethodType.methodType(int.class, long.class, long.class);
}

/** Resolves callsite bootstrap target. */
private static MethodHandle invokeBootstrap() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
                try {
                        cell = Linkage.keep(2, MethodHandles.lookup().findStatic(EnchantOrder.class, "", invokeBootstrapType()), null);
                } catch (ReflectiveOperationException err) {
                        cell = Linkage.keep(2, null, Linkage.failure(err));
                } catch (java.lang.LinkageError err) {
                        cell = Linkage.keep(2, null, err);
                }
        }
        return (MethodHandle) cell.get();
}

/** Builds bootstrap-delegate method type. */
private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
}
}
