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
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2583;
import net.minecraft.class_5251;

@Environment(EnvType.CLIENT)
final class StyledTextLinker {
   private static final Object[] cachedValues;
   private static final String[] decodedStrings;

   static {
      cachedValues = new Object[4];
      decodedStrings = new String[4];
      initTables();
   }

   static Optional appendStyled(StringBuilder output, long seed, class_2583 style, String text) {
      StringBuilder sb = output;
      long seed1 = seed ^ 0x73540730d765L;
      int state = decodeIndex(7770902420881652765L, seed);

      try {
         if (state != 0) {
            return Optional.empty();
         }

         if (style != null) {
            class_5251 color = style.method_10973();
            if (color != null) {
               class_124 glyph = StateResolver.formattingOf(color, seed1);
               if (glyph != null) {
                  sb.append(glyph);
                  sb.append("[").append(glyph.name()).append("]");
               }
            }
         }

         sb.append(text);
         return Optional.empty();
      } catch (MatchException exception) {
         throw exception;
      }
   }

   // Decodes the cached entry selected by the key pair, XOR-ing it with a key stream taken from the mixed bits.
   private static int decodeString(long primary, long secondary) {
      long mixed = primary ^ (secondary << 48 | secondary);
      int cacheIndex = (int)(mixed >>> 46);

      if (decodedStrings[cacheIndex] != null) {
         return cacheIndex;
      } else {
         Object cached = cachedValues[cacheIndex];
         if (!(cached instanceof String)) {
            return cacheIndex;
         } else {
            int seedShift = (int)(mixed >>> 42 & 63L);
            int shift = switch (seedShift) {
               case 0 -> 51;
               case 1 -> 20;
               case 2 -> 60;
               case 3 -> 63;
               case 4 -> 4;
               case 5 -> 45;
               case 6 -> 58;
               case 7 -> 48;
               case 8 -> 10;
               case 9 -> 11;
               case 10 -> 23;
               case 11 -> 6;
               case 12 -> 42;
               case 13 -> 18;
               case 14 -> 2;
               case 15 -> 33;
               case 16 -> 5;
               case 17 -> 34;
               case 18 -> 39;
               case 19 -> 0;
               case 20 -> 37;
               case 21 -> 46;
               case 22 -> 59;
               case 23 -> 19;
               case 24 -> 56;
               case 25 -> 1;
               case 26 -> 27;
               case 27 -> 28;
               case 28 -> 36;
               case 29 -> 24;
               case 30 -> 54;
               case 31 -> 62;
               case 32 -> 41;
               case 33 -> 26;
               case 34 -> 50;
               case 35 -> 61;
               case 36 -> 52;
               case 37 -> 12;
               case 38 -> 32;
               case 39 -> 40;
               case 40 -> 53;
               case 41 -> 31;
               case 42 -> 8;
               case 43 -> 29;
               case 44 -> 15;
               case 45 -> 14;
               case 46 -> 13;
               case 47 -> 22;
               case 48 -> 25;
               case 49 -> 43;
               case 50 -> 44;
               case 51 -> 57;
               case 52 -> 38;
               case 53 -> 16;
               case 54 -> 30;
               case 55 -> 47;
               case 56 -> 17;
               case 57 -> 55;
               case 58 -> 49;
               case 59 -> 9;
               case 60 -> 3;
               case 61 -> 35;
               case 62 -> 21;
               default -> 7;
            };
            int[] xorKey = new int[6];

            for (int i = 0; i < 6; i++) {
               int shiftBits = 5 - i;
               xorKey[i] = (int)(mixed >>> 7 * shiftBits & 0x7FL) - shift;
               if (xorKey[i] < 0) {
                  xorKey[i] += 128;
               }
            }

            char[] chars = ((String)cached).toCharArray();
            int shift1 = 0;

            for (; shift1 < chars.length; shift1++) {
               int keyByte = xorKey[shift1 % xorKey.length];
               if (keyByte == 0) {
                  break;
               }

               chars[shift1] = (char)(chars[shift1] ^ keyByte);
            }

            decodedStrings[cacheIndex] = new String(chars);
            return cacheIndex;
         }
      }
   }

   private static void initTables() {
      cachedValues[0] = "";
      cachedValues[1] = int.class;
      decodedStrings[1] = "java/lang/Integer";
      cachedValues[2] = "";
      cachedValues[3] = "";
   }

   private static Class resolveClass(long primary, long secondary) {
      int index = decodeString(primary, secondary);
      Object cached = cachedValues[index];

      try {
         if (cached instanceof String) {
            String decoded = decodedStrings[index];
            Class clazz = Class.forName(decoded);
            cachedValues[index] = clazz;
            return clazz;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }

      return (Class)cached;
   }

   private static Field findDeclaredField(Class clazz, String name, Class type) {
      Field rv = null;
      Field[] fields = clazz.getDeclaredFields();

      for (Field f : fields) {
         if (f.getName().equals(name) && f.getType() == type) {
            rv = f;
            break;
         }
      }

      return rv;
   }

   private static Field findField(Class clazz, String name, Class type) {
      Field rv = findDeclaredField(clazz, name, type);
      if (rv != null) {
         return rv;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               rv = findField(interfaces[i], name, type);
               if (rv != null) {
                  return rv;
               }
            }
         }

         return rv;
      }
   }

   // Entries are: owner key, field name and type key, separated by '\b'.
   private static Field resolveField(long primary, long secondary) {
      int index = decodeString(primary, secondary);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String decoded = decodedStrings[index];
         int delim0 = decoded.indexOf(8);
         long classPrimary = Long.parseLong(decoded.substring(0, delim0), 36);
         Class owner = resolveClass(classPrimary, 0L);
         int delim1 = decoded.indexOf(8, delim0 + 1);
         String name = decoded.substring(delim0 + 1, delim1);
         long typePrimary = Long.parseLong(decoded.substring(delim1 + 1), 36);
         Class type = resolveClass(typePrimary, 0L);
         Class c = owner;

         while (true) {
            Field field = findDeclaredField(c, name, type);
            if (field != null) {
               cachedValues[index] = field;
               return field;
            }

            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  field = findField(interfaces[i], name, type);
                  if (field != null) {
                     cachedValues[index] = field;
                     return field;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               StringBuffer description = new StringBuffer();
               description.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
               throw new RuntimeException(description.toString());
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(163659699358464L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findDeclaredMethod(Class clazz, String name, Class type, int size, Class[] parameterTypes) {
      Method rv = null;
      Method[] methods = clazz.getDeclaredMethods();

      for (Method m : methods) {
         if (m.getName().equals(name) && m.getReturnType() == type) {
            Class[] ptypes = m.getParameterTypes();
            if (ptypes.length == size) {
               boolean parametersMatch = true;

               for (int i = 0; i < size; i++) {
                  if (ptypes[i] != parameterTypes[i]) {
                     parametersMatch = false;
                     break;
                  }
               }

               if (parametersMatch) {
                  rv = m;
                  break;
               }
            }
         }
      }

      return rv;
   }

   private static Method findMethod(Class clazz, String name, Class type, int size, Class[] parameterTypes) {
      Method rv = findDeclaredMethod(clazz, name, type, size, parameterTypes);
      if (rv != null) {
         return rv;
      } else {
         Class[] interfaces = clazz.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
               rv = findMethod(interfaces[i], name, type, size, parameterTypes);
               if (rv != null) {
                  return rv;
               }
            }
         }

         return rv;
      }
   }

   // Entries are: owner key, method name, parameter type keys and the return type key, each ended by '\b'.
   private static Method resolveMethod(long primary, long secondary) {
      int index = decodeString(primary, secondary);
      Object cached = cachedValues[index];
      if (cached instanceof String) {
         String decoded = decodedStrings[index];
         int delim0 = decoded.indexOf(8);
         long classPrimary = Long.parseLong(decoded.substring(0, delim0), 36);
         Class owner = resolveClass(classPrimary, 0L);
         int delim1 = decoded.indexOf(8, delim0 + 1);
         String name = decoded.substring(delim0 + 1, delim1);
         int paramCount = -1;
         int next = delim1;

         do {
            paramCount++;
            next++;
            next = decoded.indexOf(8, next);
         } while (next > -1);

         Class[] parameterTypes = new Class[paramCount - 1];
         Class returnType = null;
         int scan = delim1 + 1;

         for (int i = 0; i < paramCount; i++) {
            delim1 = decoded.indexOf(8, scan);
            long paramPrimary = Long.parseLong(decoded.substring(scan, delim1), 36);
            Class ptype = resolveClass(paramPrimary, 0L);
            if (i < parameterTypes.length) {
               parameterTypes[i] = ptype;
            } else {
               returnType = ptype;
            }

            scan = delim1 + 1;
         }

         Class c = owner;

         while (true) {
            Method method = findDeclaredMethod(c, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
               cachedValues[index] = method;
               return method;
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            if (c == null) {
               resolveClass(163659699358464L, 0L);
               break;
            }
         }

         c = owner;

         while (true) {
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                  if (method != null) {
                     cachedValues[index] = method;
                     return method;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               StringBuffer description = new StringBuffer();
               description.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

               for (int i = 0; i < parameterTypes.length; i++) {
                  description.append(parameterTypes[i].getName());
                  if (i + 1 < parameterTypes.length) {
                     description.append(", ");
                  }
               }

               description.append(')');
               throw new RuntimeException(description.toString());
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(163659699358464L, 0L);
            }
         }
      } else {
         return (Method)cached;
      }
   }

   // The first character of the call name selects the kind of member handle to look up.
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String methodName, MethodType type, long primary, long secondary) {
      int opcode = methodName.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle resolved;
      try {
         if (opcode != 112 && opcode != 244 && opcode != 165 && opcode != 224) {
            method = resolveMethod(primary, secondary);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (opcode == 209) {
               resolved = lookup.findVirtual(owner, name, methodType);
            } else if (opcode == 68) {
               resolved = lookup.findStatic(owner, name, methodType);
            } else {
               resolved = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(primary, secondary);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (opcode == 112) {
               resolved = lookup.findGetter(owner, name, fieldType);
            } else if (opcode == 244) {
               resolved = lookup.findSetter(owner, name, fieldType);
            } else if (opcode == 165) {
               resolved = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               resolved = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         return MethodHandles.dropArguments(resolved, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception exception) {
         StringBuilder description = new StringBuilder();
         description.append(exception.getClass().getName()).append(" : ");
         if (field != null) {
            description.append(field.toString());
         } else if (method != null) {
            description.append(method.toString());
         } else {
            description.append(" null ");
         }

         description.append(" : ").append(exception.toString());
         throw new RuntimeException(description.toString());
      }
   }

   private static Object invokeLinked(Lookup lookup, MutableCallSite site, String methodName, MethodType type, Object[] invocationArgs) throws Throwable {
      int primaryIndex = invocationArgs.length - 2;
      long primary = (Long)invocationArgs[primaryIndex];
      long secondary = (Long)invocationArgs[primaryIndex + 1];
      MethodHandle target = createHandle(lookup, site, methodName, type, primary, secondary);
      site.setTarget(MethodHandles.explicitCastArguments(target, type));
      MethodHandle invoker = target.asSpreader(Object[].class, invocationArgs.length);
      return invoker.invoke(invocationArgs);
   }

   private static CallSite bootstrap(Lookup lookup, String methodName, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = invokeHandle()
            .asCollector(Object[].class, type.parameterCount())
            .bindTo(lookup)
            .bindTo(site)
            .bindTo(methodName)
            .bindTo(type);
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception exception) {
         String message = "" + " : " + methodName + " : " + type.toString();
         throw new RuntimeException(message, exception);
      }
   }

   private static int decodeIndex(long primary, long secondary) {
      CallSiteCell cell = CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapMethod(), MethodHandles.lookup(), "", decodeIndexType()), null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, null, error);
         }
      }

      int n;
      try {
         n = (int)((CallSite)cell.get()).getTarget().invokeExact(primary, secondary);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }

      return n;
   }

   private static MethodHandle bootstrapMethod() {
      CallSiteCell cell = CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(StyledTextLinker.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            cell = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeIndexType() {
      return MethodType.methodType(int.class, new Class[]{long.class, long.class});
   }

   private static MethodHandle invokeHandle() {
      CallSiteCell cell = CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            cell = CallSiteCell.keep(
               2,
               MethodHandles.lookup()
                  .findStatic(StyledTextLinker.class, "", invokeType()),
               null
            );
         } catch (ReflectiveOperationException exception) {
            cell = CallSiteCell.keep(2, null, CallSiteCell.failure(exception));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(
         Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}
      );
   }

   private static final class CallSiteCell {
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int i, Object value, LinkageError error) {
         cells.compareAndSet(i, null, new CallSiteCell(value, error));
         return cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object got = bootstrap.invokeWithArguments(args);
            if (!(got instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)got).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return got;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException ex) {
         if (ex.getCause() instanceof LinkageError) {
            return (LinkageError)ex.getCause();
         }
         LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
         if (ex instanceof IllegalAccessException) {
            le = new IllegalAccessError(ex.getMessage());
         }
         if (ex instanceof NoSuchMethodException) {
            le = new NoSuchMethodError(ex.getMessage());
         }
         if (ex instanceof NoSuchFieldException) {
            le = new NoSuchFieldError(ex.getMessage());
         }
         le.initCause(ex.getCause() == null ? ex : ex.getCause());
         return le;
      }

      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}
