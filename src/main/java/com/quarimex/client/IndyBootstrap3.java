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
import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2777;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class IndyBootstrap3 {
    private static final Object[] resolvedValues = new Object[4];
    private static final String[] decodedNames = new String[4];

    static {
        initConstants();
    }

    static void sendMovement(long packedIds, class_2777 reportedPacket) {
        long obfuscatedIds = packedIds ^ 0x31a35c180712L;
        int remoteEntityId = (int) (obfuscatedIds >>> 32);
        int remoteEntityCheck = (int) ((obfuscatedIds << 32) >>> 32);

        long clockSalt = packedIds ^ 0x180c7dad04cdL;
        int clockLocalId = (int) (clockSalt >>> 32);
        int clockRemoteLow = (int) ((clockSalt << 32) >>> 48);
        int clockRemoteHigh = (int) ((clockSalt << 48) >>> 48);

        long movementSalt = packedIds ^ 0x198b7690a087L;
        long fallbackSalt = packedIds ^ 0x2b333d6ab96aL;

        int remoteMarker = resolveSlot(-9077960527856159153L, packedIds);
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) {
            return;
        }

        long timestamp = PacketClock.stamp(fallbackSalt, (class_2596) reportedPacket);
        class_742 localPlayer = ClientRegistry.asPlayer(clockLocalId, clockRemoteLow, world.method_8469(reportedPacket.comp_3237()), clockRemoteHigh);
        if (packedIds > 0L && remoteMarker == 0 && localPlayer == null) {
            return;
        }

        class_243 velocity;
        if (remoteMarker == 0 && localPlayer.method_66245()) {
            velocity = localPlayer.method_66233().method_66265();
        } else {
            velocity = localPlayer.method_73189();
        }

        ClientRegistry.actorFor(remoteEntityId, remoteEntityCheck, localPlayer).applyMovement(timestamp, movementSalt, velocity, reportedPacket.comp_3240(), localPlayer.method_36454());
    }

    // Decodes the encrypted name stored in the slot selected by the mixed key, once, and returns the slot index.
    private static int decodeStringSlot(long mixed, long shelter) {
        mixed ^= (shelter << 48) | shelter;
        int index = (int) (mixed >>> 46);
        if (decodedNames[index] != null) {
            return index;
        }
        if (!(resolvedValues[index] instanceof String)) {
            return index;
        }

        int keyLength = 6;
        int base;
        switch ((int) ((mixed >>> 42) & 0x3fL)) {
        case 0: base = 6; break;
        case 1: base = 11; break;
        case 2: base = 20; break;
        case 3: base = 24; break;
        case 4: base = 27; break;
        case 5: base = 14; break;
        case 6: base = 28; break;
        case 7: base = 38; break;
        case 8: base = 25; break;
        case 9: base = 47; break;
        case 10: base = 63; break;
        case 11: base = 58; break;
        case 12: base = 62; break;
        case 13: base = 26; break;
        case 14: base = 23; break;
        case 15: base = 42; break;
        case 16: base = 41; break;
        case 17: base = 4; break;
        case 18: base = 21; break;
        case 19: base = 56; break;
        case 20: base = 51; break;
        case 21: base = 40; break;
        case 22: base = 15; break;
        case 23: base = 39; break;
        case 24: base = 49; break;
        case 25: base = 34; break;
        case 26: base = 52; break;
        case 27: base = 18; break;
        case 28: base = 9; break;
        case 29: base = 19; break;
        case 30: base = 0; break;
        case 31: base = 17; break;
        case 32: base = 48; break;
        case 33: base = 16; break;
        case 34: base = 33; break;
        case 35: base = 10; break;
        case 36: base = 45; break;
        case 37: base = 43; break;
        case 38: base = 13; break;
        case 39: base = 60; break;
        case 40: base = 1; break;
        case 41: base = 59; break;
        case 42: base = 55; break;
        case 43: base = 30; break;
        case 44: base = 29; break;
        case 45: base = 35; break;
        case 46: base = 12; break;
        case 47: base = 5; break;
        case 48: base = 36; break;
        case 49: base = 50; break;
        case 50: base = 31; break;
        case 51: base = 7; break;
        case 52: base = 53; break;
        case 53: base = 46; break;
        case 54: base = 2; break;
        case 55: base = 22; break;
        case 56: base = 3; break;
        case 57: base = 57; break;
        case 58: base = 8; break;
        case 59: base = 61; break;
        case 60: base = 54; break;
        case 61: base = 37; break;
        case 62: base = 44; break;
        default: base = 32; break;
        }

        int[] key = new int[keyLength];
        for (int i = 0; i < keyLength; i++) {
            int b = (int) ((mixed >>> (7 * (5 - i))) & 0x7fL) - base;
            if (b < 0) {
                b += 128;
            }
            key[i] = b;
        }

        char[] chars = ((String) resolvedValues[index]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = key[i % key.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        decodedNames[index] = new String(chars);
        return index;
    }

    private static void initConstants() {
        resolvedValues[0] = "";
        resolvedValues[1] = int.class;
        decodedNames[1] = "java/lang/Integer";
        resolvedValues[2] = "";
        resolvedValues[3] = "";
    }

    private static Class resolveClass(long mixed, long shelter) {
        int index = decodeStringSlot(mixed, shelter);
        Object value = resolvedValues[index];
        try {
            if (value instanceof String) {
                Class result = Class.forName(decodedNames[index]);
                resolvedValues[index] = result;
                return result;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) value;
    }

    private static Field findField(Class cls, String fname, Class ftype) {
        Field[] fields = cls.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equals(fname) && f.getType() == ftype) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldRecursive(Class cls, String fname, Class ftype) {
        Field f = findField(cls, fname, ftype);
        if (f != null) {
            return f;
        }
        Class[] inters = cls.getInterfaces();
        if (inters != null) {
            for (int i = 0; i < inters.length; ++i) {
                f = findFieldRecursive(inters[i], fname, ftype);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // Slot text is "owner<8>name<8>type", with owner and type given as base-36 slot keys.
    private static Field resolveField(long mixed, long shelter) {
        int index = decodeStringSlot(mixed, shelter);
        Object value = resolvedValues[index];
        if (value instanceof String) {
            String def = decodedNames[index];
            int pos = def.indexOf(8);
            int nameEnd = def.indexOf(8, ++pos);
            Class ownerClass = resolveClass(Long.parseLong(def.substring(0, pos - 1), 36), 0);
            String fname = def.substring(pos, nameEnd);
            int ftypeIdx = nameEnd + 1;
            Class ftype = resolveClass(Long.parseLong(def.substring(ftypeIdx), 36), 0);
            Class worker = ownerClass;
            while (true) {
                Field f = findField(worker, fname, ftype);
                if (f != null) {
                    resolvedValues[index] = f;
                    return f;
                }
                Class[] inters = worker.getInterfaces();
                if (inters != null) {
                    for (int i = 0; i < inters.length; ++i) {
                        f = findFieldRecursive(inters[i], fname, ftype);
                        if (f != null) {
                            resolvedValues[index] = f;
                            return f;
                        }
                    }
                }
                String curname = worker.getName();
                if (curname.equals("java.lang.Object")) break;
                if ((worker = worker.getSuperclass()) != null) continue;
                worker = resolveClass(198902378726674L, 0);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(ftype.getName()).append(' ').append(fname);
            throw new RuntimeException(sb.toString());
        }
        return (Field) value;
    }

    private static Method findMethod(Class cls, String mname, Class returnType, int pcount, Class[] ptypes) {
        Method[] methods = cls.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(mname) && m.getReturnType() == returnType) {
                Class[] mparamtypes = m.getParameterTypes();
                if (mparamtypes.length != pcount) continue;
                boolean match = true;
                for (int j = 0; j < pcount; ++j) {
                    if (mparamtypes[j] == ptypes[j]) continue;
                    match = false;
                    break;
                }
                if (!match) continue;
                return m;
            }
        }
        return null;
    }

    private static Method findMethodRecursive(Class cls, String mname, Class returnType, int pcount, Class[] ptypes) {
        Method m = findMethod(cls, mname, returnType, pcount, ptypes);
        if (m != null) {
            return m;
        }
        Class[] inters = cls.getInterfaces();
        if (inters != null) {
            for (int i = 0; i < inters.length; ++i) {
                m = findMethodRecursive(inters[i], mname, returnType, pcount, ptypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // Slot text is "owner<8>name<8>param...<8>return<8>", each type given as a base-36 slot key.
    private static Method resolveMethod(long mixed, long shelter) {
        int index = decodeStringSlot(mixed, shelter);
        Object value = resolvedValues[index];
        if (value instanceof String) {
            String def = decodedNames[index];
            int pos = def.indexOf(8);
            int cursor = def.indexOf(8, ++pos);
            Class ownerClass = resolveClass(Long.parseLong(def.substring(0, pos - 1), 36), 0);
            String mname = def.substring(pos, cursor);
            int pcount = -1;
            int next = cursor;
            do {
                ++pcount;
                ++next;
            } while ((next = def.indexOf(8, next)) > -1);
            Class[] ptypes = new Class[--pcount];
            Class returnType = null;
            ++cursor;
            for (int i = 0; i <= pcount; ++i) {
                next = def.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(def.substring(cursor, next), 36), 0);
                if (i < pcount) {
                    ptypes[i] = returnType;
                }
                cursor = next + 1;
            }
            Class worker = ownerClass;
            while (true) {
                Method m = findMethod(worker, mname, returnType, pcount, ptypes);
                if (m != null) {
                    resolvedValues[index] = m;
                    return m;
                }
                String curname = worker.getName();
                if (curname.equals("java.lang.Object")) break;
                if ((worker = worker.getSuperclass()) == null) {
                    resolveClass(198902378726674L, 0);
                    break;
                }
            }
            worker = ownerClass;
            while (true) {
                Method m2;
                Class[] inters = worker.getInterfaces();
                if (inters != null) {
                    for (int i = 0; i < inters.length; ++i) {
                        m2 = findMethodRecursive(inters[i], mname, returnType, pcount, ptypes);
                        if (m2 != null) {
                            resolvedValues[index] = m2;
                            return m2;
                        }
                    }
                }
                String curname = worker.getName();
                if (curname.equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(mname).append('(');
                    for (int i = 0; i < pcount; ++i) {
                        sb.append(ptypes[i].getName());
                        if (i + 1 >= pcount) continue;
                        sb.append(", ");
                    }
                    sb.append(')');
                    throw new RuntimeException(sb.toString());
                }
                if ((worker = worker.getSuperclass()) != null) continue;
                worker = resolveClass(198902378726674L, 0);
            }
        }
        return (Method) value;
    }

    // The first character of the descriptor selects the kind of field or method handle to build.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String desc, MethodType mtype, long pos, long shelter) {
        char ctrl = desc.charAt(0);
        Field f = null;
        Method m = null;
        try {
            MethodHandle mh;
            if (ctrl == 195 || ctrl == 109 || ctrl == 219 || ctrl == 106) {
                f = resolveField(pos, shelter);
                Class owner = f.getDeclaringClass();
                String name = f.getName();
                Class type = f.getType();
                if (ctrl == 195) {
                    mh = lookup.findGetter(owner, name, type);
                } else if (ctrl == 109) {
                    mh = lookup.findSetter(owner, name, type);
                } else if (ctrl == 219) {
                    mh = lookup.findStaticGetter(owner, name, type);
                } else {
                    mh = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                m = resolveMethod(pos, shelter);
                Class owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (ctrl == 242) {
                    mh = lookup.findVirtual(owner, name, type);
                } else if (ctrl == 233) {
                    mh = lookup.findStatic(owner, name, type);
                } else {
                    mh = lookup.findSpecial(owner, name, type, owner);
                }
            }
            return MethodHandles.dropArguments(mh, mtype.parameterCount() - 2, long.class, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callsite, String desc, MethodType mtype, Object[] params) throws Throwable {
        long pos = (Long) params[params.length - 2];
        long shelter = (Long) params[params.length - 1];
        MethodHandle mh = createHandle(lookup, callsite, desc, mtype, pos, shelter);
        callsite.setTarget(MethodHandles.explicitCastArguments(mh, mtype));
        return mh.asSpreader(Object[].class, params.length).invoke(params);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mtype) {
        MutableCallSite callsite = new MutableCallSite(mtype);
        try {
            MethodHandle target = findCollectorHandle().asCollector(Object[].class, mtype.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, callsite, name, mtype);
            callsite.setTarget(MethodHandles.explicitCastArguments(target, mtype));
            return callsite;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + mtype.toString(), ex);
        }
    }

    private static int resolveSlot(long mixed, long shelter) {
        Object site;
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                site = LinkageCell.callSite(findBootstrapHandle(), MethodHandles.lookup(), "", slotType());
                cell = LinkageCell.keep(0, site, null);
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(0, null, ex);
            }
        }
        site = cell.get();
        try {
            return (int) ((CallSite) site).getTarget().invokeExact(mixed, shelter);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle findBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(IndyBootstrap3.class, "", bootstrapType());
                cell = LinkageCell.keep(1, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType slotType() {
        Class<?>[] params = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, params);
    }

    private static MethodHandle findCollectorHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle mh = MethodHandles.lookup().findStatic(IndyBootstrap3.class, "", invokeType());
                cell = LinkageCell.keep(2, mh, null);
            } catch (ReflectiveOperationException ex) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                cell = LinkageCell.keep(2, null, ex);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(3);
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
            }
            return this.value;
        }

        static Object callSite(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (!(ex.getCause() instanceof LinkageError)) {
                LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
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
            return (LinkageError)ex.getCause();
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
