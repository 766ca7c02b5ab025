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
import net.minecraft.class_2596;
import net.minecraft.class_2743;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class ReflectiveLinker6 {
   private static final Object[] resolvedCache = new Object[4];
   private static final String[] decodedStrings = new String[4];

   static void handleVelocityPacket(class_2743 packet, byte keyHigh, long keyLow) {
      long key = (long)keyHigh << 56 | keyLow << 8 >>> 8;
      long stateKey = key ^ 0x74fb7e5ba961L;
      int stateKeyHigh = (int)(stateKey >>> 32);
      int stateKeyLow = (int)(stateKey << 32 >>> 32);
      long playerKey = key ^ 0x5d545feeaabeL;
      int playerKeyHigh = (int)(playerKey >>> 32);
      int playerKeyMid = (int)(playerKey << 32 >>> 48);
      int playerKeyLow = (int)(playerKey << 48 >>> 48);
      long stampKey = key ^ 0x6e6b1f291719L;
      long recordKey = key ^ 0x33d42ad0b38cL;
      int recordKeyHigh = (int)(recordKey >>> 32);
      int recordKeyMid = (int)(recordKey << 32 >>> 56);
      int recordKeyLow = (int)(recordKey << 40 >>> 40);
      int flag = callIndexSite(3204286243699820401L, key);
      class_638 world = class_310.method_1551().field_1687;
      if (world == null) {
         return;
      }

      long stamp = PacketClock.stamp(stampKey, (class_2596)packet);
      class_742 player = ClientRegistry.asPlayer(playerKeyHigh, playerKeyMid, world.method_8469(packet.method_11818()), playerKeyLow);
      if (flag == 0 && player == null) {
         return;
      }

      ClientRegistry.actorFor(stateKeyHigh, stateKeyLow, player)
         .recordVelocity(stamp, recordKeyHigh, (byte)recordKeyMid, recordKeyLow, packet.method_73085());
   }

   private static int resolveStringIndex(long key, long salt) {
      long mixed = key ^ (salt << 48 | salt);
      int index = (int)(mixed >>> 46);
      if (decodedStrings[index] != null) {
         return index;
      } else {
         Object cached = resolvedCache[index];
         if (!(cached instanceof String)) {
            return index;
         } else {
            int offset = 0;
            int shift;
            switch ((int)(mixed >>> 42 & 63L)) {
               case 0 -> shift = 16;
               case 1 -> shift = 7;
               case 2 -> shift = 27;
               case 3 -> shift = 42;
               case 4 -> shift = 35;
               case 5 -> shift = 60;
               case 6 -> shift = 25;
               case 7 -> shift = 11;
               case 8 -> shift = 51;
               case 9 -> shift = 21;
               case 10 -> shift = 37;
               case 11 -> shift = 40;
               case 12 -> shift = 12;
               case 13 -> shift = 63;
               case 14 -> shift = 8;
               case 15 -> shift = 36;
               case 16 -> shift = 62;
               case 17 -> shift = 53;
               case 18 -> shift = 29;
               case 19 -> shift = 52;
               case 20 -> shift = 44;
               case 21 -> shift = 38;
               case 22 -> shift = 2;
               case 23 -> shift = 13;
               case 24 -> shift = 47;
               case 25 -> shift = 6;
               case 26 -> shift = 39;
               case 27 -> shift = 45;
               case 28 -> shift = 43;
               case 29 -> shift = 50;
               case 30 -> shift = 18;
               case 31 -> shift = 59;
               case 32 -> shift = 5;
               case 33 -> shift = 54;
               case 34 -> shift = 4;
               case 35 -> shift = 0;
               case 36 -> shift = 14;
               case 37 -> shift = 41;
               case 38 -> shift = 56;
               case 39 -> shift = 3;
               case 40 -> shift = 48;
               case 41 -> shift = 55;
               case 42 -> shift = 57;
               case 43 -> shift = 10;
               case 44 -> shift = 24;
               case 45 -> shift = 28;
               case 46 -> shift = 34;
               case 47 -> shift = 30;
               case 48 -> shift = 26;
               case 49 -> shift = 58;
               case 50 -> shift = 15;
               case 51 -> shift = 33;
               case 52 -> shift = 61;
               case 53 -> shift = 31;
               case 54 -> shift = 49;
               case 55 -> shift = 20;
               case 56 -> shift = 17;
               case 57 -> shift = 22;
               case 58 -> shift = 32;
               case 59 -> shift = 9;
               case 60 -> shift = 23;
               case 61 -> shift = 46;
               case 62 -> shift = 1;
               default -> shift = 19;
            }

            int base = shift;
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int part = (int)(mixed >>> 7 * (5 - i) & 127L) - base;
               if (part < 0) {
                  part += 128;
               }

               masks[i] = part;
            }

            char[] chars = ((String)cached).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            decodedStrings[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initStringTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
   }

   private static Class resolveClass(long key, long salt) {
      Object pending = null;
      int index = resolveStringIndex(key, salt);
      Object cached = resolvedCache[index];

      try {
         return (Class)(!(cached instanceof String) ? cached : (Class)(
            resolvedCache[index] = Class.forName(decodedStrings[index])
         ));
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int count = fields.length;

      for (int i = 0; i < count; i++) {
         Field field = candidates[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field found = findFieldInHierarchy(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key, long salt) {
      int index = resolveStringIndex(key, salt);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         end++;
         Class type = resolveClass(Long.parseLong(descriptor.substring(end), 36), 0L);
         Class current = owner;

         while (true) {
            Field field = findField(current, name, type);
            if (field != null) {
               return (Field)(resolvedCache[index] = (Object)field);
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldInHierarchy(interfaces[i], name, type);
                  if (found != null) {
                     return (Field)(resolvedCache[index] = (Object)found);
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(187360170907434L, 0L);
            }
         }
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();
      Method[] candidates = methods;
      int count = methods.length;

      for (int i = 0; i < count; i++) {
         Method method = candidates[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               boolean matches = true;

               for (int j = 0; j < parameterCount; j++) {
                  if (actualTypes[j] != parameterTypes[j]) {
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

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key, long salt) {
      int index = resolveStringIndex(key, salt);
      Object cached = resolvedCache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      } else {
         String descriptor = decodedStrings[index];
         int start = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
         start++;
         int end = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, end);
         int typeCount = -1;
         int separator = end;

         do {
            typeCount++;
            separator++;
            separator = descriptor.indexOf(8, separator);
         } while (separator > -1);

         Class[] parameterTypes = new Class[typeCount - 1];
         Class returnType = null;
         end++;

         for (int i = 0; i < typeCount; i++) {
            separator = descriptor.indexOf(8, end);
            returnType = resolveClass(Long.parseLong(descriptor.substring(end, separator), 36), 0L);
            if (i < parameterTypes.length) {
               parameterTypes[i] = returnType;
            }

            end = separator + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findMethod(current, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               return (Method)(resolvedCache[index] = (Object)method);
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               resolveClass(187360170907434L, 0L);
               break;
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (found != null) {
                     return (Method)(resolvedCache[index] = (Object)found);
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(187360170907434L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(returnType.getName())
            .append(' ')
            .append(name)
            .append('(');

         for (int i = 0; i < parameterTypes.length; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      }
   }

   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String kind, MethodType type, long key, long salt) {
      char tag = kind.charAt(0);
      Object target = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (tag == 'J' || tag == 'B' || tag == 'v' || tag == 'X') {
            field = resolveField(key, salt);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == 'J') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == 'B') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == 'v') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(key, salt);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == 'í') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == 'R') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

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

   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) throws Throwable {
      int position = arguments.length - 2;
      long key = (Long)arguments[position];
      position++;
      long salt = (Long)arguments[position];
      MethodHandle handle = resolveHandle(lookup, site, kind, type, key, salt);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
   }

   private static CallSite bootstrapCallSite(Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type
               ),
               type
            )
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   private static int callIndexSite(long key, long salt) {
      ReflectiveLinker6.BootstrapLinkage linked = ReflectiveLinker6.BootstrapLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(
               0, ReflectiveLinker6.BootstrapLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", indexType()), null
            );
         } catch (LinkageError error) {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw ReflectiveLinker6.BootstrapLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      ReflectiveLinker6.BootstrapLinkage linked = ReflectiveLinker6.BootstrapLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(
               1, MethodHandles.lookup().findStatic(ReflectiveLinker6.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(1, null, ReflectiveLinker6.BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType indexType() {
      Class[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static MethodHandle invokeLinkedHandle() {
      ReflectiveLinker6.BootstrapLinkage linked = ReflectiveLinker6.BootstrapLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(
               2, MethodHandles.lookup().findStatic(ReflectiveLinker6.class, "", invokeLinkedType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(2, null, ReflectiveLinker6.BootstrapLinkage.failure(error));
         } catch (LinkageError error) {
            linked = ReflectiveLinker6.BootstrapLinkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeLinkedType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   static {
      initStringTables();
   }

   private static final class BootstrapLinkage {
      static final AtomicReferenceArray<ReflectiveLinker6.BootstrapLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      BootstrapLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ReflectiveLinker6.BootstrapLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ReflectiveLinker6.BootstrapLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
