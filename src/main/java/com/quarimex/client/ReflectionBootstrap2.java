/*
 * Computes a speed-dependent multiplier for the client and links some of its calls at runtime
 * through method handles. computeSpeedFactor reads an EntityQuery and SpeedTracker.lastSpeed, and
 * uses the int that linkSite returns to decide whether to return the base value unscaled. linkSite
 * lazily builds one MutableCallSite through a cached bootstrap handle; on its first call the site
 * goes through invokeBootstrap, which resolves the target field or method, rebinds the site to a
 * direct handle and invokes it. decodeIndex fills the shared names table on first use, and
 * resolveClass, resolveField and resolveMethod replace String entries in constants with the loaded
 * reflective objects, so later lookups come from the cache.
 */
package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class ReflectionBootstrap2 {

   /**
    * Per-index cache shared by the resolve methods: a String entry marks an index not yet
    * resolved, and the first successful resolution replaces it with the loaded Class, Field or
    * Method.
    */
   private static final Object[] constants = new Object[4];
   
   /**
    * Decoded text per index, set by initTables or decodeIndex; resolveClass reads it as a class
    * name, while resolveField and resolveMethod split it on char 8 as a descriptor.
    */
   private static final String[] names = new String[4];

   /**
    * Returns query.baseValue, either unchanged, scaled by speed, multiplied by flagMultiplier, or
    * 0.0; the sign of key chooses which checks run, and a non-zero result from linkSite returns
    * the base value before any check.
    */
   static double computeSpeedFactor(long key, class_310 client) {
      // The EntityQuery is fetched under key XORed with a fixed mask, not under key itself.
      long queryKey = key ^ 0x775155C5C095L;
      int skipScaling = linkSite(6104865958083582838L, key);
      EntityQuery query = EntityQuery.get(queryKey);
      if (skipScaling != 0) {
         return query.baseValue;
      }
      // A non-positive base value gives 0.0; for non-negative keys a missing client.field_1724
      // also gives 0.0, while negative keys skip that null check and never read field_1724 below.
      if (query.baseValue <= 0.0 || key >= 0L && client.field_1724 == null) {
         return 0.0;
      }
      double speed = SpeedTracker.lastSpeed;
      double threshold = query.speedThreshold;
      // -1, 0 or 1; NaN counts as below the threshold
      int condition = speed > threshold ? 1 : (speed == threshold ? 0 : -1);
      // Only positive keys use the speed comparison directly: above the threshold the base scales
      // linearly, e.g. base 2, speed 3 and speedScale 0.5 give 2 × (1 + 1.5) = 5.0.
      if (key > 0L) {
         if (condition > 0) {
            return query.baseValue * (1.0 + SpeedTracker.lastSpeed * query.speedScale);
         }
         // At or below the threshold, method_5715 on field_1724 replaces the comparison;
         // field_1724 is non-null here because positive keys passed the null check above.
         condition = client.field_1724.method_5715() ? 1 : 0;
      }
      // For positive keys condition is now 0 or 1, but for other keys it is still the raw
      // comparison, so a speed below the threshold (-1) skips the flags and counts as set at the
      // return.
      if (condition == 0) {
         condition = query.primaryFlag ? 1 : 0;
         // Non-negative keys need both primaryFlag and secondaryFlag; a negative key needs only
         // primaryFlag.
         if (key >= 0L && condition != 0) {
            condition = query.secondaryFlag ? 1 : 0;
         }
      }
      // Any non-zero condition applies the multiplier, e.g. base 2 and flagMultiplier 1.5 give
      // 3.0, otherwise 2.0.
      return condition != 0 ? query.baseValue * query.flagMultiplier : query.baseValue;
   }

   /**
    * Maps key and seed to a table index and, the first time that index holds a String constant,
    * decodes the string into names[index]; callers then read the decoded text from names.
    */
   private static int decodeIndex(long key, long seed) {
      // The seed is copied into bits 48 and up as well as the low bits; with seed 0, as the nested
      // class lookups pass, mixed equals key.
      long mixed = key ^ (seed << 48 | seed);
      // The top 18 bits of mixed select the slot.
      int index = (int) (mixed >>> 46);
      // An index whose name is already set, or whose constant is no longer a String, returns at
      // once, so later calls reuse the first decoding.
      if (names[index] != null) {
         return index;
      } else {
         Object raw = constants[index];
         if (!(raw instanceof String)) {
            return index;
         } else {
            byte selected;
            // Bits 42 to 47 of mixed select a shift from this fixed 64-entry table; the stored
            // strings rely on the table as it is, so changing any entry changes what they decode
            // to.
            switch ((int) (mixed >>> 42 & 63L)) {
               case 0:
                  selected = 26;
                  break;
               case 1:
                  selected = 13;
                  break;
               case 2:
                  selected = 51;
                  break;
               case 3:
                  selected = 52;
                  break;
               case 4:
                  selected = 12;
                  break;
               case 5:
                  selected = 47;
                  break;
               case 6:
                  selected = 46;
                  break;
               case 7:
                  selected = 49;
                  break;
               case 8:
                  selected = 27;
                  break;
               case 9:
                  selected = 40;
                  break;
               case 10:
                  selected = 29;
                  break;
               case 11:
                  selected = 42;
                  break;
               case 12:
                  selected = 53;
                  break;
               case 13:
                  selected = 10;
                  break;
               case 14:
                  selected = 50;
                  break;
               case 15:
                  selected = 38;
                  break;
               case 16:
                  selected = 24;
                  break;
               case 17:
                  selected = 23;
                  break;
               case 18:
                  selected = 60;
                  break;
               case 19:
                  selected = 35;
                  break;
               case 20:
                  selected = 6;
                  break;
               case 21:
                  selected = 59;
                  break;
               case 22:
                  selected = 44;
                  break;
               case 23:
                  selected = 28;
                  break;
               case 24:
                  selected = 5;
                  break;
               case 25:
                  selected = 43;
                  break;
               case 26:
                  selected = 39;
                  break;
               case 27:
                  selected = 17;
                  break;
               case 28:
                  selected = 1;
                  break;
               case 29:
                  selected = 19;
                  break;
               case 30:
                  selected = 11;
                  break;
               case 31:
                  selected = 22;
                  break;
               case 32:
                  selected = 33;
                  break;
               case 33:
                  selected = 63;
                  break;
               case 34:
                  selected = 14;
                  break;
               case 35:
                  selected = 36;
                  break;
               case 36:
                  selected = 2;
                  break;
               case 37:
                  selected = 0;
                  break;
               case 38:
                  selected = 8;
                  break;
               case 39:
                  selected = 20;
                  break;
               case 40:
                  selected = 7;
                  break;
               case 41:
                  selected = 55;
                  break;
               case 42:
                  selected = 15;
                  break;
               case 43:
                  selected = 30;
                  break;
               case 44:
                  selected = 31;
                  break;
               case 45:
                  selected = 45;
                  break;
               case 46:
                  selected = 57;
                  break;
               case 47:
                  selected = 21;
                  break;
               case 48:
                  selected = 56;
                  break;
               case 49:
                  selected = 3;
                  break;
               case 50:
                  selected = 18;
                  break;
               case 51:
                  selected = 41;
                  break;
               case 52:
                  selected = 58;
                  break;
               case 53:
                  selected = 54;
                  break;
               case 54:
                  selected = 4;
                  break;
               case 55:
                  selected = 32;
                  break;
               case 56:
                  selected = 34;
                  break;
               case 57:
                  selected = 37;
                  break;
               case 58:
                  selected = 61;
                  break;
               case 59:
                  selected = 25;
                  break;
               case 60:
                  selected = 9;
                  break;
               case 61:
                  selected = 62;
                  break;
               case 62:
                  selected = 16;
                  break;
               default:
                  selected = 48;
            }

            byte shift = selected;
            int[] masks = new int[6];

            // Six 7-bit groups of mixed, highest first (bits 35 to 41 down to 0 to 6), each minus
            // the shift modulo 128, form the masks; e.g. a group of 10 with shift 26 gives 10 - 26
            // + 128 = 112.
            for (int i = 0; i < masks.length; i++) {
               int bits = (int) (mixed >>> 7 * (5 - i)) & 127;
               int mask = bits - shift;
               if (mask < 0) {
                  mask += 128;
               }

               masks[i] = mask;
            }

            char[] chars = ((String) raw).toCharArray();

            // Characters are XORed with the six masks in a repeating cycle; a zero mask stops
            // decoding there and leaves the rest of the string as stored.
            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            names[index] = new String(chars);
            return index;
         }
      }
   }

   /**
    * Index 1 is stored as the primitive int type with its name preset, so decodeIndex returns at
    * once and resolveClass returns it without loading; the other three slots start as Strings.
    */
   private static void initTables() {
      constants[0] = "";
      constants[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
   }

   static {
      // Fills the tables when the class initializes, so they are populated before any lookup.
      initTables();
   }

   /**
    * Returns the Class at the decoded index, loading it by its decoded name on first use and
    * caching it in constants; a failed load becomes a RuntimeException carrying only the exception
    * text.
    */
   private static Class resolveClass(long key, long seed) {
      int index = decodeIndex(key, seed);
      Object cached = constants[index];

      try {
         if (cached instanceof String) {
            Class loaded = Class.forName(names[index]);
            constants[index] = loaded;
            return loaded;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
   }

   /**
    * Linear search of the type's own declared fields for an exact name and an exact type, compared
    * by ==, so a subtype does not match; returns null when none matches.
    */
   private static Field findDeclaredField(Class type, String name, Class fieldType) {
      Field[] fields = type.getDeclaredFields();

      for (int i = 0; i < fields.length; i++) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == fieldType) {
            return field;
         }
      }

      return null;
   }

   /**
    * Checks the type itself, then recurses depth-first into its interfaces and returns the first
    * match; superclasses are not searched here, and resolveField walks those itself.
    */
   private static Field findField(Class type, String name, Class fieldType) {
      Field field = findDeclaredField(type, name, fieldType);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findField(interfaces[i], name, fieldType);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The descriptor holds an owner key, the field name and a field-type key separated by char 8;
    * each key is base-36 text that resolveClass resolves with seed 0.
    */
   private static Field resolveField(long key, long seed) {
      int index = decodeIndex(key, seed);
      Object cached = constants[index];
      if (cached instanceof String) {
         String descriptor = names[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         int start = separator + 1;
         separator = descriptor.indexOf(8, start);
         String fieldName = descriptor.substring(start, separator);
         start = separator + 1;
         Class fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36), 0L);
         Class current = owner;

         // Walks from the owner up through its superclasses, checking each class's declared fields
         // and then its interfaces, and caches the first hit in constants.
         while (true) {
            Field found = findDeclaredField(current, fieldName, fieldType);
            if (found != null) {
               constants[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  found = findField(interfaces[i], fieldName, fieldType);
                  if (found != null) {
                     constants[index] = found;
                     return found;
                  }
               }
            }

            // Reaching Object without a match throws, and the message names the original owner,
            // not the class searched last.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(fieldType.getName())
                  .append(' ')
                  .append(fieldName);
               throw new RuntimeException(message.toString());
            }

            // When the superclass is null, as for an interface owner, the walk continues from a
            // class resolved through a fixed key.
            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(150393010465964L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Matches the name, the exact return type and each parameter type by ==; paramCount must not
    * exceed paramTypes.length, which every caller here keeps by passing paramTypes.length.
    */
   private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method[] methods = type.getDeclaredMethods();

      for (int i = 0; i < methods.length; i++) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for (int j = 0; j < paramCount; j++) {
                  if (actualTypes[j] != paramTypes[j]) {
                     matches = false;
                     break;
                  }
               }

               if (matches) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * The descriptor holds an owner key, the method name, then one base-36 class key per parameter
    * and a last key for the return type, each key followed by char 8.
    */
   private static Method resolveMethod(long key, long seed) {
      int index = decodeIndex(key, seed);
      Object cached = constants[index];
      if (cached instanceof String) {
         String descriptor = names[index];
         int separator = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         int cursor = separator + 1;
         separator = descriptor.indexOf(8, cursor);
         String methodName = descriptor.substring(cursor, separator);
         cursor = separator;
         // Each type key ends with a separator, so the separators after the one ending the name
         // count the types; e.g. two parameters plus a return type give typeCount 3 and a
         // two-element parameter array.
         int typeCount = -1;

         do {
            typeCount++;
            cursor++;
         } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

         Class[] paramTypes = new Class[typeCount - 1];
         Class returnType = null;
         cursor = separator + 1;

         // Every key is resolved in order; the earlier ones fill paramTypes and the last one is
         // left in returnType.
         for (int i = 0; i < typeCount; i++) {
            separator = descriptor.indexOf(8, cursor);
            returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, separator), 36), 0L);
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            cursor = separator + 1;
         }

         Class current = owner;

         // First pass: declared methods of the owner and of each superclass up to Object, before
         // any interface is looked at, so a method declared in the class chain wins over one found
         // in an interface.
         while (true) {
            Method found = findDeclaredMethod(current, methodName, returnType, paramTypes.length, paramTypes);
            if (found != null) {
               constants[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            // If the chain ends before Object, the fixed-key class is resolved and cached, but
            // this pass still stops.
            if ((current = current.getSuperclass()) == null) {
               resolveClass(150393010465964L, 0L);
               break;
            }
         }

         // Second pass: the interfaces of the owner and of each superclass, searched depth-first
         // through findMethod.
         Class searched = owner;

         while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method match = findMethod(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                  if (match != null) {
                     constants[index] = match;
                     return match;
                  }
               }
            }

            // Only reaching Object in this pass throws; the message lists the owner, the return
            // type, the name and the parameter types.
            if (searched.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchMethodException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(returnType.getName())
                  .append(' ')
                  .append(methodName)
                  .append('(');

               for (int i = 0; i < paramTypes.length; i++) {
                  message.append(paramTypes[i].getName());
                  if (i + 1 < paramTypes.length) {
                     message.append(", ");
                  }
               }

               message.append(')');
               throw new RuntimeException(message.toString());
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(150393010465964L, 0L);
            }
         }
      } else {
         return (Method)cached;
      }
   }

   /**
    * The first character of the descriptor selects the handle kind: four codes give an instance or
    * static field getter or setter, 73 a virtual call, 71 a static call, and any other code a
    * special call on the owner.
    */
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key, long seed) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind == 209 || kind == 186 || kind == 240 || kind == 69) {
            field = resolveField(key, seed);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 209) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 186) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == 240) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key, seed);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 73) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == 71) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // The key and seed are assumed to be the last two parameters of the site type; they are
         // added back as ignored long parameters, so for linkSite's (long, long)int type they go
         // in at position 0.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Handles a site's first call: takes key and seed from the last two arguments, resolves the
    * real target, rebinds the site so later calls go straight to it, and then completes this call
    * by spreading args into the handle.
    */
   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) throws Throwable {
      int keyIndex = args.length - 2;
      long key = (Long)args[keyIndex];
      long seed = (Long)args[keyIndex + 1];
      MethodHandle handle = createHandle(lookup, site, descriptor, type, key, seed);
      // explicitCastArguments adapts the handle's exact types to the site type by casting, boxing
      // or unboxing as needed.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
   }

   /**
    * Builds a site whose first target collects every call argument into an Object[] and forwards
    * it, after lookup, site, descriptor and type, to the handle from collectorHandle, whose
    * signature invokeType describes.
    */
   private static CallSite bootstrapCallSite(Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = collectorHandle().asCollector(Object[].class, type.parameterCount());
         // Binds the first four arguments now, so the target takes only the call's own arguments.
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, descriptor, type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("").append(" : ").append(descriptor).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   /**
    * Builds the shared call site once and keeps it in cell 0, then invokes it with key and seed;
    * the int it returns is the one computeSpeedFactor tests.
    */
   private static int linkSite(long key, long seed) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A LinkageError while building the site is stored in cell 0, so this call and every
            // later one rethrows it from get.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, unwrapped, including checked exceptions.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up the bootstrap method once and caches the handle in cell 1; a
    * ReflectiveOperationException is turned into a LinkageError by failure and cached like any
    * other linkage error.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectionBootstrap2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Describes a bootstrap with the (Lookup, String, MethodType) CallSite signature, the same
    * shape as bootstrapCallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (long, long) int type that linkSite's call site must have.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   /**
    * Same caching as bootstrapHandle, but in cell 2 and for a method with the invokeType
    * signature.
    */
   private static MethodHandle collectorHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectionBootstrap2.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the parameters and return type of invokeBootstrap.
    */
   private static MethodType invokeType() {
      Class<?>[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a resolved value or the LinkageError raised while resolving it; each of the
    * three cells keeps at most one.
    */
   private static final class Linkage {
      /**
       * Cell 0 holds the call site, cell 1 the bootstrap handle and cell 2 the collector handle,
       * each filled on first use.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps whichever result was stored first, so threads racing to fill a cell
         // all get the same Linkage back.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link never retries.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      // rethrows any throwable unchecked, without wrapping it
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Declared to return RuntimeException only so callers can write throw pass(thrown); it
         // never returns normally.
         throw (T) thrown;
      }

      /**
       * Calls the bootstrap with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals arguments[2]; an Error passes through unchanged and any
       * other throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is Lookup, invokes it, and
       * passes the result through an identity handle for the class in arguments[2], which casts it
       * to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Turns a reflective failure into a LinkageError: a LinkageError cause is reused as is;
       * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
       * the matching Error, anything else to IncompatibleClassChangeError, with the original cause
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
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
         }

         return error;
      }
   }
}
