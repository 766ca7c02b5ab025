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
import net.minecraft.class_1297;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class ReflectiveLinker14 {
   private static final Object[] slots = new Object[4];
   private static final String[] decoded = new String[4];

   static {
      initConstants();
   }

   static class_243 resolveEntityVector(class_1297 entity, long key) {
      boolean skip = callBoolean(-5826008280375712536L, key);
      if (!skip && entity.method_66245() && entity.method_66233() != null) {
         return entity.method_66233().method_66265();
      } else {
         return entity.method_73189();
      }
   }

   // Decodes the string held in the slot selected by the key once and caches it.
   private static int decodeSlot(long key, long seed) {
      key ^= seed << 48 | seed;
      int index = (int)(key >>> 46);
      if (decoded[index] != null) {
         return index;
      } else {
         Object entry = slots[index];
         if (!(entry instanceof String)) {
            return index;
         } else {
            int shift;
            switch ((int)(key >>> 42 & 63L)) {
               case 0 -> shift = 6;
               case 1 -> shift = 23;
               case 2 -> shift = 36;
               case 3 -> shift = 52;
               case 4 -> shift = 3;
               case 5 -> shift = 5;
               case 6 -> shift = 31;
               case 7 -> shift = 29;
               case 8 -> shift = 12;
               case 9 -> shift = 25;
               case 10 -> shift = 60;
               case 11 -> shift = 18;
               case 12 -> shift = 53;
               case 13 -> shift = 44;
               case 14 -> shift = 47;
               case 15 -> shift = 22;
               case 16 -> shift = 38;
               case 17 -> shift = 11;
               case 18 -> shift = 39;
               case 19 -> shift = 45;
               case 20 -> shift = 30;
               case 21 -> shift = 32;
               case 22 -> shift = 51;
               case 23 -> shift = 0;
               case 24 -> shift = 16;
               case 25 -> shift = 27;
               case 26 -> shift = 2;
               case 27 -> shift = 10;
               case 28 -> shift = 17;
               case 29 -> shift = 56;
               case 30 -> shift = 35;
               case 31 -> shift = 63;
               case 32 -> shift = 61;
               case 33 -> shift = 34;
               case 34 -> shift = 42;
               case 35 -> shift = 15;
               case 36 -> shift = 19;
               case 37 -> shift = 46;
               case 38 -> shift = 62;
               case 39 -> shift = 40;
               case 40 -> shift = 4;
               case 41 -> shift = 33;
               case 42 -> shift = 57;
               case 43 -> shift = 13;
               case 44 -> shift = 1;
               case 45 -> shift = 54;
               case 46 -> shift = 59;
               case 47 -> shift = 50;
               case 48 -> shift = 21;
               case 49 -> shift = 43;
               case 50 -> shift = 58;
               case 51 -> shift = 9;
               case 52 -> shift = 7;
               case 53 -> shift = 48;
               case 54 -> shift = 55;
               case 55 -> shift = 26;
               case 56 -> shift = 28;
               case 57 -> shift = 49;
               case 58 -> shift = 41;
               case 59 -> shift = 24;
               case 60 -> shift = 14;
               case 61 -> shift = 8;
               case 62 -> shift = 37;
               default -> shift = 20;
            }

            int offset = shift;
            int[] masks = new int[6];

            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               masks[i] = part;
            }

            char[] chars = ((String)entry).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int mask = masks[i % masks.length];
               if (mask == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ mask);
            }

            decoded[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initConstants() {
      slots[0] = "";
      slots[1] = Boolean.TYPE;
      decoded[1] = "java/lang/Boolean";
      slots[2] = "";
      slots[3] = "";
   }

   private static Class resolveClass(long key, long seed) {
      Class resolved;
      int index = decodeSlot(key, seed);
      Object entry = slots[index];

      try {
         if (entry instanceof String) {
            resolved = Class.forName(decoded[index]);
            slots[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)entry;
      return resolved;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field[] fields;
      int count = (fields = owner.getDeclaredFields()).length;

      for (int i = 0; i < count; i++) {
         Field field = fields[i];
         if (field.getName().equals(name)) {
            if (field.getType() == type) {
               return field;
            }
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               field = findFieldInHierarchy(interfaces[i], name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds the owner class key, the field name and the field type key, separated by char 8.
   private static Field resolveField(long key, long seed) {
      int index = decodeSlot(key, seed);
      Object entry = slots[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0L);
         sep++;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         nameEnd++;
         Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36), 0L);
         Class current = owner;

         Field result;
         while (true) {
            Field found;
            if ((found = findField(current, name, type)) != null) {
               slots[index] = found;
               result = found;
               break;
            }

            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  found = findFieldInHierarchy(interfaces[i], name, type);
                  if (found != null) {
                     slots[index] = found;
                     return found;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message;
               (message = new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ');
               message.append(type.getName()).append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(141886093349350L, 0L);
            }
         }

         return result;
      } else {
         return (Field)entry;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method[] methods;
      int count = (methods = owner.getDeclaredMethods()).length;

      for (int i = 0; i < count; i++) {
         Method method = methods[i];
         if (method.getName().equals(name)) {
            if (method.getReturnType() == returnType) {
               Class[] types = method.getParameterTypes();
               if (types.length == paramCount) {
                  boolean matches = true;

                  for (int j = 0; j < paramCount; j++) {
                     if (types[j] != params[j]) {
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
      }

      return null;
   }

   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method method = findMethod(owner, name, returnType, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces;
         if ((interfaces = owner.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; i++) {
               method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds the owner class key, the method name, then the parameter type keys and the
   // return type key, each followed by char 8.
   private static Method resolveMethod(long key, long seed) {
      int index = decodeSlot(key, seed);
      Object entry = slots[index];
      if (entry instanceof String) {
         String spec = decoded[index];
         int sep = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36), 0L);
         sep++;
         int nameEnd = spec.indexOf(8, sep);
         String name = spec.substring(sep, nameEnd);
         int typeCount = -1;
         int pos = nameEnd;

         do {
            typeCount++;
            pos++;
         } while ((pos = spec.indexOf(8, pos)) > -1);

         int paramCount = typeCount - 1;
         Class[] params = new Class[paramCount];
         Class returnType = null;
         int start = nameEnd + 1;

         for (int i = 0; i < typeCount; i++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
            if (i < paramCount) {
               params[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;
         while (true) {
            Method found = findMethod(current, name, returnType, paramCount, params);
            if (found != null) {
               slots[index] = found;
               return found;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(141886093349350L, 0L);
            }
         }

         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, params);
                  if (found != null) {
                     slots[index] = found;
                     return found;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(141886093349350L, 0L);
            }
         }

         StringBuffer message;
         (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ');
         message.append(returnType.getName()).append(' ').append(name).append('(');

         for (int i = 0; i < paramCount; i++) {
            message.append(params[i].getName());
            if (i + 1 < paramCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)entry;
      }
   }

   // The first char of the name selects the kind of handle: 219, 202, 218 and 249 are field accessors,
   // 'c' is virtual, 'm' is static and anything else is special.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key, long seed) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 219 && kind != 202 && kind != 218 && kind != 249) {
            method = resolveMethod(key, seed);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 99) {
               handle = lookup.findVirtual(owner, memberName, memberType);
            } else if (kind == 109) {
               handle = lookup.findStatic(owner, memberName, memberType);
            } else {
               handle = lookup.findSpecial(owner, memberName, memberType, owner);
            }
         } else {
            field = resolveField(key, seed);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 219) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 202) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 218) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // The two trailing long arguments only carry the keys and are ignored by the target.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception e) {
         StringBuilder message;
         (message = new StringBuilder()).append(e.getClass().getName()).append(" : ");
         message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
         message.append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) throws Throwable {
      int pos = args.length - 2;
      long key = (Long)args[pos];
      long seed = (Long)args[pos + 1];
      MethodHandle handle = createHandle(lookup, site, name, type, key, seed);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
      return (Object)spreader.invoke(args);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle linker = resolveCollector();
         MethodHandle bound = MethodHandles.insertArguments(linker.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static boolean callBoolean(long first, long second) {
      ReflectiveLinker14.LinkCell cell = ReflectiveLinker14.LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = ReflectiveLinker14.LinkCell.keep(0, ReflectiveLinker14.LinkCell.site(resolveHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            cell = ReflectiveLinker14.LinkCell.keep(0, null, error);
         }
      }

      try {
         return (boolean)((CallSite)cell.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw ReflectiveLinker14.LinkCell.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle resolveHandle() {
      ReflectiveLinker14.LinkCell cell;
      if ((cell = ReflectiveLinker14.LinkCell.cells.get(1)) == null) {
         try {
            cell = ReflectiveLinker14.LinkCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker14.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = ReflectiveLinker14.LinkCell.keep(1, null, ReflectiveLinker14.LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = ReflectiveLinker14.LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType flagType() {
      Class[] parameters = new Class[]{Long.TYPE, Long.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   private static MethodHandle resolveCollector() {
      ReflectiveLinker14.LinkCell cell;
      if ((cell = ReflectiveLinker14.LinkCell.cells.get(2)) == null) {
         try {
            cell = ReflectiveLinker14.LinkCell.keep(2, MethodHandles.lookup()
               .findStatic(ReflectiveLinker14.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            cell = ReflectiveLinker14.LinkCell.keep(2, null, ReflectiveLinker14.LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = ReflectiveLinker14.LinkCell.keep(2, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class LinkCell {
      static final AtomicReferenceArray<ReflectiveLinker14.LinkCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ReflectiveLinker14.LinkCell keep(int index, Object value, LinkageError error) {
         ReflectiveLinker14.LinkCell cell = new ReflectiveLinker14.LinkCell(value, error);
         cells.compareAndSet(index, null, cell);
         return cells.get(index);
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
            Object made;
            if ((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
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
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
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
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error;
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
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
