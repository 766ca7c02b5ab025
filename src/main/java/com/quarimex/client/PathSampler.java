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
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
public record PathSampler(ActionType owner, double length, class_243[] points) {
   private static final Object[] constants = new Object[4];
   private static final String[] strings = new String[4];

   public class_243 pointAt(double progress) {
      int flag = linkSite(5209409465499626344L, 109564371748939L);
      // Clamp to the first and last point, otherwise interpolate between neighbouring points.
      int last = progress < 0.0 ? -1 : (progress == 0.0 ? 0 : 1);
      if (flag == 0) {
         if (last <= 0) {
            return this.points[0];
         }

         last = this.points.length - 1;
      }

      int index = progress > last ? 1 : (progress == last ? 0 : -1);
      if (flag == 0) {
         if (index >= 0) {
            return this.points[last];
         }

         index = (int)Math.floor(progress);
      }

      return this.points[index].method_35590(this.points[index + 1], progress - (double)index);
   }

   // Decodes the string stored in the slot selected by the key pair and caches it.
   private static int decodeSlot(long slotKey, long salt) {
      long mixed = slotKey ^ (salt << 48 | salt);
      int slotIndex = (int)(mixed >>> 46);
      if (strings[slotIndex] != null) {
         return slotIndex;
      } else {
         Object encoded = constants[slotIndex];
         if (!(encoded instanceof String)) {
            return slotIndex;
         } else {
            byte key;
            switch ((int)(mixed >>> 42 & 63L)) {
               case 0 -> key = 36;
               case 1 -> key = 50;
               case 2 -> key = 12;
               case 3 -> key = 8;
               case 4 -> key = 49;
               case 5 -> key = 62;
               case 6 -> key = 2;
               case 7 -> key = 29;
               case 8 -> key = 47;
               case 9 -> key = 55;
               case 10 -> key = 32;
               case 11 -> key = 15;
               case 12 -> key = 17;
               case 13 -> key = 51;
               case 14 -> key = 39;
               case 15 -> key = 25;
               case 16 -> key = 57;
               case 17 -> key = 37;
               case 18 -> key = 44;
               case 19 -> key = 30;
               case 20 -> key = 23;
               case 21 -> key = 27;
               case 22 -> key = 16;
               case 23 -> key = 0;
               case 24 -> key = 42;
               case 25 -> key = 45;
               case 26 -> key = 14;
               case 27 -> key = 7;
               case 28 -> key = 58;
               case 29 -> key = 5;
               case 30 -> key = 59;
               case 31 -> key = 38;
               case 32 -> key = 35;
               case 33 -> key = 61;
               case 34 -> key = 10;
               case 35 -> key = 31;
               case 36 -> key = 56;
               case 37 -> key = 3;
               case 38 -> key = 22;
               case 39 -> key = 26;
               case 40 -> key = 1;
               case 41 -> key = 18;
               case 42 -> key = 19;
               case 43 -> key = 21;
               case 44 -> key = 4;
               case 45 -> key = 34;
               case 46 -> key = 46;
               case 47 -> key = 53;
               case 48 -> key = 63;
               case 49 -> key = 33;
               case 50 -> key = 6;
               case 51 -> key = 54;
               case 52 -> key = 20;
               case 53 -> key = 28;
               case 54 -> key = 48;
               case 55 -> key = 24;
               case 56 -> key = 9;
               case 57 -> key = 40;
               case 58 -> key = 11;
               case 59 -> key = 43;
               case 60 -> key = 13;
               case 61 -> key = 60;
               case 62 -> key = 41;
               default -> key = 52;
            }

            byte offset = key;
            int[] components = new int[6];
            int i = 0;

            while(i < 6) {
               long shift = 7L * (5 - i);
               int component = (int)(mixed >>> shift & 127L);
               component -= offset;
               if (component < 0) {
                  component += 128;
               }

               components[i] = component;
               ++i;
            }

            char[] chars = ((String)encoded).toCharArray();
            i = 0;

            while(i < chars.length) {
               int mask = components[i % components.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
               ++i;
            }

            strings[slotIndex] = new String(chars);
            return slotIndex;
         }
      }
   }

   private static void initConstants() {
      constants[0] = "";
      constants[1] = Integer.TYPE;
      strings[1] = "java/lang/Integer";
      constants[2] = "";
      constants[3] = "";
   }

   private static Class resolveClass(long key, long salt) {
      Class classObj;
      int slotIndex = decodeSlot(key, salt);
      Object cached = constants[slotIndex];

      try {
         if (cached instanceof String) {
            classObj = Class.forName(strings[slotIndex]);
            constants[slotIndex] = classObj;
            return classObj;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      classObj = (Class)cached;
      return classObj;
   }

   private static Field findDeclaredField(Class cls, String name, Class type) {
      Field[] fields = cls.getDeclaredFields();
      int index = 0;

      while(index < fields.length) {
         Field field = fields[index];
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }

         ++index;
      }

      return null;
   }

   private static Field findField(Class cls, String name, Class type) {
      Field result = findDeclaredField(cls, name, type);
      if (result != null) {
         return result;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            int index = 0;

            while(index < interfaces.length) {
               result = findField(interfaces[index], name, type);
               if (result != null) {
                  return result;
               }

               ++index;
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key, long salt) {
      int slotIndex = decodeSlot(key, salt);
      Object cached = constants[slotIndex];
      if (cached instanceof String) {
         String descriptor = strings[slotIndex];
         int sep1 = descriptor.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36), 0L);
         ++sep1;
         int sep2 = descriptor.indexOf(8, sep1);
         String name = descriptor.substring(sep1, sep2);
         ++sep2;
         Class type = resolveClass(Long.parseLong(descriptor.substring(sep2), 36), 0L);
         Class cls = ownerClass;

         while(true) {
            Field field = findDeclaredField(cls, name, type);
            if (field != null) {
               constants[slotIndex] = field;
               return field;
            }

            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
               int index = 0;

               while(index < interfaces.length) {
                  Field result = findField(interfaces[index], name, type);
                  if (result != null) {
                     constants[slotIndex] = result;
                     return result;
                  }

                  ++index;
               }
            }

            if (cls.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(type.getName())
                     .append(' ').append(name);
               throw new RuntimeException(message.toString());
            }

            cls = cls.getSuperclass();
            if (cls == null) {
               cls = resolveClass(159671265772112L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findDeclaredMethod(Class cls, String name, Class type, int parameterCount, Class[] parameterTypes) {
      Method[] methods = cls.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == type) {
            Class[] methodParameterTypes = method.getParameterTypes();
            if (methodParameterTypes.length == parameterCount) {
               int j = 0;

               while(true) {
                  if (j >= parameterCount) {
                     return method;
                  }

                  if (methodParameterTypes[j] != parameterTypes[j]) {
                     break;
                  }

                  ++j;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class cls, String name, Class type, int parameterCount, Class[] parameterTypes) {
      Method result = findDeclaredMethod(cls, name, type, parameterCount, parameterTypes);
      if (result != null) {
         return result;
      } else {
         Class[] interfaces = cls.getInterfaces();
         if (interfaces != null) {
            int index = 0;

            while(index < interfaces.length) {
               result = findMethod(interfaces[index], name, type, parameterCount, parameterTypes);
               if (result != null) {
                  return result;
               }

               ++index;
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key, long salt) {
      int slotIndex = decodeSlot(key, salt);
      Object cached = constants[slotIndex];
      if (cached instanceof String) {
         String descriptor = strings[slotIndex];
         int sep1 = descriptor.indexOf(8);
         Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, sep1), 36), 0L);
         ++sep1;
         int sep2 = descriptor.indexOf(8, sep1);
         String name = descriptor.substring(sep1, sep2);
         int typeCount = -1;
         int pos = sep2;

         do {
            ++typeCount;
            ++pos;
         } while((pos = descriptor.indexOf(8, pos)) > -1);

         // The last encoded type is the return type, the ones before it are the parameters.
         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         Class type = null;
         int start = sep2 + 1;
         int i = 0;

         while(i < typeCount) {
            int end = descriptor.indexOf(8, start);
            type = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
            if (i < parameterCount) {
               parameterTypes[i] = type;
            }

            ++i;
            start = end + 1;
         }

         Class cls = ownerClass;

         while(true) {
            Method method = findDeclaredMethod(cls, name, type, parameterCount, parameterTypes);
            if (method != null) {
               constants[slotIndex] = method;
               return method;
            }

            if (cls.getName().equals("java.lang.Object")) {
               break;
            }

            if ((cls = cls.getSuperclass()) == null) {
               resolveClass(159671265772112L, 0L);
               break;
            }
         }

         Class current = ownerClass;

         while(true) {
            Class[] interfaces;
            if ((interfaces = current.getInterfaces()) != null) {
               int index = 0;

               while(index < interfaces.length) {
                  Method method = findMethod(interfaces[index], name, type, parameterCount, parameterTypes);
                  if (method != null) {
                     constants[slotIndex] = method;
                     return method;
                  }

                  ++index;
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               current = resolveClass(159671265772112L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ')
               .append(name).append('(');
         int index = 0;

         while(index < parameterCount) {
            message.append(parameterTypes[index].getName());
            if (++index < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String command, MethodType type, long key, long salt) {
      char firstChar = command.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (firstChar == 'P' || firstChar == '\u00d1' || firstChar == 'j' || firstChar == 'L') {
            field = resolveField(key, salt);
            Class cls = field.getDeclaringClass();
            String name = field.getName();
            Class type2 = field.getType();
            if (firstChar == 'P') {
               handle = lookup.findGetter(cls, name, type2);
            } else if (firstChar == '\u00d1') {
               handle = lookup.findSetter(cls, name, type2);
            } else if (firstChar == 'j') {
               handle = lookup.findStaticGetter(cls, name, type2);
            } else {
               handle = lookup.findStaticSetter(cls, name, type2);
            }
         } else {
            method = resolveMethod(key, salt);
            Class cls = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (firstChar == '\u00fa') {
               handle = lookup.findVirtual(cls, name, methodType);
            } else if (firstChar == '\u00eb') {
               handle = lookup.findStatic(cls, name, methodType);
            } else {
               handle = lookup.findSpecial(cls, name, methodType, cls);
            }
         }

         // The two trailing long arguments only carry the lookup keys.
         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
      } catch (Exception e) {
         StringBuilder errmsg = new StringBuilder();
         errmsg.append(e.getClass().getName());
         errmsg.append(" : ");
         errmsg.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
         errmsg.append(" : ");
         errmsg.append(e.toString());
         throw new RuntimeException(errmsg.toString());
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callsite, String command, MethodType type, Object[] args) {
      try {
         MethodHandle handle = createHandle(lookup, callsite, command, type, (Long)args[args.length - 2], (Long)args[args.length - 1]);
         callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String commandString, MethodType type) {
      MutableCallSite callsite = new MutableCallSite(type);

      try {
         MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callsite, commandString, type});
         callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return callsite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + commandString + " : " + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      initConstants();
   }

   private static int linkSite(long key, long salt) {
      Linkage link = Linkage.cells.get(0);
      if (link == null) {
         try {
            link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), (LinkageError)null);
         } catch (LinkageError linkError) {
            link = Linkage.keep(0, (Object)null, linkError);
         }
      }

      try {
         return (int)((CallSite)link.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable rethrowable) {
         throw Linkage.pass(rethrowable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage link = Linkage.cells.get(1);
      if (link == null) {
         try {
            link = Linkage.keep(1, MethodHandles.lookup().findStatic(PathSampler.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            link = Linkage.keep(1, (Object)null, Linkage.failure(reflectiveOperationException));
         } catch (LinkageError linkError) {
            link = Linkage.keep(1, (Object)null, linkError);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType bootstrapType() {
      Class[] paramTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, paramTypes);
   }

   private static MethodType linkSiteType() {
      Class[] paramTypes = new Class[]{Long.TYPE, Long.TYPE};
      return MethodType.methodType(Integer.TYPE, paramTypes);
   }

   private static MethodHandle invokeHandle() {
      Linkage link = Linkage.cells.get(2);
      if (link == null) {
         try {
            link = Linkage.keep(2, MethodHandles.lookup().findStatic(PathSampler.class, "", invokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException reflectiveOperationException) {
            link = Linkage.keep(2, (Object)null, Linkage.failure(reflectiveOperationException));
         } catch (LinkageError linkError) {
            link = Linkage.keep(2, (Object)null, linkError);
         }
      }

      return (MethodHandle)link.get();
   }

   private static MethodType invokeType() {
      Class[] paramTypes = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, paramTypes);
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            ((Throwable)error).initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}
