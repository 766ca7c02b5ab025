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
public record Pixel(int index, int depth, boolean visible, boolean enabled, boolean locked) {
   public static final Pixel EMPTY = new Pixel(0, 0, false, false, false);
   private static final Object[] cache = new Object[4];
   private static final String[] names = new String[4];

   public boolean isActive() {
      try {
         // a non-zero decoded flag checks only the low bit of index, otherwise any non-zero index or depth counts
         return decodeSite(8815122025364443511L, 88563268680277L) != 0 ? (this.index & 1) != 0 : this.index != 0 || this.depth != 0;
      } catch (MatchException e) {
         throw e;
      }
   }

   public Pixel withIndex(int newIndex) {
      return new Pixel(newIndex, this.depth, this.visible, this.enabled, this.locked);
   }

   public Pixel withVisible(boolean newVisible) {
      return new Pixel(this.index, this.depth, newVisible, this.enabled, this.locked);
   }

   public Pixel reset() {
      return new Pixel(0, 0, false, this.enabled, false);
   }

   public int getIndex() {
      return this.index;
   }

   public boolean isLocked() {
      return this.locked;
   }

   private static int decodeName(long key0, long key1) {
      long mask = key1 << 48 | key1;
      long key = key0 ^ mask;
      int index = (int)(key >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object value = cache[index];
         if (!(value instanceof String)) {
            return index;
         } else {
            // offset subtracted from each 7-bit chunk of the key, chosen by bits 42..47
            int[] offsets = {
               35, 37, 6, 46, 39, 42, 16, 33, 58, 11, 24, 40, 13, 47, 38, 55,
               45, 61, 59, 9, 8, 28, 56, 7, 50, 21, 17, 3, 41, 31, 53, 27,
               14, 48, 63, 26, 1, 5, 25, 49, 60, 15, 54, 57, 29, 19, 52, 10,
               44, 0, 12, 2, 34, 18, 36, 43, 4, 32, 30, 51, 22, 62, 20, 23
            };
            int offset = offsets[(int)(key >>> 42 & 63L)];
            int[] xorKeys = new int[6];

            for (int i = 0; i < 6; i++) {
               int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
               if (part < 0) {
                  part += 128;
               }

               xorKeys[i] = part;
            }

            char[] chars = ((String)value).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int xorKey = xorKeys[i % xorKeys.length];
               if (xorKey == 0) {
                  break;
               }

               chars[i] ^= xorKey;
            }

            names[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initNames() {
      cache[0] = "";
      cache[1] = int.class;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
   }

   static {
      initNames();
   }

   private static Class resolveClass(long key0, long key1) {
      int index = decodeName(key0, key1);
      Object value = cache[index];

      try {
         if (value instanceof String) {
            Class targetClass = Class.forName(names[index]);
            cache[index] = targetClass;
            return targetClass;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)value;
   }

   private static Field findDeclaredField(Class type, String targetName, Class targetType) {
      for (Field f : type.getDeclaredFields()) {
         if (f.getName().equals(targetName) && f.getType() == targetType) {
            return f;
         }
      }

      return null;
   }

   private static Field findFieldInHierarchy(Class type, String targetName, Class targetType) {
      Field found = findDeclaredField(type, targetName, targetType);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces == null) {
            return null;
         } else {
            for (int i = 0; i < interfaces.length; i++) {
               Field result = findFieldInHierarchy(interfaces[i], targetName, targetType);
               if (result != null) {
                  return result;
               }
            }

            return null;
         }
      }
   }

   private static Field resolveField(long key0, long key1) {
      int index = decodeName(key0, key1);
      Object fieldObj = cache[index];
      if (!(fieldObj instanceof String)) {
         return (Field)fieldObj;
      } else {
         String value = names[index];
         int separator = value.indexOf(8);
         String ownerName = value.substring(0, separator);
         Class ownerClass = resolveClass(Long.parseLong(ownerName, 36), 0L);
         int typeSeparator = value.indexOf(8, ++separator);
         String targetName = value.substring(separator, typeSeparator);
         String targetTypeName = value.substring(typeSeparator + 1);
         Class targetType = resolveClass(Long.parseLong(targetTypeName, 36), 0L);
         Class current = ownerClass;

         while (true) {
            Field found = findDeclaredField(current, targetName, targetType);
            if (found != null) {
               cache[index] = found;
               return found;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field result = findFieldInHierarchy(interfaces[i], targetName, targetType);
                  if (result != null) {
                     cache[index] = result;
                     return result;
                  }
               }
            }

            if (current.getName().equals("java.lang.Object")) {
               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(targetType.getName()).append(' ').append(targetName);
               throw new RuntimeException(buffer.toString());
            }

            current = current.getSuperclass();
            if (current == null) {
               current = resolveClass(183892640866328L, 0L);
            }
         }
      }
   }

   private static Method findDeclaredMethod(Class type, String targetName, Class targetReturnType, int argCount, Class[] targetParamTypes) {
      for (Method m : type.getDeclaredMethods()) {
         if (m.getName().equals(targetName) && m.getReturnType() == targetReturnType) {
            Class[] mParamTypes = m.getParameterTypes();
            if (mParamTypes.length == argCount) {
               boolean match = true;

               for (int j = 0; j < argCount; j++) {
                  if (mParamTypes[j] != targetParamTypes[j]) {
                     match = false;
                     break;
                  }
               }

               if (match) {
                  return m;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethodInHierarchy(
      Class type, String targetName, Class targetReturnType, int argCount, Class[] targetParamTypes
   ) {
      Method found = findDeclaredMethod(type, targetName, targetReturnType, argCount, targetParamTypes);
      if (found != null) {
         return found;
      } else {
         Class[] interfaces = type.getInterfaces();
         if (interfaces == null) {
            return null;
         } else {
            for (int i = 0; i < interfaces.length; i++) {
               Method result = findMethodInHierarchy(interfaces[i], targetName, targetReturnType, argCount, targetParamTypes);
               if (result != null) {
                  return result;
               }
            }

            return null;
         }
      }
   }

   private static Method resolveMethod(long key0, long key1) {
      int index = decodeName(key0, key1);
      Object methodObj = cache[index];
      if (!(methodObj instanceof String)) {
         return (Method)methodObj;
      } else {
         String value = names[index];
         int separator = value.indexOf(8);
         String ownerName = value.substring(0, separator);
         Class ownerClass = resolveClass(Long.parseLong(ownerName, 36), 0L);
         int typeSeparator = value.indexOf(8, ++separator);
         String targetName = value.substring(separator, typeSeparator);
         int argCount = -1;
         int searchPos = typeSeparator;

         while (true) {
            argCount++;
            searchPos++;
            searchPos = value.indexOf(8, searchPos);
            if (searchPos <= -1) {
               // the last type in the list is the return type, the rest are parameters
               searchPos = argCount - 1;
               Class[] targetParamTypes = new Class[searchPos];
               Class targetReturnType = null;
               int startIndex = typeSeparator + 1;

               for (int i = 0; i < argCount; i++) {
                  int nextSep = value.indexOf(8, startIndex);
                  String typeName = value.substring(startIndex, nextSep);
                  targetReturnType = resolveClass(Long.parseLong(typeName, 36), 0L);
                  if (i < searchPos) {
                     targetParamTypes[i] = targetReturnType;
                  }

                  startIndex = nextSep + 1;
               }

               Class current = ownerClass;

               while (true) {
                  Method found = findDeclaredMethod(current, targetName, targetReturnType, searchPos, targetParamTypes);
                  if (found != null) {
                     cache[index] = found;
                     return found;
                  }

                  if (current.getName().equals("java.lang.Object")) {
                     break;
                  }

                  current = current.getSuperclass();
                  if (current == null) {
                     resolveClass(183892640866328L, 0L);
                     break;
                  }
               }

               Class initial = ownerClass;

               while (true) {
                  Class[] interfaces = initial.getInterfaces();
                  if (interfaces != null) {
                     for (int i = 0; i < interfaces.length; i++) {
                        Method result = findMethodInHierarchy(interfaces[i], targetName, targetReturnType, searchPos, targetParamTypes);
                        if (result != null) {
                           cache[index] = result;
                           return result;
                        }
                     }
                  }

                  if (initial.getName().equals("java.lang.Object")) {
                     break;
                  }

                  initial = initial.getSuperclass();
                  if (initial == null) {
                     initial = resolveClass(183892640866328L, 0L);
                  }
               }

               StringBuffer buffer = new StringBuffer();
               buffer.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(targetReturnType.getName()).append(' ').append(targetName).append('(');

               for (int ix = 0; ix < searchPos;) {
                  buffer.append(targetParamTypes[ix].getName());
                  if (++ix < searchPos) {
                     buffer.append(", ");
                  }
               }

               buffer.append(')');
               throw new RuntimeException(buffer.toString());
            }
         }
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callsite, String kind, MethodType type, long key0, long key1) {
      char op = kind.charAt(0);
      Field field = null;
      Method method = null;

      MethodHandle handle;
      try {
         if (op == 196 || op == 253 || op == 98 || op == 87) {
            field = resolveField(key0, key1);
            Class targetClass = field.getDeclaringClass();
            String fieldName = field.getName();
            Class fieldType = field.getType();
            if (op == 196) {
               handle = lookup.findGetter(targetClass, fieldName, fieldType);
            } else if (op == 253) {
               handle = lookup.findSetter(targetClass, fieldName, fieldType);
            } else if (op == 98) {
               handle = lookup.findStaticGetter(targetClass, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(targetClass, fieldName, fieldType);
            }
         } else {
            method = resolveMethod(key0, key1);
            Class targetClass = method.getDeclaringClass();
            String methodName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (op == 192) {
               handle = lookup.findVirtual(targetClass, methodName, methodType);
            } else if (op == 239) {
               handle = lookup.findStatic(targetClass, methodName, methodType);
            } else {
               handle = lookup.findSpecial(targetClass, methodName, methodType, targetClass);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{long.class, long.class});
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName())
            .append(" : ")
            .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
            .append(" : ")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType type, Object[] params) throws Throwable {
      int keyIndex = params.length - 2;
      long key0 = (Long)params[keyIndex];
      long key1 = (Long)params[keyIndex + 1];
      MethodHandle handle = createHandle(lookup, callsite, name, type, key0, key1);
      MethodHandle finalHandle = MethodHandles.explicitCastArguments(handle, type);
      callsite.setTarget(finalHandle);
      MethodHandle spreader = handle.asSpreader(Object[].class, params.length);
      return spreader.invoke(params);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite callsite = new MutableCallSite(type);

      try {
         MethodHandle invoker = bootstrapInvokeHandle();
         MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());
         MethodHandle boundHandle = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, callsite, name, type});
         MethodHandle finalHandle = MethodHandles.explicitCastArguments(boundHandle, type);
         callsite.setTarget(finalHandle);
         return callsite;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int slot, Object value, LinkageError error) {
         cells.compareAndSet(slot, null, new Linkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         Object result;
         try {
            result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         Object result;
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            MethodHandle id = MethodHandles.identity((Class<?>)args[2]);
            Object factory = bootstrap.invokeWithArguments(args);
            result = id.invoke(factory);
         } catch (Error e) {
            throw e;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return result;
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         LinkageError error;
         if (cause.getCause() instanceof LinkageError) {
            error = (LinkageError)cause.getCause();
         } else {
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }

   private static int decodeSite(long key0, long key1) {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) {
         try {
            MethodHandle bootstrap = bootstrapHandle();
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            String name = "";
            MethodType type = decodeType();
            Object site = Linkage.site(bootstrap, lookup, name, type);
            linkage = Linkage.keep(0, site, null);
         } catch (LinkageError e) {
            linkage = Linkage.keep(0, null, e);
         }
      }

      try {
         CallSite site = (CallSite)linkage.get();
         return (int)site.getTarget().invokeExact(key0, key1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
         try {
            MethodHandle bootstrap = MethodHandles.lookup().findStatic(Pixel.class, "", bootstrapType());
            linkage = Linkage.keep(1, bootstrap, null);
         } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
   }

   private static MethodType decodeType() {
      Class<?>[] params = new Class<?>[]{long.class, long.class};
      return MethodType.methodType(int.class, params);
   }

   private static MethodHandle bootstrapInvokeHandle() {
      Linkage linkage = Linkage.cells.get(2);
      if (linkage == null) {
         try {
            MethodHandle bootstrap = MethodHandles.lookup().findStatic(Pixel.class, "", invokeType());
            linkage = Linkage.keep(2, bootstrap, null);
         } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType invokeType() {
      Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
   }
}
