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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
final class SymbolResolver2 {
   private static final String prefix;
   private static final long[] keys;
   private static final Integer[] cache;
   private static final Object[] resolved = new Object[4];
   private static final String[] names = new String[4];

   // Decodes the prefix string and the packed key table.
   static {
      try {
         initTables();
         char[] chars = "".toCharArray();
         int length = chars.length;
         int i = 0;

         do {
            int xorKey;
            switch (i % 7) {
               case 0:
                  xorKey = 68;
                  break;
               case 1:
                  xorKey = 124;
                  break;
               case 2:
                  xorKey = 14;
                  break;
               case 3:
                  xorKey = 100;
                  break;
               case 4:
                  xorKey = 76;
                  break;
               case 5:
                  xorKey = 90;
                  break;
               default:
                  xorKey = 98;
            }

            chars[i] ^= (char)xorKey;
            i++;
         } while (i < length);

         prefix = new String(chars).intern();
         long seed = 72902258050167L;
         long[] decodedKeys = new long[2];
         int keyIndex = 0;
         String packed = "";
         int packedLength = packed.length();
         int offset = 0;

         do {
            int begin = offset;
            offset += 8;
            byte[] bytes = packed.substring(begin, offset).getBytes("ISO-8859-1");
            decodedKeys[keyIndex++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                  | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                  | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seed;
         } while (offset < packedLength);

         keys = decodedKeys;
         cache = new Integer[2];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private SymbolResolver2() {
   }

   static List listNearbyPlayers(class_310 world, class_742 player, long key) {
      return DebugLines.collectDebugLines(world, key ^ 0x6c12e540f030L, player);
   }

   static String getDisplayName(Pixel block, long key) {
      return DynamicLinker11.buildString(block, key ^ 0x2439c61fbd2aL);
   }

   static class_2561 formatLabel(String base, String label, long key) {
      String padded = invokeSite(5812984757543260161L, key) != 0 || base.length() < decodeInt(21123, 0x2e030ccc489bd033L ^ key) ? base + " ".repeat(decodeInt(20125, 0x62ffc2141fc14c2cL ^ key) - base.length()) : base;
      return class_2561.method_43470(prefix + padded)
         .method_27692(class_124.field_1063)
         .method_10852(class_2561.method_43470(label).method_27692(class_124.field_1080));
   }

   private static int decodeInt(int index, long keySeed) {
      int i = index ^ (int)(keySeed & 32767L) ^ 21019;
      if (cache[i] == null) {
         cache[i] = (int)(keys[i] ^ keySeed);
      }

      return cache[i].intValue();
   }

   private static int decodeString(long keySeed, long tagSeed) {
      long keySeed2 = keySeed ^ (tagSeed << 48 | tagSeed);
      int index = (int)(keySeed2 >>> 46);
      if (names[index] != null) {
         return index;
      } else if (!(resolved[index] instanceof String)) {
         return index;
      } else {
         int mask = (int)(keySeed2 >>> 42 & 63L);
         switch (mask) {
            case 0:
               mask = 1;
               break;
            case 1:
               mask = 18;
               break;
            case 2:
               mask = 6;
               break;
            case 3:
               mask = 11;
               break;
            case 4:
               mask = 44;
               break;
            case 5:
               mask = 31;
               break;
            case 6:
               mask = 45;
               break;
            case 7:
               mask = 62;
               break;
            case 8:
               mask = 23;
               break;
            case 9:
               mask = 35;
               break;
            case 10:
               mask = 0;
               break;
            case 11:
               mask = 63;
               break;
            case 12:
               mask = 19;
               break;
            case 13:
               mask = 38;
               break;
            case 14:
               mask = 32;
               break;
            case 15:
               mask = 58;
               break;
            case 16:
               mask = 59;
               break;
            case 17:
               mask = 41;
               break;
            case 18:
               mask = 47;
               break;
            case 19:
               mask = 40;
               break;
            case 20:
               mask = 21;
               break;
            case 21:
               mask = 10;
               break;
            case 22:
               mask = 37;
               break;
            case 23:
               mask = 42;
               break;
            case 24:
               mask = 50;
               break;
            case 25:
               mask = 7;
               break;
            case 26:
               mask = 24;
               break;
            case 27:
               mask = 39;
               break;
            case 28:
               mask = 29;
               break;
            case 29:
               mask = 60;
               break;
            case 30:
               mask = 14;
               break;
            case 31:
               mask = 4;
               break;
            case 32:
               mask = 36;
               break;
            case 33:
               mask = 30;
               break;
            case 34:
               mask = 15;
               break;
            case 35:
               mask = 2;
               break;
            case 36:
               mask = 46;
               break;
            case 37:
               mask = 13;
               break;
            case 38:
               mask = 20;
               break;
            case 39:
               mask = 56;
               break;
            case 40:
               mask = 57;
               break;
            case 41:
               mask = 17;
               break;
            case 42:
               mask = 61;
               break;
            case 43:
               mask = 48;
               break;
            case 44:
               mask = 26;
               break;
            case 45:
               mask = 54;
               break;
            case 46:
               mask = 52;
               break;
            case 47:
               mask = 3;
               break;
            case 48:
               mask = 33;
               break;
            case 49:
               mask = 55;
               break;
            case 50:
               mask = 27;
               break;
            case 51:
               mask = 8;
               break;
            case 52:
               mask = 53;
               break;
            case 53:
               mask = 5;
               break;
            case 54:
               mask = 28;
               break;
            case 55:
               mask = 25;
               break;
            case 56:
               mask = 22;
               break;
            case 57:
               mask = 12;
               break;
            case 58:
               mask = 16;
               break;
            case 59:
               mask = 51;
               break;
            case 60:
               mask = 9;
               break;
            case 61:
               mask = 43;
               break;
            case 62:
               mask = 34;
               break;
            default:
               mask = 49;
         }

         int[] byteMask = new int[6];

         for (int i = 0; i < 6; i++) {
            int off = (int)(keySeed2 >>> 7 * (5 - i) & 127L);
            int decoded = off - mask;
            if (decoded < 0) {
               decoded += 128;
            }

            byteMask[i] = decoded;
         }

         String str = (String)resolved[index];
         char[] chars = str.toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int mk = byteMask[i % byteMask.length];
            if (mk == 0) {
               break;
            }

            chars[i] ^= (char)mk;
         }

         names[index] = new String(chars);
         return index;
      }
   }

   private static void initTables() {
      resolved[0] = "";
      resolved[1] = int.class;
      names[1] = "java/lang/Integer";
      resolved[2] = "";
      resolved[3] = "";
   }

   private static Class resolveClass(long keySeed, long tagSeed) {
      Class cls;
      int index = decodeString(keySeed, tagSeed);

      try {
         if (resolved[index] instanceof String) {
            cls = Class.forName(names[index]);
            resolved[index] = cls;
            return cls;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      cls = (Class)resolved[index];
      return cls;
   }

   private static Field findDeclaredField(Class cls, String name, Class type) {
      for (Field field : cls.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class cls, String name, Class type) {
      Field field = findDeclaredField(cls, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Class superIntf = interfaces[i];
               field = findFieldInHierarchy(superIntf, name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long keySeed, long tagSeed) {
      int index = decodeString(keySeed, tagSeed);
      if (resolved[index] instanceof String) {
         String desc = names[index];
         int start = 0;
         int end = desc.indexOf('\b');
         String mangledClass = desc.substring(start, end);
         Class cls = resolveClass(Long.parseLong(mangledClass, 36), 0L);
         start = end + 1;
         end = desc.indexOf('\b', start);
         String mangledName = desc.substring(start, end);
         String name = mangledName;
         start = end + 1;
         String mangledType = desc.substring(start);
         Class type = resolveClass(Long.parseLong(mangledType, 36), 0L);
         Class current = cls;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolved[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; j++) {
                  Class superIntf = interfaces[j];
                  field = findFieldInHierarchy(superIntf, name, type);
                  if (field != null) {
                     resolved[index] = field;
                     return field;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(178739387934695L, 0L);
            }
         }
      } else {
         return (Field)resolved[index];
      }
   }

   private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
      for (Method method : cls.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] types = method.getParameterTypes();
            if (types.length == paramCount) {
               boolean match = true;

               for (int j = 0; j < paramCount; j++) {
                  if (types[j] != paramTypes[j]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Class superIntf = interfaces[i];
               method = findMethodInHierarchy(superIntf, name, returnType, paramCount, paramTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long keySeed, long tagSeed) {
      int index = decodeString(keySeed, tagSeed);
      if (resolved[index] instanceof String) {
         String desc = names[index];
         int start = 0;
         int end = desc.indexOf('\b');
         String mangledClass = desc.substring(start, end);
         Class cls = resolveClass(Long.parseLong(mangledClass, 36), 0L);
         start = end + 1;
         end = desc.indexOf('\b', start);
         String mangledName = desc.substring(start, end);
         String name = mangledName;

         // Counts the type entries after the name; the last one is the return type.
         int count = -1;
         int next = end;
         do {
            count++;
            next++;
         } while ((next = desc.indexOf('\b', next)) > -1);

         Class[] paramTypes = new Class[count - 1];
         Class returnType = null;
         start = end + 1;

         for (int i = 0; i < count; i++) {
            end = desc.indexOf('\b', start);
            String mangledType = desc.substring(start, end);
            returnType = resolveClass(Long.parseLong(mangledType, 36), 0L);
            if (i < paramTypes.length) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = cls;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramTypes.length, paramTypes);
            if (method != null) {
               resolved[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(178739387934695L, 0L);
               break;
            }
         }

         current = cls;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int j = 0; j < interfaces.length; j++) {
                  Class superIntf = interfaces[j];
                  Method method = findMethodInHierarchy(superIntf, name, returnType, paramTypes.length, paramTypes);
                  if (method != null) {
                     resolved[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for (int j = 0; j < paramTypes.length; j++) {
                  sb.append(paramTypes[j].getName());
                  if (j + 1 < paramTypes.length) {
                     sb.append(", ");
                  }
               }

               sb.append(')');
               throw new RuntimeException(sb.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(178739387934695L, 0L);
            }
         }
      } else {
         return (Method)resolved[index];
      }
   }

   private static MethodHandle createMethodHandle(Lookup lookup, MutableCallSite callSite, String location, MethodType type, long keySeed, long tagSeed) {
      int invokeType = location.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (invokeType != 113 && invokeType != 217 && invokeType != 204 && invokeType != 240) {
            method = resolveMethod(keySeed, tagSeed);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            Class returnType = method.getReturnType();
            Class[] paramTypes = method.getParameterTypes();
            MethodType methodType = MethodType.methodType(returnType, paramTypes);
            if (invokeType == 223) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (invokeType == 202) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(keySeed, tagSeed);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class returnType = field.getType();
            if (invokeType == 113) {
               handle = lookup.findGetter(owner, name, returnType);
            } else if (invokeType == 217) {
               handle = lookup.findSetter(owner, name, returnType);
            } else if (invokeType == 204) {
               handle = lookup.findStaticGetter(owner, name, returnType);
            } else {
               handle = lookup.findStaticSetter(owner, name, returnType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{long.class, long.class});
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object linkCallSite(Lookup lookup, MutableCallSite callSite, String location, MethodType type, Object[] args) {
      try {
         int argIndex = args.length - 2;
         long keySeed = (long)args[argIndex];
         long tagSeed = (long)args[argIndex + 1];
         MethodHandle handle = createMethodHandle(lookup, callSite, location, type, keySeed, tagSeed);
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static CallSite bootstrap(Lookup lookup, String location, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         MethodHandle arrayInvoker = invokeHandle();
         MethodHandle generic = MethodHandles.insertArguments(arrayInvoker.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, location, type);
         callSite.setTarget(MethodHandles.explicitCastArguments(generic, type));
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + location + " : " + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   private static int invokeSite(long index, long key) {
      Object linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", linkIntType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SymbolResolver2.class, "", bootstrapType()), null);
         } catch (NoSuchMethodException | IllegalAccessException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType linkIntType() {
      Class[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static MethodHandle invokeHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(SymbolResolver2.class, "", invokeType()), null);
         } catch (NoSuchMethodException | IllegalAccessException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class Linkage {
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
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object makeSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

      static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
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
