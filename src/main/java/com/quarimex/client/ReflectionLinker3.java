/*
 * Resolves classes, fields and methods from encoded specs held in four shared slots, turns them
 * into method handles installed on mutable call sites, and updates the world and handler held in
 * ClientRegistry. A bootstrapped call site forwards its first call to invokeLinked, whose trailing
 * id/seed pair lets decodeSlot pick and decode a slot. resolveField or resolveMethod then walk the
 * class hierarchy, and makeHandle builds the handle that replaces the site's target. Each slot in
 * the shared cache and names arrays moves from an encoded String to decoded text and then to a
 * resolved Class, Field or Method. Linkage memoizes the call site and handles this class builds
 * for itself, including any linkage failure.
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
import net.minecraft.class_1937;

@Environment(EnvType.CLIENT)
final class ReflectionLinker3 {

    /**
     * Per-slot state shared by every resolver: an entry starts as a String and is replaced by the
     * resolved Class, Field or Method, so an instanceof String check tells unresolved slots from
     * resolved ones.
     */
    private static final Object[] cache = new Object[4];
    /**
     * Decoded text for each slot, written once by decodeSlot; a non-null entry makes decodeSlot
     * return at once without decoding again.
     */
    private static final String[] names = new String[4];

    static{ReflectionLinker3.initSlots();}

    // Recreates the shared handler whenever there is none yet or the world has changed.
    static WorldCollision resolveWorld(class_1937 newWorld, long seed) {
        // Computed before the seed test, so the call site is linked and run even when seed is not
        // positive.
        int flag = decodeSite(3997461602545838727L, seed);
        // A non-positive seed only records the world and returns whatever handler is already
        // stored, possibly null.
        if (seed <= 0L) {
            ClientRegistry.clientWorld = newWorld;
            return ClientRegistry.activeHandler;
        }
        // When flag is nonzero the stored handler is kept as is even if the world changed; only
        // flag 0 can build a new WorldCollision.
        WorldCollision handler = ClientRegistry.activeHandler;
        if (flag == 0) {
            if (handler != null && ClientRegistry.clientWorld == newWorld) {
                return ClientRegistry.activeHandler;
            }
            handler = new WorldCollision(newWorld);
        }
        // On every path clientWorld ends equal to newWorld, since the early return above happens
        // only when they already match.
        ClientRegistry.activeHandler = handler;
        ClientRegistry.clientWorld = newWorld;
        return ClientRegistry.activeHandler;
    }

    // Picks the slot from the mixed key and decodes its masked name on first use.
    private static int decodeSlot(long callsiteId, long callsiteSeed) {
        int key;
        int lenKey;
        char[] chars;
        int keySeed;
        // The seed fills both the top 16 bits and the low bits of the mask; a seed of 0 leaves
        // callsiteId unchanged, which is how internal lookups pass keys directly.
        long mixed = callsiteId ^ (callsiteSeed << 48 | callsiteSeed);
        // The top 18 bits form the slot index; for the four-slot tables it must come out between 0
        // and 3.
        key = (int)(mixed >>> 46);
        if (ReflectionLinker3.names[key] != null) {
            return key;
        }
        // A slot already holding a resolved object, such as the Class in slot 1, has no text to
        // decode.
        if (!(ReflectionLinker3.cache[key] instanceof String)) {
            return key;
        }
        // Bits 42 to 47 give a six-bit selector in 0..63; the table maps it to an offset that is
        // subtracted from each key, with 63 falling to the default.
        keySeed = (int)(mixed >>> 42 & 63L);
        lenKey = switch (keySeed) {
            case 0 -> 37; case 1 -> 49; case 2 -> 51; case 3 -> 10; case 4 -> 53; case 5 -> 3; case 6 -> 63; case 7 -> 24;
            case 8 -> 15; case 9 -> 48; case 10 -> 45; case 11 -> 36; case 12 -> 18; case 13 -> 22; case 14 -> 32; case 15 -> 61;
            case 16 -> 57; case 17 -> 26; case 18 -> 23; case 19 -> 13; case 20 -> 25; case 21 -> 47; case 22 -> 28; case 23 -> 44;
            case 24 -> 31; case 25 -> 8; case 26 -> 9; case 27 -> 43; case 28 -> 12; case 29 -> 59; case 30 -> 55; case 31 -> 6;
            case 32 -> 33; case 33 -> 30; case 34 -> 52; case 35 -> 34; case 36 -> 4; case 37 -> 17; case 38 -> 39; case 39 -> 2;
            case 40 -> 11; case 41 -> 54; case 42 -> 5; case 43 -> 46; case 44 -> 62; case 45 -> 58; case 46 -> 41; case 47 -> 40;
            case 48 -> 14; case 49 -> 29; case 50 -> 0; case 51 -> 38; case 52 -> 35; case 53 -> 56; case 54 -> 50; case 55 -> 60;
            case 56 -> 42; case 57 -> 7; case 58 -> 27; case 59 -> 19; case 60 -> 21; case 61 -> 1; case 62 -> 20;
            default -> 16;
        };
        int[] keys;
        int i;
        int l;
        // Six 7-bit groups are taken from the low 42 bits, most significant first: keys[0] comes
        // from bits 35..41 and keys[5] from bits 0..6.
        keys = new int[6];
        i = 0;
        while (i < keys.length) {
            // Each group is reduced by the offset modulo 128; for example a group of 5 with offset
            // 10 gives -5, which the next step wraps to 123.
            l = (int)(mixed >>> 7 * (keys.length - i - 1) & 0x007f) - lenKey;
            if (l < 0) {
                l += 128;
            }
            keys[i] = l;
            ++i;
        }
        chars = ((String)ReflectionLinker3.cache[key]).toCharArray();
        int idx;
        int k;
        idx = 0;
        // Characters are XORed with the six keys in turn; a zero key stops decoding there and
        // leaves the remaining characters as stored.
        while (idx < chars.length) {
            k = keys[idx % keys.length];
            if (k == 0) {
                break;
            }
            int n = idx;
            chars[n] = (char)(chars[n] ^ (char)k);
            ++idx;
        }
        // The decoded text goes into names while cache still holds the String, marking the slot as
        // decoded but not yet resolved.
        ReflectionLinker3.names[key] = new String(chars);
        return key;
    }

    /**
     * Slots 0, 2 and 3 start as Strings awaiting decoding; slot 1 is pre-resolved to int.class
     * with its name preset, so neither decodeSlot nor Class.forName runs for it.
     */
    private static void initSlots() {
        ReflectionLinker3.cache[0] = "";
        ReflectionLinker3.cache[1] = int.class;
        ReflectionLinker3.names[1] = "java/lang/Integer";
        ReflectionLinker3.cache[2] = "";
        ReflectionLinker3.cache[3] = "";
    }

    /**
     * Loads the class named by the decoded text with Class.forName and stores it in place of the
     * String, so loading runs once per slot; a failure becomes a RuntimeException carrying only
     * the original exception's text.
     */
    private static Class resolveClass(long callsiteId, long callsiteSeed) {
        int index = ReflectionLinker3.decodeSlot(callsiteId, callsiteSeed);
        Object obj = ReflectionLinker3.cache[index];
        try {
            if (obj instanceof String) {
                obj = Class.forName(ReflectionLinker3.names[index]);
                ReflectionLinker3.cache[index] = obj;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)obj;
    }

    /**
     * Matches only a field declared directly on cls with the exact name and an identical type, so
     * a field typed as a subtype or supertype of cls2 does not match; returns null when none does.
     */
    private static Field findDeclaredField(Class cls, String str, Class cls2) {
        Field[] fs = cls.getDeclaredFields();
        int i = 0;
        while (i < fs.length) {
            if (fs[i].getName().equals(str) && fs[i].getType() == cls2) {
                return fs[i];
            }
            ++i;
        }
        return null;
    }

    /**
     * Tries cls and then its superinterfaces depth first in declaration order; superclasses are
     * never visited here, so resolveField walks them itself.
     */
    private static Field findField(Class cls, String str, Class cls2) {
        Class[] cs;
        int i;
        Field f = ReflectionLinker3.findDeclaredField(cls, str, cls2);
        if (f != null) {
            return f;
        }
        cs = cls.getInterfaces();
        if (cs != null) {
            i = 0;
            while (i < cs.length) {
                f = ReflectionLinker3.findField(cs[i], str, cls2);
                if (f != null) {
                    return f;
                }
                ++i;
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Field from decoded text of the form owner key, backspace, field name,
     * backspace, type key, where both keys are base-36 numbers resolved through resolveClass with
     * a zero seed.
     */
    private static Field resolveField(long callsiteId, long callsiteSeed) {
        String spec;
        Field f;
        int sep1, sep2;
        Class owner;
        String name;
        Class sig;
        Class cls;
        Class[] cs;
        int i;
        int index = ReflectionLinker3.decodeSlot(callsiteId, callsiteSeed);
        Object obj = ReflectionLinker3.cache[index];
        if (obj instanceof String) {
            sep1 = (spec = ReflectionLinker3.names[index]).indexOf('\b');
            owner = ReflectionLinker3.resolveClass(Long.parseLong(spec.substring(0, sep1), 36), 0L);
            sep2 = spec.indexOf('\b', sep1 + 1);
            name = spec.substring(sep1 + 1, sep2);
            sig = ReflectionLinker3.resolveClass(Long.parseLong(spec.substring(sep2 + 1), 36), 0L);
            cls = owner;
            // Walks upward from the owner: at each class its declared fields are tried first, then
            // all of its superinterfaces, before moving on to the superclass.
            while ( (f = ReflectionLinker3.findDeclaredField(cls, name, sig)) == null) {
                cs = cls.getInterfaces();
                if (cs != null) {
                    i = 0;
                    while (i < cs.length) {
                        f = ReflectionLinker3.findField(cs[i], name, sig);
                        if (f != null) {
                            ReflectionLinker3.cache[index] = f;
                            return f;
                        }
                        ++i;
                    }
                }
                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming owner, type and field.
                if (cls.getName().equals("java.lang.Object")) {
                    spec = new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(sig.getName()).append(' ').append(name).toString();
                    throw new RuntimeException(spec);
                }
                // A class with no superclass, such as an interface, continues from the class
                // resolved from the fixed key instead of stopping.
                if ((cls = cls.getSuperclass()) == null) {
                    cls = ReflectionLinker3.resolveClass(205030378328803L, 0L);
                }
            }
            // Caching the Field means later calls skip the search and return it at the final line.
            ReflectionLinker3.cache[index] = f;
            return f;
        }
        return (Field)obj;
    }

    /**
     * Requires the same name, an identical return type and the same parameter count, then compares
     * the first i parameter types by identity; the first declared method meeting all of these
     * wins, and null means no match.
     */
    private static Method findDeclaredMethod(Class cls, String str, Class cls2, int i, Class[] cs) {
        Method[] mthds = cls.getDeclaredMethods();
        int j = 0;
        while (j < mthds.length) {
            if (mthds[j].getName().equals(str) && mthds[j].getReturnType() == cls2 && mthds[j].getParameterTypes().length == i) {
                boolean flag = true;
                int k = 0;
                while (k < i) {
                    if (mthds[j].getParameterTypes()[k] != cs[k]) {
                        flag = false;
                        break;
                    }
                    ++k;
                }
                if (flag) {
                    return mthds[j];
                }
            }
            ++j;
        }
        return null;
    }

    /**
     * Like findField, it tries cls and then its superinterfaces recursively, never its
     * superclasses.
     */
    private static Method findMethod(Class cls, String str, Class cls2, int i, Class[] cs) {
        Class[] cs2;
        int i2;
        Method m = ReflectionLinker3.findDeclaredMethod(cls, str, cls2, i, cs);
        if (m != null) {
            return m;
        }
        cs2 = cls.getInterfaces();
        if (cs2 != null) {
            i2 = 0;
            while (i2 < cs2.length) {
                m = ReflectionLinker3.findMethod(cs2[i2], str, cls2, i, cs);
                if (m != null) {
                    return m;
                }
                ++i2;
            }
        }
        return null;
    }

    /**
     * Resolves a slot to a Method from decoded text holding owner key and name, then one entry per
     * parameter and a last entry for the return type, each a base-36 class key ended by a
     * backspace.
     */
    private static Method resolveMethod(long callsiteId, long callsiteSeed) {
        Class returntype = null;
        String spec;
        Method m;
        int sep1, sep2, sepn;
        Class owner;
        String name;
        int paramsc, endidx;
        Class[] paramst;
        int i, parami1;
        Class cls;
        Class[] cs2;
        int i2;
        int index = ReflectionLinker3.decodeSlot(callsiteId, callsiteSeed);
        Object obj = ReflectionLinker3.cache[index];
        if (obj instanceof String) {
            sep1 = (spec = ReflectionLinker3.names[index]).indexOf('\b');
            owner = ReflectionLinker3.resolveClass(Long.parseLong(spec.substring(0, sep1), 36), 0L);
            sep2 = spec.indexOf('\b', sep1 + 1);
            name = spec.substring(sep1 + 1, sep2);
            // Number of separated type entries after the name; the last one is the return type.
            paramsc = 0;
            endidx = sep2;
            while ( (endidx = spec.indexOf('\b', endidx + 1)) > -1) {
                ++paramsc;
            }
            // With two parameters there are three entries after the name, so paramsc is 3, paramst
            // gets length 2 and the third entry becomes returntype; text with no return entry
            // would make this length negative.
            paramst = new Class[paramsc - 1];
            sepn = sep2;
            parami1 = 0;
            while (parami1 < paramsc) {
                // Each entry ends at the next backspace, so the final entry also needs a trailing
                // separator.
                endidx = spec.indexOf('\b', sepn + 1);
                if (parami1 < paramsc - 1) {
                    paramst[parami1] = ReflectionLinker3.resolveClass(Long.parseLong(spec.substring(sepn + 1, endidx), 36), 0L);
                } else {
                    returntype = ReflectionLinker3.resolveClass(Long.parseLong(spec.substring(sepn + 1, endidx), 36), 0L);
                }
                ++parami1;
                sepn = endidx;
            }
            cls = owner;
            // The first pass checks only declared methods of the owner and its superclasses up to
            // java.lang.Object, so a method declared on a class is found before any interface
            // method.
            while ( (m = ReflectionLinker3.findDeclaredMethod(cls, name, returntype, paramsc - 1, paramst)) == null) {
                if (cls.getName().equals("java.lang.Object")) break;
                if ((cls = cls.getSuperclass()) == null) {
                    ReflectionLinker3.resolveClass(205030378328803L, 0L);
                    break;
                }
            }
            if (m == null) {
                // The second pass walks the same chain again, this time searching every
                // superinterface of each class with findMethod.
                cls = owner;
                while (true) {
                    if ((cs2 = cls.getInterfaces()) != null) {
                        i2 = 0;
                        while (i2 < cs2.length) {
                            m = ReflectionLinker3.findMethod(cs2[i2], name, returntype, paramsc - 1, paramst);
                            if (m != null) {
                                ReflectionLinker3.cache[index] = m;
                                return m;
                            }
                            ++i2;
                        }
                    }
                    if (cls.getName().equals("java.lang.Object")) {
                        break;
                    }
                    if ((cls = cls.getSuperclass()) != null) continue;
                    cls = ReflectionLinker3.resolveClass(205030378328803L, 0L);
                }
            } else {
                ReflectionLinker3.cache[index] = m;
                return m;
            }
            // No match in either pass: the message lists owner, return type, name and the
            // parameter type names separated by commas.
            spec = new StringBuffer().append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returntype.getName()).append(' ').append(name).append('(').toString();
            i = 0;
            while (i < paramsc - 1) {
                spec = new StringBuffer().append(spec).append(paramst[i].getName()).toString();
                if (++i < paramsc - 1) {
                    spec = new StringBuffer().append(spec).append(", ").toString();
                }
            }
            spec = new StringBuffer().append(spec).append(')').toString();
            throw new RuntimeException(spec);
        }
        return (Method)obj;
    }

    /**
     * The first character of str selects the handle kind: four marker characters pick field
     * getter, setter, static getter or static setter, while for methods 'z' picks virtual, 'K'
     * static and any other character a special call with the declaring class as caller.
     */
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite site, String str, MethodType type, long l, long l2) {
        MethodHandle h;
        Class cls;
        String name;
        MethodType mt;
        char index = str.charAt(0);
        Field field = null;
        Method method = null;
        try {
            if (index == 'È' || index == 'm' || index == 's' || index == 'M') {
                field = ReflectionLinker3.resolveField(l, l2);
                cls = field.getDeclaringClass();
                name = field.getName();
                Class cls2 = field.getType();
                h = index == 'È' ? lookup.findGetter(cls, name, cls2) : index == 'm' ? lookup.findSetter(cls, name, cls2) : index == 's' ? lookup.findStaticGetter(cls, name, cls2) : lookup.findStaticSetter(cls, name, cls2);
            } else {
                method = ReflectionLinker3.resolveMethod(l, l2);
                cls = method.getDeclaringClass();
                name = method.getName();
                mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                h = index == 'z' ? lookup.findVirtual(cls, name, mt) : index == 'K' ? lookup.findStatic(cls, name, mt) : lookup.findSpecial(cls, name, mt, cls);
            }
            // Two ignored long parameters are added before the last two positions so the handle
            // accepts the id/seed pair the site passes last; for a site type of (Object,long,long)
            // they land at index 1.
            h = MethodHandles.dropArguments((MethodHandle)h, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
        }
        catch (Exception ex) {
            // The message names the member found so far, or " null " if resolution itself failed,
            // followed by the original exception.
            StringBuilder failure = new StringBuilder();
            failure.append(ex.getClass().getName()).append(" : ").append((Object)(field != null ? field.toString() : (method != null ? method.toString() : " null "))).append(" : ").append(ex.toString());
            throw new RuntimeException(failure.toString());
        }
        return h;
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String str, MethodType type, Object[] objects) throws Throwable {
        // The last two collected arguments are the boxed id and seed that select the member.
        MethodHandle h = ReflectionLinker3.makeHandle(lookup, site, str, type, (Long)objects[objects.length - 2], (Long)objects[objects.length - 1]);
        // After this, every later call on the site goes straight to the member without resolving
        // again.
        site.setTarget(MethodHandles.explicitCastArguments((MethodHandle)h, (MethodType)type));
        // This first call still spreads all collected arguments, id and seed included, into the
        // handle, since its dropped parameters absorb them.
        return h.asSpreader(Object[].class, objects.length).invoke(objects);
    }

    // Links a new call site to invokeLinked, which resolves and installs the real target on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String pure, MethodType factoryType) {
        MutableCallSite site = new MutableCallSite(factoryType);
        try {
            // The four leading arguments of invokeLinked are fixed here, and asCollector packs
            // whatever arguments the site receives into the Object[] it expects.
            MethodHandle target = MethodHandles.insertArguments(
                invokeHandle().asCollector(Object[].class, factoryType.parameterCount()),
                0, lookup, site, pure, factoryType);
            // The cast adapts the Object result and boxed arguments to the site's exact type,
            // which setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(target, factoryType));
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(
                new StringBuilder().append("").append(" : ").append(pure).append(" : ")
                    .append(factoryType.toString()).toString(), ex);
        }
    }

    // --- invokedynamic fronts ---
    private static int decodeSite(long callsiteId, long callsiteSeed) {
        // Cell 0 holds a call site built once on first use; a LinkageError raised while building
        // it is stored instead and rethrown by get on this and every later call.
        Linkage slot = Linkage.cells.get(0);
        if (slot == null) {
            try {
                slot = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                slot = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (long,long)int type that decodeType gives the site,
            // hence the int cast.
            return (int) ((CallSite) slot.get()).getTarget().invokeExact(callsiteId, callsiteSeed);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged through pass.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the static method of this class found by the given name and bootstrapType;
        // reflective failures are converted to the matching LinkageError and cached as well.
        Linkage slot = Linkage.cells.get(1);
        if (slot == null) {
            try {
                slot = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectionLinker3.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                slot = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                slot = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) slot.get();
    }
    private static MethodType bootstrapType() {
        // The usual bootstrap signature of lookup, name and requested type returning a CallSite,
        // which bootstrap matches.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType decodeType() {
        return MethodType.methodType(int.class, long.class, long.class);
    }
    private static MethodHandle invokeHandle() {
        // Cell 2 does the same for the method with invokeType, the target every bootstrapped site
        // forwards to.
        Linkage slot = Linkage.cells.get(2);
        if (slot == null) {
            try {
                slot = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectionLinker3.class,
                        "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                slot = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                slot = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) slot.get();
    }
    private static MethodType invokeType() {
        // Matches the parameter list and Object result of invokeLinked.
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Holds either a resolved value or the LinkageError from trying to resolve it, one per cell.
     */
    private static final class Linkage {

        /**
         * Three cells: 0 for the decode call site, 1 for the bootstrap handle and 2 for the invoke
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored; a thread that loses the race gets back
            // the winner's entry, so all callers share one outcome per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * A stored error is thrown again on each call rather than retrying resolution.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the requested type in arguments[2]; Errors pass through unchanged, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first is not a Lookup,
         * then passes its result through an identity handle of the class in arguments[2], which
         * checks or converts the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError and reuses a LinkageError cause
         * as is; the later checks override the IncompatibleClassChangeError default, and the new
         * error's cause is the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any Throwable without a throws declaration: T is inferred as RuntimeException at
         * the call and the cast is erased, so the object keeps its real type, while the
         * RuntimeException return type lets callers write throw pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
