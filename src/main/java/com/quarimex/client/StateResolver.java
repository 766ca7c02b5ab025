package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_268;
import net.minecraft.class_5251;
import net.minecraft.class_8113;

@Environment(EnvType.CLIENT)
public final class StateResolver
{
   private static final long keyMask;
   private static final Map<UUID, TimedTarget> playerCache;
   public  static int updateCount;
   private static final String colorSuffix;
   private static final long maxCacheSize;
   private static final long keyWords[];
   private static final Long longCache[];
   private static final Object[]          objectCache = new Object[4];
   private static final String[] stringCache = new String[4];

   static
   {
      try {
         initTables();
         char ac[] = "".toCharArray();
         int length = ac.length;
         int j = 0;
         do {
            char c = ac[j];
            char c3;
            switch (j % 7) {
               case 0: c3 = 'J'; break;
               case 1: c3 = '\b'; break;
               case 2: c3 = '\024'; break;
               case 3: c3 = '\030'; break;
               case 4: c3 = '\031'; break;
               case 5: c3 = '9'; break;
               default: c3 = ']'; break;
            }
            ac[j] = (char)(c ^ c3);
            j++;
         } while (j < length);
         colorSuffix = new String(ac).intern();
         long seed = 74001632337994L;
         maxCacheSize = 0x813d095ad902200aL ^ seed;
         long[] words = new long[2];
         int wordIndex = 0;
         String packed = "";
         int packedLength = "".length();
         int i2 = 0;
         do {
            int start = i2;
            i2 += 8;
            byte[] ab = packed.substring(start, i2).getBytes("ISO-8859-1");
            long k = (long)ab[0] & 255L;
            k <<= 56;
            long l1 = (long)ab[1] & 255L;
            l1 <<= 48;
            long i4 = (long)ab[2] & 255L;
            i4 <<= 40;
            long k5 = (long)ab[3] & 255L;
            k5 <<= 32;
            long k7 = (long)ab[4] & 255L;
            k7 <<= 24;
            long l9 = (long)ab[5] & 255L;
            l9 <<= 16;
            long i12 = (long)ab[6] & 255L;
            i12 <<= 8;
            long l13 = (long)ab[7] & 255L;
            k = k | l1 | i4 | k5 | k7 | l9 | i12 | l13;
            words[wordIndex++] = k ^ seed;
         } while (i2 < packedLength);
         keyWords = words;
         longCache = new Long[2];
         keyMask = decodeLong(32163, seed ^ 0x6dc6c645e0e8dd65L);
         playerCache = new ConcurrentHashMap<>();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private StateResolver() {}

   public static Relation2 getNameColor( class_1657 p, long t )
   {
      long k = t ^ 0x19e48983995aL;
      return resolveName((int)(k >>> 32), p, k << 32 >>> 32).getSegment();
   }

   public static Slot resolveName( int u, class_1657 p, long t )
   {
      long k = (long)u << 32 | t << 32 >>> 32;
      long nameKey = k ^ 0x7444d1fa7559L;
      UUID ou = p.method_5667();
      int flag = resolveNameFlag(5243021780811440302L, k);
      long c = System.currentTimeMillis();

      // a cached result is reused until it expires
      long buildKey = nameKey;
      TimedTarget cache = playerCache.get(ou);
      if ( cache != null ) {
         long age = c - cache.getTicks();
         if ( u < 0 ) {
            buildKey = age;
         } else if ( age < decodeLong(26201, 0x4f93ecaa5e55ae16L ^ k) ) {
            return cache.owner();
         }
      }

      Slot rs = buildNameText(buildKey, p);
      Relation2 cs = rs.getSegment();
      if ( flag == 0 && cs != Relation2.UNKNOWN )
         playerCache.put(ou, new TimedTarget(rs, c));
      int size = playerCache.size();
      int limit = flag;
      if ( t >= 0L ) {
         if ( limit != 0 ) {
            return rs;
         }
         limit = (int)maxCacheSize;
      }
      if ( size > limit ) {
         playerCache.entrySet().removeIf(entry -> CallSiteLinker6.isStale(c, 0x3ca1711d783dL ^ 0x5e6266c340dbL, entry));
      }
      return rs;
   }

   public static void clearCache() {
      playerCache.clear();
   }

   /**
    * Construit le texte du nametag : nom, équipe, puis les TextDisplay portés ou affichés au-dessus de la tête.
    */
   private static Slot buildNameText( long key1, class_1657 p )
   {
      long appendKey = key1 ^ 0x34a8e106d1beL;
      long parseKey = key1 ^ 0x2db3ac555007L;

      final StringBuilder b = new StringBuilder();
      appendTextComponent(p.method_5477(), b, appendKey);
      appendTextComponent(p.method_5797(), b, appendKey);
      int u = buildNameFlag(4439283433702462967L, key1);
      appendTextComponent(p.method_5476(), b, appendKey);
      class_268 team = p.method_5781();

      if ( u != 0 || team != null ) {
         if ( u == 0 ) {
            appendTextComponent( team.method_1144(), b, appendKey );
            appendTextComponent( team.method_1136(), b, appendKey );
            appendTextComponent( team.method_1140(), b, appendKey );
         }
         if (team.method_1202() != null)
            b.append("[").append(team.method_1202().name()).append(colorSuffix);
      }

      Set<UUID> tspace = new HashSet<UUID>();
      for (class_1297 passenger : p.method_5685()) {
         if (passenger instanceof class_8113.class_8123 clone && clone.method_5805() && tspace.add(clone.method_5667())) {
            appendTextComponent(clone.method_48915(), b, appendKey);
         }
      }

      double cx = p.method_23317();
      double cy = p.method_23318();
      double cz = p.method_23321();
      class_238 box = new class_238(cx - 0.5, cy + 1.6, cz - 0.5, cx + 0.5, cy + 3.0, cz + 0.5);
      List<class_8113.class_8123> displays = p.method_73183().method_8390(class_8113.class_8123.class, box, (pl) -> {
         int filterFlag = markerFilterFlag(8676342447243579396L, 111049240901736L);
         if (filterFlag == 0 && pl == null) {
            return false;
         }
         return pl.method_5805();
      });
      class_243 eyePos = p.method_33571();
      for (class_8113.class_8123 clone : displays) {
         if (!tspace.add(clone.method_5667())) {
            continue;
         }
         class_1297 other = clone.method_5668();
         if (other instanceof class_1657 && other != p) {
            continue;
         }
         double dx = clone.method_23317() - cx;
         double dz = clone.method_23321() - cz;
         double dhxz = (dx * dx + dz * dz);
         if ( dhxz > 0.2025 ) {
            continue;
         }
         double distSq = eyePos.method_1025(clone.method_73189());
         // a text closer to another living, non-spectator player belongs to that player
         boolean closerPlayer = false;
         for (class_1657 cur : p.method_73183().method_18456()) {
            if (cur == p || cur == null || !cur.method_5805() || cur.method_7325()) {
               continue;
            }
            if (cur.method_33571().method_1025(clone.method_73189()) < distSq) {
               closerPlayer = true;
               break;
            }
         }
         if (!closerPlayer) {
            appendTextComponent(clone.method_48915(), b, appendKey);
         }
      }

      String text = b.toString();
      return new Slot(parseColor(text, parseKey), text);
   }

   static Relation2 parseColor( String text, long key1 ) {
      return CallSiteBootstrap.getRelation(text, key1 ^ 0x3ef73004e464L);
   }

   /**
    * Ajoute un composant texte au builder avec styles.
    */
   private static void appendTextComponent(final class_2561 component, StringBuilder b, long key5) {
      int u = appendFlag(-1430538931306609591L, key5);
      if (key5 <= 0) return;
      if (u == 0 && component == null) return;
      component.method_27658((style, content) ->
                  StyledTextLinker.appendStyled(b, 0x44c08e9ad19dL ^ 0x464773a3ba4aL, style, content),
            class_2583.field_24360);
      b.append(" ").append(component.getString()).append(" ");
   }

   static class_124 formattingOf( class_5251 signs, long key4 ) {
      return IndyLinker.findFormattingByColor(signs, key4 ^ 0x326442a1e98L);
   }

   private static final long decodeLong( int i, long l)
   {
      int j = (i ^ (int)l ^ '\215') & '\u7FFF';
      if(longCache[j] == null)
         longCache[j] = keyWords[j] ^ l;
      return longCache[j];
   }

   private static final int decodeIndex( long key1, long key2 )
   {
      int decKey = (int)((key1 ^ (key2 << 48 | key2 ))>>> 42 & 63L);
      long k1 = key1 ^ (key2 << 48 | key2 );
      int i = (int)(k1 >>> 46);
      if(stringCache[i] != null)
         return i;
      Object o = objectCache[i];
      if(!(o instanceof String))
         return i;
      char ac[] = ((String)o).toCharArray();
      switch (decKey) {
         case 0: decKey = 15; break;
         case 1: decKey = 37; break;
         case 2: decKey = 57; break;
         case 3: decKey = 45; break;
         case 4: decKey = 6; break;
         case 5: decKey = 49; break;
         case 6: decKey = 0; break;
         case 7: decKey = 43; break;
         case 8: decKey = 56; break;
         case 9: decKey = 23; break;
         case 10: decKey = 52; break;
         case 11: decKey = 48; break;
         case 12: decKey = 54; break;
         case 13: decKey = 59; break;
         case 14: decKey = 27; break;
         case 15: decKey = 1; break;
         case 16: decKey = 22; break;
         case 17: decKey = 63; break;
         case 18: decKey = 7; break;
         case 19: decKey = 4; break;
         case 20: decKey = 21; break;
         case 21: decKey = 41; break;
         case 22: decKey = 5; break;
         case 23: decKey = 3; break;
         case 24: decKey = 35; break;
         case 25: decKey = 29; break;
         case 26: decKey = 40; break;
         case 27: decKey = 61; break;
         case 28: decKey = 17; break;
         case 29: decKey = 58; break;
         case 30: decKey = 55; break;
         case 31: decKey = 28; break;
         case 32: decKey = 26; break;
         case 33: decKey = 53; break;
         case 34: decKey = 36; break;
         case 35: decKey = 30; break;
         case 36: decKey = 20; break;
         case 37: decKey = 2; break;
         case 38: decKey = 34; break;
         case 39: decKey = 38; break;
         case 40: decKey = 31; break;
         case 41: decKey = 13; break;
         case 42: decKey = 9; break;
         case 43: decKey = 10; break;
         case 44: decKey = 19; break;
         case 45: decKey = 47; break;
         case 46: decKey = 46; break;
         case 47: decKey = 60; break;
         case 48: decKey = 42; break;
         case 49: decKey = 16; break;
         case 50: decKey = 11; break;
         case 51: decKey = 62; break;
         case 52: decKey = 51; break;
         case 53: decKey = 12; break;
         case 54: decKey = 32; break;
         case 55: decKey = 14; break;
         case 56: decKey = 33; break;
         case 57: decKey = 25; break;
         case 58: decKey = 8; break;
         case 59: decKey = 24; break;
         case 60: decKey = 44; break;
         case 61: decKey = 50; break;
         case 62: decKey = 39; break;
         case 63: decKey = 18; break;
         default:
            break;
      };
      int ai[] = new int[6];
      for( int k = 0; k < 6; k++) {
         int j = (int)(k1 >>> (7*(5 - k)) & 127L) - decKey;
         if(j < 0)
            j += 128;
         ai[k] = j;
      }
      for( int l = 0; l < ac.length; l++) {
         int i1 = ai[l % ai.length];
         if(i1 != 0)
            ac[l] ^= i1;
         else
            break;
      }
      stringCache[i] = new String(ac);
      return i;
   }

   private static final void initTables() {
      objectCache[0] = "";
      objectCache[1] = int.class;
      stringCache[1] = "java/lang/Integer";
      objectCache[2] = "";
      objectCache[3] = "";
   }

   private static final Class loadClass( long l, long l2 )
   {
      Class clazz = null;
      int i = decodeIndex(l, l2);
      Object o = objectCache[i];
      try {
         if ( o instanceof String ) {
            clazz =  Class.forName( stringCache[i] );
            objectCache[i] = clazz;
            return clazz;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      clazz = (Class) o;
      return clazz;
   }

   private static final Field findDeclaredField( Class clazz, String name, Class vclazz )
   {
      Field[] ff = clazz.getDeclaredFields();
      for (int fs = 0;fs < ff.length;fs++ ) {
         Field f = ff[fs];
         if ( f.getName().equals(name) && f.getType() == vclazz ) {
            return f;
         }
      }
      return null;
   }

   private static final Field findFieldInHierarchy( Class clazz, String name, Class vclazz )
   {
      Field f = null;

      f = findDeclaredField( clazz, name, vclazz );
      if ( f !=null ) {
         return f;
      }
      Class[] ctemp = clazz.getInterfaces();
      if ( ctemp != null ) {
         for (int j = 0;j < ctemp.length; j++) {
            Field t = findFieldInHierarchy( ctemp[j], name, vclazz );
            if (t != null) 
               return t;
         }
      }
      return null;
   }

   private static final Field resolveField( long l, long l2 )
   {
      int i = decodeIndex(l, l2);
      Object o = objectCache[i];
      if ( !(o instanceof String) ) {
         return (Field) o;
      }
      String key = stringCache[i];
      Class clazz = null;
      String name = null;
      Class vclazz = null;
      int index = key.indexOf("\u0008".charAt(0));
      clazz = loadClass( Long.parseLong(key.substring(0, index), 36), 0 );
      index++;
      int index2 = key.indexOf("\u0008".charAt(0), index);
      name = key.substring(index, index2);
      index2++;
      vclazz = loadClass( Long.parseLong(key.substring(index2), 36), 0 );

      Class temp = clazz;
      Field f = null;
      while ( true ) {
         f = findDeclaredField(temp, name, vclazz);
         if ( f != null ) {
            objectCache[i] = f;
            return f;
         }
         Class[] ctemp = temp.getInterfaces();
         if ( ctemp != null ) {
            for (int j = 0;j < ctemp.length;j++) {
               Field field = findFieldInHierarchy(ctemp[j], name, vclazz);
               if ( field != null ) {
                  objectCache[i] = field;
                  return field;
               }
            }
         }

         if ( temp.getName().equals("java.lang.Object") ) {
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException");
            buf.append(" in ").append(clazz.getName());
            buf.append(' ').append(vclazz.getName());
            buf.append(' ').append(name);
            throw new RuntimeException(buf.toString());
         }
         temp = temp.getSuperclass();
         if ( temp == null ) {
            temp = loadClass(181827098051670L, 0l);
         }
      }
   }

   private static final Method findDeclaredMethod( Class clazz, String name, Class clazzType, int methodCount, Class[] classes )
   {
      Class[] temp = null;
      Method[] mm = clazz.getDeclaredMethods();
      for(int i = 0;i < mm.length;i++) {
         Method m = mm[i];
         if ( m.getName().equals(name) && m.getReturnType() == clazzType ) {
            temp = m.getParameterTypes();
            if ( temp.length != methodCount ) {
               continue;
            }
            boolean u = true;
            for (int j = 0;j < methodCount;j++ ) {
               if ( temp[j] != classes[j] ) {
                  u = false;
                  break;
               }
            }
            if ( u ) {
               return m;
            }
         }
      }
      return null;
   }

   private static final Method findMethodInHierarchy( Class clazz, String name, Class clazzType, int methodCount, Class[] classes )
   {
      Method m = null;

      m = findDeclaredMethod( clazz, name, clazzType, methodCount, classes );
      if ( m != null ) {
         return m;
      }
      Class[] ctemp = clazz.getInterfaces();
      if ( ctemp != null ) {
         for (int i = 0;i < ctemp.length;i++) {
            Method t = findMethodInHierarchy( ctemp[i], name, clazzType, methodCount, classes );
            if ( t != null ) {
               return t;
            }
         }
      }
      return null;

   }

   private static final Method resolveMethod( long l, long l2 )
   {
      int i = decodeIndex(l, l2);
      Object o = objectCache[i];
      if ( !(o instanceof String) ) {
         return (Method) o;
      }
      String key = stringCache[i];
      Class clazz = null;
      String name = null;
      Class clazzType = null;
      int index = key.indexOf("\u0008".charAt(0));
      clazz = loadClass(Long.parseLong(key.substring(0, index), 36), 0);
      index++;
      int index2 = key.indexOf("\u0008".charAt(0), index);
      name = key.substring(index, index2);

      // the last type in the key is the return type, the others are the parameters
      int methodCount = -1; 
      do {
         methodCount++;
         index2++;
      } while ( (index2 = key.indexOf("\u0008".charAt(0), index2 )) > -1 );
      int paramCount = methodCount - 1;
      Class[] classes = new Class[paramCount];
      index2 = index + name.length() + 1;

      int j = 0;
      for (;j < methodCount;j++) {
         index = key.indexOf("\u0008".charAt(0), index2);
         l = Long.parseLong(key.substring(index2, index), 36);
         clazzType = loadClass(l, 0);
         if ( j < paramCount ) {
            classes[j] = clazzType;
         }
         index2 = index + 1;
      }

      Class temp = clazz;
      Method m = null;
      while ( true ) {
         m = findDeclaredMethod(temp, name, clazzType, paramCount, classes);
         if ( m != null ) {
            objectCache[i] = m;
            return m;
         }
         if ( temp.getName().equals("java.lang.Object") ) {
            break;
         }
         temp = temp.getSuperclass();
         if ( temp == null ) {
            loadClass(181827098051670L, 0l);
            break;
         }
      }

      temp = clazz;
      while ( true ) {

         Class[] ctemp = temp.getInterfaces();
         if ( ctemp != null ) {
            for (int k = 0; k < ctemp.length; k++) {
               Method am = findMethodInHierarchy(ctemp[k], name, clazzType, paramCount, classes);
               if ( am != null ) {
                  objectCache[i] = am;
                  return am;
               }
            }
         }


         if ( temp.getName().equals("java.lang.Object") ) {
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException");
            buf.append(" in ").append(clazz.getName());
            buf.append(' ').append(clazzType.getName());
            buf.append(' ').append(name);
            buf.append('(');
            for (j = 0;j < paramCount;j++) {
               buf.append(classes[j].getName());
               if ( j+1 < paramCount ) {
                  buf.append(", ");
               }
            }
            buf.append(')');

            throw new RuntimeException(buf.toString());
         }
         temp = temp.getSuperclass();
         if ( temp == null ) {
            temp = loadClass(181827098051670L, 0l);
         }

      }
   }

   private static MethodHandle createHandle( MethodHandles.Lookup l, MutableCallSite ms, String m, MethodType mt, long k, long k2 )
   {
      Field f = null;
      Method m2 = null;
      MethodHandle h = null;
      char c = m.charAt(0);
      try {
         if ( c == 'x' || c == 'l' || c == '\u00d3' || c == '\u00cd' ) {
            f = resolveField(k, k2);
            Class declaring = f.getDeclaringClass();
            String name = f.getName();
            Class type = f.getType();
            if ( c == 'x')
               h = l.findGetter(declaring, name, type);
            else if ( c == 'l')
               h = l.findSetter(declaring, name, type);
            else if ( c == '\u00d3' )
               h = l.findStaticGetter(declaring, name, type);
            else
               h = l.findStaticSetter(declaring, name, type);
         } else {
            m2 = resolveMethod(k, k2);
            Class declaring = m2.getDeclaringClass();
            String name = m2.getName();
            MethodType mtemp = MethodType.methodType(m2.getReturnType(), m2.getParameterTypes());
            if ( c == '\u00cc' ) {
               h = l.findVirtual(declaring, name, mtemp);
            }
            else if ( c == 'm' )
               h = l.findStatic(declaring, name, mtemp);
            else
               h = l.findSpecial(declaring, name, mtemp, declaring);
         }
         // the two trailing long keys of the call site are not passed to the target
         h = MethodHandles.dropArguments(h, mt.parameterCount()-2, long.class, long.class);
      } catch(Exception e) {
         StringBuilder b = new StringBuilder();
         b.append(e.getClass().getName());
         b.append(" : ");
         b.append(f != null ? f.toString() : m2 != null ? m2.toString() : " null ");
         b.append(" : ");
         b.append(e.toString());
         throw new RuntimeException(b.toString());
      }
      return h;
   }

   private static Object bootstrapInvoke( MethodHandles.Lookup l, MutableCallSite m, String str, MethodType mt, Object[] args )
   {
      try {
         Long lkey = (Long)args[args.length-2];
         Long lkey2 = (Long)args[args.length-1];
         MethodHandle mh = createHandle( l, m, str, mt, lkey, lkey2 );
         m.setTarget( MethodHandles.explicitCastArguments(mh, mt) );
         MethodHandle h = mh.asSpreader(Object[].class, args.length );
         return h.invoke(args);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   private static CallSite bootstrapCallSite( MethodHandles.Lookup l, String m, MethodType mt )
   {
      MutableCallSite mMuta = new MutableCallSite(mt);
      try {
         MethodHandle mh = bootstrapInvokeHandle();
         mh = mh.asCollector(Object[].class, mt.parameterCount());
         mh = MethodHandles.insertArguments(mh, 0, l, mMuta, m, mt);
         mh = MethodHandles.explicitCastArguments(mh, mt);
         mMuta.setTarget(mh);
         return mMuta;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + m + " : " + mt.toString(), e );
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
   {
      throw (T) thrown;
   }

   private static int resolveNameFlag( long p0, long p1 )
   {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", flagSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle callSiteBootstrapHandle()
   {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(StateResolver.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType()
   {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType flagSiteType()
   {
      Class<?>[] parameters = {long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static int buildNameFlag( long p0, long p1 )
   {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", flagSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int markerFilterFlag( long p0, long p1 )
   {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", flagSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int appendFlag( long p0, long p1 )
   {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", flagSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapInvokeHandle()
   {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, MethodHandles.lookup().findStatic(StateResolver.class, "", bootstrapInvokeType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapInvokeType()
   {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class Linkage
   {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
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
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
