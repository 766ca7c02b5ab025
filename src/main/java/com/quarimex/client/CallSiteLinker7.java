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
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_239.class_240;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3959.class_242;
import net.minecraft.class_3959.class_3960;
import net.minecraft.class_3965;

/**
 * Resolves fields and methods from encoded descriptors and invokes them through
 * mutable call sites; also traces a vertical ray to find the ground height.
 */
@Environment(EnvType.CLIENT)
final class CallSiteLinker7 {
   private static final Object[] constants = new Object[4];
   private static final String[] names = new String[4];

   static {
      initTables();
   }

   // Casts a ray from above to below the given point and returns the hit height, or y when nothing is hit.
   static double traceGroundY(class_1937 world, double x, double y, long args, double z, class_1297 entity) {
      boolean inflate = callBoolean(-7385152040822016208L, args);
      class_3965 hit = world.method_17742(new class_3959(new class_243(x, y + 1.2, z), new class_243(x, y - 4.5, z), class_3960.field_17558, class_242.field_1348, entity));

      try {
         if (inflate || hit.method_17783() == class_240.field_1332) {
            return hit.method_17784().field_1351;
         }
      } catch (MatchException e) {
         throw e;
      }

      return y;
   }

   // Decodes the table entry selected by the packed key and returns its index.
   private static int decodeIndex(long args, long salt) {
      long hash = (salt << 48 | salt) ^ args;
      int offset = (int)(hash >>> 46);
      if (names[offset] == null) {
         Object value = constants[offset];
         if (value instanceof String) {
            int xor = switch((int)(hash >>> 42 & 63L)) {
               case 0 -> 12;
               case 1 -> 60;
               case 2 -> 62;
               case 3 -> 48;
               case 4 -> 44;
               case 5 -> 52;
               case 6 -> 27;
               case 7 -> 41;
               case 8 -> 21;
               case 9 -> 59;
               case 10 -> 25;
               case 11 -> 55;
               case 12 -> 63;
               case 13 -> 1;
               case 14 -> 17;
               case 15 -> 57;
               case 16 -> 36;
               case 17 -> 40;
               case 18 -> 35;
               case 19 -> 0;
               case 20 -> 24;
               case 21 -> 54;
               case 22 -> 16;
               case 23 -> 29;
               case 24 -> 51;
               case 25 -> 14;
               case 26 -> 39;
               case 27 -> 42;
               case 28 -> 15;
               case 29 -> 22;
               case 30 -> 61;
               case 31 -> 49;
               case 32 -> 10;
               case 33 -> 43;
               case 34 -> 34;
               case 35 -> 5;
               case 36 -> 31;
               case 37 -> 6;
               case 38 -> 37;
               case 39 -> 45;
               case 40 -> 33;
               case 41 -> 4;
               case 42 -> 18;
               case 43 -> 11;
               case 44 -> 9;
               case 45 -> 58;
               case 46 -> 26;
               case 47 -> 38;
               case 48 -> 50;
               case 49 -> 30;
               case 50 -> 47;
               case 51 -> 3;
               case 52 -> 28;
               case 53 -> 46;
               case 54 -> 8;
               case 55 -> 13;
               case 56 -> 19;
               case 57 -> 32;
               case 58 -> 20;
               case 59 -> 23;
               case 60 -> 53;
               case 61 -> 7;
               case 62 -> 56;
               default -> 2;
            };
            int last = 0;
            int[] key = new int[6];

            for(int i = 0; i < key.length; ++i) {
               int value2 = (int)(hash >>> 7 * (5 - i) & 127L) - xor;
               if (value2 < 0) {
                  value2 += 128;
               }

               key[i] = value2;
            }

            char[] chars = ((String)value).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int value2 = key[i % key.length];
               if (value2 == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ value2);
            }

            names[offset] = new String(chars);
         }
      }

      return offset;
   }

   private static void initTables() {
      constants[0] = "";
      constants[1] = boolean.class;
      names[1] = "java/lang/Boolean";
      constants[2] = "";
      constants[3] = "";
   }

   private static Class resolveClass(long args, long salt) {
      int index = decodeIndex(args, salt);
      Object value = constants[index];

      try {
         if (value instanceof String) {
            Class resolved = Class.forName(names[index]);
            constants[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)value;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for(int i = 0; i < fields.length; ++i) {
         Field field = fields[i];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field walker = findDeclaredField(owner, name, type);
      if (walker != null) {
         return walker;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Field interfaceField = findFieldInHierarchy(interfaces[i], name, type);
            if (interfaceField != null) {
               return interfaceField;
            }
         }
      }

      return null;
   }

   private static Field resolveField(long args, long salt) {
      int index = decodeIndex(args, salt);
      Object value = constants[index];
      if (value instanceof String) {
         String packed = names[index];
         int dot = packed.indexOf(8);
         Class owner = resolveClass(Long.parseLong(packed.substring(0, dot), 36), 0L);
         int next = dot + 1;
         dot = packed.indexOf(8, next);
         String name = packed.substring(next, dot);
         next = dot + 1;
         Class type = resolveClass(Long.parseLong(packed.substring(next), 36), 0L);
         Class walker = owner;

         while(true) {
            Field field = findDeclaredField(walker, name, type);
            if (field != null) {
               constants[index] = field;
               return field;
            }

            Class[] interfaces = walker.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field interfaceField = findFieldInHierarchy(interfaces[i], name, type);
                  if (interfaceField != null) {
                     constants[index] = interfaceField;
                     return interfaceField;
                  }
               }
            }

            if (walker.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(name);
               throw new RuntimeException(message.toString());
            }

            walker = walker.getSuperclass();
            if (walker == null) {
               walker = resolveClass(171266316036237L, 0L);
            }
         }
      } else {
         return (Field)value;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int arrayLen, Class[] argType) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] params = method.getParameterTypes();
            if (params.length == arrayLen) {
               boolean matches = true;

               for(int j = 0; j < arrayLen; ++j) {
                  if (params[j] != argType[j]) {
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

   private static Method findMethodInHierarchy(Class iface, String name, Class returnType, int arrayLen, Class[] paramType) {
      Method walker = findDeclaredMethod(iface, name, returnType, arrayLen, paramType);
      if (walker != null) {
         return walker;
      }

      Class[] interfaces = iface.getInterfaces();
      if (interfaces != null) {
         for(int i = 0; i < interfaces.length; ++i) {
            Method interfaceMethod = findMethodInHierarchy(interfaces[i], name, returnType, arrayLen, paramType);
            if (interfaceMethod != null) {
               return interfaceMethod;
            }
         }
      }

      return null;
   }

   private static Method resolveMethod(long args, long salt) {
      int index = decodeIndex(args, salt);
      Object value = constants[index];
      if (value instanceof String) {
         String packed = names[index];
         int dot = packed.indexOf(8);
         Class owner = resolveClass(Long.parseLong(packed.substring(0, dot), 36), 0L);
         int next = dot + 1;
         dot = packed.indexOf(8, next);
         String name = packed.substring(next, dot);
         int count = -1;
         int location = dot;

         do {
            ++count;
            ++location;
         } while((location = packed.indexOf(8, location)) > -1);

         Class[] argType = new Class[count - 1];
         Class returnType = null;
         location = dot + 1;

         for(int i = 0; i < count; ++i) {
            dot = packed.indexOf(8, location);
            returnType = resolveClass(Long.parseLong(packed.substring(location, dot), 36), 0L);
            if (i < count - 1) {
               argType[i] = returnType;
            }

            location = dot + 1;
         }

         Class walker = owner;

         Class[] interfaces;
         while(true) {
            Method method = findDeclaredMethod(walker, name, returnType, count - 1, argType);
            if (method != null) {
               constants[index] = method;
               return method;
            }

            if (walker.getName().equals("java.lang.Object")) {
               break;
            }

            walker = walker.getSuperclass();
            if (walker == null) {
               walker = resolveClass(171266316036237L, 0L);
               break;
            }
         }

         walker = owner;

         while(true) {
            interfaces = walker.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method interfaceMethod = findMethodInHierarchy(interfaces[i], name, returnType, count - 1, argType);
                  if (interfaceMethod != null) {
                     constants[index] = interfaceMethod;
                     return interfaceMethod;
                  }
               }
            }

            if (walker.getName().equals("java.lang.Object")) {
               break;
            }

            walker = walker.getSuperclass();
            if (walker == null) {
               walker = resolveClass(171266316036237L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < argType.length; ++i) {
            message.append(argType[i].getName());
            if (i < argType.length - 1) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)value;
      }
   }

   // The first character of the descriptor selects the kind of field or method access.
   private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String type, MethodType handle, long args, long salt) {
      char op = type.charAt(0);

      MethodHandle result;
      Method method = null;
      Field field = null;
      try {
         if (op == 'h' || op == 216 || op == 239 || op == 181) {
            field = resolveField(args, salt);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (op == 'h') {
               result = lookup.findGetter(owner, name, fieldType);
            } else if (op == 216) {
               result = lookup.findSetter(owner, name, fieldType);
            } else if (op == 239) {
               result = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               result = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(args, salt);
            Class declaringClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType kind = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 207) {
               result = lookup.findVirtual(declaringClass, methodName, kind);
            } else if (op == 248) {
               result = lookup.findStatic(declaringClass, methodName, kind);
            } else {
               result = lookup.findSpecial(declaringClass, methodName, kind, declaringClass);
            }
         }

         result = MethodHandles.dropArguments(result, handle.parameterCount() - 2, long.class, long.class);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }

      return result;
   }

   private static Object linkCallSite(Lookup lookup, MutableCallSite site, String type, MethodType handle, Object[] rawArgs) throws Throwable {
      int argIndex = rawArgs.length - 2;
      long args = (Long)rawArgs[argIndex++];
      long salt = (Long)rawArgs[argIndex++];
      MethodHandle createHandle = createHandle(lookup, site, type, handle, args, salt);
      site.setTarget(MethodHandles.explicitCastArguments(createHandle, handle));
      return createHandle.asSpreader(Object[].class, rawArgs.length).invoke(rawArgs);
   }

   private static CallSite bootstrap(Lookup lookup, String type, MethodType handle) {
      MutableCallSite site = new MutableCallSite(handle);

      try {
         MethodHandle bsm = getLinkHandle();
         MethodHandle collector = bsm.asCollector(Object[].class, handle.parameterCount());
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, type, handle);
         MethodHandle target = MethodHandles.explicitCastArguments(bound, handle);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + type + " : " + handle.toString(), e);
      }
   }

   private static boolean callBoolean(long key, long args) {
      LinkageCell cached = LinkageCell.cells.get(0);
      if (cached == null) {
         try {
            Object site = LinkageCell.makeSite(getBootstrapHandle(), MethodHandles.lookup(), "", booleanLongLongType());
            cached = LinkageCell.keep(0, site, null);
         } catch (LinkageError error) {
            cached = LinkageCell.keep(0, null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)cached.get()).getTarget();
         return (boolean)target.invokeExact(key, args);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle getBootstrapHandle() {
      LinkageCell cached = LinkageCell.cells.get(1);
      if (cached == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(CallSiteLinker7.class, "", bootstrapType());
            cached = LinkageCell.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cached = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
   }

   private static MethodType booleanLongLongType() {
      Class[] params = new Class[]{long.class, long.class};
      return MethodType.methodType(boolean.class, params);
   }

   private static MethodHandle getLinkHandle() {
      LinkageCell cached = LinkageCell.cells.get(2);
      if (cached == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(CallSiteLinker7.class, "", linkType());
            cached = LinkageCell.keep(2, handle, null);
         } catch (ReflectiveOperationException error) {
            cached = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            cached = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cached.get();
   }

   private static MethodType linkType() {
      Class[] params = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new LinkageCell(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object makeSite(MethodHandle handle, Object... args) {
         try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object makeConstant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError cast = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               cast = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               cast = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               cast = new NoSuchFieldError(exception.getMessage());
            }

            cast.initCause(exception.getCause() == null ? exception : exception.getCause());
            return cast;
         }
      }

      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
