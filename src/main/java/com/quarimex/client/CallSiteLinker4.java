package com.quarimex.client;

import com.google.gson.JsonElement;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class CallSiteLinker4
{
    private static final Object[] resolvedCache = new Object[4];
    private static final String[] decodedStrings = new String[4];

    static
    {
        initStrings();
    }

    /** Parses a JsonElement that is either a JsonArray of strings or a JSON null */
    static List<String> parseStringList(JsonElement element, long seed)
    {
        final boolean stopEarly = checkFlag(68822216426343594L, seed);
        List<String> list = new ArrayList<String>();

        if (element.isJsonNull())
        {
            return null;
        }

        for (JsonElement inner : element.getAsJsonArray())
        {
            if (stopEarly)
            {
                return list;
            }

            list.add(inner.isJsonNull() ? null : inner.getAsString());
        }

        return list;
    }

    /** Decodes and caches the string in the slot derived from the key, and returns that slot */
    private static int decodeString(long key, long salt)
    {
        key = key ^ (salt << 48 | salt);

        final int index = (int)(key >>> 46);
        if (decodedStrings[index] != null)
        {
            return index;
        }

        final Object resolvedObject = resolvedCache[index];
        if (!(resolvedObject instanceof String))
        {
            return index;
        }

        final int shift;
        switch ((int)(key >>> 42) & 0x3F)
        {
            case  0: shift = 48; break;
            case  1: shift = 30; break;
            case  2: shift = 45; break;
            case  3: shift = 54; break;
            case  4: shift = 36; break;
            case  5: shift = 40; break;
            case  6: shift = 16; break;
            case  7: shift = 25; break;
            case  8: shift = 55; break;
            case  9: shift = 7; break;
            case 10: shift = 51; break;
            case 11: shift = 1; break;
            case 12: shift = 33; break;
            case 13: shift = 19; break;
            case 14: shift = 41; break;
            case 15: shift = 28; break;
            case 16: shift = 35; break;
            case 17: shift = 31; break;
            case 18: shift = 8; break;
            case 19: shift = 18; break;
            case 20: shift = 14; break;
            case 21: shift = 13; break;
            case 22: shift = 38; break;
            case 23: shift = 27; break;
            case 24: shift = 2; break;
            case 25: shift = 57; break;
            case 26: shift = 4; break;
            case 27: shift = 17; break;
            case 28: shift = 23; break;
            case 29: shift = 9; break;
            case 30: shift = 53; break;
            case 31: shift = 39; break;
            case 32: shift = 12; break;
            case 33: shift = 34; break;
            case 34: shift = 21; break;
            case 35: shift = 58; break;
            case 36: shift = 44; break;
            case 37: shift = 52; break;
            case 38: shift = 50; break;
            case 39: shift = 61; break;
            case 40: shift = 37; break;
            case 41: shift = 22; break;
            case 42: shift = 15; break;
            case 43: shift = 11; break;
            case 44: shift = 59; break;
            case 45: shift = 49; break;
            case 46: shift = 3; break;
            case 47: shift = 24; break;
            case 48: shift = 42; break;
            case 49: shift = 60; break;
            case 50: shift = 56; break;
            case 51: shift = 62; break;
            case 52: shift = 0; break;
            case 53: shift = 26; break;
            case 54: shift = 32; break;
            case 55: shift = 46; break;
            case 56: shift = 10; break;
            case 57: shift = 63; break;
            case 58: shift = 20; break;
            case 59: shift = 5; break;
            case 60: shift = 47; break;
            case 61: shift = 6; break;
            case 62: shift = 43; break;
            default: shift = 29; break;
        }

        final int[] shifts   = new int[6];

        for (int i = 0; i < shifts.length; ++i)
        {
            int part = (int)(key >>> (7 * (5 - i))) & 0x7F;
            part -= shift;

            if (part < 0)
            {
                part += 128;
            }

            shifts[i] = part;
        }

        final char[] array = ((String)resolvedObject).toCharArray();

        for (int i = 0; i < array.length; ++i)
        {
            int value;
            if ((value = shifts[i % shifts.length]) == 0)
            {
                break;
            }
            else
            {
                array[i] ^= (char)(value);
            }
        }

        decodedStrings[index] = new String(array);
        return index;
    }

    private static void initStrings()
    {
        resolvedCache[0] = "";
        resolvedCache[1] = /* boolean */ (Class)(boolean.class);
        decodedStrings[1] = "java/lang/Boolean";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
    }

    private static Class resolveClass(long key, long salt)
    {
        final int index = decodeString(key, salt);
        final Object resolvedObject = resolvedCache[index];

        try
        {
            if (resolvedObject instanceof String)
            {
                resolvedCache[index] = Class.forName(decodedStrings[index]);
            }
            else
            {
                return (Class)(resolvedObject);
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        return (Class)(resolvedCache[index]);
    }

    private static Field findField(Class owner, String fieldName, Class type)
    {
        final Field[] fields = owner.getDeclaredFields();

        for (Field field : fields)
        {
            if (field.getName().equals(fieldName))
            {
                if (field.getType() == type)
                {
                    return field;
                }
            }
        }

        return null;
    }

    private static Field findFieldRecursive(Class owner, String fieldName, Class type)
    {
        Field field;

        field = findField(owner, fieldName, type);
        if (field != null)
        {
            return field;
        }

        Class[] interfaceClasses = owner.getInterfaces();

        if (interfaceClasses != null)
        {
            for (int i = 0; i < interfaceClasses.length; i++)
            {
                field = findFieldRecursive(interfaceClasses[i], fieldName, type);

                if (field != null)
                {
                    return field;
                }
            }
        }

        return null;
    }

    /** Resolves a field from its encoded description and caches it in its slot */
    private static Field resolveField(long key, long salt)
    {
        final int index = decodeString(key, salt);
        Field result;

        final Object resolvedObject = resolvedCache[index];
        if (resolvedObject instanceof String)
        {
            final String value = decodedStrings[index];
            int end = value.indexOf(8);
            Class owner = resolveClass(Long.parseLong(value.substring(0, end), 36), 0L);
            int start = end + 1;
            end = value.indexOf(8, start);
            final String fieldName = value.substring(start, end);
            start = end + 1;
            Class type = resolveClass(Long.parseLong(value.substring(start), 36), 0L);

            Class target = owner;
            while (true)
            {
                result = findField(target, fieldName, type);
                if (result != null)
                {
                    break;
                }

                Class[] interfaceClasses = target.getInterfaces();

                if (interfaceClasses != null)
                {
                    for (int i = 0; i < interfaceClasses.length; i++)
                    {
                        result = findFieldRecursive(interfaceClasses[i], fieldName, type);

                        if (result != null)
                        {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }

                if (!target.getName().equals("java.lang.Object"))
                {
                    target = target.getSuperclass();
                    if (target == null)
                    {
                        target = resolveClass(189945824838307L, 0L);
                    }
                }
                else
                {
                    StringBuffer exception = new StringBuffer();
                    exception.append("NoSuchFieldException in ")
                          .append(owner.getName())
                          .append(' ')
                          .append(type.getName())
                          .append(' ')
                          .append(fieldName);
                    throw new RuntimeException(exception.toString());
                }
            }

            resolvedCache[index] = result;
            return result;
        }
        else
        {
            result = (Field)(resolvedObject);
        }

        return result;
    }

    private static Method findMethod(Class owner, String methodName, Class type, int argumentsCount, Class[] argumentTypes)
    {
        final Method[] methods = owner.getDeclaredMethods();
        Method[] candidates = methods;

        int count = methods.length;
        for (int i = 0; i < count; ++i)
        {
            Method method = candidates[i];
            if (method.getName().equals(methodName))
            {
                if (method.getReturnType() == type)
                {
                    Class[] parameterTypes = method.getParameterTypes();

                    if (parameterTypes.length == argumentsCount)
                    {
                        boolean argumentsMatch = true;

                        for (int j = 0; j < argumentsCount; j++)
                        {
                            if (parameterTypes[j] != argumentTypes[j])
                            {
                                argumentsMatch = false;
                                break;
                            }
                        }

                        if (argumentsMatch)
                        {
                            return method;
                        }
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodRecursive(Class type, String methodName, Class returnType, int argumentsCount, Class[] argumentTypes)
    {
        Method result;

        result = findMethod(type, methodName, returnType, argumentsCount, argumentTypes);
        if (result != null)
        {
            return result;
        }

        Class[] interfaceClasses = type.getInterfaces();

        if (interfaceClasses != null)
        {
            for (int i = 0; i < interfaceClasses.length; i++)
            {
                result = findMethodRecursive(interfaceClasses[i], methodName, returnType, argumentsCount, argumentTypes);

                if (result != null)
                {
                    return result;
                }
            }
        }

        return null;
    }

    /** Resolves a method from its encoded description and caches it in its slot */
    private static Method resolveMethod(long key, long salt)
    {
        final int index = decodeString(key, salt);
        Method result;

        final Object resolvedObject = resolvedCache[index];
        if (resolvedObject instanceof String)
        {
            final String value = decodedStrings[index];
            int end = value.indexOf(8);
            Class owner = resolveClass(Long.parseLong(value.substring(0, end), 36), 0L);
            int start = end + 1;
            end = value.indexOf(8, start);
            final String methodName = value.substring(start, end);
            start = end + 1;

            // Count the type entries after the name; the last one is the return type
            int typeCount = -1;
            int scan = end;
            do
            {
                ++typeCount;
            }
            while ((scan = value.indexOf(8, ++scan)) > -1);

            Class[] arguments = new Class[typeCount - 1];
            Class type = null;

            for (int i = 0; i < typeCount; ++i)
            {
                end = value.indexOf(8, start);
                type = resolveClass(Long.parseLong(value.substring(start, end), 36), 0L);
                if (i < arguments.length)
                {
                    arguments[i] = type;
                }
                start = end + 1;
            }

            Class target = owner;
            while (true)
            {
                result = findMethod(target, methodName, type, arguments.length, arguments);
                if (result != null)
                {
                    break;
                }

                if (!target.getName().equals("java.lang.Object"))
                {
                    target = target.getSuperclass();
                    if (target == null)
                    {
                        resolveClass(189945824838307L, 0L);
                        break;
                    }
                }
                else
                {
                    break;
                }
            }

            if (result == null)
            {
                target = owner;

                while (true)
                {
                    Class[] interfaceClasses = target.getInterfaces();

                    if (interfaceClasses != null)
                    {
                        for (int i = 0; i < interfaceClasses.length; i++)
                        {
                            result = findMethodRecursive(interfaceClasses[i], methodName, type, arguments.length, arguments);

                            if (result != null)
                            {
                                resolvedCache[index] = result;
                                return result;
                            }
                        }
                    }

                    if (!target.getName().equals("java.lang.Object"))
                    {
                        target = target.getSuperclass();
                        if (target == null)
                        {
                            target = resolveClass(189945824838307L, 0L);
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                StringBuffer exception = new StringBuffer();
                exception.append("NoSuchMethodException in ")
                      .append(owner.getName())
                      .append(' ')
                      .append(type.getName())
                      .append(' ')
                      .append(methodName)
                      .append('(');
                for (int i = 0; i < arguments.length; )
                {
                    exception.append(arguments[i].getName());

                    if (++i < arguments.length)
                    {
                        exception.append(", ");
                    }
                }
                exception.append(')');
                throw new RuntimeException(exception.toString());
            }

            resolvedCache[index] = result;
            return result;
        }
        else
        {
            result = (Method)(resolvedObject);
        }

        return result;
    }

    /** Builds the handle for the member encoded by the keys; the name's first character selects the access kind */
    private static MethodHandle createMethodHandle(Lookup lookup, MutableCallSite callSite, String name, MethodType type, long appSeed0, long appSeed1)
    {
        final char identifierChar = name.charAt(0);

        Field field = null;
        Method method = null;

        MethodHandle handle;
        try
        {
            if (identifierChar == '\u00d1' || identifierChar == '\u00e7' || identifierChar == 'n' || identifierChar == '\u00e5')
            {
                field = resolveField(appSeed0, appSeed1);

                final Class owner = field.getDeclaringClass();
                final String name0 = field.getName();
                final Class type0 = field.getType();

                if (identifierChar == '\u00d1')
                {
                    handle = lookup.findGetter(owner, name0, type0);
                }
                else if (identifierChar == '\u00e7')
                {
                    handle = lookup.findSetter(owner, name0, type0);
                }
                else if (identifierChar == 'n')
                {
                    handle = lookup.findStaticGetter(owner, name0, type0);
                }
                else
                {
                    handle = lookup.findStaticSetter(owner, name0, type0);
                }
            }
            else
            {
                method = resolveMethod(appSeed0, appSeed1);

                final Class owner = method.getDeclaringClass();
                final String name0 = method.getName();
                final MethodType type0 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (identifierChar == '\u00cb')
                {
                    handle = lookup.findVirtual(owner, name0, type0);
                }
                else if (identifierChar == '\u00f6')
                {
                    handle = lookup.findStatic(owner, name0, type0);
                }
                else
                {
                    handle = lookup.findSpecial(owner, name0, type0, owner);
                }
            }

            final int parameterCount = type.parameterCount();
            handle = MethodHandles.dropArguments(handle, parameterCount - 2, new Class[]{long.class, long.class});

            return handle;
        }
        catch (Exception e)
        {
            StringBuilder exception = new StringBuilder();
            exception.append(e.getClass().getName())
                    .append(" : ")
                     .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                     .append(" : ")
                     .append(e.toString());
            throw new RuntimeException(exception.toString());
        }
    }

    /** invokedynamic invocation entrypoint. Creates the method handle on the first call and invokes it */
    private static Object invokeLinked(Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] arguments) throws Throwable
    {
        int n;

        n = arguments.length - 2;
        final long appSeed0 = ((Long)(arguments[n])).longValue();
        ++n;
        final long appSeed1 = ((Long)(arguments[n])).longValue();

        MethodHandle handle = createMethodHandle(lookup, callSite, name, type, appSeed0, appSeed1);

        callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
        handle = handle.asSpreader(Object[].class, arguments.length);

        return handle.invoke(arguments);
    }

    private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type)
    {
        final MutableCallSite callSite = new MutableCallSite(type);

        /* Link the call site to the collecting fallback handle */
        try
        {
            final MethodHandle fallback = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, callSite, name, type});
            callSite.setTarget(MethodHandles.explicitCastArguments(fallback, type));
        }
        catch (Exception e)
        {
            StringBuilder exception = new StringBuilder();
            exception.append("")
                    .append(" : ")
                     .append(name)
                     .append(" : ")
                     .append(type.toString());
            throw new RuntimeException(exception.toString(), e);
        }

        return callSite;
    }

    /** Invokes the lazily linked boolean call site with the two keys */
    private static boolean checkFlag(long seed0, long seed1)
    {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(0, LinkageCell.site(callSiteBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", checkFlagType()}), null);
            }
            catch (LinkageError e)
            {
                linked = LinkageCell.keep(0, null, e);
            }
        }

        try
        {
            final MethodHandle handle = ((CallSite)(linked.get())).getTarget();
            return (boolean)(handle.invokeExact(seed0, seed1));
        }
        catch (Throwable t) { throw LinkageCell.pass(t); }
    }

    /* Reflection routine only called the first time to link the bootstrap method callsite */
    private static MethodHandle callSiteBootstrapHandle()
    {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CallSiteLinker4.class, "", callSiteBootstrapType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                linked = LinkageCell.keep(1, null, e);
            }
        }

        return (MethodHandle)(linked.get());
    }

    private static MethodType callSiteBootstrapType()
    {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType checkFlagType()
    {
        return MethodType.methodType(boolean.class, new Class[]{long.class, long.class});
    }

    private static MethodHandle collectorHandle()
    {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CallSiteLinker4.class, "", invokeLinkedType()), null);
            }
            catch (ReflectiveOperationException e)
            {
                linked = LinkageCell.keep(2, null, LinkageCell.failure(e));
            }
            catch (LinkageError e)
            {
                linked = LinkageCell.keep(2, null, e);
            }
        }

        return (MethodHandle)(linked.get());
    }

    private static MethodType invokeLinkedType()
    {
        return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static final class LinkageCell
    {
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error)
        {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get()
        {
            if (error != null)
            {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle fallback, Object[] args)
        {
            try
            {
                Object result = fallback.invokeWithArguments(args);

                if (!(result instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                else if (((CallSite)((result)) ).getTarget().type().equals(args[2]))
                {
                    return result;
                }
                else throw new WrongMethodTypeException();
            }

            catch (Error virtualFallbackError)
            {
                throw virtualFallbackError;
            }

            catch (Throwable virtualFallbackError)
            {
                throw new BootstrapMethodError(virtualFallbackError);
            }
        }

        static Object constant(MethodHandle fallback, Object[] args)
        {
            try
            {

            if (fallback.type().parameterCount() < 2 || fallback.type().parameterType(0) != Lookup.class)
            {
                throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) args[2]).invoke(fallback.invokeWithArguments(args));
            }

            catch (Error virtualFallbackError)
            {
                throw virtualFallbackError;
            }

            catch (Throwable virtualFallbackError)
            {
                throw new BootstrapMethodError(virtualFallbackError);
            }
        }

        /** Converts java.lang.ReflectiveOperationException to java.lang.LinkageError */
        static LinkageError failure(ReflectiveOperationException re)
        {
            if (re.getCause() instanceof LinkageError)
            {
                return (LinkageError)re.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(re.getMessage());
            }

            if (re instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(re.getMessage());
            }

            if (re instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(re.getMessage());
            }

            error.initCause(re.getCause() == null ? re : re.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T
        {
            throw (T)(e);
        }

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
    }
}
