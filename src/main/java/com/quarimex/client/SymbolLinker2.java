package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SymbolLinker2 {
   private static final String separator;
   private static final long separatorChar;
   private static final Object[] cache = new Object[4];
   private static final String[] names = new String[4];

   static {
      initTables();
      char[] chars = "".toCharArray();
      int length = chars.length;
      int index = 0;
      int limit = length;
      char[] buffer = chars;
      boolean decoded = length > 1;

      // decodes the separator in place with a rotating seven-value key
      while(true) {
         if (!decoded) {
            char[] target = buffer;
            int position = index;

            while(true) {
               char current = target[position];
               int mask;
               switch(index % 7) {
               case 0:
                  mask = 92;
                  break;
               case 1:
                  mask = 5;
                  break;
               case 2:
                  mask = 45;
                  break;
               case 3:
                  mask = 23;
                  break;
               case 4:
                  mask = 49;
                  break;
               case 5:
                  mask = 121;
                  break;
               default:
                  mask = 11;
               }

               target[position] = (char)(current ^ mask);
               ++index;
               if (limit != 0) {
                  break;
               }

               target = buffer;
               position = limit;
            }

            decoded = true;
            continue;
         }

         if (limit <= index) {
            separator = new String(buffer).intern();
            separatorChar = 0x2b1ea3b1fd5e1e16L ^ 0x45dbfd5e1e36L;
            break;
         }

         decoded = false;
      }
   }

   static String joinEntries(long key, Map entries) {
      long mixed = key ^ 0x4b576a8d4739L;
      byte formatKey = (byte)((int)(mixed >>> 56));
      int formatHigh = (int)(mixed << 8 >>> 32);
      int formatLow = (int)(mixed << 40 >>> 40);
      int guard = linkSite(312701779850558728L, key);
      StringBuilder builder = new StringBuilder();
      Iterator iterator = entries.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         // a non-zero linked guard stops before anything is appended
         if (guard != 0) {
            break;
         }

         StringBuilder target = builder;
         if (key >= 0L) {
            try {
               if (!builder.isEmpty()) {
                  builder.append(separator);
               }
            } catch (MatchException e) {
               throw e;
            }

            try {
               target = builder.append((String)entry.getKey())
                  .append((char)((int)separatorChar));
            } catch (MatchException e) {
               throw e;
            }
         }

         target.append(((ComponentFormatter)entry.getValue()).format(formatKey, formatHigh, formatLow));
      }

      return builder.toString();
   }

   private static int decodeString(long key, long seed) {
      long mixed = key ^ (seed << 48 | seed);
      int index = (int)(mixed >>> 46);
      if (names[index] != null) {
         return index;
      } else {
         Object encoded = cache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int offset;
            switch(((int)(mixed >>> 42)) & 63) {
            case 0:
               offset = 50;
               break;
            case 1:
               offset = 40;
               break;
            case 2:
               offset = 44;
               break;
            case 3:
               offset = 37;
               break;
            case 4:
               offset = 17;
               break;
            case 5:
               offset = 24;
               break;
            case 6:
               offset = 42;
               break;
            case 7:
               offset = 26;
               break;
            case 8:
               offset = 16;
               break;
            case 9:
               offset = 35;
               break;
            case 10:
               offset = 3;
               break;
            case 11:
               offset = 47;
               break;
            case 12:
               offset = 63;
               break;
            case 13:
               offset = 0;
               break;
            case 14:
               offset = 13;
               break;
            case 15:
               offset = 57;
               break;
            case 16:
               offset = 39;
               break;
            case 17:
               offset = 41;
               break;
            case 18:
               offset = 15;
               break;
            case 19:
               offset = 49;
               break;
            case 20:
               offset = 43;
               break;
            case 21:
               offset = 14;
               break;
            case 22:
               offset = 59;
               break;
            case 23:
               offset = 22;
               break;
            case 24:
               offset = 56;
               break;
            case 25:
               offset = 7;
               break;
            case 26:
               offset = 61;
               break;
            case 27:
               offset = 33;
               break;
            case 28:
               offset = 4;
               break;
            case 29:
               offset = 53;
               break;
            case 30:
               offset = 45;
               break;
            case 31:
               offset = 31;
               break;
            case 32:
               offset = 9;
               break;
            case 33:
               offset = 34;
               break;
            case 34:
               offset = 38;
               break;
            case 35:
               offset = 20;
               break;
            case 36:
               offset = 27;
               break;
            case 37:
               offset = 52;
               break;
            case 38:
               offset = 60;
               break;
            case 39:
               offset = 48;
               break;
            case 40:
               offset = 30;
               break;
            case 41:
               offset = 29;
               break;
            case 42:
               offset = 28;
               break;
            case 43:
               offset = 8;
               break;
            case 44:
               offset = 11;
               break;
            case 45:
               offset = 55;
               break;
            case 46:
               offset = 36;
               break;
            case 47:
               offset = 51;
               break;
            case 48:
               offset = 46;
               break;
            case 49:
               offset = 19;
               break;
            case 50:
               offset = 54;
               break;
            case 51:
               offset = 1;
               break;
            case 52:
               offset = 2;
               break;
            case 53:
               offset = 62;
               break;
            case 54:
               offset = 6;
               break;
            case 55:
               offset = 32;
               break;
            case 56:
               offset = 23;
               break;
            case 57:
               offset = 5;
               break;
            case 58:
               offset = 58;
               break;
            case 59:
               offset = 21;
               break;
            case 60:
               offset = 12;
               break;
            case 61:
               offset = 18;
               break;
            case 62:
               offset = 25;
               break;
            default:
               offset = 10;
            }

            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
               int value = (int)(mixed >>> 7 * (5 - i) & 127L) - offset;
               if (value < 0) {
                  value += 128;
               }

               keys[i] = value;
            }

            char[] chars = ((String)encoded).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int mask = keys[i % keys.length];
               if (mask == 0) {
                  break;
               }

               chars[i] ^= mask;
            }

            names[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initTables() {
      cache[0] = "";
      cache[1] = Integer.TYPE;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
   }

   private static Class resolveClass(long key, long seed) {
      int index = decodeString(key, seed);
      Object cached = cache[index];

      Class resolved;
      try {
         if (cached instanceof String) {
            resolved = Class.forName(names[index]);
            cache[index] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      resolved = (Class)cached;
      return resolved;
   }

   private static Field findField(Class owner, String name, Class type) {
      for(Field field : owner.getDeclaredFields()) {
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
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long key, long seed) {
      int index = decodeString(key, seed);
      Object cached = cache[index];
      if (cached instanceof String) {
         String descriptor = names[index];
         int separatorIndex = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorIndex), 36), 0L);
         ++separatorIndex;
         int nameEnd = descriptor.indexOf(8, separatorIndex);
         String name = descriptor.substring(separatorIndex, nameEnd);
         ++nameEnd;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36), 0L);
         Class current = owner;

         while(true) {
            Field field = findField(current, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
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
               current = resolveClass(141181359083319L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
      for(Method method : owner.getDeclaredMethods()) {
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] declared = method.getParameterTypes();
            if (declared.length == parameterCount) {
               int i = 0;

               while(true) {
                  if (i >= parameterCount) {
                     return method;
                  }

                  if (declared[i] != parameterTypes[i]) {
                     break;
                  }

                  ++i;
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
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long key, long seed) {
      int index = decodeString(key, seed);
      Object cached = cache[index];
      if (cached instanceof String) {
         String descriptor = names[index];
         int separatorIndex = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separatorIndex), 36), 0L);
         ++separatorIndex;
         int nameEnd = descriptor.indexOf(8, separatorIndex);
         String name = descriptor.substring(separatorIndex, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;

         do {
            ++typeCount;
            ++cursor;
         } while((cursor = descriptor.indexOf(8, cursor)) > -1);

         int parameterCount = typeCount - 1;
         Class[] parameterTypes = new Class[parameterCount];
         Class returnType = null;
         int start = nameEnd + 1;

         // the last listed type is the return type
         for(int i = 0; i < typeCount; ++i) {
            int end = descriptor.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36), 0L);
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }

            start = end + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               cache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(141181359083319L, 0L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(141181359083319L, 0L);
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
         int i = 0;

         while(i < parameterCount) {
            message.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
               message.append(", ");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key, long seed) {
      char kind = descriptor.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 's' && kind != 'e' && kind != '\u00d4' && kind != 'N') {
            method = resolveMethod(key, seed);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == '\u00a2') {
               handle = lookup.findVirtual(owner, name, methodType);
            } else if (kind == '\u00f5') {
               handle = lookup.findStatic(owner, name, methodType);
            } else {
               handle = lookup.findSpecial(owner, name, methodType, owner);
            }
         } else {
            field = resolveField(key, seed);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class fieldType = field.getType();
            if (kind == 's') {
               handle = lookup.findGetter(owner, name, fieldType);
            } else if (kind == 'e') {
               handle = lookup.findSetter(owner, name, fieldType);
            } else if (kind == '\u00d4') {
               handle = lookup.findStaticGetter(owner, name, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, name, fieldType);
            }
         }

         // the two trailing long arguments only carry the lookup keys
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

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) throws Throwable {
      int count = arguments.length;
      long key = (Long)arguments[count - 2];
      long seed = (Long)arguments[count - 1];
      MethodHandle handle = createHandle(lookup, site, descriptor, type, key, seed);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, count).invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = MethodHandles.insertArguments(invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, descriptor, type});
         MethodHandle target = MethodHandles.explicitCastArguments(collector, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("").append(" : ").append(descriptor).append(" : ").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   private static int linkSite(long key, long seed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", linkType()}), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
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
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SymbolLinker2.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType linkType() {
      return MethodType.methodType(Integer.TYPE, long.class, long.class);
   }

   private static MethodHandle invokerHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findStatic(SymbolLinker2.class, "", bootstrapInvokeType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInvokeType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class Linkage {
      static final AtomicReferenceArray<SymbolLinker2.Linkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray(3);
      }

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static SymbolLinker2.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new SymbolLinker2.Linkage(value, error));
         return (SymbolLinker2.Linkage)cells.get(cell);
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
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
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
               made = MethodHandles.identity((Class)arguments[2]).invoke(made);
               return made;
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
