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
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class ReflectionLinker5 {
    private static final Object[] cachedValues = new Object[4];
    private static final String[] cachedStrings = new String[4];

    static {
        initCache();
    }

    // Steps the given position and velocity forward tick by tick and returns the predicted position
    static class_243 simulateMovement(class_1937 world, class_1657 entity, class_243 position, class_243 velocity, char controlKey, boolean sneaking, long timestamp, double today) {
        long key = (long)controlKey << 48 | timestamp << 16 >>> 16;
        long stepKey = key ^ 0x60ea6dd1c89bL;
        long blockKey = key ^ 0x5ec527470684L;
        boolean flag = checkFlag(-1933581451199625845L, key);
        double posX = position.field_1352;
        double posY = position.field_1351;
        double posZ = position.field_1350;
        double velX = velocity.field_1352;
        double velY = velocity.field_1351;
        double velZ = velocity.field_1350;
        boolean grounded = sneaking && (flag || velY >= -0.15);
        if (entity.method_5799()) {
            // In water the velocity is only damped
            double remaining = today;
            while (remaining > 0.0) {
                double step = Math.min(1.0, remaining);
                remaining -= step;
                posX += velX * step;
                posZ += velZ * step;
                posY += velY * step;
                velX *= Math.pow(0.8, step);
                velZ *= Math.pow(0.8, step);
                velY *= Math.pow(0.8, step);
                if (flag) {
                    break;
                }
            }

            return new class_243(posX, posY, posZ);
        }

        double remaining = today;
        while (remaining > 0.0) {
            double step = Math.min(1.0, remaining);
            remaining -= step;
            double nextX = posX + velX * step;
            double nextZ = posZ + velZ * step;
            class_2338 probe = class_2338.method_49637(nextX + Math.signum(velX) * 0.3, posY + 0.5, nextZ + Math.signum(velZ) * 0.3);
            double groundY;
            if (timestamp > 0L) {
                if (flag) {
                    posZ = nextZ;
                } else if (BlockFilter.isSolid(world, probe, blockKey)) {
                    velX = 0.0;
                    velZ = 0.0;
                } else {
                    posX = nextX;
                    posZ = nextZ;
                }

                groundY = BlockFilter.computeStep(stepKey, world, posX, posY, posZ, entity);
            } else if (flag) {
                velX = 0.0;
                groundY = 0.0;
            } else {
                posX = nextX;
                posZ = nextZ;
                groundY = BlockFilter.computeStep(stepKey, world, posX, posY, posZ, entity);
            }

            // The ground dropped away by more than a quarter block: start falling
            if (!flag && grounded && groundY < posY - 0.25) {
                grounded = false;
                velY = 0.0;
            }

            boolean airborne = !grounded;
            if (grounded) {
                posY = groundY;
                double speed = Math.sqrt(velX * velX + velZ * velZ);
                if (flag) {
                    velX *= speed / 0.28;
                    velZ *= speed / 0.28;
                    airborne = true;
                } else if (timestamp > 0L) {
                    if (speed > 0.28) {
                        velX *= 0.28 / speed;
                        velZ *= 0.28 / speed;
                    }
                } else {
                    airborne = speed != 0.28;
                }
            }

            if (airborne) {
                posY += velY * step;
                velY = (velY - 0.08 * step) * Math.pow(0.98, step);
                double speed = Math.sqrt(velX * velX + velZ * velZ);
                boolean accelerated = false;
                if (flag) {
                    velZ = speed * 0.03;
                } else if (speed > 0.03) {
                    float accel = entity.method_5624() ? 0.026F : 0.02F;
                    double dirX = velX / speed;
                    double dirZ = velZ / speed;
                    velX = (velX + dirX * accel * step) * Math.pow(0.91, step);
                    velZ = (velZ + dirZ * accel * step) * Math.pow(0.91, step);
                    accelerated = true;
                } else {
                    velX *= Math.pow(0.91, step);
                    velZ *= Math.pow(0.91, step);
                }

                double landingSpeed;
                if (timestamp <= 0L && !accelerated) {
                    landingSpeed = Math.sqrt(posY + groundY);
                } else {
                    if (flag) {
                        grounded = posY != groundY;
                    } else if (timestamp <= 0L || posY <= groundY) {
                        posY = groundY;
                        grounded = true;
                    } else {
                        continue;
                    }

                    velY = 0.0;
                    landingSpeed = Math.sqrt(velX * velX + velZ * velZ);
                }

                if (flag) {
                    velX *= landingSpeed / 0.28;
                    velZ *= landingSpeed / 0.28;
                } else if (landingSpeed > 0.28) {
                    velX *= 0.28 / landingSpeed;
                    velZ *= 0.28 / landingSpeed;
                }
            }

            if (flag) {
                break;
            }
        }

        return new class_243(posX, posY, posZ);
    }

    // Decrypts the cached string at the slot encoded in the key and returns that slot
    private static int decodeIndex(long encKey, long callerClass) {
        long mixed = encKey ^ (callerClass << 48 | callerClass);
        int index = (int)(mixed >>> 46);
        if (cachedStrings[index] != null) {
            return index;
        } else {
            Object cached = cachedValues[index];
            if (cached instanceof String) {
                int shiftSelector = (int)(mixed >>> 42 & 63L);
                int shift;
                switch (shiftSelector) {
                    case 0 -> shift = 10;
                    case 1 -> shift = 46;
                    case 2 -> shift = 27;
                    case 3 -> shift = 19;
                    case 4 -> shift = 14;
                    case 5 -> shift = 54;
                    case 6 -> shift = 44;
                    case 7 -> shift = 11;
                    case 8 -> shift = 37;
                    case 9 -> shift = 45;
                    case 10 -> shift = 25;
                    case 11 -> shift = 3;
                    case 12 -> shift = 60;
                    case 13 -> shift = 56;
                    case 14 -> shift = 9;
                    case 15 -> shift = 22;
                    case 16 -> shift = 4;
                    case 17 -> shift = 21;
                    case 18 -> shift = 47;
                    case 19 -> shift = 62;
                    case 20 -> shift = 55;
                    case 21 -> shift = 32;
                    case 22 -> shift = 41;
                    case 23 -> shift = 49;
                    case 24 -> shift = 28;
                    case 25 -> shift = 2;
                    case 26 -> shift = 39;
                    case 27 -> shift = 57;
                    case 28 -> shift = 24;
                    case 29 -> shift = 17;
                    case 30 -> shift = 59;
                    case 31 -> shift = 58;
                    case 32 -> shift = 50;
                    case 33 -> shift = 31;
                    case 34 -> shift = 51;
                    case 35 -> shift = 42;
                    case 36 -> shift = 61;
                    case 37 -> shift = 35;
                    case 38 -> shift = 52;
                    case 39 -> shift = 7;
                    case 40 -> shift = 13;
                    case 41 -> shift = 53;
                    case 42 -> shift = 26;
                    case 43 -> shift = 23;
                    case 44 -> shift = 8;
                    case 45 -> shift = 38;
                    case 46 -> shift = 6;
                    case 47 -> shift = 48;
                    case 48 -> shift = 20;
                    case 49 -> shift = 29;
                    case 50 -> shift = 43;
                    case 51 -> shift = 33;
                    case 52 -> shift = 63;
                    case 53 -> shift = 16;
                    case 54 -> shift = 5;
                    case 55 -> shift = 0;
                    case 56 -> shift = 15;
                    case 57 -> shift = 12;
                    case 58 -> shift = 18;
                    case 59 -> shift = 34;
                    case 60 -> shift = 30;
                    case 61 -> shift = 1;
                    case 62 -> shift = 40;
                    default -> shift = 36;
                }

                int[] keyBytes = new int[6];

                for(int i = 0; i < 6; ++i) {
                    int value = (int)(mixed >>> 7 * (5 - i) & 127L) - shift;
                    if (value < 0) {
                        value += 128;
                    }

                    keyBytes[i] = value;
                }

                char[] chars = ((String)cached).toCharArray();

                for(int i = 0; i < chars.length; ++i) {
                    int keyByte = keyBytes[i % keyBytes.length];
                    if (keyByte == 0) {
                        break;
                    }

                    chars[i] ^= (char)keyByte;
                }

                cachedStrings[index] = new String(chars);
            }

            return index;
        }
    }

    private static void initCache() {
        cachedValues[0] = "";
        cachedValues[1] = boolean.class;
        cachedStrings[1] = "java/lang/Boolean";
        cachedValues[2] = "";
        cachedValues[3] = "";
    }

    private static Class loadClass(long encKey, long callerClass) {
        int index = decodeIndex(encKey, callerClass);
        Object cached = cachedValues[index];
        Class loaded;

        try {
            if (cached instanceof String) {
                loaded = Class.forName(cachedStrings[index]);
                cachedValues[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        loaded = (Class)cached;
        return loaded;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for(Field field : fields) {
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
                for(Class iface : interfaces) {
                    field = findField(iface, name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner class key, field name and field type key, separated by '\b'
    private static Field resolveField(long encKey, long callerClass) {
        int index = decodeIndex(encKey, callerClass);
        Object cached = cachedValues[index];

        if (cached instanceof String) {
            String descriptor = cachedStrings[index];
            int start = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class type = loadClass(Long.parseLong(descriptor.substring(end), 36), 0L);

            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    cachedValues[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findField(interfaces[i], name, type);
                        if (field != null) {
                            cachedValues[index] = field;
                            return field;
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
                    current = loadClass(186259131621472L, 0L);
                }
            }
        }

        return (Field)cached;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for(Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] actualTypes = method.getParameterTypes();
                if (actualTypes.length == parameterCount) {
                    mismatch: {
                        for(int i = 0; i < parameterCount; ++i) {
                            if (actualTypes[i] != parameterTypes[i]) {
                                break mismatch;
                            }
                        }

                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(Class iface : interfaces) {
                    method = findMethod(iface, name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    // Descriptor layout: owner class key, method name, parameter type keys and return type key, separated by '\b'
    private static Method resolveMethod(long encKey, long callerClass) {
        int index = decodeIndex(encKey, callerClass);
        Object cached = cachedValues[index];

        if (cached instanceof String) {
            String descriptor = cachedStrings[index];
            int start = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, start), 36), 0L);
            start++;
            int nameEnd = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, nameEnd);
            int typeCount = -1;
            int cursor = nameEnd;

            do {
                typeCount++;
                cursor++;
            } while ((cursor = descriptor.indexOf(8, cursor)) > -1);

            int parameterCount = typeCount - 1;
            Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int position = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf(8, position);
                returnType = loadClass(Long.parseLong(descriptor.substring(position, end), 36), 0L);
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                position = end + 1;
            }

            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cachedValues[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    loadClass(186259131621472L, 0L);
                    break;
                }
            }

            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cachedValues[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = loadClass(186259131621472L, 0L);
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

        return (Method)cached;
    }

    // The first character of the call site name selects the kind of handle to build
    private static MethodHandle buildHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long encKey, long callerClass) {
        char kind = descriptor.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind != 'Z' && kind != 'C' && kind != 'O' && kind != '\u00c8') {
                method = resolveMethod(encKey, callerClass);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'e') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (kind == 'x') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(encKey, callerClass);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'Z') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == 'C') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'O') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) throws Throwable {
        int keyIndex = arguments.length - 2;
        long encKey = (Long)arguments[keyIndex];
        ++keyIndex;
        long callerClass = (Long)arguments[keyIndex];
        MethodHandle handle = buildHandle(lookup, site, descriptor, type, encKey, callerClass);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle target = invokerHandle().asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, descriptor, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static boolean checkFlag(long encKey, long callerClass) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", checkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (boolean) ((CallSite)linked.get()).getTarget().invokeExact(encKey, callerClass);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectionLinker5.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType checkType() {
        Class<?>[] parameters = new Class<?>[]{long.class, long.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle invokerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectionLinker5.class, "", invokerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType invokerType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
                } else {
                    CallSite callSite = (CallSite)made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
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

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
