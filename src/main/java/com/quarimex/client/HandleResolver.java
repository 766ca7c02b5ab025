/*
 * Draws a two-sided quad between two points and resolves the reflective members behind the class's
 * dynamic call sites, caching each result in a small table. The `values` and `names` tables are
 * shared by every resolver. A slot starts as a pending String, is decoded into `names` on first
 * access, and is then replaced in `values` by the resolved Class, Field or Method. Call sites
 * begin bound to a bootstrap that reads a key and salt from their last two arguments, builds a
 * direct handle and relinks itself, so only the first call pays for resolution. The `Linkage`
 * cells hold each lazily built handle or call site, or the error that building it raised.
 */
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
import net.minecraft.class_12179;
import net.minecraft.class_12180;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Client render helper: draws a two-sided quad between two points and
 * resolves the reflective method/field handles behind its dynamic call sites.
 */
@Environment(EnvType.CLIENT)
final class HandleResolver {


    /**
     * Per-slot cache: either a pending String, or the Class, Field or Method it has been resolved
     * to; resolvers overwrite the String with the resolved object.
     */
    private static final Object[] values = new Object[4];
    /**
     * Decoded text for each slot; a non-null entry marks the slot as already decoded, so
     * `decryptSlot` skips it.
     */
    private static final String[] names = new String[4];

    static {
        // Both tables must be filled before any resolver runs, because `decryptSlot` reads them on
        // every call.
        initTables();
    }
    /**
     * Bit fields come from `key` = `delay` XOR a constant: `axis` is bits 32–63, `uses` is bits
     * 8–31 (shift left 32, then unsigned right 40) and `mode` is bits 0–7; all three feed
     * `lookupScale`.
     */
    static void spin(class_243 from, long delay, class_243 to, int tint, float scale) {
        long key = delay ^ 0x171a82592aa0L;
        int axis = (int) (key >>> 32);
        int uses = (int) (key << 32 >>> 40);
        int mode = (int) (key << 56 >>> 56);
        // Goes through the lazily linked call site in `decryptSite`; only whether the result is
        // zero matters below.
        int flag = decryptSite(-2085019903518399888L, delay);
        class_243 direction = to.method_1020(from);
        // The vector from `to` and `from` is tested against 1.0E-10; below it nothing is drawn.
        if (direction.method_1027() < 1.0E-10) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_243 camera = client.field_1773.method_19418().method_71156();
        // Sample point built from the camera position and the midpoint of the two endpoints (their
        // sum scaled by 0.5); the side axis is derived from this point.
        class_243 origin = camera.method_1020(from.method_1019(to).method_1021(0.5));

        class_243 side = direction.method_1036(origin);
        // For a negative `delay` this raw value is the final width factor, since both branches
        // below are skipped.
        double halfWidth = side.method_1027();
        if (delay >= 0L) {
            if (flag != 0) {
                // A non-zero `flag` shrinks the width by 1.0E-10, so the quad collapses almost to
                // a line.
                halfWidth *= 1.0E-10;
            } else {
                // direction is parallel to the view vector: fall back to a fixed perpendicular axis
                if (halfWidth < 1.0E-10) {
                    // The reference axis is chosen by the size of the `x` component: below 0.9 in
                    // absolute value one unit axis is used, otherwise the other, so the reference
                    // never lines up with `direction`.
                    side = Math.abs(direction.field_1351) < 0.9 ? new class_243(0.0, 1.0, 0.0) : new class_243(1.0, 0.0, 0.0);
                    side = direction.method_1036(side);
                }
                // Width comes from `lookupScale` times the caller's `scale`; the next line halves
                // it, because the offset is applied once on each side of the segment.
                halfWidth = EntityRenderer.lookupScale(axis, client, uses, origin.method_1033(), (byte) mode) * scale;
                halfWidth *= 0.5;
            }
        }

        // The side axis is normalised before scaling, so the offset length equals `halfWidth`
        // whatever the size of `side`.
        class_243 offset = side.method_1029().method_1021(halfWidth);

        // Corners go around the quad in order: both endpoints shifted by +offset, then both
        // shifted by −offset.
        class_243 v1 = from.method_1019(offset);
        class_243 v2 = to.method_1019(offset);
        class_243 v3 = to.method_1020(offset);
        class_243 v4 = from.method_1020(offset);

        class_12179 color = class_12179.method_75539(tint);


        // The second call passes the same corners in reverse order, so both faces of the quad are
        // emitted.
        class_12180.method_75547(v1, v2, v3, v4, color);
        class_12180.method_75547(v4, v3, v2, v1, color);
    }

    /**
     * Folds `salt` into `mask` (low 16 bits and bits 48 and up). The top 18 bits then give the
     * slot, so a key must land on 0–3 or the array access throws. Bits 42–47 pick a step from the
     * table below, and bits 0–35 hold six 7-bit key bytes. Decoding happens once per slot, and a
     * second call returns early through `names`.
     */
    private static int decryptSlot(long mask, long salt) {
        mask = mask ^ (salt << 48 | salt);
        int slot = (int) (mask >>> 46);
        // A slot that is already decoded, or one that holds a resolved object rather than a
        // String, is returned as is.
        if (names[slot] != null) {
            return slot;
        }
        Object cached = values[slot];
        if (!(cached instanceof String)) {
            return slot;
        }
        int salt1 = (int) (mask >>> 42 & 0x3f);
        int step;
        // A 64-entry table maps the 6-bit selector to a step in 0–63; the `default` shares the
        // last case, but a 6-bit selector can never reach it.
        switch (salt1) {
            case 0:
                step = 55;
                break;
            case 1:
                step = 0;
                break;
            case 2:
                step = 51;
                break;
            case 3:
                step = 20;
                break;
            case 4:
                step = 33;
                break;
            case 5:
                step = 54;
                break;
            case 6:
                step = 22;
                break;
            case 7:
                step = 40;
                break;
            case 8:
                step = 15;
                break;
            case 9:
                step = 62;
                break;
            case 10:
                step = 58;
                break;
            case 11:
                step = 6;
                break;
            case 12:
                step = 29;
                break;
            case 13:
                step = 9;
                break;
            case 14:
                step = 37;
                break;
            case 15:
                step = 13;
                break;
            case 16:
                step = 3;
                break;
            case 17:
                step = 52;
                break;
            case 18:
                step = 21;
                break;
            case 19:
                step = 7;
                break;
            case 20:
                step = 14;
                break;
            case 21:
                step = 4;
                break;
            case 22:
                step = 12;
                break;
            case 23:
                step = 56;
                break;
            case 24:
                step = 42;
                break;
            case 25:
                step = 38;
                break;
            case 26:
                step = 39;
                break;
            case 27:
                step = 1;
                break;
            case 28:
                step = 44;
                break;
            case 29:
                step = 63;
                break;
            case 30:
                step = 5;
                break;
            case 31:
                step = 46;
                break;
            case 32:
                step = 34;
                break;
            case 33:
                step = 57;
                break;
            case 34:
                step = 19;
                break;
            case 35:
                step = 25;
                break;
            case 36:
                step = 16;
                break;
            case 37:
                step = 11;
                break;
            case 38:
                step = 18;
                break;
            case 39:
                step = 36;
                break;
            case 40:
                step = 30;
                break;
            case 41:
                step = 35;
                break;
            case 42:
                step = 48;
                break;
            case 43:
                step = 47;
                break;
            case 44:
                step = 61;
                break;
            case 45:
                step = 41;
                break;
            case 46:
                step = 27;
                break;
            case 47:
                step = 17;
                break;
            case 48:
                step = 45;
                break;
            case 49:
                step = 43;
                break;
            case 50:
                step = 24;
                break;
            case 51:
                step = 50;
                break;
            case 52:
                step = 10;
                break;
            case 53:
                step = 49;
                break;
            case 54:
                step = 53;
                break;
            case 55:
                step = 59;
                break;
            case 56:
                step = 28;
                break;
            case 57:
                step = 23;
                break;
            case 58:
                step = 2;
                break;
            case 59:
                step = 26;
                break;
            case 60:
                step = 31;
                break;
            case 61:
                step = 8;
                break;
            case 62:
                step = 60;
                break;
            case 63:
            default:
                step = 32;
                break;
        }

        int[] bytes = new int[6];
        for (int i = 0; i < bytes.length; ++i) {
            // Byte `i` is read from bit offset 7*(5−i), so byte 0 is bits 35–41 and byte 5 is bits
            // 0–6; the step is subtracted modulo 128, e.g. field 1 with step 3 gives −2 + 128 =
            // 126.
            int value = (int) (mask >>> 7 * (5 - i) & 0x7f) - step;
            if (value < 0) {
                value += 128;
            }
            bytes[i] = value;
        }
        char[] text = ((String) cached).toCharArray();
        for (int ix = 0; ix < text.length; ++ix) {
            // Key bytes repeat every six characters; a zero key byte stops decoding, so later
            // characters stay unchanged.
            int key = bytes[ix % bytes.length];
            if (key == 0) {
                break;
            }
            text[ix] = (char) (text[ix] ^ key);
        }
        // The decoded text is stored in `names`, but `values` keeps the String, so a resolver can
        // still tell that the slot is unresolved.
        names[slot] = new String(text);
        return slot;
    }

    /**
     * Fills the tables: slot 1 is pre-resolved with both a Class and a name, so `decryptSlot`
     * returns it without decoding and `resolveClass` returns `int.class` directly. The other slots
     * hold Strings and are decoded on first use.
     */
    private static void initTables() {
        // encoded reflective entries, decoded on first use
        values[0] = "";
        values[1] = int.class;
        names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
    }

    /**
     * Resolves a slot to a Class with `Class.forName` on its decoded name and caches the Class in
     * `values`, so later calls skip the lookup. Any exception is rethrown as a RuntimeException
     * carrying only its `toString` text.
     */
    private static Class resolveClass(long key, long salt) {
        int index = decryptSlot(key, salt);
        Object value = values[index];
        try {
            if (value instanceof String) {
                value = Class.forName(names[index]);
                values[index] = value;
            }
        } catch (Exception e) {
            String s = e.toString();
            throw new RuntimeException(s);
        }
        return (Class) value;
    }

    /**
     * Matches by exact name and by identity of the declared type, with no assignability check, and
     * returns the first match in `getDeclaredFields` order, or null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (!field.getName().equals(name)) {
                continue;
            }
            if (field.getType() != type) {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Searches the class's own fields, then its superinterfaces depth first; superclasses are not
     * visited here, because `resolveField` walks them itself.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                field = findField(ifaces[i], name, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Spec format: base-36 owner key, char 8, field name, char 8, base-36 type key. Each key is
     * resolved through `resolveClass` with salt 0. The search walks from the owner up through its
     * superclasses, checking each class's declared fields and then its interfaces. It caches the
     * first hit in `values` and throws when `java.lang.Object` has been searched without a match.
     */
    private static Field resolveField(long key, long salt) {
        int index = decryptSlot(key, salt);
        Object value = values[index];
        if (value instanceof String) {
            String spec = names[index];
            int start = spec.indexOf(8);
            long resolved = Long.parseLong(spec.substring(0, start), 36);
            Class owner = resolveClass(resolved, 0L);
            int end = spec.indexOf(8, start + 1);
            String name = spec.substring(start + 1, end);
            resolved = Long.parseLong(spec.substring(end + 1), 36);
            Class type = resolveClass(resolved, 0L);
            Class scan = owner;
            do {
                Field field = findDeclaredField(scan, name, type);
                if (field != null) {
                    values[index] = field;
                    return field;
                }
                Class[] ifaces = scan.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        field = findField(ifaces[i], name, type);
                        if (field != null) {
                            values[index] = field;
                            return field;
                        }
                    }
                }
                String objectName = "java.lang.Object";
                if (scan.getName().equals(objectName)) {
                    StringBuffer builder = new StringBuffer();
                    String prefix = "NoSuchFieldException in ";
                    builder.append(prefix).append(owner.getName());
                    builder.append(' ').append(type.getName());
                    builder.append(' ').append(name);
                    throw new RuntimeException(builder.toString());
                }
                scan = scan.getSuperclass();
                // A null superclass, as for an interface owner, is replaced by the class from a
                // fixed key, so the loop keeps going until it stops at `java.lang.Object`.
                if (scan == null) {
                    resolved = 152404130823223L;
                    scan = resolveClass(resolved, 0L);
                }
            } while (true);
        }
        return (Field) value;
    }

    /**
     * A method matches only when its name, return type identity, parameter count and every
     * parameter type identity are all equal; with `length` 0 any zero-argument method with that
     * name and return type matches.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int length, Class[] types) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] range = method.getParameterTypes();
            int len = range.length;
            if (len != length) {
                continue;
            }
            int i1 = 0;
            // Stops at the first mismatching parameter; `i1` reaches `len` only if every parameter
            // matched.
            while (i1 < len) {
                Class cls = range[i1];
                if (cls != types[i1]) {
                    break;
                }
                int index = i1 + 1;
                i1 = index;
            }
            if (i1 == len) {
                return method;
            }
        }
        return null;
    }

    /**
     * Same search order as `findField`: the class's declared methods first, then its
     * superinterfaces depth first.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int length, Class[] types) {
        Method method = findDeclaredMethod(owner, name, returnType, length, types);
        if (method != null) {
            return method;
        }
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                method = findMethod(ifaces[i], name, returnType, length, types);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Spec format: base-36 owner key, char 8, method name, char 8, then one base-36 key per type,
     * each followed by char 8. The last type is the return type and the rest are parameters. The
     * first pass searches declared methods up the superclass chain, and the second searches the
     * interfaces of the owner and of each superclass. The first hit is cached, and if neither pass
     * finds one the method throws with a readable signature.
     */
    private static Method resolveMethod(long key, long salt) {
        int index = decryptSlot(key, salt);
        Object value = values[index];
        if (value instanceof String) {
            String spec = names[index];
            int start = spec.indexOf(8);
            long resolved = Long.parseLong(spec.substring(0, start), 36);
            Class owner = resolveClass(resolved, 0L);
            int end = spec.indexOf(8, start + 1);
            String name = spec.substring(start + 1, end);
            int length = -1;
            int i = end;
            // Counts the char-8 separators after the name: for "…name␈X␈Y␈R␈" the loop finds three
            // and leaves `length` at 3, giving two parameters and return type R.
            while (true) {
                int count = length + 1;
                length = count;
                i = spec.indexOf(8, i + 1);
                if (i <= -1) {
                    break;
                }
            }

            // the last listed type is the return type, the others are parameters
            int length1 = length - 1;
            Class[] types = new Class[length1];
            Class returnType = null;
            int start1 = end + 1;
            i = 0;
            while (i < length) {
                // Each type key is read up to its own trailing separator, which is why the spec
                // must end in char 8.
                end = spec.indexOf(8, start1);
                resolved = Long.parseLong(spec.substring(start1, end), 36);
                Class c = resolveClass(resolved, 0L);
                if (i < length1) {
                    types[i] = c;
                }
                if (i == length - 1) {
                    returnType = c;
                }
                start1 = end + 1;
                i++;
            }

            Class scan = owner;
            while (true) {
                Method method = findDeclaredMethod(scan, name, returnType, length1, types);
                if (method != null) {
                    value = method;
                    int index0 = index;
                    values[index0] = value;
                    return method;
                }
                String objectName = "java.lang.Object";
                if (scan.getName().equals(objectName)) {
                    break;
                }
                scan = scan.getSuperclass();
                // The class from the fixed key is resolved here but not used; the first pass then
                // ends, and the interface pass below starts again from the owner.
                if (scan == null) {
                    resolveClass(152404130823223L, 0L);
                    break;
                }
            }
            Class scan0 = owner;
            do {
                Class[] ifaces0 = scan0.getInterfaces();
                if (ifaces0 != null) {
                    for (int j = 0; j < ifaces0.length; j++) {
                        Method method0 = findMethod(ifaces0[j], name, returnType, length1, types);
                        if (method0 != null) {
                            value = method0;
                            int index0 = index;
                            values[index0] = value;
                            return method0;
                        }
                    }
                }
                String objectName = "java.lang.Object";
                if (scan0.getName().equals(objectName)) {
                    break;
                }
                scan0 = scan0.getSuperclass();
                if (scan0 == null) {
                    resolved = 152404130823223L;
                    scan0 = resolveClass(resolved, 0L);
                }
            } while (true);
            // This is reached only when both passes fail; the message lists the owner, the return
            // type, the name and the comma-separated parameter types.
            StringBuffer b = new StringBuffer();
            String m = "NoSuchMethodException in ";
            b.append(m).append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int j = 0; j < length1; j++) {
                b.append(types[j].getName());
                if (j + 1 < length1) {
                    b.append(", ");
                }
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        }
        return (Method) value;
    }

    /**
     * Builds a direct handle from the first character of the call-site name: four codes select an
     * instance or static getter or setter on a resolved field, and any other code resolves a
     * method. On that method path, code 89 gives a virtual lookup, code 112 a static one, and
     * anything else `findSpecial`, with the owner as the special caller. Failures are rethrown
     * with the exception class, the member (or " null ") and the message.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key, long salt) {
        char c = name.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            boolean getField = c == 218;
            boolean putField = c == 't';
            boolean getStatic = c == 86;
            boolean putStatic = c == 195;
            if (getField || putField || getStatic || putStatic) {
                field = resolveField(key, salt);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (getField) {
                    handle = caller.findGetter(owner, fieldName, fieldType);
                } else {
                    if (putField) {
                        handle = caller.findSetter(owner, fieldName, fieldType);
                    } else {
                        if (getStatic) {
                            handle = caller.findStaticGetter(owner, fieldName, fieldType);
                        } else {
                            handle = caller.findStaticSetter(owner, fieldName, fieldType);
                        }
                    }
                }
            } else {
                method = resolveMethod(key, salt);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 89) {
                    handle = caller.findVirtual(owner, methodName, methodType);
                } else {
                    if (c == 112) {
                        handle = caller.findStatic(owner, methodName, methodType);
                    } else {
                        handle = caller.findSpecial(owner, methodName, methodType, owner);
                    }
                }
            }
            // The call site's last two parameters are the key and salt; dropping two longs at that
            // position lets the handle accept them and ignore them, so its shape matches the site
            // type.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();

            Object target = field != null ? field : method != null ? method : " null ";
            builder.append(e.getClass().getName()).append(" : ").append(target.toString()).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * First-call target for every site. It reads the key and salt from the collected arguments and
     * relinks the site to the cast direct handle, so later calls skip this path. It then completes
     * the current call by spreading all arguments, including the two dropped longs, into the new
     * handle.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
        long key = (Long) args[args.length - 2];
        long salt = (Long) args[args.length - 1];

        MethodHandle target = createHandle(lookup, site, name, type, key, salt);

        site.setTarget(MethodHandles.explicitCastArguments(target, type));
        // The spreader is built from the uncast handle over the full argument count, so the
        // arguments are passed in the same order the site received them.
        MethodHandle spreader = target.asSpreader(Object[].class, args.length);
        return spreader.invoke(args);
    }

    /**
     * Creates a site whose initial target is `bootstrapInvoke`, with the lookup, the site itself,
     * the name and the type pre-bound. The remaining arguments are collected into an Object[], and
     * the result is cast back to the site type. Construction errors are wrapped with the name and
     * type, keeping the cause.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = bootstrapInvokeHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
        } catch (Exception e) {
            StringBuilder b = new StringBuilder();
            b.append("").append(" : ").append(name).append(" : ").append(type.toString());

            throw new RuntimeException(b.toString(), e);
        }
        return site;
    }

    /**
     * Links a (long,long)int call site once through cell 0 and invokes it exactly; a LinkageError
     * raised during linking is stored in the cell and rethrown on every later call.
     */
    private static int decryptSite(long p0, long p1)
            throws LinkageError {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                CallSite site = (CallSite) Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        CallSite site = (CallSite) linkage.get();
        MethodHandle handle = site.getTarget();
        try {
            // `invokeExact` needs the static types here to match the site type exactly: two longs
            // in and an int result cast directly.
            int r = (int) handle.invokeExact(p0, p1);
            return r;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged; `pass` never returns normally, and the
            // `throw` only satisfies the compiler.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves `bootstrapType` as a static method of this class and caches it in cell 1;
     * reflective failures become LinkageErrors through `failure`, so every caller sees the same
     * error type.
     */
    private static MethodHandle bootstrapHandle()
            throws LinkageError {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                Class c = HandleResolver.class;
                MethodType t = bootstrapType();
                String m = "";
                MethodHandle h = l.findStatic(c, m, t);
                linkage = Linkage.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }

        MethodHandle h = (MethodHandle) linkage.get();
        return h;
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType) returning CallSite, matching the static
     * `bootstrap` method.
     */
    private static MethodType bootstrapType() {
        Class[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;

        Class c = CallSite.class;

        MethodType result = MethodType.methodType(c, types);
        return result;
    }

    /**
     * Shape (long, long) returning int, used as the call-site type in `decryptSite`.
     */
    private static MethodType decryptType() {
        Class[] types = new Class[2];
        types[0] = long.class;
        types[1] = long.class;

        Class c = int.class;

        MethodType result = MethodType.methodType(c, types);
        return result;
    }

    /**
     * Same caching scheme as `bootstrapHandle`, using cell 2 and the `bootstrapInvokeType` shape.
     */
    private static MethodHandle bootstrapInvokeHandle()
            throws LinkageError {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                Class c = HandleResolver.class;
                MethodType t = bootstrapInvokeType();
                String m = "";
                MethodHandle h = l.findStatic(c, m, t);
                linkage = Linkage.keep(2, h, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        MethodHandle h = (MethodHandle) linkage.get();
        return h;
    }

    /**
     * Shape matching `bootstrapInvoke`: lookup, site, name, type and the collected Object[] of
     * call arguments, returning Object.
     */
    private static MethodType bootstrapInvokeType() {
        Class[] types = new Class[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = MutableCallSite.class;
        types[2] = String.class;
        types[3] = MethodType.class;
        types[4] = Object[].class;

        Class c = Object.class;

        MethodType result = MethodType.methodType(c, types);
        return result;
    }

    /**
     * Write-once cell holding either a linked value or the LinkageError raised while linking it;
     * the shared `cells` array has one slot for each of the three lazily linked items.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes with compareAndSet so the first writer wins; racing threads discard their own
         * cell and all return the stored one, even if it holds an error.
         */
        static Linkage keep(int i, Object value, LinkageError error) {
            Linkage empty = new Linkage(value, error);
            cells.compareAndSet(i, null, empty);
            return cells.get(i);
        }

        /**
         * A stored error is thrown again on each access rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested MethodType at `args[2]`. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    ClassCastException exception = new ClassCastException();
                    throw exception;
                }

                CallSite callSite = (CallSite) site;
                MethodHandle target = callSite.getTarget();
                Object type = args[2];
                if (!target.type().equals(type)) {
                    WrongMethodTypeException exception = new WrongMethodTypeException();
                    throw exception;
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                BootstrapMethodError error = new BootstrapMethodError(t);
                throw error;
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is a Lookup, and reads
         * `args[2]` as the expected Class. The invocation result is passed through `identity` for
         * that class, so a value of the wrong type fails the cast. Non-Error throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                MethodType type = handle.type();
                int count = type.parameterCount();
                if (count < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    BootstrapMethodError error = new BootstrapMethodError();
                    throw error;
                }

                Object value = args[2];
                Class cls = (Class) value;
                MethodHandle identity = MethodHandles.identity(cls);

                value = handle.invokeWithArguments(args);
                return identity.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                BootstrapMethodError error = new BootstrapMethodError(t);
                throw error;
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, falling back to IncompatibleClassChangeError, and the original cause,
         * or the exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                LinkageError error = (LinkageError) e.getCause();
                return error;
            }

            Throwable cause = e.getCause();
            Object object = cause == null ? e : cause;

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

            Throwable cause2 = (Throwable) object;

            error.initCause(cause2);
            return error;
        }

        /**
         * The unchecked cast to T is erased, so any throwable, checked or not, is rethrown as is,
         * and callers need not declare it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }
}
