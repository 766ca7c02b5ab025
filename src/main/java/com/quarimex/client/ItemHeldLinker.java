/*
 * Decides, on the client, whether the player's held item passes BlockFilter, after a feature-flag
 * gate and a boolean returned through a lazily linked call site. The helper methods turn a pair of
 * long keys into a slot shared by strings and cache, descramble that slot's text once, and resolve
 * the class, field or method it names by walking superclasses and interfaces, storing the result
 * back into cache. createHandle turns a resolved member into a method handle, and invokeLinked
 * installs it on a MutableCallSite so later calls skip resolution. Linkage keeps each lazily built
 * handle or call site, or the error from building it, in an atomic array where the first stored
 * result wins.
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
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Decrypts its string constants on first use and resolves the classes,
 * fields and methods it touches reflectively by name.
 */
@Environment(EnvType.CLIENT)
final class ItemHeldLinker {
    /**
     * Descrambled text per slot; null means prepareSlot has not yet produced text for that slot.
     */
    private static final String[] strings = new String[4];
    /**
     * Per slot, either the raw String still to be resolved or, after the first resolution, the
     * Class, Field or Method it names; the same index addresses strings.
     */
    private static final Object[] cache = new Object[4];

    /**
     * Checks whether the local player's main-hand stack passes the filter,
     * provided both feature flags are set.
     */
    static boolean isHoldingMatch(long seed, class_310 minecraftClient) {
        // Each callee receives its own XOR of the caller's seed, so FeatureFlags and BlockFilter
        // get different keys from one argument.
        long seed2 = seed ^ 0x7911fdb5050bL;
        long seed1 = seed ^ 0x6a175c97323fL;
        // The boolean comes from the call site cached in Linkage slot 0, built on first use by
        // siteCheck.
        boolean flagged = siteCheck(-6479887209320573210L, seed);
        FeatureFlags flags = FeatureFlags.get(seed1);
        boolean allowed = flags.enabled;
        // When flagged is false, both flags.enabled and flags.active must be true; when flagged is
        // true, only flags.enabled is checked.
        if (!flagged) {
            if (!allowed) {
                return false;
            }
            allowed = flags.active;
        }
        if (!allowed) {
            return false;
        }
        class_746 player = minecraftClient.field_1724;
        // A null player leads to false only on this branch, where seed is positive and flagged is
        // false.
        if (seed > 0L && !flagged) {
            if (player == null) {
                return false;
            }
            player = minecraftClient.field_1724;
        }
        return BlockFilter.matches(seed2, player.method_6047());
    }

    /**
     * Maps two keys to a slot index and, on first use, descrambles the String held in cache at
     * that slot into strings. The combined key is seed XOR (seed3 shifted left 48 OR seed3), so
     * with seed3 of 0 it is just seed. The slot is taken from the bits above bit 45 and must fall
     * in 0..3, or the array access throws.
     */
    private static int prepareSlot(long seed, long seed3) {
        long l2 = seed ^ (seed3 << 48 | seed3);
        int n = (int)(l2 >>> 46);
        // Slots that already have text are skipped, and so are slots whose cache entry is not a
        // String; either way the slot index is still returned.
        if (strings[n] == null) {
            var object = cache[n];
            if (object instanceof String) {
                // Six bits, 42 to 47, select an offset that is subtracted from each of the six XOR
                // values below.
                int n2 = (int)(l2 >>> 42 & 63L);
                int n3 = 0;
                byte by = (byte)0;
                switch (n2) {
                    case 0 -> n3 = 50;
                    case 2 -> n3 = 12;
                    case 4 -> n3 = 14;
                    case 6 -> n3 = 34;
                    case 8 -> n3 = 40;
                    case 10 -> n3 = 53;
                    case 12 -> n3 = 26;
                    case 14 -> n3 = 11;
                    case 16 -> n3 = 41;
                    case 18 -> n3 = 21;
                    case 20 -> n3 = 20;
                    case 22 -> n3 = 47;
                    case 24 -> n3 = 16;
                    case 26 -> n3 = 22;
                    case 28 -> n3 = 58;
                    case 30 -> n3 = 48;
                    case 32 -> n3 = 51;
                    case 34 -> n3 = 10;
                    case 36 -> n3 = 55;
                    case 38 -> n3 = 29;
                    case 40 -> n3 = 54;
                    case 42 -> n3 = 32;
                    case 44 -> n3 = 62;
                    case 46 -> n3 = 15;
                    case 48 -> n3 = 38;
                    case 50 -> n3 = 56;
                    case 52 -> n3 = 61;
                    case 54 -> n3 = 60;
                    case 56 -> n3 = 49;
                    case 58 -> n3 = 19;
                    case 60 -> n3 = 25;
                    case 62 -> n3 = 6;
                    case 1 -> n3 = 39;
                    case 3 -> n3 = 7;
                    case 5 -> n3 = 57;
                    case 7 -> n3 = 35;
                    case 9 -> n3 = 24;
                    case 11 -> n3 = 37;
                    case 13 -> n3 = 46;
                    case 15 -> n3 = 27;
                    case 17 -> n3 = 1;
                    case 19 -> n3 = 2;
                    case 21 -> n3 = 13;
                    case 23 -> n3 = 63;
                    case 25 -> n3 = 3;
                    case 27 -> n3 = 8;
                    case 29 -> n3 = 17;
                    case 31 -> n3 = 59;
                    case 33 -> n3 = 45;
                    case 35 -> n3 = 23;
                    case 37 -> n3 = 18;
                    case 39 -> n3 = 43;
                    case 41 -> n3 = 28;
                    case 43 -> n3 = 33;
                    case 45 -> n3 = 42;
                    case 47 -> n3 = 31;
                    case 49 -> n3 = 5;
                    case 51 -> n3 = 44;
                    case 53 -> n3 = 0;
                    case 55 -> n3 = 4;
                    case 57 -> n3 = 30;
                    case 59 -> n3 = 9;
                    case 61 -> n3 = 36;
                    default -> n3 = 52;
                }
                by = (byte)n3;
                var arrn = new int[6];
                for (int i = 0; i < arrn.length; ++i) {
                    // The six 7-bit values come from bits 35..41 down to bits 0..6. Subtraction
                    // wraps modulo 128: a raw value of 5 with an offset of 10 gives 123.
                    int n4 = (int)(l2 >>> 7 * (5 - i) & 127L);
                    if ((n4 -= by) < 0) {
                        n4 += 128;
                    }
                    arrn[i] = n4;
                }
                char[] arrc = ((String)object).toCharArray();
                // Characters are XORed cyclically with the six values. A zero value ends the loop,
                // so if the third value is zero, only the first two characters change and the rest
                // stay as stored.
                for (int i = 0; i < arrc.length; ++i) {
                    int i2 = arrn[i % arrn.length];
                    if (i2 == 0) break;
                    arrc[i] = (char)(arrc[i] ^ i2);
                }
                strings[n] = new String(arrc);
            }
        }
        return n;
    }

    static {
        // Slot 1 is filled in advance with the primitive boolean class and its text, so
        // prepareSlot skips it and resolveClass returns that class directly. Slots 0, 2 and 3 hold
        // String entries that are descrambled and resolved on first use.
        Object[] arrobject = ItemHeldLinker.cache;
        arrobject[0] = "";
        arrobject[1] = Boolean.TYPE;
        ItemHeldLinker.strings[1] = "java/lang/Boolean";
        arrobject[2] = "";
        arrobject[3] = "";
    }

    /**
     * Loads the class named by the slot's text on first use and caches the Class object, so later
     * calls return the cached object without loading again.
     */
    private static Class resolveClass(long seed, long seed2) {
        int n = ItemHeldLinker.prepareSlot(seed, seed2);
        Object obj = ItemHeldLinker.cache[n];
        Class clazz;
        try {
            if (obj instanceof String) {
                clazz = Class.forName(strings[n]);
                ItemHeldLinker.cache[n] = clazz;
                return clazz;
            }
        } catch (Exception exception) {
            // Only the failure's text is kept; the original exception is not attached as a cause.
            throw new RuntimeException(exception.toString());
        }
        clazz = (Class)obj;
        return clazz;
    }

    /**
     * Looks only at fields declared directly on the class. The type must be identical, so a field
     * of a subtype or supertype does not match. Returns null when nothing matches.
     */
    private static Field findField(Class class2, String string, Class class3) {
        Field[] arrfield;
        for (Field field : arrfield = class2.getDeclaredFields()) {
            if (!field.getName().equals(string) || field.getType() != class3) continue;
            return field;
        }
        return null;
    }

    /**
     * Searches depth first through the class and then each superinterface in declaration order;
     * the first match wins.
     */
    private static Field findFieldInInterfaces(Class class2, String string, Class class3) {
        Field field = ItemHeldLinker.findField(class2, string, class3);
        if (field != null) {
            return field;
        }
        Class[] arrclass = class2.getInterfaces();
        if (arrclass != null) {
            for (int i = 0; i < arrclass.length; ++i) {
                field = ItemHeldLinker.findFieldInInterfaces(arrclass[i], string, class3);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Resolves a field from slot text of three parts separated by char 8: the owner's key in base
     * 36, the field name, and the field type's key in base 36. Both keys go to resolveClass with a
     * second key of 0. The search checks each class in the superclass chain, then that class's
     * interfaces, and caches the first Field found.
     */
    private static Field resolveField(long seed, long seed2) {
        int n = ItemHeldLinker.prepareSlot(seed, seed2);
        Object obj = ItemHeldLinker.cache[n];
        if (obj instanceof String) {
            String string = strings[n];
            int n2 = string.indexOf(8);
            long l = Long.parseLong(string.substring(0, n2), 36);
            Class clazz = ItemHeldLinker.resolveClass(l, 0L);
            int n3 = n2 + 1;
            n2 = string.indexOf(8, n3);
            String string2 = string.substring(n3, n2);
            int n4 = n2 + 1;
            long l2 = Long.parseLong(string.substring(n4), 36);
            Class clazz2 = ItemHeldLinker.resolveClass(l2, 0L);
            Class class_ = clazz;
            do {
                Field field = ItemHeldLinker.findField(class_, string2, clazz2);
                if (field != null) {
                    ItemHeldLinker.cache[n] = field;
                    return field;
                }
                Class[] arrclass = class_.getInterfaces();
                if (arrclass != null) {
                    for (int i = 0; i < arrclass.length; ++i) {
                        field = ItemHeldLinker.findFieldInInterfaces(arrclass[i], string2, clazz2);
                        if (field == null) continue;
                        ItemHeldLinker.cache[n] = field;
                        return field;
                    }
                }
                // Reaching Object without a match ends the search with an exception naming the
                // owner, the type and the field name.
                if (class_.getName().equals("java.lang.Object")) {
                    var stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(clazz2.getName()).append(' ').append(string2);
                    throw new RuntimeException(stringBuffer.toString());
                }
                // When the chain ends without reaching Object, for example at an interface, the
                // search continues from a class resolved from a fixed key.
                if (null == (class_ = class_.getSuperclass())) {
                    class_ = ItemHeldLinker.resolveClass(153027591869681L, 0L);
                    continue;
                }
            } while (true);
        }
        return (Field)obj;
    }

    /**
     * Requires the same name, an identical return type, the same parameter count and identical
     * types at every parameter position; subtypes never match.
     */
    private static Method findMethod(Class class2, String string, Class class3, int n, Class[] arrclass) {
        Method[] arrmethod;
        for (Method method : arrmethod = class2.getDeclaredMethods()) {
            if (!method.getName().equals(string) || method.getReturnType() != class3) continue;
            Class[] arrclass2 = method.getParameterTypes();
            if (arrclass2.length != n) continue;
            boolean bl = true;
            for (int i = 0; i < n; ++i) {
                if (arrclass2[i] == arrclass[i]) continue;
                bl = false;
                break;
            }
            if (!bl) continue;
            return method;
        }
        return null;
    }

    /**
     * Checks the given type first, then recurses into each superinterface in order, returning the
     * first match.
     */
    private static Method findMethodInInterfaces(Class class2, String string, Class class3, int n, Class[] arrclass) {
        Method method = ItemHeldLinker.findMethod(class2, string, class3, n, arrclass);
        if (method != null) {
            return method;
        }
        Class[] arrclass2 = class2.getInterfaces();
        if (arrclass2 != null) {
            for (int i = 0; i < arrclass2.length; ++i) {
                method = ItemHeldLinker.findMethodInInterfaces(arrclass2[i], string, class3, n, arrclass);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * Resolves a method from slot text of owner key, name, and then one or more type keys, each
     * followed by char 8. The last type key is the return type and the earlier ones are the
     * parameters. The search first walks the superclass chain for declared methods, then walks the
     * chain again checking each class's interfaces, and caches the first match.
     */
    private static Method resolveMethod(long seed, long seed4) {
        int n = ItemHeldLinker.prepareSlot(seed, seed4);
        Object obj = ItemHeldLinker.cache[n];
        if (obj instanceof String) {
            Class returnType = null;
            String string = strings[n];
            int n2 = string.indexOf(8);
            long l = Long.parseLong(string.substring(0, n2), 36);
            Class clazz = ItemHeldLinker.resolveClass(l, 0L);
            int n3 = n2 + 1;
            n2 = string.indexOf(8, n3);
            String string2 = string.substring(n3, n2);
            int n4 = -1;
            int n5 = n2;
            // Counts the type keys. For two parameter keys and one return key, each terminated by
            // char 8, n4 ends at 3 and n6 at 2.
            do {
                ++n4;
            } while ((n5 = string.indexOf(8, ++n5)) > -1);
            int n6 = n4 - 1;
            var arrclass = new Class[n6];
            int n7 = n2 + 1;
            for (int i = 0; i < n4; ++i) {
                long l2;
                n2 = string.indexOf(8, n7);
                // returnType is overwritten on every pass, so after the loop it holds the last
                // key's class; only the first n6 classes go into arrclass.
                returnType = ItemHeldLinker.resolveClass(l2 = Long.parseLong(string.substring(n7, n2), 36), 0L);
                if (i < n6) {
                    arrclass[i] = returnType;
                }
                n7 = n2 + 1;
            }
            Class class_ = clazz;
            do {
                Method method = ItemHeldLinker.findMethod(class_, string2, returnType, n6, arrclass);
                if (method != null) {
                    ItemHeldLinker.cache[n] = method;
                    return method;
                }
                if (class_.getName().equals("java.lang.Object")) break;
                if (null == (class_ = class_.getSuperclass())) {
                    ItemHeldLinker.resolveClass(153027591869681L, 0L);
                    break;
                }
            } while (true);
            class_ = clazz;
            do {
                Class[] arrclass2;
                if ((arrclass2 = class_.getInterfaces()) != null) {
                    for (int i = 0; i < arrclass2.length; ++i) {
                        Method method = ItemHeldLinker.findMethodInInterfaces(arrclass2[i], string2, returnType, n6, arrclass);
                        if (method == null) continue;
                        ItemHeldLinker.cache[n] = method;
                        return method;
                    }
                }
                if (class_.getName().equals("java.lang.Object")) break;
                if (null == (class_ = class_.getSuperclass())) {
                    class_ = ItemHeldLinker.resolveClass(153027591869681L, 0L);
                }
            } while (true);
            // No match in either pass gives an exception listing owner, return type, name and
            // parameter types.
            var stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(string2).append('(');
            for (n7 = 0; n7 < n6; ++n7) {
                stringBuffer.append(arrclass[n7].getName());
                if (n7 + 1 < n6) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)obj;
    }

    /**
     * The first character of the call-site name selects the handle kind. 'P', 'é', 'Q' and 'y'
     * make an instance getter, instance setter, static getter and static setter for a field. For
     * methods, 'Ò' gives a virtual handle, 'F' a static handle, and any other character a special
     * handle with the declaring class as caller.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long seed, long seed2) {
        char c = string.charAt(0);
        MethodHandle methodHandle = null;
        Field field = null;
        Method method = null;
        try {
            if (c != 'P' && c != '\u00e9' && c != 'Q' && c != 'y') {
                method = ItemHeldLinker.resolveMethod(seed, seed2);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == '\u00d2') {
                    methodHandle = lookup.findVirtual(declaringClass, name, handleType);
                } else if (c == 'F') {
                    methodHandle = lookup.findStatic(declaringClass, name, handleType);
                } else {
                    methodHandle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            } else {
                field = ItemHeldLinker.resolveField(seed, seed2);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (c == 'P') {
                    methodHandle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (c == '\u00e9') {
                    methodHandle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (c == 'Q') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The call site's last two parameters are the two long keys, so two ignored long
            // parameters are added at the end to make the handle's arity match the site type.
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 2, Long.TYPE, Long.TYPE);
        } catch (Exception exception) {
            var stringBuilder = new StringBuilder();
            // The message names the resolved field or method when resolution got that far,
            // otherwise " null ".
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return methodHandle;
    }

    /**
     * Runs on the first call through a site. It reads the two keys from the trailing arguments,
     * builds the real handle, and retargets the site so later calls go straight to it. It then
     * invokes the handle once, with all collected arguments spread, to produce this call's result.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] arrobject) throws Throwable {
        long seed = (Long) arrobject[arrobject.length - 2];
        long seed2 = (Long) arrobject[arrobject.length - 1];
        MethodHandle methodHandle = ItemHeldLinker.createHandle(lookup, mutableCallSite, string, methodType, seed, seed2);
        mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        return (Object) methodHandle.asSpreader(Object[].class, arrobject.length).invoke(arrobject);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // The initial target collects all call arguments into an Object[] and passes them to
            // invokeLinked, with the lookup, the site itself, the name and the type bound in
            // front.
            MethodHandle methodHandle = MethodHandles.insertArguments(ItemHeldLinker.invokeHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
        return mutableCallSite;
    }

    /**
     * Holds one lazily built object or the LinkageError from building it. cells has three slots: 0
     * for the check call site, 1 for the bootstrap handle and 2 for the invokeLinked handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage, so a thread that loses the race
            // returns the winner's entry instead of its own.
            cells.compareAndSet(slot, (Linkage)null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }

        Object get() {
            // A stored error is thrown again on every call, so a failed link stays failed for the
            // slot.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Invokes a bootstrap handle and applies call-site checks. The result must be a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * Error, and anything else to IncompatibleClassChangeError, with the original cause or the
         * exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException reflection) {
            if (reflection.getCause() instanceof LinkageError) return (LinkageError) reflection.getCause();
            LinkageError result = new IncompatibleClassChangeError(reflection.getMessage());
            if (reflection instanceof IllegalAccessException) {
                result = new IllegalAccessError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(reflection.getMessage());
            }
            if (reflection instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(reflection.getMessage());
            }
            result.initCause(reflection.getCause() == null ? reflection : reflection.getCause());
            return result;
        }

        /**
         * Rethrows any throwable without a checked declaration. The return type lets callers write
         * throw pass(t), so the compiler sees a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    /**
     * Looks up, on first use, a static method of this class with the bootstrap signature and
     * stores it in slot 1; a failed lookup is stored and rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ItemHeldLinker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflection) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must stay boolean(long, long), because siteCheck calls the target with invokeExact and needs
     * that exact type.
     */
    private static MethodType checkType() {
        return MethodType.methodType(Boolean.TYPE, new Class<?>[]{Long.TYPE, Long.TYPE});
    }

    /**
     * On first use, builds the call site through the bootstrap handle and stores it in slot 0.
     * Each call then invokes the site's current target with both keys. The first invocation runs
     * invokeLinked, and later ones run the installed handle. Any throwable is rethrown unchanged.
     */
    private static boolean siteCheck(long first, long second) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(ItemHeldLinker.bootstrapHandle(), MethodHandles.lookup(), "", ItemHeldLinker.checkType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily looks up the static method with invokeType's signature and stores it, or the error,
     * in slot 2, the same way bootstrapHandle fills slot 1.
     */
    private static MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemHeldLinker.class, "", ItemHeldLinker.invokeType()), null);
            } catch (ReflectiveOperationException reflection) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflection));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches invokeLinked's parameters: lookup, call site, name, site type and the collected
     * argument array.
     */
    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }
}
