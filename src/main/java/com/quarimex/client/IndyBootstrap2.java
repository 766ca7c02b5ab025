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

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
final class IndyBootstrap2 {
   private static final Object[] resolvedCache = new Object[7];
   private static final String[] classNames = new String[7];
   private static final String logTag;

   static {
      initTable();
      char[] chars = "".toCharArray();
      int index = 0;

      // the log message is stored XOR-encoded with a seven-value repeating key
      do {
         int key;
         switch(index % 7) {
            case 0:
               key = 81;
               break;
            case 1:
               key = 47;
               break;
            case 2:
               key = 1;
               break;
            case 3:
               key = 71;
               break;
            case 4:
               key = 20;
               break;
            case 5:
               key = 110;
               break;
            default:
               key = 123;
               break;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      } while(index < chars.length);

      logTag = new String(chars).intern();
   }

   static void logItemOnce(long key, class_1799 stack, long time) {
      long saveKey = key ^ 0x379c7ac963c3L;
      long storeKey = key ^ 0x7209bc5e05b4L;
      long idKey = key ^ 0x18bad14fd25cL;
      int flag = flagSite(-7955429748071067755L, key);
      String id = SeenItemStore.keyOf(stack, idKey);
      if (flag == 0) {
         if (id.isEmpty()) {
            return;
         }

         SeenItemStore.lastSeen.put(id, time);
      }

      SeenItemStore store = SeenItemStore.getInstance(storeKey);
      if (key >= 0L) {
         boolean seen = store.seenIds.contains(id);
         if (flag == 0) {
            if (seen) {
               return;
            }

            store.seenIds.add(id);
         }
      }

      store.save(saveKey);
      loggerSite(-7955468705036797774L, key).info(logTag, id);
   }

   // Decodes the table entry selected by the key pair once and returns its index.
   private static int decodeName(long key, long salt) {
      long mixed = key ^ (salt << 48 | salt);
      int index = (int)(mixed >>> 46);
      if (classNames[index] != null) {
         return index;
      } else {
         Object encoded = resolvedCache[index];
         if (!(encoded instanceof String)) {
            return index;
         } else {
            int shift;
            switch((int)(mixed >>> 42 & 63L)) {
               case 0:
                  shift = 5;
                  break;
               case 1:
                  shift = 34;
                  break;
               case 2:
                  shift = 32;
                  break;
               case 3:
                  shift = 17;
                  break;
               case 4:
                  shift = 33;
                  break;
               case 5:
                  shift = 50;
                  break;
               case 6:
                  shift = 11;
                  break;
               case 7:
                  shift = 42;
                  break;
               case 8:
                  shift = 28;
                  break;
               case 9:
                  shift = 7;
                  break;
               case 10:
                  shift = 53;
                  break;
               case 11:
                  shift = 16;
                  break;
               case 12:
                  shift = 60;
                  break;
               case 13:
                  shift = 41;
                  break;
               case 14:
                  shift = 1;
                  break;
               case 15:
                  shift = 45;
                  break;
               case 16:
                  shift = 58;
                  break;
               case 17:
                  shift = 4;
                  break;
               case 18:
                  shift = 63;
                  break;
               case 19:
                  shift = 54;
                  break;
               case 20:
                  shift = 38;
                  break;
               case 21:
                  shift = 61;
                  break;
               case 22:
                  shift = 23;
                  break;
               case 23:
                  shift = 27;
                  break;
               case 24:
                  shift = 29;
                  break;
               case 25:
                  shift = 56;
                  break;
               case 26:
                  shift = 44;
                  break;
               case 27:
                  shift = 51;
                  break;
               case 28:
                  shift = 10;
                  break;
               case 29:
                  shift = 6;
                  break;
               case 30:
                  shift = 57;
                  break;
               case 31:
                  shift = 31;
                  break;
               case 32:
                  shift = 3;
                  break;
               case 33:
                  shift = 37;
                  break;
               case 34:
                  shift = 13;
                  break;
               case 35:
                  shift = 0;
                  break;
               case 36:
                  shift = 21;
                  break;
               case 37:
                  shift = 43;
                  break;
               case 38:
                  shift = 26;
                  break;
               case 39:
                  shift = 48;
                  break;
               case 40:
                  shift = 59;
                  break;
               case 41:
                  shift = 40;
                  break;
               case 42:
                  shift = 20;
                  break;
               case 43:
                  shift = 52;
                  break;
               case 44:
                  shift = 30;
                  break;
               case 45:
                  shift = 25;
                  break;
               case 46:
                  shift = 47;
                  break;
               case 47:
                  shift = 24;
                  break;
               case 48:
                  shift = 46;
                  break;
               case 49:
                  shift = 49;
                  break;
               case 50:
                  shift = 39;
                  break;
               case 51:
                  shift = 2;
                  break;
               case 52:
                  shift = 22;
                  break;
               case 53:
                  shift = 14;
                  break;
               case 54:
                  shift = 15;
                  break;
               case 55:
                  shift = 18;
                  break;
               case 56:
                  shift = 19;
                  break;
               case 57:
                  shift = 36;
                  break;
               case 58:
                  shift = 35;
                  break;
               case 59:
                  shift = 12;
                  break;
               case 60:
                  shift = 9;
                  break;
               case 61:
                  shift = 62;
                  break;
               case 62:
                  shift = 55;
                  break;
               default:
                  shift = 8;
                  break;
            }

            int[] keys = new int[6];

            for(int i = 0; i < 6; ++i) {
               int part = (int)(mixed >>> 7 * (5 - i) & 127L) - shift;
               if (part < 0) {
                  part += 128;
               }

               keys[i] = part;
            }

            char[] chars = ((String)encoded).toCharArray();

            for(int i = 0; i < chars.length; ++i) {
               int part = keys[i % keys.length];
               if (part == 0) {
                  break;
               }

               chars[i] ^= part;
            }

            classNames[index] = new String(chars);
            return index;
         }
      }
   }

   private static void initTable() {
      resolvedCache[0] = "";
      resolvedCache[1] = "";
      resolvedCache[2] = "";
      resolvedCache[3] = int.class;
      classNames[3] = "java/lang/Integer";
      resolvedCache[4] = "";
      resolvedCache[5] = "";
      resolvedCache[6] = "";
   }

   private static Class resolveClass(long key, long salt) {
      int index = decodeName(key, salt);
      Object cached = resolvedCache[index];

      try {
         if (cached instanceof String) {
            return (Class)(resolvedCache[index] = Class.forName(classNames[index]));
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)cached;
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

   private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field found = findField(interfaces[i], name, type);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner, name and type, separated by char 8.
   private static Field resolveField(long key, long salt) {
      int index = decodeName(key, salt);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int nameStart = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
         ++nameStart;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         ++nameEnd;
         Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36), 0L);
         Class current = owner;

         while(true) {
            Field field = findDeclaredField(current, name, type);
            if (field != null) {
               resolvedCache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field found = findField(interfaces[i], name, type);
                  if (found != null) {
                     resolvedCache[index] = found;
                     return found;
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
               current = resolveClass(320739539458127L, 0L);
            }
         }
      } else {
         return (Field)cached;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method[] methods = owner.getDeclaredMethods();

      for(int i = 0; i < methods.length; ++i) {
         Method method = methods[i];
         if (method.getName().equals(name) && method.getReturnType() == returnType) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
               boolean matches = true;

               for(int j = 0; j < paramCount; ++j) {
                  if (parameterTypes[j] != params[j]) {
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

   private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
      Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method found = findMethod(interfaces[i], name, returnType, paramCount, params);
               if (found != null) {
                  return found;
               }
            }
         }

         return null;
      }
   }

   // The decoded entry holds owner, name, the parameter types and the return type, each followed by char 8.
   private static Method resolveMethod(long key, long salt) {
      int index = decodeName(key, salt);
      Object cached = resolvedCache[index];
      if (cached instanceof String) {
         String descriptor = classNames[index];
         int nameStart = descriptor.indexOf(8);
         Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36), 0L);
         ++nameStart;
         int nameEnd = descriptor.indexOf(8, nameStart);
         String name = descriptor.substring(nameStart, nameEnd);
         int typeCount = -1;
         int position = nameEnd;

         do {
            ++typeCount;
            ++position;
         } while((position = descriptor.indexOf(8, position)) > -1);

         int paramCount = typeCount - 1;
         Class[] params = new Class[paramCount];
         Class returnType = null;
         int partStart = nameEnd + 1;

         for(int i = 0; i < typeCount; ++i) {
            int partEnd = descriptor.indexOf(8, partStart);
            returnType = resolveClass(Long.parseLong(descriptor.substring(partStart, partEnd), 36), 0L);
            if (i < paramCount) {
               params[i] = returnType;
            }

            partStart = partEnd + 1;
         }

         Class current = owner;

         while(true) {
            Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
            if (method != null) {
               resolvedCache[index] = method;
               return method;
            }

            if (current.getName().equals("java.lang.Object")) {
               break;
            }

            if ((current = current.getSuperclass()) == null) {
               resolveClass(320739539458127L, 0L);
               break;
            }
         }

         Class searched = owner;

         while(true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Method method = findMethod(interfaces[i], name, returnType, paramCount, params);
                  if (method != null) {
                     resolvedCache[index] = method;
                     return method;
                  }
               }
            }

            if (searched.getName().equals("java.lang.Object")) {
               break;
            }

            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(320739539458127L, 0L);
            }
         }

         StringBuffer message = new StringBuffer();
         message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

         for(int i = 0; i < paramCount; ++i) {
            message.append(params[i].getName());
            if (i + 1 < paramCount) {
               message.append("");
            }
         }

         message.append(')');
         throw new RuntimeException(message.toString());
      } else {
         return (Method)cached;
      }
   }

   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key, long salt) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         // 220, 116, 83 and 162 select field getters and setters; anything else is a method call
         if (kind != 220 && kind != 116 && kind != 83 && kind != 162) {
            method = resolveMethod(key, salt);
            Class owner = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 227) {
               handle = lookup.findVirtual(owner, memberName, methodType);
            } else if (kind == 251) {
               handle = lookup.findStatic(owner, memberName, methodType);
            } else {
               handle = lookup.findSpecial(owner, memberName, methodType, owner);
            }
         } else {
            field = resolveField(key, salt);
            Class owner = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 220) {
               handle = lookup.findGetter(owner, memberName, fieldType);
            } else if (kind == 116) {
               handle = lookup.findSetter(owner, memberName, fieldType);
            } else if (kind == 83) {
               handle = lookup.findStaticGetter(owner, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, memberName, fieldType);
            }
         }

         // the two trailing long arguments only carry the lookup keys
         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, new Class[]{Long.TYPE, Long.TYPE});
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append("").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append("").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) throws Throwable {
      MethodHandle handle = createHandle(lookup, site, name, type, (Long)arguments[arguments.length - 2], (Long)arguments[arguments.length - 1]);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         StringBuilder message = new StringBuilder();
         message.append("").append("").append(name).append("").append(type.toString());
         throw new RuntimeException(message.toString(), e);
      }
   }

   private static int flagSite(long id, long key) {
      LinkCell cell = LinkCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkCell.keep(0, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(IndyBootstrap2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(1, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decodeType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Long.TYPE, Long.TYPE});
   }

   private static Logger loggerSite(long id, long key) {
      LinkCell cell = LinkCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkCell.keep(2, LinkCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType()), null);
         } catch (LinkageError error) {
            cell = LinkCell.keep(2, null, error);
         }
      }

      try {
         return (Logger)((CallSite)cell.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw LinkCell.pass(thrown);
      }
   }

   private static MethodType loggerType() {
      return MethodType.methodType(Logger.class, new Class[]{Long.TYPE, Long.TYPE});
   }

   private static MethodHandle invokeBootstrapHandle() {
      LinkCell cell = LinkCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkCell.keep(3, MethodHandles.lookup().findStatic(IndyBootstrap2.class, "", invokeType()), null);
         } catch (ReflectiveOperationException error) {
            cell = LinkCell.keep(3, null, LinkCell.failure(error));
         } catch (LinkageError error) {
            cell = LinkCell.keep(3, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType invokeType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
   }

   private static final class LinkCell {
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);

      LinkCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new LinkCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               MethodHandle target = ((CallSite)made).getTarget();
               if (!target.type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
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

      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            MethodType bootstrapType = bootstrap.type();
            if (bootstrapType.parameterCount() >= 2 && bootstrapType.parameterType(0) == MethodHandles.Lookup.class) {
               MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
               Object made = bootstrap.invokeWithArguments(arguments);
               return identity.invoke(made);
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
