/*
 * Adapts a client world to MovementSolver by answering movement questions with world queries.
 * clipVelocity resolves a requested movement against world collision and, when its gates open,
 * also tries a step-up path and keeps whichever result scores higher. interpolate, smoothStep and
 * clampRange read a per-block value at a point or just under it, and isBoxClear tests the fluid
 * near the bottom centre of a box. clipVelocity, smoothStep and clampRange each first fetch an int
 * guard from a call site that is linked lazily and cached in Linkage.cells. The lower half
 * resolves classes, fields and methods from keyed entries in linkCache and linkNames, and replaces
 * each entry with the resolved object on first use.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3486;

/**
 * {@link MovementSolver} backed by a client world: movement collision with step-up,
 * per-block multipliers read at and below a position, and a water check.
 */
@Environment(EnvType.CLIENT)
public final class WorldCollision implements MovementSolver {

    /** Downward offset used to find the block under a position. */
    private static final double BELOW_EPSILON = 0.500001;

    /** Height above the bottom of a box at which water is probed. */
    private static final double WATER_PROBE_HEIGHT = 0.1;

    /**
     * Queried by every block, fluid and collision lookup; it is fixed at construction.
     */
    private final class_1937 world;

    /**
     * No null check is made here, so a null world surfaces only when a method first queries it.
     */
    public WorldCollision(class_1937 world) {
        this.world = world;
    }

    /**
     * Gets its result in three stages: plain collision, a chain of gates that decides whether to
     * try stepping, and a choice between the stepped and plain results. With a non-zero guard, no
     * collision runs before the gates, so collided is vel itself.
     */
    @Override
    public class_243 clipVelocity(class_238 box, class_243 vel, boolean flag, long seed, double yStep) {
        // Value fetched through a linked call site; the checks below branch on it.
        int guard = intSite0(-8981683219746904082L, seed);
        class_243 collided = vel;
        if (guard == 0) {
            // A movement for which method_1027 yields 0.0 returns at once, with no world query.
            if (vel.method_1027() == 0.0) {
                return vel;
            }
            collided = collideVector(vel, box);
        }
        // Movement was cut along x or z.
        int horizontal = compare(collided.field_1352, vel.field_1352);
        if (guard == 0) {
            // This turns horizontal into a 0/1 flag. For example, vel (0.3, 0, 0.2) collided to
            // (0, 0, 0.2) gives compare(0, 0.3) = -1, which is non-zero, so the flag is 1.
            horizontal = horizontal != 0 || compare(collided.field_1350, vel.field_1350) != 0 ? 1 : 0;
        }
        // Downward movement was cut.
        int vertical = compare(collided.field_1351, vel.field_1351);
        if (seed >= 0L && guard == 0 && vertical != 0) {
            // This replaces the comparison with the sign of the requested y, so a cut while moving
            // down becomes -1.
            vertical = vel.field_1351 < 0.0 ? -1 : vel.field_1351 == 0.0 ? 0 : 1;
        }
        if (guard == 0) {
            // For example, vel.y -0.08 collided to 0 gives compare 1, then sign -1, then vertical
            // 1.
            vertical = vertical < 0 ? 1 : 0;
        }
        // stepGate starts as the sign of yStep; the blocks below narrow it, depending on seed and
        // guard.
        int stepGate = yStep < 0.0 ? -1 : yStep == 0.0 ? 0 : 1;
        // With guard 0 and seed > 0, the three blocks together require yStep > 0, a horizontal
        // cut, and either flag or a downward cut before stepping is tried.
        if (seed > 0L && guard == 0) {
            if (stepGate <= 0) {
                return collided;
            }
            stepGate = horizontal;
        }
        if (seed >= 0L && guard == 0) {
            if (stepGate == 0) {
                return collided;
            }
            // For seed == 0, the block below is skipped, so flag alone decides whether stepping is
            // tried.
            stepGate = flag ? 1 : 0;
        }
        if (seed != 0L && guard == 0 && stepGate == 0) {
            stepGate = vertical;
        }
        // For example, with seed 5, yStep 0.6, x cut, flag false and vel.y -0.08 cut, stepGate
        // goes 1, then 1 (horizontal), then 0 (flag), then 1 (vertical), so stepping is tried.
        if (stepGate == 0) {
            return collided;
        }
        // First candidate: the full horizontal movement and the rise of yStep, collided as one
        // vector.
        class_243 stepped = collideVector(new class_243(vel.field_1352, yStep, vel.field_1350), box);
        // Probes how much of a straight rise of yStep fits over the box that method_1012 returns
        // for the horizontal movement.
        class_243 lifted = collideVector(new class_243(0.0, yStep, 0.0),
                box.method_1012(vel.field_1352, 0.0, vel.field_1350));
        // order < 0 means the rise was blocked before reaching yStep.
        int order = lifted.field_1351 < yStep ? -1 : lifted.field_1351 == yStep ? 0 : 1;
        if (guard == 0) {
            boolean settled = false;
            if (order < 0) {
                // Second candidate: rise first, then move horizontally from the box method_997
                // returns for lifted, then add the rise back on. method_37268 scores the two
                // candidates against each other.
                class_243 liftedFirst = collideVector(new class_243(vel.field_1352, 0.0, vel.field_1350),
                        box.method_997(lifted)).method_1019(lifted);
                order = compare(liftedFirst.method_37268(), stepped.method_37268());
                // For a negative seed, this comparison becomes the final order and the comparison
                // with collided below is skipped.
                settled = seed < 0L;
                if (!settled && order > 0) {
                    stepped = liftedFirst;
                }
            }
            if (!settled) {
                // A tie keeps collided, because only order > 0 takes the step.
                order = compare(stepped.method_37268(), collided.method_37268());
            }
        }
        if (order > 0) {
            // Settles the step back down by -stepped.y + vel.y. For example, with stepped.y 0.6
            // and vel.y -0.08, the probe asks for -0.68; if ground stops it after -0.1, the final
            // y is 0.5.
            return stepped.method_1019(collideVector(new class_243(0.0, -stepped.field_1351 + vel.field_1351, 0.0),
                    box.method_997(stepped)));
        }
        return collided;
    }

    // Three-way comparison in which NaN counts as smaller.
    private static int compare(double left, double right) {
        // Either order gives -1 when a side is NaN, for example compare(0.0, NaN) = -1. A NaN
        // component therefore always counts as cut in the != 0 checks.
        return left > right ? 1 : left == right ? 0 : -1;
    }

    /**
     * Passes null for the entity and an empty list of extra shapes, so the result depends only on
     * the movement, the box and the world.
     */
    private class_243 collideVector(class_243 movement, class_238 box) {
        return class_1297.method_20736(null, movement, box, world, List.of());
    }

    /**
     * Returns method_9499 of the block 0.500001 below the point; nothing at (x, y, z) itself is
     * read.
     */
    @Override
    public double interpolate(double x, double y, double z) {
        class_2680 below = world.method_8320(belowPos(x, y, z));
        return below.method_26204().method_9499();
    }

    /**
     * Note the parameter order x, seed, y, z. With guard 0, the value at the point is kept when
     * the block matches field_10382, or matches field_10422 while seed >= 0, or differs from 1.0F;
     * otherwise the block below answers.
     */
    @Override
    public double smoothStep(double x, long seed, double y, double z) {
        class_2680 state = world.method_8320(class_2338.method_49637(x, y, z));
        int guard = intSite1(6805939711501728455L, seed);
        float friction = state.method_26204().method_23349();
        // With a non-zero guard, only this match decides, so any other block falls through to the
        // block below.
        boolean keep = state.method_27852(class_2246.field_10382);
        if (guard == 0) {
            if (keep) {
                return friction;
            }
            if (seed >= 0L && state.method_27852(class_2246.field_10422)) {
                return friction;
            }
            // For example, a value of exactly 1.0F at the point on a non-matching block defers to
            // the block below.
            keep = friction != 1.0F;
        }
        if (keep) {
            return friction;
        }
        return world.method_8320(belowPos(x, y, z)).method_26204().method_23349();
    }

    @Override
    public double clampRange(long seed, double x, double y, double z) {
        int guard = intSite2(-3237009144273930329L, seed);
        // The float widens to double on return: 0.4F comes back as 0.4000000059604645.
        float multiplierMaybe = world.method_8320(class_2338.method_49637(x, y, z)).method_26204().method_23350();
        // Only an exact 1.0F at the point, and only with guard 0, consults the block below.
        if (guard == 0 && multiplierMaybe == 1.0F) {
            return world.method_8320(belowPos(x, y, z)).method_26204().method_23350();
        }
        return multiplierMaybe;
    }

    @Override
    public boolean isBoxClear(class_238 box) {
        // For a box spanning x 0..0.6, z 2..2.6 with field_1322 = 64, the probe is (0.3, 64.1,
        // 2.3).
        class_243 feet = new class_243((box.field_1323 + box.field_1320) / 2.0,
                box.field_1322 + WATER_PROBE_HEIGHT,
                (box.field_1321 + box.field_1324) / 2.0);
        // Returns whether the fluid at that block passes method_15767 for class_3486.field_15517.
        return world.method_8316(class_2338.method_49638(feet)).method_15767(class_3486.field_15517);
    }

    /**
     * Slightly more than half a block. For example, y 64.5 gives 63.999999, just under 64.
     */
    private static class_2338 belowPos(double x, double y, double z) {
        return class_2338.method_49637(x, y - BELOW_EPSILON, z);
    }

    /**
     * Each slot holds a String entry until resolved, then the resolved Class, Field or Method.
     * linkNames holds the decoded text per slot. Indices come from decodeString's top bits and
     * must fall in 0..3.
     */
    private static final Object[] linkCache = new Object[4];
    private static final String[] linkNames = new String[4];
    static {
        // Must run before any resolve call so the slots hold their starting entries.
        initCache();
    }

    /**
     * Mixes key with prn repeated into the top and bottom bits. The top 18 bits give the slot
     * index and the next 6 bits pick a shift amount. It decodes a slot's String into linkNames at
     * most once and always returns the index.
     */
    private static int decodeString(long key, long prn) {
        long tv = key ^ (prn << 48 | prn);
        int idx = (int) (tv >>> 46);
        int cv = (int) (tv >>> 42 & 63L);

        // A slot that is already decoded returns at once, which is also how slot 1 skips decoding.
        if (linkNames[idx] != null) {
            return idx;
        }
        Object ocv = linkCache[idx];
        if (ocv instanceof String) {
            int offset = 0;
            // The 64 cases form a permutation of 0..63, and cv is masked to 6 bits, so every value
            // hits a case and offset stays in 0..63.
            switch(cv) {
                case 0:
                    offset = 5;
                    break;
                case 1:
                    offset = 39;
                    break;
                case 2:
                    offset = 42;
                    break;
                case 3:
                    offset = 14;
                    break;
                case 4:
                    offset = 49;
                    break;
                case 5:
                    offset = 44;
                    break;
                case 6:
                    offset = 28;
                    break;
                case 7:
                    offset = 51;
                    break;
                case 8:
                    offset = 53;
                    break;
                case 9:
                    offset = 57;
                    break;
                case 10:
                    offset = 52;
                    break;
                case 11:
                    offset = 9;
                    break;
                case 12:
                    offset = 0;
                    break;
                case 13:
                    offset = 7;
                    break;
                case 14:
                    offset = 3;
                    break;
                case 15:
                    offset = 1;
                    break;
                case 16:
                    offset = 17;
                    break;
                case 17:
                    offset = 26;
                    break;
                case 18:
                    offset = 38;
                    break;
                case 19:
                    offset = 20;
                    break;
                case 20:
                    offset = 43;
                    break;
                case 21:
                    offset = 25;
                    break;
                case 22:
                    offset = 11;
                    break;
                case 23:
                    offset = 6;
                    break;
                case 24:
                    offset = 10;
                    break;
                case 25:
                    offset = 33;
                    break;
                case 26:
                    offset = 50;
                    break;
                case 27:
                    offset = 40;
                    break;
                case 28:
                    offset = 21;
                    break;
                case 29:
                    offset = 16;
                    break;
                case 30:
                    offset = 31;
                    break;
                case 31:
                    offset = 29;
                    break;
                case 32:
                    offset = 47;
                    break;
                case 33:
                    offset = 30;
                    break;
                case 34:
                    offset = 4;
                    break;
                case 35:
                    offset = 54;
                    break;
                case 36:
                    offset = 32;
                    break;
                case 37:
                    offset = 58;
                    break;
                case 38:
                    offset = 12;
                    break;
                case 39:
                    offset = 60;
                    break;
                case 40:
                    offset = 15;
                    break;
                case 41:
                    offset = 56;
                    break;
                case 42:
                    offset = 41;
                    break;
                case 43:
                    offset = 63;
                    break;
                case 44:
                    offset = 8;
                    break;
                case 45:
                    offset = 13;
                    break;
                case 46:
                    offset = 24;
                    break;
                case 47:
                    offset = 46;
                    break;
                case 48:
                    offset = 48;
                    break;
                case 49:
                    offset = 55;
                    break;
                case 50:
                    offset = 35;
                    break;
                case 51:
                    offset = 19;
                    break;
                case 52:
                    offset = 23;
                    break;
                case 53:
                    offset = 59;
                    break;
                case 54:
                    offset = 37;
                    break;
                case 55:
                    offset = 61;
                    break;
                case 56:
                    offset = 2;
                    break;
                case 57:
                    offset = 22;
                    break;
                case 58:
                    offset = 18;
                    break;
                case 59:
                    offset = 62;
                    break;
                case 60:
                    offset = 45;
                    break;
                case 61:
                    offset = 36;
                    break;
                case 62:
                    offset = 34;
                    break;
                case 63:
                    offset = 27;
                    break;
            }
            // Six 7-bit groups of the key, shifted by the offset, form the XOR mask.
            int[] mask = new int[6];
            for (int i = 0; i < mask.length; i++) {
                // Element 0 takes bits 35..41 and element 5 takes bits 0..6. For example, a group
                // of 10 with offset 44 gives 10 - 44 + 128 = 94.
                int cx = (int) (tv >>> 7 * (5 - i) & 127L);
                cx -= offset;
                if (cx < 0) {
                    cx += 128;
                }
                mask[i] = cx;
            }
            char[] chr = ((String) ocv).toCharArray();
            for (int i = 0; i < chr.length; i++) {
                int j = i % mask.length;
                // A zero mask element stops decoding at that character and leaves the rest
                // unchanged.
                if (mask[j] == 0) break;
                chr[i] ^= mask[j];
            }
            linkNames[idx] = new String(chr);
        }
        return idx;
    }

    /**
     * Slot 1 starts fully resolved to Integer.TYPE with its name set. Slots 0, 2 and 3 start as
     * String entries awaiting decodeString.
     */
    private static void initCache() {
        linkCache[0] = "";
        linkCache[1] = Integer.TYPE;
        linkNames[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
    }

    /**
     * Loads the class by its decoded name on first use and stores it in the slot; later calls
     * return the stored Class. A load failure becomes a RuntimeException that carries only the
     * original exception's text.
     */
    private static Class resolveClass(long key, long prn) {
        int idx = decodeString(key, prn);
        Object ocv = linkCache[idx];
        try {
            if (ocv instanceof String) {
                Class cls = Class.forName(linkNames[idx]);
                linkCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) ocv;
    }

    /**
     * The decoded text has three parts separated by '\b': the owner key in base 36, the field
     * name, and the type key in base 36. Both keys resolve with prn 0. Each level of the
     * superclass chain checks its declared fields, then its interfaces recursively, matching the
     * name and the exact type. The first hit is cached.
     */
    private static Field resolveField(long key, long prn) {
        int idx = decodeString(key, prn);
        Object         ocv = linkCache[idx];
        if (ocv instanceof String) {
            String   name = linkNames[idx];
            int        off = name.indexOf('\b');
            String clsName = name.substring(0, off);
            Class      cls = resolveClass(Long.parseLong(clsName, 36), 0L);
            int nxt = off + 1;
            off = name.indexOf('\b', nxt);
            String fldName = name.substring(nxt, off);
            nxt = off + 1;
            clsName = name.substring(nxt);
            Class      typ = resolveClass(Long.parseLong(clsName, 36), 0L);
            Class      tmp = cls;
            for (;;) {
                Field maybe = findDeclaredField(tmp, fldName, typ);
                if (maybe != null) {
                    linkCache[idx] = maybe;
                    return maybe;
                }
                Class[] iface = tmp.getInterfaces();
                if (iface != null) {
                    for (int i = 0; i < iface.length; i++) {
                        maybe = findFieldRecursive(iface[i], fldName, typ);
                        if (maybe != null) {
                            linkCache[idx] = maybe;
                            return maybe;
                        }
                    }
                }
                if (tmp.getName().equals("java.lang.Object")) break;
                tmp = tmp.getSuperclass();
                // A null superclass is replaced with the class resolved from a fixed key so the
                // walk can go on. The walk ends once a class named java.lang.Object has been
                // checked.
                if (tmp == null) tmp = resolveClass(206869490715335L, 0L);
            }
            StringBuffer debug = new StringBuffer();
            debug.append("NoSuchFieldException in ").append(cls.getName())
                 .append(' ').append(typ.getName()).append(' ').append(fldName);
            throw new RuntimeException(debug.toString());
        }
        return (Field) ocv;
    }

    /**
     * Uses identity of types, so a field of a subtype does not match; the first match in
     * getDeclaredFields order wins.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        Field[] decl = cls.getDeclaredFields();
        for (Field f : decl) {
            if (f.getName().equals(name) && f.getType() == type)
                return f;
        }
        return null;
    }

    /**
     * Depth-first over superinterfaces, returning the first match found.
     */
    private static Field findFieldRecursive(Class cls, String name, Class type) {
        Field curr = findDeclaredField(cls, name, type);
        if (curr != null) {
            return curr;
        }
        Class[] iface = cls.getInterfaces();
        if (iface != null) {
            for (int i = 0; i < iface.length; i++) {
                curr = findFieldRecursive(iface[i], name, type);
                if (curr != null) return curr;
            }
        }
        return null;
    }

    /**
     * The decoded text is: owner key, method name, then parameter type keys, then the return type
     * key, each followed by '\b'. For example, "O\bm\bA\bR\b" counts two separators after the
     * name, so czin is 2, argz is 1, argt is [A] and rett is R. The superclass chain is searched
     * first, then each level's interfaces, and the first hit is cached.
     */
    private static Method resolveMethod(long key, long prn) {
        int idx = decodeString(key, prn);
        Object ocv = linkCache[idx];
        if (ocv instanceof String) {
            String  name = linkNames[idx];
            int     offw = name.indexOf('\b');
            String  clsN = name.substring(0, offw);
            Class   cls  = resolveClass(Long.parseLong(clsN, 36), 0L);
            int     idxa = offw + 1;
            int     idxo = name.indexOf('\b', idxa);
            String  famN = name.substring(idxa, offw = idxo);
            int     czin = -1;
            do {
                czin++;
                offw++;
            } while ((offw = name.indexOf('\b', offw)) > -1);
            int     argz = czin - 1;
            Class[] argt = new Class[argz];
            Class   rett = null;
            int     offd = idxo + 1;
            for (int i = 0; i < czin; i++) {
                int idxd = name.indexOf('\b', offd);
                rett = resolveClass(Long.parseLong(name.substring(offd, idxd), 36), 0L);
                if (i < argz) {
                    argt[i] = rett;
                }
                offd = idxd + 1;
            }
            Class tmp = cls;
            for (;;) {
                Method maybe = findDeclaredMethod(tmp, famN, rett, argz, argt);
                if (maybe != null) {
                    linkCache[idx] = maybe;
                    return maybe;
                }
                if (tmp.getName().equals("java.lang.Object")) break;
                tmp = tmp.getSuperclass();
                // Reaching a null superclass ends the first pass after resolving the fixed key.
                if (tmp == null) {
                    resolveClass(206869490715335L, 0L);
                    break;
                }
            }
            tmp = cls;
            for (;;) {
                Class[] iface = tmp.getInterfaces();
                if (iface != null) {
                    for (int i = 0; i < iface.length; i++) {
                        Method maybe = findMethodRecursive(iface[i], famN, rett, argz, argt);
                        if (maybe != null) {
                            linkCache[idx] = maybe;
                            return maybe;
                        }
                    }
                }
                if (tmp.getName().equals("java.lang.Object")) break;
                tmp = tmp.getSuperclass();
                if (tmp == null) tmp = resolveClass(206869490715335L, 0L);
            }
            StringBuffer flex = new StringBuffer();
            flex.append("NoSuchMethodException in ").append(cls.getName())
                .append(' ').append(rett.getName()).append(' ').append(famN).append('(');
            for (int i = 0; i < argz;) {
                flex.append(argt[i].getName());
                if (++i < argz) {
                    flex.append(", ");
                }
            }
            flex.append(')');
            throw new RuntimeException(flex.toString());
        }
        return (Method) ocv;
    }

    /**
     * Both return and parameter types must match by identity; the first match in
     * getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class rett, int argz, Class[] argt) {
        Method[] decl = cls.getDeclaredMethods();
        for (Method f : decl) {
            if (!f.getName().equals(name) || f.getReturnType() != rett) continue;
            Class[] argd = f.getParameterTypes();
            if (argd.length != argz) continue;
            boolean match = true;
            for (int i = 0; i < argz; i++) {
                if (argd[i] != argt[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return f;
            }
        }
        return null;
    }

    private static Method findMethodRecursive(Class cls, String name, Class rett, int argz, Class[] argt) {
        Method curr = findDeclaredMethod(cls, name, rett, argz, argt);
        if (curr != null) {
            return curr;
        }
        Class[] iface = cls.getInterfaces();
        if (iface != null) {
            for (int i = 0; i < iface.length; i++) {
                curr = findMethodRecursive(iface[i], name, rett, argz, argt);
                if (curr != null) return curr;
            }
        }
        return null;
    }

    /**
     * The first character of cls picks the access kind. 'D' gives a getter, 'e' a setter, 'd' a
     * static getter, and char 226 a static setter. Otherwise a method is resolved: 'n' gives a
     * virtual handle, 'F' a static one, and anything else a special handle with decl as caller.
     * The two trailing longs are then dropped, so for sig (long,long)int a handle of type ()int
     * becomes (long,long)int.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lkp, MutableCallSite site, String cls, MethodType sig, long key, long prn) {
        char     type = cls.charAt(0);
        MethodHandle handle = null;
        Field                 field = null;
        Method                method = null;
        try {
            if ((type == 'd') || (type == 'e') || (type == 'D') || (type == 226)) {
                field = resolveField(key, prn);
                Class    decl = field.getDeclaringClass();
                String  fname = field.getName();
                Class    type2 = field.getType();

                switch(type) {
                    case 'D':
                        handle = lkp.findGetter(decl, fname, type2);
                        break;
                    case 'e':
                        handle = lkp.findSetter(decl, fname, type2);
                        break;
                    case 'd':
                        handle = lkp.findStaticGetter(decl, fname, type2);
                        break;
                    default:
                        handle = lkp.findStaticSetter(decl, fname, type2);
                }
            } else {
                method = resolveMethod(key, prn);
                Class       decl = method.getDeclaringClass();
                String      name = method.getName();
                MethodType  mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                switch(cls.charAt(0)) {
                    case 'n':
                        handle = lkp.findVirtual(decl, name, mtype);
                        break;
                    case 'F':
                        handle = lkp.findStatic(decl, name, mtype);
                        break;
                    default:
                        handle = lkp.findSpecial(decl, name, mtype, decl);
                }
            }
            return MethodHandles.dropArguments(handle, sig.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder flex = new StringBuilder();
            flex.append(e.getClass().getName()).append(" : ")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                .append(e.toString());
            throw new RuntimeException(flex.toString());
        }
    }

    /**
     * Runs on the first call through a site. It resolves the handle, retargets the site so later
     * calls go straight to it, then answers this first call itself with the same arguments.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lkp, MutableCallSite site, String cls, MethodType sig, Object[] args) {
        // each invokedynamic passes two longs at the end of its arguments
        int i = args.length - 2;
        long key  = (Long) args[i];
        long prn = (Long) args[++i];

        try {
            MethodHandle handle = createHandle(lkp, site, cls, sig, key, prn);
            site.setTarget(MethodHandles.explicitCastArguments(handle, sig));
            // The spreader takes every argument, including key and prn, because the handle already
            // ignores the two trailing longs.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds a site whose first target gathers all call arguments into an Object[] and forwards
     * them, with lkp, the site, cls and sig bound in front, to bootstrapInvoke.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lkp, String cls, MethodType sig) {
        MutableCallSite      callsite = new MutableCallSite(sig);
        try {
            MethodHandle    handle   = MethodHandles
                                       .insertArguments(invokeBootstrapHandle().asCollector(
                                       Object[].class, sig.parameterCount()), 0, lkp, callsite, cls, sig);
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, sig));
            return callsite;
        } catch (Exception nsm) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(cls)
                                  .append(" : ").append(sig.toString()).toString(), nsm);
        }
    }

    /**
     * Throws e unchanged, checked or not, without wrapping. The return type lets callers write
     * throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Caches, per cell, either a resolved value or the LinkageError raised while resolving it.
     * Cells 0, 2 and 3 hold the call sites for intSite0, intSite1 and intSite2; cell 1 holds
     * bootstrapHandle and cell 4 holds invokeBootstrapHandle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet, and a losing thread gets the winner's
         * entry, so concurrent first calls agree. A cached failure is rethrown on every later call
         * rather than retried.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the result is a CallSite whose target type equals meta[2]. Errors pass
         * through; other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... meta) {
            try {
                Object value = bootstrap.invokeWithArguments(meta);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) value).getTarget();
                if (!target.type().equals(meta[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, then passes the result through an
         * identity handle for the class in meta[2].
         */
        static Object constant(MethodHandle bootstrap, Object... meta) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) meta[2]).invoke(bootstrap.invokeWithArguments(meta));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError. If the cause is already a LinkageError, that cause is
         * returned directly. Otherwise the cause is set to the original cause, or to the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException linkage) {
            if (linkage.getCause() instanceof LinkageError) {
                return (LinkageError) linkage.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(linkage.getMessage());
            if (linkage instanceof IllegalAccessException) {
                error = new IllegalAccessError(linkage.getMessage());
            }
            if (linkage instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(linkage.getMessage());
            }
            if (linkage instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(linkage.getMessage());
            }
            error.initCause(linkage.getCause() == null ? linkage : linkage.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside Linkage.
         */
        static <T extends Throwable>RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Lazily looks up the handle bootstrap uses to reach bootstrapInvoke's shape and caches it, or
     * its failure, in cell 4.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findStatic(WorldCollision.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(
            Object.class,
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        );
    }

    /**
     * Links cell 0 once through bootstrapHandle with type (long,long)int. The caller's seed
     * arrives as prn, so the returned guard depends on seed.
     */
    private static int intSite0(long tv, long prn) {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    intSiteType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (long,long)int shape, which is why the result is cast to
            // int.
            return (int) ((CallSite) result.get()).getTarget().invokeExact(tv, prn);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Same as intSite0, but cached in cell 2 and used by smoothStep.
     */
    private static int intSite1(long tv, long prn) {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    intSiteType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(2, null, e);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(tv, prn);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Same as intSite0, but cached in cell 3 and used by clampRange.
     */
    private static int intSite2(long tv, long prn) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    intSiteType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(3, null, e);
            }
        }
        try {
            return (int) ((CallSite) result.get()).getTarget().invokeExact(tv, prn);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Lazily looks up the bootstrap method handle and caches it, or its failure, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(WorldCollision.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * The (Lookup, String, MethodType) to CallSite shape that Linkage.site invokes with its three
     * meta arguments.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
            CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class
        );
    }

    /**
     * The shape of all three guard sites: two long arguments returning int.
     */
    private static MethodType intSiteType() {
        return MethodType.methodType(
            Integer.TYPE,
            Long.TYPE, Long.TYPE
        );
    }
}
