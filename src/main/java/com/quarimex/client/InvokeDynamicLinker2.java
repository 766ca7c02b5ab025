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
import net.minecraft.class_1799;

@Environment(EnvType.CLIENT)
final class InvokeDynamicLinker2 {
   private static final Object[] objectCache = new Object[4];
   private static final String[] nameCache = new String[4];

   static {
      initCache();
   }

   // True when the time elapsed since the stack's recorded start exceeds its duration by more than 5%.
   static boolean isExpired(class_1799 stack, long time, long key) {
      long trackKey = key ^ 0x4d8c65fce053L;
      long idKey = key ^ 0x429b630c1f8fL;
      int flag = linkSite(6650337241645188116L, key);
      class_1799 target = stack;
      if (flag == 0) {
         if (SeenItemStore.isTracked(trackKey, target) == 0) {
            return false;
         }

         target = stack;
      }

      String id = SeenItemStore.keyOf(target, idKey);
      Long start = SeenItemStore.startTimes.get(id);
      Long duration = SeenItemStore.durations.get(id);
      Long checked = start;
      if (key > 0L && flag == 0) {
         if (checked == null) {
            return true;
         }

         checked = duration;
      }

      if (checked == null) {
         return true;
      }

      double elapsed = time - start;
      double limit = duration.longValue() * 1.05;
      int comparison = elapsed > limit ? 1 : elapsed == limit ? 0 : -1;
      if (flag != 0) {
         return (comparison & 1) != 0;
      }

      return comparison > 0;
   }

   // Picks the cache slot from the key pair and XOR-decodes its name on first use.
   private static int decodeIndex(long id, long salt) {
      long mixed = id ^ (salt << 48 | salt);
      int index = (int)(mixed >>> 46);
      if (nameCache[index] != null) {
         return index;
      }

      Object entry = objectCache[index];
      if (!(entry instanceof String)) {
         return index;
      }

      int shift;
      switch ((int)(mixed >>> 42 & 63L)) {
         case 0:
            shift = 56;
            break;
         case 1:
            shift = 34;
            break;
         case 2:
            shift = 21;
            break;
         case 3:
            shift = 16;
            break;
         case 4:
            shift = 51;
            break;
         case 5:
            shift = 4;
            break;
         case 6:
            shift = 55;
            break;
         case 7:
            shift = 25;
            break;
         case 8:
            shift = 53;
            break;
         case 9:
            shift = 48;
            break;
         case 10:
            shift = 58;
            break;
         case 11:
            shift = 8;
            break;
         case 12:
            shift = 44;
            break;
         case 13:
            shift = 57;
            break;
         case 14:
            shift = 31;
            break;
         case 15:
            shift = 36;
            break;
         case 16:
            shift = 5;
            break;
         case 17:
            shift = 47;
            break;
         case 18:
            shift = 1;
            break;
         case 19:
            shift = 2;
            break;
         case 20:
            shift = 39;
            break;
         case 21:
            shift = 0;
            break;
         case 22:
            shift = 28;
            break;
         case 23:
            shift = 40;
            break;
         case 24:
            shift = 29;
            break;
         case 25:
            shift = 42;
            break;
         case 26:
            shift = 61;
            break;
         case 27:
            shift = 37;
            break;
         case 28:
            shift = 18;
            break;
         case 29:
            shift = 11;
            break;
         case 30:
            shift = 60;
            break;
         case 31:
            shift = 43;
            break;
         case 32:
            shift = 3;
            break;
         case 33:
            shift = 49;
            break;
         case 34:
            shift = 19;
            break;
         case 35:
            shift = 41;
            break;
         case 36:
            shift = 30;
            break;
         case 37:
            shift = 22;
            break;
         case 38:
            shift = 27;
            break;
         case 39:
            shift = 6;
            break;
         case 40:
            shift = 50;
            break;
         case 41:
            shift = 32;
            break;
         case 42:
            shift = 45;
            break;
         case 43:
            shift = 14;
            break;
         case 44:
            shift = 24;
            break;
         case 45:
            shift = 52;
            break;
         case 46:
            shift = 38;
            break;
         case 47:
            shift = 35;
            break;
         case 48:
            shift = 23;
            break;
         case 49:
            shift = 33;
            break;
         case 50:
            shift = 9;
            break;
         case 51:
            shift = 26;
            break;
         case 52:
            shift = 12;
            break;
         case 53:
            shift = 10;
            break;
         case 54:
            shift = 59;
            break;
         case 55:
            shift = 54;
            break;
         case 56:
            shift = 17;
            break;
         case 57:
            shift = 63;
            break;
         case 58:
            shift = 46;
            break;
         case 59:
            shift = 20;
            break;
         case 60:
            shift = 7;
            break;
         case 61:
            shift = 62;
            break;
         case 62:
            shift = 15;
            break;
         default:
            shift = 13;
            break;
      }

      int[] keys = new int[6];
      for (int i = 0; i < 6; ++i) {
         int value = (int)(mixed >>> 7 * (5 - i) & 127L) - shift;
         if (value < 0) {
            value += 128;
         }

         keys[i] = value;
      }

      char[] chars = ((String)entry).toCharArray();
      for (int i = 0; i < chars.length; ++i) {
         int value = keys[i % keys.length];
         if (value == 0) {
            break;
         }

         chars[i] ^= value;
      }

      nameCache[index] = new String(chars);
      return index;
   }

   private static void initCache() {
      objectCache[0] = "";
      objectCache[1] = Integer.TYPE;
      nameCache[1] = "java/lang/Integer";
      objectCache[2] = "";
      objectCache[3] = "";
   }

   private static Class resolveClass(long id, long salt) {
      int index = decodeIndex(id, salt);
      Object entry = objectCache[index];
      Class type;

      try {
         if (entry instanceof String) {
            type = Class.forName(nameCache[index]);
            objectCache[index] = type;
            return type;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      type = (Class)entry;
      return type;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; ++i) {
            Field inherited = findField(interfaces[i], name, type);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   // The entry holds the owner, the field name and the field type, separated by '\b'.
   private static Field resolveField(long id, long salt) {
      int index = decodeIndex(id, salt);
      Object entry = objectCache[index];
      if (!(entry instanceof String)) {
         return (Field)entry;
      }

      String descriptor = nameCache[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
      int nameStart = separator + 1;
      separator = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, separator);
      separator += 1;
      Class type = resolveClass(Long.parseLong(descriptor.substring(separator), 36), 0L);
      Class current = owner;

      while (true) {
         Field field = findDeclaredField(current, name, type);
         if (field != null) {
            objectCache[index] = field;
            return field;
         }

         Class[] interfaces = current.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Field inherited = findField(interfaces[i], name, type);
               if (inherited != null) {
                  objectCache[index] = inherited;
                  return inherited;
               }
            }
         }

         if (current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(message.toString());
         }

         current = current.getSuperclass();
         if (current == null) {
            current = resolveClass(143931792519005L, 0L);
         }
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      label40:
      for (Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length == parameterCount) {
               for (int i = 0; i < parameterCount; ++i) {
                  if (actualTypes[i] != parameterTypes[i]) {
                     continue label40;
                  }
               }

               return method;
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }

      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; ++i) {
            Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
               return inherited;
            }
         }
      }

      return null;
   }

   // The entry holds the owner, the method name, the parameter types and then the return type, separated by '\b'.
   private static Method resolveMethod(long id, long salt) {
      int index = decodeIndex(id, salt);
      Object entry = objectCache[index];
      if (!(entry instanceof String)) {
         return (Method)entry;
      }

      String descriptor = nameCache[index];
      int separator = descriptor.indexOf(8);
      Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
      int nameStart = separator + 1;
      int nameEnd = descriptor.indexOf(8, nameStart);
      String name = descriptor.substring(nameStart, nameEnd);
      int typeCount = -1;
      int position = nameEnd;

      do {
         ++typeCount;
         ++position;
      } while ((position = descriptor.indexOf(8, position)) > -1);

      int parameterCount;
      Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
      Class returnType = null;
      int typeStart = nameEnd + 1;

      for (int i = 0; i < typeCount; ++i) {
         int typeEnd = descriptor.indexOf(8, typeStart);
         returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36), 0L);
         if (i < parameterCount) {
            parameterTypes[i] = returnType;
         }

         typeStart = typeEnd + 1;
      }

      Class current = owner;

      while (true) {
         Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
         if (method != null) {
            objectCache[index] = method;
            return method;
         }

         if (current.getName().equals("java.lang.Object")) {
            break;
         }

         if ((current = current.getSuperclass()) == null) {
            resolveClass(143931792519005L, 0L);
            break;
         }
      }

      Class searched = owner;

      while (true) {
         Class[] interfaces = searched.getInterfaces();
         if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
               Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (method != null) {
                  objectCache[index] = method;
                  return method;
               }
            }
         }

         if (searched.getName().equals("java.lang.Object")) {
            break;
         }

         if ((searched = searched.getSuperclass()) == null) {
            searched = resolveClass(143931792519005L, 0L);
         }
      }

      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
      int i = 0;

      while (i < parameterCount) {
         message.append(parameterTypes[i].getName());
         if (++i < parameterCount) {
            message.append(", ");
         }
      }

      message.append(')');
      throw new RuntimeException(message.toString());
   }

   // The first character of the site name selects a field getter/setter or a virtual/static/special method.
   private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long id, long salt) {
      Field field = null;
      Method method = null;
      char tag = kind.charAt(0);

      MethodHandle handle;
      try {
         if (tag == '\u00e0' || tag == '\u00d6' || tag == '\u00fb' || tag == 'D') {
            field = resolveField(id, salt);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (tag == '\u00e0') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (tag == '\u00d6') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (tag == '\u00fb') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         } else {
            method = resolveMethod(id, salt);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == '\u00c4') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (tag == '\u00ce') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, Long.TYPE, Long.TYPE);
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ");
         String target;
         if (field != null) {
            target = field.toString();
         } else if (method != null) {
            target = method.toString();
         } else {
            target = " null ";
         }

         message.append(target).append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) throws Throwable {
      int keyIndex = arguments.length - 2;
      long id = (Long)arguments[keyIndex];
      keyIndex = keyIndex + 1;
      long salt = (Long)arguments[keyIndex];
      MethodHandle handle = createMethodHandle(lookup, site, name, type, id, salt);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkAndInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }

      return site;
   }

   private static int linkSite(long id, long salt) {
      InvokeDynamicLinker2.Linkage linked = InvokeDynamicLinker2.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = InvokeDynamicLinker2.Linkage.keep(0, InvokeDynamicLinker2.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", expiryType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = InvokeDynamicLinker2.Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, salt);
      } catch (Throwable thrown) {
         throw InvokeDynamicLinker2.Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      InvokeDynamicLinker2.Linkage linked = InvokeDynamicLinker2.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = InvokeDynamicLinker2.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicLinker2.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = InvokeDynamicLinker2.Linkage.keep(1, (Object)null, InvokeDynamicLinker2.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = InvokeDynamicLinker2.Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType expiryType() {
      Class<?>[] parameters = {long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static MethodHandle linkAndInvokeHandle() {
      InvokeDynamicLinker2.Linkage linked = InvokeDynamicLinker2.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = InvokeDynamicLinker2.Linkage.keep(2, MethodHandles.lookup().findStatic(InvokeDynamicLinker2.class, "", linkAndInvokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = InvokeDynamicLinker2.Linkage.keep(2, (Object)null, InvokeDynamicLinker2.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = InvokeDynamicLinker2.Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType linkAndInvokeType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
