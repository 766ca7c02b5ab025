package com.quarimex.client;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;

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

@Environment(EnvType.CLIENT)
final class CollisionHelper
{
	private static final
	Object objectCache[] = new Object[4];
	private static final
	String nameCache[] = new String[4];

	static
	{
		initTables();
	}

	static boolean checkState(int keyHigh, short keyMid, char keyLow, Pixel block)
	{
		try {
			try {
				// a non-zero result from the linked call reduces the check to the lock state
				int check = invokeCheck(-6826962144356442615L, (long)keyHigh << 32 | ((long)keyMid) << 48 >>> 32 | ((long)keyLow) << 48 >>> 48);
				boolean locked = block.isLocked();
				if (check != 0)
					return locked;
				if (!locked)
					return false;
				int depth = block.depth();
				if (keyLow < 0)
					return depth == 0;
				if (depth <= 0)
					return false;
				return !block.enabled();
			} catch (MatchException ex) {
				throw ex;
			}
		} catch (MatchException ex) {
			throw ex;
		}
	}

	// decodes the name stored in the slot selected by the key, once per slot
	private static
	int decodeEntry(long seed, long mask)
	{
		long hash = seed ^ (mask << 48 | mask);
		int slot = (int)(hash >>> 46);

		if(nameCache[slot] == null && objectCache[slot] instanceof String)
		{
			int eidx = (int)(hash >>> 42 & 63);
			char[] erot = new char[6];

			int base = switch(eidx)
			{
				case 0 : yield 47;
				case 1 : yield 60;
				case 2 : yield 14;
				case 3 : yield 27;
				case 4 : yield 4;
				case 5 : yield 25;
				case 6 : yield 36;
				case 7 : yield 1;
				case 8 : yield 22;
				case 9 : yield 20;
				case 10 : yield 58;
				case 11 : yield 2;
				case 12 : yield 63;
				case 13 : yield 33;
				case 14 : yield 62;
				case 15 : yield 0;
				case 16 : yield 16;
				case 17 : yield 9;
				case 18 : yield 61;
				case 19 : yield 31;
				case 20 : yield 46;
				case 21 : yield 55;
				case 22 : yield 49;
				case 23 : yield 39;
				case 24 : yield 59;
				case 25 : yield 50;
				case 26 : yield 10;
				case 27 : yield 13;
				case 28 : yield 30;
				case 29 : yield 45;
				case 30 : yield 34;
				case 31 : yield 15;
				case 32 : yield 43;
				case 33 : yield 18;
				case 34 : yield 28;
				case 35 : yield 37;
				case 36 : yield 19;
				case 37 : yield 3;
				case 38 : yield 42;
				case 39 : yield 12;
				case 40 : yield 40;
				case 41 : yield 8;
				case 42 : yield 54;
				case 43 : yield 38;
				case 44 : yield 57;
				case 45 : yield 21;
				case 46 : yield 11;
				case 47 : yield 56;
				case 48 : yield 32;
				case 49 : yield 23;
				case 50 : yield 5;
				case 51 : yield 6;
				case 52 : yield 7;
				case 53 : yield 24;
				case 54 : yield 52;
				case 55 : yield 51;
				case 56 : yield 29;
				case 57 : yield 53;
				case 58 : yield 44;
				case 59 : yield 48;
				case 60 : yield 17;
				case 61 : yield 26;
				case 62 : yield 41;
				default : yield 35;
			};

			for(int i = 0; i < 6; ++i)
			{
				eidx = (int)(hash >>> 7 * (5 - i) & 127) - base;
				erot[i] = (char)(eidx < 0 ? eidx += 128 : eidx);
			}

			char[] data = ((String)objectCache[slot]).toCharArray();

			for(int i = 0; i < data.length; ++i)
			{
				int ks = erot[i % erot.length];
				if(ks == 0) break;
				data[i] ^= ks;
			}

			nameCache[slot] = new String(data);
		}

		return slot;
	}

	private static
	void initTables()
	{
		objectCache[0] = "";
		objectCache[1] = Integer.TYPE;
		nameCache[1] = "java/lang/Integer";
		objectCache[2] = "";
		objectCache[3] = "";
	}

	private static
	Class resolveClass(long seed, long mask)
	{
		Class theClass = null;
		int slot = decodeEntry(seed, mask);

		if(objectCache[slot] instanceof String)
		{
			try { objectCache[slot] = theClass = Class.forName(nameCache[slot]); }
			catch(Exception e) { throw new RuntimeException(e.toString()); }
		}
		else theClass = (Class)objectCache[slot];
		return theClass;
	}

	private static
	Field findDeclaredField(Class cls, String name, Class type)
	{
		Field[] fs = cls.getDeclaredFields();
		for(int i = 0; i < fs.length; ++i)
			if(fs[i].getName().equals(name)
				&& fs[i].getType() == type)
				return fs[i];
		return null;
	}

	private static
	Field findField(Class cls, String name, Class type)
	{
		Field f = findDeclaredField(cls, name, type);

		if(f != null) return f;

		Class[] ccs = cls.getInterfaces();
		if(ccs != null)
			for(int i = 0; i < ccs.length; ++i)
			{
				if((f = findField(ccs[i], name, type)) != null)
					return f;
			}

		return null;
	}

	// entry layout: owner key, name and type key, separated by '\b'
	private static
	Field resolveField(long seed, long mask)
	{
		int slot = decodeEntry(seed, mask);

		if(objectCache[slot] instanceof String)
		{
			String entry = nameCache[slot];
			int s0 = entry.indexOf(8);
			Class ownr = resolveClass(
				Long.parseLong(entry.substring(0, s0), 36), 0);

			int s1 = entry.indexOf(8, ++s0);
			String name = entry.substring(s0, s1);
			String rest = entry.substring(++s1);

			Class type = resolveClass(
				Long.parseLong(rest, 36), 0);

			Field f = null;

			Class cls = ownr;

			while(true) {

				f = findDeclaredField(cls, name, type);
				if(f != null) break;

				Class[] ccs = cls.getInterfaces();
				if(ccs != null)
				{
					for(int i = 0; i < ccs.length; ++i)
					{
						if((f = findField(ccs[i], name, type)) != null)
							break;
					}
					if(f != null) break;
				}

				if(cls.getName().equals("java.lang.Object"))
				{
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ")
						.append(ownr.getName())
						.append(' ')
						.append(type.getName())
						.append(' ')
						.append(name);
					throw new RuntimeException(sb.toString());
				}

				cls = cls.getSuperclass();

				if(cls == null)
					cls = resolveClass(153911303388210L, 0);

			}

			objectCache[slot] = f;
		}

		return (Field)objectCache[slot];
	}

	private static
	Method findDeclaredMethod(Class cls, String name
		, Class rety, int paramCount, Class[] paramTypes)
	{
		Method[] ms = cls.getDeclaredMethods();
		for(int i = 0; i < ms.length; ++i)
		{
			if(!ms[i].getName().equals(name)
				|| ms[i].getReturnType() != rety)
				continue;
			Class[] argTypes = ms[i].getParameterTypes();
			if(argTypes.length != paramCount) continue;
			int p = 0;
			for(; p < paramCount && argTypes[p] == paramTypes[p]; ++p);
			if(p != paramCount) continue;
			return ms[i];
		}

		return null;
	}

	private static
	Method findMethod(Class cls, String name
		, Class rety, int paramCount, Class[] paramTypes)
	{
		Method m = findDeclaredMethod(cls, name, rety, paramCount, paramTypes);

		if(m != null) return m;

		Class[] ccs = cls.getInterfaces();
		if(ccs != null)
			for(int i = 0; i < ccs.length; ++i)
			{
				if((m = findMethod(ccs[i], name, rety, paramCount, paramTypes)) != null)
					return m;
			}

		return null;
	}

	// entry layout: owner key, name, parameter type keys and return type key, separated by '\b'
	private static
	Method resolveMethod(long seed, long mask)
	{
		int slot = decodeEntry(seed, mask);

		if(objectCache[slot] instanceof String)
		{
			String entry = nameCache[slot];

			int s0 = entry.indexOf(8);
			Class ownr = resolveClass(
				Long.parseLong(entry.substring(0, s0), 36), 0);

			int s1 = entry.indexOf(8, ++s0);
			String name = entry.substring(s0, s1);

			int paramCount = -1;
			int s = s1;

			do {
				++paramCount;
				++s;
			} while((s = entry.indexOf(8, s)) > -1);

			Class[] paramTypes = new Class[paramCount -= 1];
			Class rety = null;

			s = ++s1;

			for(int i = 0; i <= paramCount; ++i)
			{
				s1 = entry.indexOf(8, s);
				rety = resolveClass(
					Long.parseLong(entry.substring(s, s1), 36), 0);

				if(i < paramCount)
					paramTypes[i] = rety;

				s = s1 + 1;
			}

			Method m = null;
			Class cls = ownr;

			while(true)
			{
				m = findDeclaredMethod(cls, name, rety, paramCount, paramTypes);
				if(m != null)
				{
					objectCache[slot] = m;
					return m;
				}

				if(cls.getName().equals("java.lang.Object"))
					break;

				if((cls = cls.getSuperclass()) == null)
				{
					resolveClass(153911303388210L, 0);
					break;
				}
			}

			cls = ownr;

			while(true)
			{
				Class[] ccs = cls.getInterfaces();
				if(ccs != null)
					for(int i = 0; i < ccs.length; ++i)
					{
						if((m = findMethod(ccs[i], name, rety, paramCount, paramTypes)) != null)
						{
							objectCache[slot] = m;
							return m;
						}
					}

				if(cls.getName().equals("java.lang.Object"))
					break;

				if((cls = cls.getSuperclass()) == null)
					cls = resolveClass(153911303388210L, 0);
			}

			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ")
				.append(ownr.getName()).append(' ').append(rety.getName())
				.append(' ').append(name).append('(');
			for(int i = 0; i < paramCount; ++i)
			{
				sb.append(paramTypes[i].getName());
				if(i + 1 < paramCount) sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		return (Method)objectCache[slot];
	}

	private static
	MethodHandle createHandle(Lookup callerLookup
		, MutableCallSite callSite
		, String dynamicMethodName
		, MethodType dynamicMethodType
		, long seed, long mask)
	{
		char mode = dynamicMethodName.charAt(0);

		Field f = null;
		Method m = null;

		try{

		MethodHandle mh = null;

		if(mode == 'O' || mode == 'B' 
				|| mode == '\u00e0' || mode == '\u00f2')
		{
			f = resolveField(seed, mask);

			Class hc = f.getDeclaringClass();
			String variableName = f.getName();
			Class variableType = f.getType();

			if(mode == '\u00e0')
				mh = callerLookup.findGetter(hc, variableName, variableType);
			else if(mode == '\u00f2')
				mh = callerLookup.findSetter(hc, variableName, variableType);
			else if(mode == 'B')
				mh = callerLookup.findStaticGetter(hc, variableName, variableType);
			else
				mh = callerLookup.findStaticSetter(hc, variableName, variableType);
		}
		else
		{
			m = resolveMethod(seed, mask);

			Class hc = m.getDeclaringClass();
			String methodName = m.getName();
			MethodType methodType = MethodType.methodType(m.getReturnType()
				, m.getParameterTypes());

			if(mode == 'j')
				mh = callerLookup.findVirtual(hc, methodName, methodType);
			else if(mode == 'Æ')
				mh = callerLookup.findStatic(hc, methodName, methodType);
			else
				mh = callerLookup.findSpecial(hc, methodName, methodType, hc);
		}

		mh = dropArguments(mh, dynamicMethodType.parameterCount() - 2
			, long.class, long.class);

		return mh;

		}catch(Exception e){
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
			.append(" : ")
			.append(f != null ? f.toString() : m != null ? m.toString() : " null ")
			.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static
	Object invokeLinked(Lookup callerLookup
		, MutableCallSite callSite
		, String dynamicMethodName
		, MethodType dynamicMethodType, Object[] args)
		throws Throwable
	{

			int l = args.length;
			long seed = (long)args[l - 2];
			long mask = (long)args[l - 1];

			MethodHandle mh = createHandle(callerLookup, callSite, dynamicMethodName
				, dynamicMethodType, seed, mask);

			callSite.setTarget(explicitCastArguments(mh, dynamicMethodType));

			return mh.asSpreader(Object[].class, args.length)
				.invoke(args);

	}

	private static
	CallSite bootstrap(Lookup callerLookup
		, String dynamicMethodName
		, MethodType dynamicMethodType)
	{
		
		MutableCallSite callSite = new MutableCallSite(dynamicMethodType);

		try{
			MethodHandle mh = invokeHandle().asCollector(Object[].class
				, dynamicMethodType.parameterCount());

			mh = insertArguments(mh, 0, callerLookup, callSite
				, dynamicMethodName, dynamicMethodType);

			callSite.setTarget(mh = explicitCastArguments(mh, dynamicMethodType));

			return callSite;

		} 
		catch(Exception e){
			StringBuilder sb = new StringBuilder();
			sb.append("")
			.append(" : ").append(dynamicMethodName)
			.append(" : ").append(dynamicMethodType.toString());
			throw new RuntimeException(sb.toString(), e);
		}
	}

	private static
	int invokeCheck(long seed, long mask)
	{
		LinkageCell sc = LinkageCell.cells.get(0);
		if(sc == null) {
			try { sc = LinkageCell.keep(0, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", decodeType()), null); }
			catch(LinkageError t) { sc = LinkageCell.keep(0, null, t); }
		}
		try {
			return((int)((CallSite)sc.get()).getTarget().invokeExact(seed,mask));
		} catch(Throwable t) { throw LinkageCell.pass(t); }
	}

	private static
	MethodHandle lookupBootstrap()
	{
		LinkageCell c = LinkageCell.cells.get(1);
		if(c == null) {
			try { c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CollisionHelper.class, "", bootstrapType()), null); }
			catch(ReflectiveOperationException e) { c = LinkageCell.keep(1, null, LinkageCell.failure(e)); }
			catch(LinkageError t) { c = LinkageCell.keep(1, null, t); }
		}
		return((MethodHandle)c.get());
	}

	private static
	MethodType bootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static
	MethodType decodeType()
	{
		return MethodType.methodType(int.class, new Class[]{long.class, long.class});
	}

	private static
	MethodHandle invokeHandle()
	{
		LinkageCell l = LinkageCell.cells.get(2);
		if(l == null) {
			try { l = LinkageCell.keep(2, MethodHandles.lookup().findStatic(CollisionHelper.class, "", invokeType()), null); }
			catch(ReflectiveOperationException e) { l = LinkageCell.keep(2, null, LinkageCell.failure(e)); }
			catch(LinkageError t) { l = LinkageCell.keep(2, null, t); }
		}
		return((MethodHandle)l.get());
	}

	private static
	MethodType invokeType()
	{
		return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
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
			LinkageCell c = new LinkageCell(value, error);
			cells.compareAndSet(slot, null, c);
			return cells.get(slot);
		}

		Object get() {
			if(error != null) throw error;
			return value;
		}

		static Object site(MethodHandle h, Object... args){
			try{
				Object o = h.invokeWithArguments(args);
				if(!(o instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if(!((java.lang.invoke.CallSite)o).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return o;
			}catch(Error e) {
				throw e;
			}catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle h, Object... args){
			try{
				if(h.type().parameterCount() < 2
					|| h.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class)args[2]).invoke(
					h.invokeWithArguments(args));
			}catch(Error e) {
				throw e;
			}catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError l = new IncompatibleClassChangeError(e.getMessage());
			if(e instanceof IllegalAccessException) l = new IllegalAccessError(e.getMessage());
			if(e instanceof NoSuchMethodException) l = new NoSuchMethodError(e.getMessage());
			if(e instanceof NoSuchFieldException) l = new NoSuchFieldError(e.getMessage());
			l.initCause(e.getCause() == null ? e : e.getCause());
			return l;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }

	}
}
