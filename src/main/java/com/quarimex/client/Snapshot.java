/*
 * Computes length-weighted mean positions over a list of path samples and turns points into boxes
 * that extend by radius on two axes and by height upward from the point. averagePosition and
 * heaviestSample each first read an int guard through a lazily built MutableCallSite. On its first
 * call, that site runs linkCallSite, which resolves a field or method from an encoded descriptor
 * held in the shared cacheValues and decodedStrings tables, retargets the site and invokes the
 * result. Linkage caches each built object, or the LinkageError raised while building it, in a
 * fixed cell. The static initializer fills the tables before anything reaches decodeSlot.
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
import net.minecraft.class_238;
import net.minecraft.class_243;

/**
 * Fabric's environment annotation limits this type to the client side.
 */
@Environment(EnvType.CLIENT)
public record Snapshot(List<PathSampler> samples, double radius, double height) {

   /**
    * Per slot, holds either an encoded String still to be resolved or, once resolved, the Class,
    * Field or Method that replaced it; resolveClass, resolveField and resolveMethod perform that
    * replacement.
    */
   private static final Object[] cacheValues = new Object[4];
   /**
    * Decoded text per slot; a non-null entry tells decodeSlot that the slot needs no further
    * decoding.
    */
   private static final String[] decodedStrings = new String[4];


   static {
      // Must run before any guard lookup, since decodeSlot and the resolvers read both tables.
      initTables();
   }

   public static Snapshot of(class_243 center, double radius, double height) {
      return HoldSequenceFactory.createHoldSequence(center, radius, height);
   }

   /**
    * Weights each sample's point at t by that sample's length, so samples with lengths 1 and 3 at
    * x=0 and x=4 give x=(0*1+4*3)/4=3.
    */
   public class_243 averagePosition(double t) {
      // value obtained through a dynamically linked call site
      int guard = resolveSlotZero(7009209793302725623L, 112203476918597L);
      double sumX = 0.0;
      double sumY = 0.0;
      double sumZ = 0.0;
      double totalWeight = 0.0;

      // An empty list leaves totalWeight at zero and reaches samples.get(0), which throws
      // IndexOutOfBoundsException.
      for(PathSampler sample : this.samples) {
         class_243 point = sample.pointAt(t);
         // The first component of each point feeds sumX, the second sumY and the third sumZ, each
         // scaled by the same length.
         sumX += point.field_1352 * sample.length();
         sumY += point.field_1351 * sample.length();
         sumZ += point.field_1350 * sample.length();
         totalWeight += sample.length();
         // A nonzero guard ends the loop after the first sample, so the result is that sample's
         // point whenever its length is nonzero.
         if(guard != 0) {
            return new class_243(sumX / totalWeight, sumY / totalWeight, sumZ / totalWeight);
         }
      }

      // When all lengths are zero or their sum is negative, the first sample's point is returned
      // instead of dividing by a non-positive total.
      if(totalWeight <= 0.0) {
         return this.samples.get(0).pointAt(t);
      } else {
         return new class_243(sumX / totalWeight, sumY / totalWeight, sumZ / totalWeight);
      }
   }

   /**
    * Boxes a single sample's point at t, independent of the other samples and of the weighting.
    */
   public class_238 sampleBox(PathSampler assignment, double t) {
      return this.toBox(assignment.pointAt(t));
   }

   public class_238 averageBox(double t) {
      return this.toBox(this.averagePosition(t));
   }

   /**
    * With position (10, 64, 5), radius 0.5 and height 2, the box runs from (9.5, 64, 4.5) to
    * (10.5, 66, 5.5); height is added only above the point.
    */
   private class_238 toBox(class_243 position) {
      return new class_238(position.field_1352 - this.radius, position.field_1351, position.field_1350 - this.radius, position.field_1352 + this.radius, position.field_1351 + this.height, position.field_1350 + this.radius);
   }

   /**
    * Returns the sample with the greatest length; the strict comparison keeps the earliest of tied
    * samples, and an empty list throws on get(0).
    */
   public PathSampler heaviestSample() {
      int guard = resolveSlotOne(-7191242647194665343L, 74552274033715L);
      PathSampler best = this.samples.get(0);

      for(PathSampler sample : this.samples) {
         // A nonzero guard returns the first sample on the first pass, before any comparison is
         // made.
         if(guard != 0) {
            return sample;
         }

         if(sample.length() > best.length()) {
            best = sample;
         }
      }

      return best;
   }

   public double getRadius() {
      return this.radius;
   }

   // Derives a table slot from the two keys and decodes the slot's string once with an XOR key stream.
   private static int decodeSlot(long key, long mask) {
      // The mask is copied into the high and low bits before the XOR, and the top 18 bits of the
      // mix become the slot, which must fall below the four table entries.
      long mixed = key ^ (mask << 48 | mask);
      int slot = (int)(mixed >>> 46);
      // A slot decoded earlier returns at once, so each string is decoded at most once.
      if(decodedStrings[slot] != null) {
         return slot;
      } else {
         Object pending = cacheValues[slot];
         // Entries that are already resolved objects, such as the Class that initTables places in
         // slot 1, have nothing to decode.
         if(!(pending instanceof String)) {
            return slot;
         } else {
            int offset;
            // Bits 42 to 47 of the mix pick one of 64 fixed offsets that are subtracted from every
            // key value below.
            switch((int)(mixed >>> 42 & 63L)) {
            case 0:
               offset = 14;
               break;
            case 1:
               offset = 56;
               break;
            case 2:
               offset = 34;
               break;
            case 3:
               offset = 2;
               break;
            case 4:
               offset = 31;
               break;
            case 5:
               offset = 52;
               break;
            case 6:
               offset = 8;
               break;
            case 7:
               offset = 27;
               break;
            case 8:
               offset = 11;
               break;
            case 9:
               offset = 50;
               break;
            case 10:
               offset = 37;
               break;
            case 11:
               offset = 12;
               break;
            case 12:
               offset = 6;
               break;
            case 13:
               offset = 13;
               break;
            case 14:
               offset = 1;
               break;
            case 15:
               offset = 33;
               break;
            case 16:
               offset = 15;
               break;
            case 17:
               offset = 47;
               break;
            case 18:
               offset = 45;
               break;
            case 19:
               offset = 38;
               break;
            case 20:
               offset = 28;
               break;
            case 21:
               offset = 44;
               break;
            case 22:
               offset = 7;
               break;
            case 23:
               offset = 26;
               break;
            case 24:
               offset = 48;
               break;
            case 25:
               offset = 53;
               break;
            case 26:
               offset = 40;
               break;
            case 27:
               offset = 54;
               break;
            case 28:
               offset = 25;
               break;
            case 29:
               offset = 58;
               break;
            case 30:
               offset = 29;
               break;
            case 31:
               offset = 60;
               break;
            case 32:
               offset = 10;
               break;
            case 33:
               offset = 16;
               break;
            case 34:
               offset = 39;
               break;
            case 35:
               offset = 20;
               break;
            case 36:
               offset = 49;
               break;
            case 37:
               offset = 3;
               break;
            case 38:
               offset = 46;
               break;
            case 39:
               offset = 57;
               break;
            case 40:
               offset = 43;
               break;
            case 41:
               offset = 23;
               break;
            case 42:
               offset = 42;
               break;
            case 43:
               offset = 4;
               break;
            case 44:
               offset = 0;
               break;
            case 45:
               offset = 61;
               break;
            case 46:
               offset = 19;
               break;
            case 47:
               offset = 32;
               break;
            case 48:
               offset = 30;
               break;
            case 49:
               offset = 41;
               break;
            case 50:
               offset = 22;
               break;
            case 51:
               offset = 36;
               break;
            case 52:
               offset = 21;
               break;
            case 53:
               offset = 35;
               break;
            case 54:
               offset = 63;
               break;
            case 55:
               offset = 17;
               break;
            case 56:
               offset = 59;
               break;
            case 57:
               offset = 62;
               break;
            case 58:
               offset = 9;
               break;
            case 59:
               offset = 51;
               break;
            case 60:
               offset = 18;
               break;
            case 61:
               offset = 55;
               break;
            case 62:
               offset = 24;
               break;
            default:
               offset = 5;
            }

            int[] keys = new int[6];

            // Splits the low 42 bits into six 7-bit groups, high group first, and subtracts the
            // offset modulo 128; a group of 5 with offset 14 gives -9 + 128 = 119.
            for(int index = 0; index < 6; ++index) {
               int value = (int)(mixed >>> 7 * (5 - index) & 127L) - offset;
               if(value < 0) {
                  value += 128;
               }

               keys[index] = value;
            }

            char[] chars = ((String)pending).toCharArray();

            // The six key values repeat every six characters, and a zero key value stops decoding,
            // so the remaining characters stay as stored.
            for(int index = 0; index < chars.length; ++index) {
               int value = keys[index % keys.length];
               if(value == 0) {
                  break;
               }

               chars[index] ^= value;
            }

            // Storing the result makes later calls for this slot return before the switch.
            decodedStrings[slot] = new String(chars);
            return slot;
         }
      }
   }

   /**
    * Slot 1 is stored already resolved, with its decoded name preset, so decodeSlot returns early
    * for it and resolveClass returns the stored Class.
    */
   private static void initTables() {
      Object[] values = cacheValues;
      values[0] = "";
      values[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      values[2] = "";
      values[3] = "";
   }

   /**
    * Loads a class by its decoded name on first use and replaces the cached String with the Class;
    * a load failure is rethrown carrying only the exception's text, not its cause.
    */
   private static Class resolveClass(long key, long mask) {
      int slot = decodeSlot(key, mask);
      Object cached = cacheValues[slot];

      Class result;
      try {
         if(cached instanceof String) {
            result = Class.forName(decodedStrings[slot]);
            cacheValues[slot] = result;
            return result;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      result = (Class)cached;
      return result;
   }

   /**
    * Matches on both the exact name and the exact field type, returning the first such declared
    * field or null.
    */
   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int index = 0; index < fields.length; ++index) {
         if(fields[index].getName().equals(name) && fields[index].getType() == type) {
            return fields[index];
         }
      }

      return null;
   }

   /**
    * Searches superinterfaces depth-first in declaration order, not superclasses, and returns null
    * when nothing matches.
    */
   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               field = findField(interfaces[index], name, type);
               if(field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   /**
    * The decoded descriptor holds three parts split by a backspace character: the owner's class
    * key in base 36, the field name, then the type's class key in base 36, each key resolved with
    * a zero mask.
    */
   private static Field resolveField(long key, long mask) {
      int slot = decodeSlot(key, mask);
      Object cached = cacheValues[slot];
      if(cached instanceof String) {
         String descriptor = decodedStrings[slot];
         int separator = descriptor.indexOf('\b');
         // Radix 36 reads digits 0-9 and letters a-z, so "z" parses to 35 and "10" to 36.
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         int start = separator + 1;
         separator = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, separator);
         start = separator + 1;
         Class type = resolveClass(Long.parseLong(descriptor.substring(start), 36), 0L);
         Class current = owner;

         // Each step up the superclass chain checks the declared fields first and then that
         // class's interfaces, caching the first match in the slot.
         while(true) {
            Field field = findDeclaredField(current, name, type);
            if(field != null) {
               cacheValues[slot] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  field = findField(interfaces[index], name, type);
                  if(field != null) {
                     cacheValues[slot] = field;
                     return field;
                  }
               }
            }

            // Reaching Object without a match throws, naming the owner, the field type and the
            // field name.
            if(current.getName().equals("java.lang.Object")
            ) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();

            // getSuperclass returns null for interfaces and primitives; the walk then continues
            // from a class resolved from a fixed key.
            if(current == null) {
               current = resolveClass(148332719956500L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   /**
    * Requires the same name, the identical return type, the same parameter count and the identical
    * type at every position.
    */
   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for(int index = 0; index < methods.length; ++index) {
         if(methods[index].getName().equals(name) && methods[index].getReturnType() == returnType) {
            Class[] actualTypes = methods[index].getParameterTypes();
            if(actualTypes.length == parameterCount) {
               boolean matches = true;

               for(int position = 0; position < parameterCount; ++position) {
                  if(actualTypes[position] != parameterTypes[position]) {
                     matches = false;
                     break;
                  }
               }

               if(matches) {
                  return methods[index];
               }
            }
         }
      }

      return null;
   }

   /**
    * Mirrors findField: declared methods first, then superinterfaces depth-first, null when none
    * match.
    */
   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if(method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if(interfaces != null) {
            for(int index = 0; index < interfaces.length; ++index) {
               method = findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
               if(method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   /**
    * After the owner key and the name, the descriptor lists class keys that each end with a
    * backspace; the loop below counts them, and the last one is taken as the return type.
    */
   private static Method resolveMethod(long key, long mask) {
      int slot = decodeSlot(key, mask);
      Object cached = cacheValues[slot];
      if(cached instanceof String) {
         String descriptor = decodedStrings[slot];
         int separator = descriptor.indexOf('\b');
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         int start = separator + 1;
         int nameEnd = descriptor.indexOf('\b', start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         separator = nameEnd;

         // For "o\bm\ba\bb\bc\b" the count reaches three, since a separator follows each of a, b
         // and c, giving two parameters and return type c.
         do {
            ++typeCount;
            ++separator;
         } while((separator = descriptor.indexOf('\b', separator)) > -1);

         // the last listed type is the return type, the others are the parameters
         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         start = nameEnd + 1;

         for(int index = 0; index < typeCount; ++index) {
            separator = descriptor.indexOf('\b', start);
            // Every parsed type is assigned to returnType, so after the loop it holds the last
            // one, while only the earlier ones are copied into parameterTypes.
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, separator), 36), 0L);
            if(index < parameterCount) {
               parameterTypes[index] = returnType;
            }

            start = separator + 1;
         }

         Class current = owner;

         // The first pass checks only declared methods up the superclass chain, so a class's own
         // method is found before any interface method.
         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if(method != null) {
               cacheValues[slot] = method;
               return method;
            }

            if(current.getName().equals("java.lang.Object")
            ) {
               break;
            }

            current = current.getSuperclass();

            // A null superclass resolves a fixed class only for its caching side effect and ends
            // the first pass.
            if(current == null) {
               resolveClass(148332719956500L, 0L);
               break;
            }
         }

         // The second pass restarts at the owner and searches the interfaces of each class up the
         // chain.
         current = owner;

         while(true) {
            Class[] interfaces = current.getInterfaces();
            if(interfaces != null) {
               for(int index = 0; index < interfaces.length; ++index) {
                  Method method = findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                  if(method != null) {
                     cacheValues[slot] = method;
                     return method;
                  }
               }
            }

            if(current.getName().equals("java.lang.Object")
            ) {
               break;
            }

            current = current.getSuperclass();

            if(current == null) {
               current = resolveClass(148332719956500L, 0L);
            }
         }

         // The failure message lists the owner, return type, name and comma-separated parameter
         // types.
         StringBuffer message = (new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
         int index = 0;

         while(index < parameterCount) {
            message.append(parameterTypes[index].getName());
            ++index;
            if(index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   /**
    * The first character of kind selects the handle: four tags give an instance getter, an
    * instance setter, a static getter or a static setter for a resolved field; otherwise one tag
    * gives a virtual method, another a static one, and any other tag a special invocation with the
    * owner as caller.
    */
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key, long mask) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if(tag == 'Ñ'
               || tag == 'æ'
               || tag == 'Ï'
               || tag == 'ó') {
            field = resolveField(key, mask);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if(tag == 'Ñ') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if(tag == 'æ') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if(tag == 'Ï') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key, mask);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if(tag == 'ý') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if(tag == 'ª') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         // the two trailing long keys are not passed on to the target
         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
      } catch (Exception e) {
         // Names whichever member was resolved before the failure, or " null " when the failure
         // came before either was resolved.
         StringBuilder message = (new StringBuilder())
            .append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Runs only on the first call through a site: the last two arguments are the long keys, the
    * handle built from them becomes the site's target, and this first call is finished by invoking
    * that handle directly.
    */
   private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) {
      try {
         MethodHandle handle = createHandle(
            lookup, site, kind, type, ((Long)arguments[arguments.length - 2]).longValue(), ((Long)arguments[arguments.length - 1]).longValue()
         );
         // After retargeting, later calls go straight to the resolved member and no longer reach
         // this method.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         // Spreads the collected arguments back out; the handle discards the two trailing keys
         // itself.
         return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The initial target gathers every call argument into an Object[] and prepends lookup, site,
    * kind and type, so the first call lands in linkCallSite.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(
            MethodHandles.insertArguments(linkCallSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, kind, type}), type
         ));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   /**
    * The unchecked generic cast lets a checked Throwable pass through undeclared, and the
    * RuntimeException return type lets callers write throw in front of the call.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds this guard's call site; a LinkageError raised while building it is cached too,
    * so every later call rethrows that same error.
    */
   private static int resolveSlotZero(long key, long mask) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(
               0,
               Linkage.bootstrapSite(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  slotMethodType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target's type to be exactly (long, long) int, which the slot
         // method type supplies.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, mask);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle that both guard call sites share.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(
               1,
               MethodHandles.lookup().findStatic(Snapshot.class, "", bootstrapMethodType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // A reflective failure is converted into the matching LinkageError before being
            // cached.
            linked = Linkage.keep(1, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapMethodType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType slotMethodType() {
      return MethodType.methodType(int.class, new Class[]{long.class, long.class});
   }

   /**
    * Same steps as resolveSlotZero, but cell 2 gives this guard its own separate call site.
    */
   private static int resolveSlotOne(long key, long mask) {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(
               2,
               Linkage.bootstrapSite(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  slotMethodType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, mask);
      } catch (Throwable thrown) {
         throw Linkage.rethrow(thrown);
      }
   }

   /**
    * Cell 3 caches the handle that bootstrap wraps as each new site's first target.
    */
   private static MethodHandle linkCallSiteHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(
               3,
               MethodHandles.lookup().findStatic(Snapshot.class, "", linkCallSiteMethodType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(3, null, Linkage.toLinkageError(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkCallSiteMethodType() {
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   // Caches a linked value, or the error raised while linking it, per cell.
   private static final class Linkage {
      /**
       * Four cells: 0 and 2 hold the guards' call sites, 1 the bootstrap handle and 3 the linking
       * handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The first writer wins; a thread that loses the race discards its own result and returns
         // the stored one, so all callers share a single value per cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown on every call, never just once.
       */
      Object get() {
         if(error != null) {
            throw error;
         }

         return value;
      }

      /**
       * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
       * requested MethodType; Errors pass through and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap handle with at least two parameters whose first is a Lookup, then
       * casts its result to the class given in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // The identity handle casts the result, so a mismatched type throws
            // ClassCastException, which the catch below wraps in BootstrapMethodError.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause unchanged; otherwise it defaults to
       * IncompatibleClassChangeError, and the later checks override the earlier ones by exception
       * type.
       */
      static LinkageError toLinkageError(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         // Attaches the original cause when present, otherwise the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer helper, kept here for the guard lookups.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
