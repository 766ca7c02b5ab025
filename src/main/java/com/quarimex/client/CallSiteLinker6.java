package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CallSiteLinker6 {
   private static final String[] classNames = new String[4];
   private static final Object[] cachedValues = new Object[4];
   private static final long checksum = 0x68b506ab621cL ^ 0x68b506ab7194L;

   static boolean isStale(long now, long salt, Map.Entry<?, ?> entry) {
      int mode = selectMode(4100124235918579951L, salt);

      try {
         long elapsed = now - ((TimedTarget)entry.getValue()).getTicks();
         int comparison = elapsed < checksum ? -1 : (elapsed == checksum ? 0 : 1);
         if (mode == 0) {
            comparison = comparison > 0 ? 1 : 0;
         }

         return (comparison & 1) != 0;
      } catch (MatchException e) {
         throw e;
      }
   }

   // Decodes the table slot from the key pair and, on first use, unmasks the stored string.
   private static int decodeIndex(long key, long salt) {
      long mixed = key ^ (salt << 48 | salt);
      int index = (int)(mixed >>> 46);
      if (classNames[index] != null) {
         return index;
      } else if (!(cachedValues[index] instanceof String)) {
         return index;
      } else {
         int selector = (int)(mixed >>> 42 & 63L);
         int shift;
         switch (selector) {
            case 0:
               shift = 45;
               break;
            case 1:
               shift = 54;
               break;
            case 2:
               shift = 25;
               break;
            case 3:
               shift = 59;
               break;
            case 4:
               shift = 4;
               break;
            case 5:
               shift = 26;
               break;
            case 6:
               shift = 20;
               break;
            case 7:
               shift = 23;
               break;
            case 8:
               shift = 62;
               break;
            case 9:
               shift = 36;
               break;
            case 10:
               shift = 11;
               break;
            case 11:
               shift = 55;
               break;
            case 12:
               shift = 2;
               break;
            case 13:
               shift = 27;
               break;
            case 14:
               shift = 40;
               break;
            case 15:
               shift = 53;
               break;
            case 16:
               shift = 17;
               break;
            case 17:
               shift = 37;
               break;
            case 18:
               shift = 13;
               break;
            case 19:
               shift = 21;
               break;
            case 20:
               shift = 30;
               break;
            case 21:
               shift = 39;
               break;
            case 22:
               shift = 50;
               break;
            case 23:
               shift = 16;
               break;
            case 24:
               shift = 47;
               break;
            case 25:
               shift = 9;
               break;
            case 26:
               shift = 24;
               break;
            case 27:
               shift = 0;
               break;
            case 28:
               shift = 18;
               break;
            case 29:
               shift = 3;
               break;
            case 30:
               shift = 51;
               break;
            case 31:
               shift = 57;
               break;
            case 32:
               shift = 33;
               break;
            case 33:
               shift = 19;
               break;
            case 34:
               shift = 56;
               break;
            case 35:
               shift = 44;
               break;
            case 36:
               shift = 29;
               break;
            case 37:
               shift = 6;
               break;
            case 38:
               shift = 28;
               break;
            case 39:
               shift = 49;
               break;
            case 40:
               shift = 5;
               break;
            case 41:
               shift = 12;
               break;
            case 42:
               shift = 1;
               break;
            case 43:
               shift = 14;
               break;
            case 44:
               shift = 60;
               break;
            case 45:
               shift = 61;
               break;
            case 46:
               shift = 15;
               break;
            case 47:
               shift = 8;
               break;
            case 48:
               shift = 32;
               break;
            case 49:
               shift = 42;
               break;
            case 50:
               shift = 10;
               break;
            case 51:
               shift = 38;
               break;
            case 52:
               shift = 52;
               break;
            case 53:
               shift = 58;
               break;
            case 54:
               shift = 22;
               break;
            case 55:
               shift = 43;
               break;
            case 56:
               shift = 7;
               break;
            case 57:
               shift = 63;
               break;
            case 58:
               shift = 41;
               break;
            case 59:
               shift = 34;
               break;
            case 60:
               shift = 48;
               break;
            case 61:
               shift = 35;
               break;
            case 62:
               shift = 46;
               break;
            default:
               shift = 31;
         }

         int[] masks = new int[6];

         for (int i = 0; i < 6; i++) {
            int mask = (int)(mixed >>> 7 * (5 - i) & 127L) - shift;
            if (mask < 0) {
               mask += 128;
            }

            masks[i] = mask;
         }

         char[] chars = ((String)cachedValues[index]).toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ mask);
         }

         classNames[index] = new String(chars);
         return index;
      }
   }

   private static void initTables() {
      cachedValues[3] = "";
      cachedValues[2] = "";
      cachedValues[1] = int.class;
      classNames[1] = "java/lang/Integer";
      cachedValues[0] = "";
   }

   private static Class<?> resolveClass(long key, long salt) {
      Object target = null;
      int index = decodeIndex(key, salt);
      Object cached = cachedValues[index];

      try {
         if (cached instanceof String) {
            Class<?> resolved = Class.forName(classNames[index]);
            cachedValues[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class<?>)cached;
   }

   private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findField(Class<?> owner, String name, Class<?> type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findField(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key, long salt) {
      int index = decodeIndex(key, salt);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int start = descriptor.indexOf(8);
         long classKey = Long.parseLong(descriptor.substring(0, start), 36);
         Class owner = resolveClass(classKey, 0L);
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         start = nameEnd + 1;
         classKey = Long.parseLong(descriptor.substring(start), 36);
         Class type = resolveClass(classKey, 0L);
         Class current = owner;

         while (true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               cachedValues[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field inherited = findField(interfaces[i], name, type);
                  if (inherited != null) {
                     cachedValues[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(187504897064945L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
         throw new RuntimeException(message.toString());
      } else {
         return (Field)cached;
      }
   }

   private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == paramCount) {
               boolean matches = true;

               for (int i = 0; i < paramCount; i++) {
                  if (actualTypes[i] != paramTypes[i]) {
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

   private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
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

   private static Method resolveMethod(long key, long salt) {
      int index = decodeIndex(key, salt);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int start = descriptor.indexOf(8);
         long classKey = Long.parseLong(descriptor.substring(0, start), 36);
         Class owner = resolveClass(classKey, 0L);
         start++;
         int nameEnd = descriptor.indexOf(8, start);
         String name = descriptor.substring(start, nameEnd);
         int typeCount = -1;
         int separator = nameEnd;

         do {
            typeCount++;
            separator++;
         } while ((separator = descriptor.indexOf(8, separator)) > -1);

         // The last listed type is the return type, the others are the parameters.
         int paramCount = typeCount - 1;
         Class[] paramTypes = new Class[paramCount];
         Class returnType = null;
         start = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int end = descriptor.indexOf(8, start);
            classKey = Long.parseLong(descriptor.substring(start, end), 36);
            returnType = resolveClass(classKey, 0L);
            if (i < paramCount) {
               paramTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
            if (method != null) {
               cachedValues[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(187504897064945L, 0L);
            }
         }

         current = owner;

         while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                  if (method != null) {
                     cachedValues[index] = method;
                     return method;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(187504897064945L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         int i = 0;
         while (i < paramCount) {
            message.append(paramTypes[i].getName());
            if (++i < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key, long salt) {
      char op = kind.charAt(0);
      Object target = null;
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (op != 'G' && op != 200 && op != 165 && op != 65) {
            method = resolveMethod(key, salt);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 254) {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (op == 181) {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key, salt);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (op == 'G') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (op == 200) {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (op == 165) {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // The two trailing long arguments of the call site are the lookup keys and are not passed on.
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

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] arguments) throws Throwable {
      int keyIndex = arguments.length - 2;
      long key = (Long)arguments[keyIndex];
      long salt = (Long)arguments[++keyIndex];
      MethodHandle handle = createHandle(lookup, site, kind, type, key, salt);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
      return spreader.invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(String.valueOf(""))
            .append(" : ")
            .append(kind)
            .append(" : ")
            .append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   private static int selectMode(long key, long salt) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (int)site.getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker6.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeType() {
      return MethodType.methodType(int.class, new Class[]{long.class, long.class});
   }

   private static MethodHandle invokeBootstrapHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker6.class, "", invokeBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType invokeBootstrapType() {
      return MethodType.methodType(
         Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   static {
      initTables();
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
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError cause) {
            return cause;
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
