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
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class ReflectiveLinker4 {
   private static final Object[] cachedValues = new Object[4];
   private static final String[] cachedNames = new String[4];

   static {
      initConstants();
   }

   static class_243 computeTargetOffset(Actor actor, int x, long positionKey) {
      int flag = linkDecode(3143206018250064525L, positionKey);
      TimedPosition newest = actor.getPosition();
      TimedPosition previous = null;
      Iterator iterator = actor.getTrail().iterator();
      TimedPosition current = null;

      while (iterator.hasNext()) {
         previous = current;
         current = (TimedPosition)iterator.next();
         if (flag != 0) {
            if (positionKey > 0L) {
               return newest.toVec3();
            }

            // a non-zero flag with a negative key never leaves this loop
            while (positionKey < 0L) {
            }

            break;
         }
      }

      if (flag != 0) {
         return previous.toVec3();
      }

      if (previous == null || newest.ticks() <= 0) {
         return newest.toVec3();
      }

      class_243 velocityPerTick = newest.toVec3().method_1020(previous.toVec3()).method_1021(1.0 / (double)newest.ticks());
      return newest.toVec3().method_1019(velocityPerTick.method_1021((double)x));
   }

    // Decodes the slot index from the key pair and XOR-decodes the slot's name on first use.
    private static int decodeSlot(long key, long key2) {
        long mixed = key ^ (key2 << 48 | key2);
        final int i = (int)(mixed >>> 46);
        if (cachedNames[i] != null) return i;
        if (!(cachedValues[i] instanceof String)) return i;
        int charIndex = 0;
        int base = switch ((int)(mixed >>> 42) & '?') {
            case 0 -> 0;
            case 1 -> 45;
            case 2 -> 60;
            case 3 -> 62;
            case 4 -> 41;
            case 5 -> 9;
            case 6 -> 18;
            case 7 -> 29;
            case 8 -> 30;
            case 9 -> 57;
            case 10 -> 13;
            case 11 -> 55;
            case 12 -> 17;
            case 13 -> 54;
            case 14 -> 1;
            case 15 -> 6;
            case 16 -> 31;
            case 17 -> 38;
            case 18 -> 3;
            case 19 -> 20;
            case 20 -> 43;
            case 21 -> 7;
            case 22 -> 10;
            case 23 -> 22;
            case 24 -> 5;
            case 25 -> 11;
            case 26 -> 39;
            case 27 -> 56;
            case 28 -> 21;
            case 29 -> 35;
            case 30 -> 63;
            case 31 -> 52;
            case 32 -> 36;
            case 33 -> 27;
            case 34 -> 2;
            case 35 -> 28;
            case 36 -> 59;
            case 37 -> 25;
            case 38 -> 49;
            case 39 -> 48;
            case 40 -> 47;
            case 41 -> 46;
            case 42 -> 50;
            case 43 -> 33;
            case 44 -> 53;
            case 45 -> 32;
            case 46 -> 51;
            case 47 -> 24;
            case 48 -> 16;
            case 49 -> 14;
            case 50 -> 8;
            case 51 -> 61;
            case 52 -> 15;
            case 53 -> 26;
            case 54 -> 40;
            case 55 -> 12;
            case 56 -> 23;
            case 57 -> 19;
            case 58 -> 58;
            case 59 -> 42;
            case 60 -> 34;
            case 61 -> 37;
            case 62 -> 44;
            default -> 4;
        };
        int[] keys = new int[6];
        for (int index = 0; index < keys.length; index++) {
            int rawVal = (int)(mixed >>> (5 - index) * 7 & 127L);
            int diff = rawVal - base;
            if (diff < 0) diff += 128;
            keys[index] = diff;
        }
        char[] chars = ((String)cachedValues[i]).toCharArray();
        for (charIndex = 0; charIndex < chars.length; charIndex++) {
            int xorKey = keys[charIndex % keys.length];
            if (xorKey == 0) break;
            chars[charIndex] ^= xorKey;
        }
        cachedNames[i] = new String(chars);
        return i;
    }

   private static void initConstants() {
      cachedValues[0] = "";
      cachedValues[1] = Integer.TYPE;
      cachedNames[1] = "java/lang/Integer";
      cachedValues[2] = "";
      cachedValues[3] = "";
   }

    private static Class resolveClass(long key, long key2) {
        int slot = decodeSlot(key, key2);
        Object cached = cachedValues[slot];

        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(cachedNames[slot]);
                cachedValues[slot] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }

        return (Class) cached;
    }

   private static Field findDeclaredField(Class sourceClass, String fieldName, Class fieldType) {
      Field[] fields = sourceClass.getDeclaredFields();

      for (int index = 0; index < fields.length; index++) {
         Field f = fields[index];
         if (f.getName().equals(fieldName) && f.getType() == fieldType) {
            return f;
         }
      }

      return null;
   }

    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field f = findDeclaredField(clazz, fieldName, fieldType);
        if (f != null) {
            return f;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (f != null) {
                        return f;
                    }
                }
            }

            return null;
        }
    }

    // The descriptor holds the owner class key, the field name and the field type key, separated by '\b'.
    private static Field resolveField(long key, long key2) {
        int slot = decodeSlot(key, key2);
        Object cached = cachedValues[slot];
        if (cached instanceof String) {
            String descriptor = cachedNames[slot];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int nameStart = separator + 1;
            separator = descriptor.indexOf(8, nameStart);
            String fieldName = descriptor.substring(nameStart, separator);
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(separator + 1), 36), 0L);
            Class searchClass = owner;

            while (true) {
                Field found = findDeclaredField(searchClass, fieldName, fieldType);
                if (found != null) {
                    cachedValues[slot] = found;
                    return found;
                }

                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        found = findFieldInHierarchy(interfaces[index], fieldName, fieldType);
                        if (found != null) {
                            cachedValues[slot] = found;
                            return found;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(196688464816655L, 0L);
                }
            }
        } else {
            return (Field) cached;
        }
    }

   private static Method findDeclaredMethod(Class sourceClass, String methodName, Class methodReturnType, int paramCount, Class[] paramTypes) {
      Method[] methods = sourceClass.getDeclaredMethods();

      nextMethod:
      for (int index = 0; index < methods.length; index++) {
         Method m = methods[index];
         if (m.getName().equals(methodName) && m.getReturnType() == methodReturnType) {
            Class[] paramList = m.getParameterTypes();
            if (paramList.length == paramCount) {
               for (int j = 0; j < paramCount; j++) {
                  if (paramList[j] != paramTypes[j]) {
                     continue nextMethod;
                  }
               }

               return m;
            }
         }
      }

      return null;
   }

    private static Method findMethodInHierarchy(Class clazz, String methodName, Class methodReturnType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(clazz, methodName, methodReturnType, paramCount, paramTypes);
        if (m != null) {
            return m;
        } else {
            Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    m = findMethodInHierarchy(interfaces[i], methodName, methodReturnType, paramCount, paramTypes);
                    if (m != null) {
                        return m;
                    }
                }
            }

            return null;
        }
    }

    // The descriptor holds the owner class key and the method name, then one '\b'-terminated key per
    // parameter type followed by the return type key.
    private static Method resolveMethod(long key, long key2) {
        int slot = decodeSlot(key, key2);
        Object cached = cachedValues[slot];
        if (cached instanceof String) {
            String descriptor = cachedNames[slot];
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36), 0L);
            int nameStart = separator + 1;
            int nameEnd = descriptor.indexOf(8, nameStart);
            String methodName = descriptor.substring(nameStart, nameEnd);

            int typeCount = -1;
            int search = nameEnd;
            do {
                typeCount++;
                search++;
            } while ((search = descriptor.indexOf(8, search)) > -1);

            Class[] paramTypes = new Class[typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;

            for (int index = 0; index < typeCount; index++) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36), 0L);
                if (index < paramTypes.length) {
                    paramTypes[index] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class searchClass = owner;

            while (true) {
                Method found = findDeclaredMethod(searchClass, methodName, returnType, paramTypes.length, paramTypes);
                if (found != null) {
                    cachedValues[slot] = found;
                    return found;
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    resolveClass(196688464816655L, 0L);
                    break;
                }
            }

            searchClass = owner;

            while (true) {
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int index = 0; index < interfaces.length; index++) {
                        Method found = findMethodInHierarchy(interfaces[index], methodName, returnType, paramTypes.length, paramTypes);
                        if (found != null) {
                            cachedValues[slot] = found;
                            return found;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(196688464816655L, 0L);
                }
            }

            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');

            for (int index = 0; index < paramTypes.length; index++) {
                message.append(paramTypes[index].getName());
                if (index + 1 < paramTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kindTag, MethodType mt, long dynamicKey1, long dynamicKey2) {
        MethodHandle handle;
        Field f = null;
        Method m = null;

        try {
            switch (kindTag.charAt(0)) {
                case 'Ì':
                    m = resolveMethod(dynamicKey1, dynamicKey2);
                    handle = lookup.findVirtual(m.getDeclaringClass(), m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
                    break;
                case 'Á':
                    m = resolveMethod(dynamicKey1, dynamicKey2);
                    handle = lookup.findStatic(m.getDeclaringClass(), m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes()));
                    break;
                case 'ç':
                case 'O':
                case 'Õ':
                case 'é':
                    f = resolveField(dynamicKey1, dynamicKey2);
                    switch (kindTag.charAt(0)) {
                        case 'ç':
                            handle = lookup.findGetter(f.getDeclaringClass(), f.getName(), f.getType());
                            break;
                        case 'O':
                            handle = lookup.findSetter(f.getDeclaringClass(), f.getName(), f.getType());
                            break;
                        case 'é':
                            handle = lookup.findStaticGetter(f.getDeclaringClass(), f.getName(), f.getType());
                            break;
                        default:
                            handle = lookup.findStaticSetter(f.getDeclaringClass(), f.getName(), f.getType());
                    }
                    break;
                default:
                    m = resolveMethod(dynamicKey1, dynamicKey2);
                    handle = lookup.findSpecial(m.getDeclaringClass(), m.getName(), MethodType.methodType(m.getReturnType(), m.getParameterTypes()), m.getDeclaringClass());
            }

            return MethodHandles.dropArguments(handle, mt.parameterCount() - 2, long.class, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kindTag, MethodType mt, Object[] args) throws Throwable {
        long dyn1 = (Long) args[args.length - 2];
        long dyn2 = (Long) args[args.length - 1];
        MethodHandle handle = createMethodHandle(lookup, site, kindTag, mt, dyn1, dyn2);
        site.setTarget(MethodHandles.explicitCastArguments(handle, mt));
        return handle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);

        try {
            MethodHandle invokeCaller = invokeBootstrapHandle();
            MethodHandle ic = invokeCaller.asCollector(Object[].class, type.parameterCount());
            invokeCaller = MethodHandles.insertArguments(ic, 0, lookup, result, name, type);
            invokeCaller = MethodHandles.explicitCastArguments(invokeCaller, type);
            result.setTarget(invokeCaller);
            return result;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static int linkDecode(long key, long key2) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(getBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(key, key2);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle getBootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType decodeType() {
      Class[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   private static MethodHandle invokeBootstrapHandle() {
      LinkageCell linked = LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker4.class, "", invokeMethodType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(2, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType invokeMethodType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int index, Object value, LinkageError failure) {
         cells.compareAndSet(index, null, new LinkageCell(value, failure));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
         LinkageError error;
         if (failure.getCause() instanceof LinkageError) {
            error = (LinkageError)failure.getCause();
            return error;
         } else {
            error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               error = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(failure.getMessage());
            }

            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
