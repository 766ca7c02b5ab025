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

@Environment(EnvType.CLIENT)
final class CallSiteLinker14 {
   private static final Object[] cache = new Object[4];
   private static final String[] strings = new String[4];

   static {
      initTable();
   }

   // Wraps an angle into [-180, 180) while the linked guard value is zero.
   static double normalizeDegrees(char keyHigh, int keyMid, int keyLow, double degrees) {
      int guard = linkedDecode(8822205693753350484L, (long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48);
      degrees %= 360.0;

      if (guard != 0) {
         if (!(degrees >= 180.0)) {
            degrees += 360.0;
         }

         return degrees;
      }

      if (degrees >= 180.0) {
         degrees -= 360.0;
         if (keyHigh >= 0) {
            return degrees;
         }
      }

      if (degrees < -180.0) {
         degrees += 360.0;
      }

      return degrees;
   }

   // Decodes the table entry selected by the key on first use and returns its index.
   private static int decodeString(long key, long seed) {
      long mixed = key ^ (seed << 48 | seed);
      int index = (int)(mixed >>> 46);
      if (strings[index] == null && cache[index] instanceof String) {
         int value;
         switch ((int)(mixed >>> 42 & 63L)) {
            case 0:
               value = 35;
               break;
            case 1:
               value = 38;
               break;
            case 2:
               value = 30;
               break;
            case 3:
               value = 18;
               break;
            case 4:
               value = 0;
               break;
            case 5:
               value = 31;
               break;
            case 6:
               value = 50;
               break;
            case 7:
               value = 9;
               break;
            case 8:
               value = 60;
               break;
            case 9:
               value = 6;
               break;
            case 10:
               value = 56;
               break;
            case 11:
               value = 58;
               break;
            case 12:
               value = 46;
               break;
            case 13:
               value = 51;
               break;
            case 14:
               value = 52;
               break;
            case 15:
               value = 15;
               break;
            case 16:
               value = 47;
               break;
            case 17:
               value = 40;
               break;
            case 18:
               value = 8;
               break;
            case 19:
               value = 5;
               break;
            case 20:
               value = 62;
               break;
            case 21:
               value = 2;
               break;
            case 22:
               value = 24;
               break;
            case 23:
               value = 11;
               break;
            case 24:
               value = 20;
               break;
            case 25:
               value = 61;
               break;
            case 26:
               value = 48;
               break;
            case 27:
               value = 14;
               break;
            case 28:
               value = 23;
               break;
            case 29:
               value = 37;
               break;
            case 30:
               value = 42;
               break;
            case 31:
               value = 17;
               break;
            case 32:
               value = 28;
               break;
            case 33:
               value = 16;
               break;
            case 34:
               value = 22;
               break;
            case 35:
               value = 1;
               break;
            case 36:
               value = 44;
               break;
            case 37:
               value = 45;
               break;
            case 38:
               value = 59;
               break;
            case 39:
               value = 55;
               break;
            case 40:
               value = 33;
               break;
            case 41:
               value = 54;
               break;
            case 42:
               value = 27;
               break;
            case 43:
               value = 12;
               break;
            case 44:
               value = 63;
               break;
            case 45:
               value = 43;
               break;
            case 46:
               value = 34;
               break;
            case 47:
               value = 32;
               break;
            case 48:
               value = 53;
               break;
            case 49:
               value = 39;
               break;
            case 50:
               value = 13;
               break;
            case 51:
               value = 7;
               break;
            case 52:
               value = 21;
               break;
            case 53:
               value = 57;
               break;
            case 54:
               value = 19;
               break;
            case 55:
               value = 41;
               break;
            case 56:
               value = 26;
               break;
            case 57:
               value = 10;
               break;
            case 58:
               value = 3;
               break;
            case 59:
               value = 36;
               break;
            case 60:
               value = 4;
               break;
            case 61:
               value = 25;
               break;
            case 62:
               value = 29;
               break;
            default:
               value = 49;
         }

         int offset = value;
         int[] masks = new int[6];

         for (int i = 0; i < 6; i++) {
            value = (int)(mixed >>> 7 * (5 - i) & 127L) - offset;
            if (value < 0) {
               value += 128;
            }

            masks[i] = value;
         }

         char[] chars = ((String)cache[index]).toCharArray();

         for (int i = 0; i < chars.length; i++) {
            value = masks[i % masks.length];
            if (value == 0) {
               break;
            }

            chars[i] ^= value;
         }

         strings[index] = new String(chars);
      }

      return index;
   }

   private static void initTable() {
      Object[] table = cache;
      table[0] = "";
      table[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
   }

   private static Class resolveClass(long key, long seed) {
      int index = decodeString(key, seed);
      Object entry = cache[index];

      try {
         if (entry instanceof String) {
            Class resolved = Class.forName(strings[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)entry;
   }

   private static Field findField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldDeep(Class<?> owner, String name, Class<?> type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldDeep(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key, long seed) {
      int index = decodeString(key, seed);
      Object entry = cache[index];
      if (entry instanceof String) {
         String descriptor = strings[index];
         int separator = descriptor.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         String name = descriptor.substring(++separator, descriptor.indexOf(8, separator));
         Class<?> type = resolveClass(Long.parseLong(descriptor.substring(descriptor.indexOf(8, separator) + 1), 36), 0L);
         Class<?> current = owner;
         Field field = null;

         while (true) {
            field = findField(current, name, type);
            if (field != null) {
               cache[index] = field;
               break;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findFieldDeep(interfaces[i], name, type);
                  if (field != null) {
                     cache[index] = field;
                     break;
                  }
               }

               if (field != null) {
                  break;
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(156588739141436L, 0L);
            }
         }

         return field;
      } else {
         return (Field)entry;
      }
   }

   private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length != parameterCount) {
               continue;
            }

            int i = 0;

            while (true) {
               if (i >= parameterCount) {
                  return method;
               }

               if (declared[i] != parameterTypes[i]) {
                  break;
               }

               i++;
            }
         }
      }

      return null;
   }

   private static Method findMethodDeep(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
      Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      } else {
         Class<?>[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key, long seed) {
      int index = decodeString(key, seed);
      Object entry = cache[index];
      if (!(entry instanceof String)) {
         return (Method)entry;
      } else {
         String descriptor = strings[index];
         int separator = descriptor.indexOf(8);
         Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
         String name = descriptor.substring(++separator, descriptor.indexOf(8, separator));
         int typeCount = -1;
         int position = descriptor.indexOf(8, separator);

         do {
            typeCount++;
            position++;
         } while ((position = descriptor.indexOf(8, position)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class<?> returnType = null;
         int start = descriptor.indexOf(8, separator) + 1;

         // The last listed type is the return type; the ones before it are the parameters.
         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class<?> current = owner;
         Method method = null;

         while (true) {
            method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cache[index] = method;
               break;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(156588739141436L, 0L);
               break;
            }
         }

         if (method != null) {
            return method;
         } else {
            current = owner;
            method = null;

            while (true) {
               Class[] interfaces = current.getInterfaces();
               if (interfaces != null) {
                  for (int i = 0; i < interfaces.length; i++) {
                     method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                     if (method != null) {
                        cache[index] = method;
                        break;
                     }
                  }

                  if (method != null) {
                     break;
                  }
               }

               if (current.getName().equals("java.lang.Object")) {
                  StringBuffer message = new StringBuffer();
                  message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

                  for (int i = 0; i < parameterCount; i++) {
                     message.append(parameterTypes[i].getName());
                     if (i + 1 < parameterCount) {
                        message.append(", ");
                     }
                  }

                  message.append(')');
                  throw new RuntimeException(message.toString());
               }

               current = current.getSuperclass();
               if (current == null) {
                  current = resolveClass(156588739141436L, 0L);
               }
            }

            return method;
         }
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key, long seed) {
      char kindChar = kind.charAt(0);
      MethodHandle handle = null;
      Field field = null;
      Method method = null;

      try {
         if (kindChar != 245 && kindChar != 255 && kindChar != 220 && kindChar != 238) {
            method = resolveMethod(key, seed);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kindChar == 111) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kindChar == 66) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key, seed);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kindChar == 245) {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kindChar == 255) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kindChar == 220) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) throws Throwable {
      long key = (Long)arguments[arguments.length - 2];
      long seed = (Long)arguments[arguments.length - 1];
      MethodHandle handle = createHandle(lookup, site, kind, type, key, seed);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
         target = MethodHandles.insertArguments(target, 0, lookup, site, kind, type);
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + kind + " : " + type.toString(), e);
      }
   }

   private static int linkedDecode(long key, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         Object site = null;

         try {
            site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType());
            linked = Linkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         Object handle = null;

         try {
            handle = MethodHandles.lookup().findStatic(CallSiteLinker14.class, "", bootstrapType());
            linked = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType callSiteType() {
      return MethodType.methodType(Integer.TYPE, Long.TYPE, Long.TYPE);
   }

   private static MethodHandle invokeBootstrapHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         Object handle = null;

         try {
            handle = MethodHandles.lookup()
               .findStatic(
                  CallSiteLinker14.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class)
               );
            linked = Linkage.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

         error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
