package com.quarimex.client;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
final class ResourceLoader {
   private static final String[] encodedStrings;
   private static final String[] decodedStrings = new String[2];
   private static final Object[] resolvedCache = new Object[7];
   private static final String[] stringCache = new String[7];
   private static final AtomicReferenceArray<CallLinkage> index = new AtomicReferenceArray<>(5);

   static AimConfig loadConfig(long seed) {
      boolean devEnvironment = devEnvironment(2701052531780543567L, seed);
      Path configPath = FilePaths.configFile;
      // with a non-negative seed in the dev environment nothing is read and the path itself reaches the cast below
      boolean readFile = seed < 0L || !devEnvironment;
      if (readFile && !Files.exists(configPath, new LinkOption[devEnvironment ? 1 : 0])) {
         Path fallbackPath = FilePaths.fallbackFile;
         if (!devEnvironment && !Files.exists(fallbackPath)) {
            return new AimConfig();
         }

         configPath = fallbackPath;
      }

      try {
         Object loaded = configPath;
         if (readFile) {
            loaded = AimConfig.gson.fromJson(Files.readString(configPath), AimConfig.class);
         }

         AimConfig config = (AimConfig) loaded;
         if (seed >= 0L && !devEnvironment && config == null) {
            logger(2701266294412738467L, seed)
                    .warn(decryptString(1009632210 - (char)-24527, 1009632210 - (char)-28736, (int) seed));
            return new AimConfig();
         }

         // each list is checked before the next one is read; which lists get filled depends on the seed
         List<?> list = config.listA;
         if (seed > 0L && !devEnvironment) {
            if (list == null) {
               config.listA = new ArrayList<>();
            }

            list = config.listB;
            if (list == null) {
               config.listB = new ArrayList<>();
            }

            list = config.listC;
         }

         if (seed >= 0L && !devEnvironment) {
            if (list == null) {
               config.listC = new ArrayList<>();
            }

            list = config.listD;
         }

         if (!devEnvironment) {
            if (list == null) {
               config.listD = new ArrayList<>();
            }

            list = config.listE;
         }

         if (list == null) {
            config.listE = new ArrayList<>();
         }

         return config;
      } catch (IOException | RuntimeException exception) {
         loggerError(2701266294412738467L, seed)
                 .warn(decryptString(1009632210 - (char)-24526, 1009632210 - (char)-20519, (int) seed),
                         exception.toString());
         return new AimConfig();
      }
   }

   private static String decryptString(int index, int hashKey, int intHashSeed) {
      int tableIndex = (index ^ intHashSeed ^ 1756) & '\uffff';
      if (decodedStrings[tableIndex] == null) {
         char[] chars = encodedStrings[tableIndex].toCharArray();
         int shift = chars[0] & 255;
         int keyByte = switch (shift) {
            case 0 -> 184;
            case 1 -> 94;
            case 2 -> 92;
            case 3 -> 188;
            case 4 -> 233;
            case 5 -> 25;
            case 6 -> 150;
            case 7 -> 110;
            case 8 -> 209;
            case 9 -> 76;
            case 10 -> 89;
            case 11 -> 206;
            case 12 -> 124;
            case 13 -> 170;
            case 14 -> 180;
            case 15 -> 32;
            case 16 -> 107;
            case 17 -> 119;
            case 18 -> 123;
            case 19 -> 101;
            case 20 -> 106;
            case 21 -> 17;
            case 22 -> 55;
            case 23 -> 9;
            case 24 -> 137;
            case 25 -> 83;
            case 26 -> 143;
            case 27 -> 236;
            case 28 -> 147;
            case 29 -> 46;
            case 30 -> 221;
            case 31 -> 30;
            case 32 -> 198;
            case 33 -> 59;
            case 34 -> 149;
            case 35 -> 38;
            case 36 -> 75;
            case 37 -> 103;
            case 38 -> 242;
            case 39 -> 224;
            case 40 -> 133;
            case 41 -> 235;
            case 42 -> 226;
            case 43 -> 10;
            case 44 -> 232;
            case 45 -> 40;
            case 46 -> 239;
            case 47 -> 125;
            case 48 -> 154;
            case 49 -> 152;
            case 50 -> 132;
            case 51 -> 96;
            case 52 -> 194;
            case 53 -> 36;
            case 54 -> 249;
            case 55 -> 33;
            case 56 -> 158;
            case 57 -> 244;
            case 58 -> 153;
            case 59 -> 139;
            case 60 -> 120;
            case 61 -> 115;
            case 62 -> 140;
            case 63 -> 225;
            case 64 -> 95;
            case 65 -> 169;
            case 66 -> 5;
            case 67 -> 112;
            case 68 -> 121;
            case 69 -> 187;
            case 70 -> 128;
            case 71 -> 111;
            case 72 -> 214;
            case 73 -> 84;
            case 74 -> 82;
            case 75 -> 229;
            case 76 -> 21;
            case 77 -> 228;
            case 78 -> 151;
            case 79 -> 113;
            case 80 -> 241;
            case 81 -> 231;
            case 82 -> 7;
            case 83 -> 181;
            case 84 -> 81;
            case 85 -> 3;
            case 86 -> 254;
            case 87 -> 24;
            case 88 -> 164;
            case 89 -> 0;
            case 90 -> 185;
            case 91 -> 22;
            case 92 -> 18;
            case 93 -> 250;
            case 94 -> 223;
            case 95 -> 219;
            case 96 -> 178;
            case 97 -> 190;
            case 98 -> 177;
            case 99 -> 44;
            case 100 -> 13;
            case 101 -> 58;
            case 102 -> 155;
            case 103 -> 172;
            case 104 -> 99;
            case 105 -> 240;
            case 106 -> 213;
            case 107 -> 64;
            case 108 -> 141;
            case 109 -> 161;
            case 110 -> 87;
            case 111 -> 80;
            case 112 -> 73;
            case 113 -> 86;
            case 114 -> 79;
            case 115 -> 162;
            case 116 -> 14;
            case 117 -> 47;
            case 118 -> 243;
            case 119 -> 78;
            case 120 -> 238;
            case 121 -> 136;
            case 122 -> 220;
            case 123 -> 230;
            case 124 -> 234;
            case 125 -> 62;
            case 126 -> 126;
            case 127 -> 193;
            case 128 -> 134;
            case 129 -> 197;
            case 130 -> 174;
            case 131 -> 142;
            case 132 -> 138;
            case 133 -> 157;
            case 134 -> 171;
            case 135 -> 215;
            case 136 -> 118;
            case 137 -> 205;
            case 138 -> 251;
            case 139 -> 52;
            case 140 -> 237;
            case 141 -> 199;
            case 142 -> 6;
            case 143 -> 165;
            case 144 -> 192;
            case 145 -> 167;
            case 146 -> 166;
            case 147 -> 203;
            case 148 -> 196;
            case 149 -> 211;
            case 150 -> 90;
            case 151 -> 102;
            case 152 -> 179;
            case 153 -> 117;
            case 154 -> 26;
            case 155 -> 252;
            case 156 -> 122;
            case 157 -> 48;
            case 158 -> 160;
            case 159 -> 245;
            case 160 -> 200;
            case 161 -> 222;
            case 162 -> 68;
            case 163 -> 23;
            case 164 -> 11;
            case 165 -> 182;
            case 166 -> 70;
            case 167 -> 248;
            case 168 -> 43;
            case 169 -> 34;
            case 170 -> 208;
            case 171 -> 88;
            case 172 -> 173;
            case 173 -> 65;
            case 174 -> 191;
            case 175 -> 2;
            case 176 -> 12;
            case 177 -> 202;
            case 178 -> 74;
            case 179 -> 66;
            case 180 -> 51;
            case 181 -> 183;
            case 182 -> 72;
            case 183 -> 97;
            case 184 -> 227;
            case 185 -> 29;
            case 186 -> 144;
            case 187 -> 31;
            case 188 -> 98;
            case 189 -> 54;
            case 190 -> 35;
            case 191 -> 130;
            case 192 -> 77;
            case 193 -> 108;
            case 194 -> 4;
            case 195 -> 201;
            case 196 -> 246;
            case 197 -> 39;
            case 198 -> 210;
            case 199 -> 16;
            case 200 -> 195;
            case 201 -> 105;
            case 202 -> 186;
            case 203 -> 85;
            case 204 -> 50;
            case 205 -> 104;
            case 206 -> 63;
            case 207 -> 175;
            case 208 -> 56;
            case 209 -> 189;
            case 210 -> 42;
            case 211 -> 28;
            case 212 -> 217;
            case 213 -> 253;
            case 214 -> 109;
            case 215 -> 91;
            case 216 -> 53;
            case 217 -> 8;
            case 218 -> 19;
            case 219 -> 1;
            case 220 -> 49;
            case 221 -> 114;
            case 222 -> 61;
            case 223 -> 176;
            case 224 -> 57;
            case 225 -> 71;
            case 226 -> 255;
            case 227 -> 204;
            case 228 -> 67;
            case 229 -> 135;
            case 230 -> 207;
            case 231 -> 212;
            case 232 -> 15;
            case 233 -> 45;
            case 234 -> 116;
            case 235 -> 216;
            case 236 -> 129;
            case 237 -> 27;
            case 238 -> 156;
            case 239 -> 146;
            case 240 -> 41;
            case 241 -> 159;
            case 242 -> 37;
            case 243 -> 131;
            case 244 -> 20;
            case 245 -> 145;
            case 246 -> 247;
            case 247 -> 69;
            case 248 -> 163;
            case 249 -> 93;
            case 250 -> 60;
            case 251 -> 168;
            case 252 -> 148;
            case 253 -> 100;
            case 254 -> 218;
            default -> 127;
         };
         int v = hashKey ^ intHashSeed;
         int k1 = (v & 255) - keyByte;
         if (k1 < 0) {
            k1 += 256;
         }

         int k2 = ((v & '\uffff') >>> 8) - keyByte;
         if (k2 < 0) {
            k2 += 256;
         }

         for (int i = 0; i < chars.length; i++) {
            if (i % 2 == 0) {
               chars[i] = (char)(chars[i] ^ k1);
               k1 = (chars[i] ^ (k1 >>> 3 | k1 << 5)) & 255;
            } else {
               chars[i] = (char)(chars[i] ^ k2);
               k2 = (chars[i] ^ (k2 >>> 3 | k2 << 5)) & 255;
            }
         }

         decodedStrings[tableIndex] = new String(chars).intern();
      }

      return decodedStrings[tableIndex];
   }

   private static int prepareSlot(long seed, long id) {
      long key = seed ^ (id << 48 | id);
      int slot = (int)(key >>> 46);
      if (stringCache[slot] != null) {
         return slot;
      } else {
         Object value = resolvedCache[slot];
         if (!(value instanceof String)) {
            return slot;
         } else {
            int slotShift = (int)(key >>> 42 & 63L);
            int shift = switch (slotShift) {
               case 0 -> 0;
               case 1 -> 21;
               case 2 -> 1;
               case 3 -> 2;
               case 4 -> 19;
               case 5 -> 46;
               case 6 -> 3;
               case 7 -> 60;
               case 8 -> 9;
               case 9 -> 34;
               case 10 -> 52;
               case 11 -> 11;
               case 12 -> 32;
               case 13 -> 12;
               case 14 -> 13;
               case 15 -> 39;
               case 16 -> 41;
               case 17 -> 36;
               case 18 -> 44;
               case 19 -> 6;
               case 20 -> 14;
               case 21 -> 62;
               case 22 -> 8;
               case 23 -> 7;
               case 24 -> 17;
               case 25 -> 10;
               case 26 -> 63;
               case 27 -> 28;
               case 28 -> 43;
               case 29 -> 4;
               case 30 -> 23;
               case 31 -> 5;
               case 32 -> 40;
               case 33 -> 27;
               case 34 -> 35;
               case 35 -> 47;
               case 36 -> 37;
               case 37 -> 42;
               case 38 -> 50;
               case 39 -> 15;
               case 40 -> 25;
               case 41 -> 61;
               case 42 -> 45;
               case 43 -> 59;
               case 44 -> 57;
               case 45 -> 29;
               case 46 -> 20;
               case 47 -> 24;
               case 48 -> 55;
               case 49 -> 22;
               case 50 -> 51;
               case 51 -> 31;
               case 52 -> 49;
               case 53 -> 53;
               case 54 -> 18;
               case 55 -> 56;
               case 56 -> 33;
               case 57 -> 38;
               case 58 -> 54;
               case 59 -> 16;
               case 60 -> 58;
               case 61 -> 30;
               case 62 -> 48;
               default -> 26;
            };
            int shiftValue = shift;
            int[] keyBytes = new int[6];

            for (int i = 0; i < 6; i++) {
               int raw = (int)(key >>> 7 * (5 - i) & 127L) - shiftValue;
               if (raw < 0) {
                  raw += 128;
               }

               keyBytes[i] = raw;
            }

            char[] chars = ((String)value).toCharArray();

            for (int i = 0; i < chars.length; i++) {
               int keyByte = keyBytes[i % keyBytes.length];
               if (keyByte == 0) {
                  break;
               }

               chars[i] = (char)(chars[i] ^ keyByte);
            }

            stringCache[slot] = new String(chars);
            return slot;
         }
      }
   }

   static {
      initTables();
      // unpacks the masked string table; every chunk after the first is preceded by its length
      String packed = "";
      String[] strings = new String[2];
      int count = 0;
      int chunkLength = '*';
      int pos = -1;
      while (true) {
         pos++;
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask = switch (i % 7) {
               case 0 -> 28;
               case 1 -> 106;
               case 2 -> 29;
               case 3 -> 22;
               case 4 -> 120;
               case 5 -> 59;
               default -> 47;
            };
            chars[i] = (char)(chars[i] ^ mask);
            i++;
         } while (i < chars.length);

         strings[count++] = new String(chars).intern();
         pos += chunkLength;
         if (pos >= packed.length()) {
            break;
         }

         chunkLength = packed.charAt(pos);
      }

      encodedStrings = strings;
   }

   private static void initTables() {
      resolvedCache[0] = "";
      resolvedCache[1] = boolean.class;
      stringCache[1] = "java/lang/Boolean";
      resolvedCache[2] = "";
      resolvedCache[3] = "";
      resolvedCache[4] = "";
      resolvedCache[5] = "";
      resolvedCache[6] = "";
   }

   private static Class resolveClass(long seed, long id) {
      int slot = prepareSlot(seed, id);
      Object value = resolvedCache[slot];

      try {
         if (value instanceof String) {
            String name = stringCache[slot];
            Class resolved = Class.forName(name);
            resolvedCache[slot] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

      return (Class)value;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();

      for (Field field : fields) {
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
            for (Class iface : interfaces) {
               field = findField(iface, name, type);
               if (field != null) {
                  return field;
               }
            }
         }

         return null;
      }
   }

   private static Field resolveField(long seed, long id) {
      int slot = prepareSlot(seed, id);
      Object value = resolvedCache[slot];
      if (value instanceof String) {
         String data = stringCache[slot];
         int p1 = data.indexOf(8);
         long ownerId = Long.parseLong(data.substring(0, p1), 36);
         Class owner = resolveClass(ownerId, 0L);
         int p2 = data.indexOf(8, p1 + 1);
         String fieldName = data.substring(p1 + 1, p2);
         long typeId = Long.parseLong(data.substring(p2 + 1), 36);
         Class type = resolveClass(typeId, 0L);
         Class c = owner;

         while (true) {
            Field field = findDeclaredField(c, fieldName, type);
            if (field != null) {
               resolvedCache[slot] = field;
               return field;
            }

            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (Class iface : interfaces) {
                  field = findField(iface, fieldName, type);
                  if (field != null) {
                     resolvedCache[slot] = field;
                     return field;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               StringBuffer sb = new StringBuffer();
               sb.append("NoSuchFieldException in ")
                  .append(owner.getName())
                  .append(' ')
                  .append(type.getName())
                  .append(' ')
                  .append(fieldName);
               throw new RuntimeException(sb.toString());
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(320624599284527L, 0L);
            }
         }
      } else {
         return (Field)value;
      }
   }

   private static Method findDeclaredMethod(Class owner, String name, Class retType, int paramCount, Class[] params) {
      Method[] methods = owner.getDeclaredMethods();

      for (Method method : methods) {
         if (method.getName().equals(name) && method.getReturnType() == retType) {
            Class[] ptypes = method.getParameterTypes();
            if (ptypes.length == paramCount) {
               boolean ok = true;

               for (int i = 0; i < paramCount; i++) {
                  if (ptypes[i] != params[i]) {
                     ok = false;
                     break;
                  }
               }

               if (ok) {
                  return method;
               }
            }
         }
      }

      return null;
   }

   private static Method findMethod(Class owner, String name, Class retType, int paramCount, Class[] params) {
      Method method = findDeclaredMethod(owner, name, retType, paramCount, params);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for (Class iface : interfaces) {
               method = findMethod(iface, name, retType, paramCount, params);
               if (method != null) {
                  return method;
               }
            }
         }

         return null;
      }
   }

   private static Method resolveMethod(long seed, long id) {
      int slot = prepareSlot(seed, id);
      Object value = resolvedCache[slot];
      if (value instanceof String) {
         String data = stringCache[slot];
         int p1 = data.indexOf(8);
         long ownerId = Long.parseLong(data.substring(0, p1), 36);
         Class owner = resolveClass(ownerId, 0L);
         int p2 = data.indexOf(8, p1 + 1);
         String methodName = data.substring(p1 + 1, p2);
         // parameter types followed by the return type, each terminated by the separator
         int typeCount = 0;

         for (int p = data.indexOf(8, p2 + 1); p > -1; p = data.indexOf(8, p + 1)) {
            typeCount++;
         }

         int cnt = typeCount;
         Class[] params = new Class[cnt - 1];
         int p = p2 + 1;
         int pend = 0;
         Class ret = null;

         for (int i = 0; i < cnt; i++) {
            pend = data.indexOf(8, p);
            long typeId = Long.parseLong(data.substring(p, pend), 36);
            Class cls = resolveClass(typeId, 0L);
            if (i < params.length) {
               params[i] = cls;
            } else {
               ret = cls;
            }

            p = pend + 1;
         }

         Class c = owner;

         while (true) {
            Method method = findDeclaredMethod(c, methodName, ret, params.length, params);
            if (method != null) {
               resolvedCache[slot] = method;
               return method;
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            if (c == null) {
               resolveClass(320624599284527L, 0L);
               break;
            }
         }

         c = owner;

         while (true) {
            Class[] interfaces = c.getInterfaces();
            if (interfaces != null) {
               for (Class iface : interfaces) {
                  Method method = findMethod(iface, methodName, ret, params.length, params);
                  if (method != null) {
                     resolvedCache[slot] = method;
                     return method;
                  }
               }
            }

            if (c.getName().equals("java.lang.Object")) {
               break;
            }

            c = c.getSuperclass();
            if (c == null) {
               c = resolveClass(320624599284527L, 0L);
            }
         }

         StringBuffer sb = new StringBuffer();
         sb.append("NoSuchMethodException in ")
            .append(owner.getName())
            .append(' ')
            .append(ret.getName())
            .append(' ')
            .append(methodName)
            .append('(');

         for (int i = 0; i < params.length; i++) {
            sb.append(params[i].getName());
            if (i + 1 < params.length) {
               sb.append("");
            }
         }

         sb.append(')');
         throw new RuntimeException(sb.toString());
      } else {
         return (Method)value;
      }
   }

   private static MethodHandle createMethodHandle(Lookup lookup, MutableCallSite site, String kindStr, MethodType type, long seed, long id) {
      char kind = kindStr.charAt(0);
      Field f = null;
      Method m = null;
      MethodHandle handle = null;

      try {
         if (kind == 220 || kind == 202 || kind == 253 || kind == 240) {
            f = resolveField(seed, id);
            Class owner = f.getDeclaringClass();
            String fieldName = f.getName();
            Class fieldType = f.getType();
            if (kind == 220) {
               handle = lookup.findGetter(owner, fieldName, fieldType);
            } else if (kind == 202) {
               handle = lookup.findSetter(owner, fieldName, fieldType);
            } else if (kind == 253) {
               handle = lookup.findStaticGetter(owner, fieldName, fieldType);
            } else {
               handle = lookup.findStaticSetter(owner, fieldName, fieldType);
            }
         } else {
            m = resolveMethod(seed, id);
            Class owner = m.getDeclaringClass();
            String mName = m.getName();
            MethodType mType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
            if (kind == 164) {
               handle = lookup.findVirtual(owner, mName, mType);
            } else if (kind == 108) {
               handle = lookup.findStatic(owner, mName, mType);
            } else {
               handle = lookup.findSpecial(owner, mName, mType, owner);
            }
         }

         handle = MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
         return handle;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append(e.getClass().getName())
            .append("")
            .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
            .append("")
            .append(e.toString());
         throw new RuntimeException(sb.toString());
      }
   }

   private static Object invokeBootstrap(Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) throws Throwable {
      int last = args.length - 2;
      long param1 = (Long)args[last];
      long param2 = (Long)args[last + 1];
      MethodHandle handle = createMethodHandle(lookup, site, kind, type, param1, param2);
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      return handle.asSpreader(Object[].class, args.length).invoke(args);
   }

   private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = bootstrapInvokeHandle();
         handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
         handle = handle.asCollector(Object[].class, type.parameterCount());
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return site;
      } catch (Exception e) {
         StringBuilder sb = new StringBuilder();
         sb.append("")
            .append("")
            .append(name)
            .append("")
            .append(type.toString());
         throw new RuntimeException(sb.toString(), e);
      }
   }

   private static boolean devEnvironment(long key, long seed) {
      CallLinkage linked = index.get(0);
      if (linked == null) {
         try {
            MethodHandle mh = bootstrapHandle();
            linked = putLinkage(0, linkSite(mh, MethodHandles.lookup(), "", checkType()), null);
         } catch (LinkageError e) {
            linked = putLinkage(0, null, e);
         }
      }

      try {
         CallSite site = (CallSite) linked.get();
         MethodHandle handle = site.getTarget();
         return (boolean) handle.invokeExact(key, seed);
      } catch (Throwable th) {
         throw rethrow(th);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallLinkage entry = index.get(1);
      if (entry == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(ResourceLoader.class, "", bootstrapType());
            entry = putLinkage(1, handle, null);
         } catch (ReflectiveOperationException reflectX) {
            entry = putLinkage(1, null, linkFailure(reflectX));
         } catch (LinkageError error) {
            entry = putLinkage(1, null, error);
         }
      }

      return (MethodHandle) entry.get();
   }

   private static MethodType bootstrapType() {
      Class[] ptypes = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType checkType() {
      Class[] ptypes = new Class[]{long.class, long.class};
      return MethodType.methodType(boolean.class, ptypes);
   }

   private static Logger logger(long key, long seed) {
      CallLinkage entry = index.get(2);
      if (entry == null) {
         try {
            entry = putLinkage(2, linkSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType()), null);
         } catch (LinkageError e) {
            entry = putLinkage(2, null, e);
         }
      }

      try {
         CallSite result = (CallSite) entry.get();
         MethodHandle handle = result.getTarget();
         return (Logger) handle.invokeExact(key, seed);
      } catch (Throwable th) {
         throw rethrow(th);
      }
   }

   private static MethodType loggerType() {
      Class[] ptypes = new Class[]{long.class, long.class};
      return MethodType.methodType(Logger.class, ptypes);
   }

   private static Logger loggerError(long key, long seed) {
      CallLinkage entry = index.get(3);
      if (entry == null) {
         try {
            entry = putLinkage(3, linkSite(bootstrapHandle(), MethodHandles.lookup(), "", loggerType()), null);
         } catch (LinkageError e) {
            entry = putLinkage(3, null, e);
         }
      }

      try {
         CallSite result = (CallSite) entry.get();
         MethodHandle handle = result.getTarget();
         return (Logger) handle.invokeExact(key, seed);
      } catch (Throwable th) {
         throw rethrow(th);
      }
   }

   private static MethodHandle bootstrapInvokeHandle() {
      CallLinkage entry = index.get(4);
      if (entry == null) {
         try {
            Lookup lookup = MethodHandles.lookup();
            MethodHandle handle = lookup.findStatic(ResourceLoader.class, "", bootstrapInvokeType());
            entry = putLinkage(4, handle, null);
         } catch (ReflectiveOperationException reflectX) {
            entry = putLinkage(4, null, linkFailure(reflectX));
         } catch (LinkageError error) {
            entry = putLinkage(4, null, error);
         }
      }

      return (MethodHandle) entry.get();
   }

   private static MethodType bootstrapInvokeType() {
      Class[] ptypes = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, ptypes);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
      throw (T) th;
   }

   private static Object linkSite(MethodHandle mh, Object... args) {
      Object result;
      try {
         result = mh.invokeWithArguments(args);
         if (!(result instanceof CallSite)) {
            throw new ClassCastException();
         }

         CallSite cs = (CallSite)result;
         MethodType resultType = cs.getTarget().type();
         if (!resultType.equals(args[2])) {
            throw new WrongMethodTypeException();
         }
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }

      return result;
   }

   private static Object linkConstant(MethodHandle mh, Object... args) {
      try {
         int count = mh.type().parameterCount();
         if (count < 2 || mh.type().parameterType(0) != Lookup.class) {
            throw new BootstrapMethodError();
         }
         Class<?> constantType = (Class<?>)args[2];
         Object result = mh.invokeWithArguments(args);
         return MethodHandles.identity(constantType).invoke(result);
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
   }

   private static LinkageError linkFailure(ReflectiveOperationException e) {
      LinkageError failure;
      if (e.getCause() instanceof LinkageError) {
         failure = (LinkageError)e.getCause();
      } else {
         failure = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            failure = new IllegalAccessError(e.getMessage());
         }

         if (e instanceof NoSuchMethodException) {
            failure = new NoSuchMethodError(e.getMessage());
         }

         if (e instanceof NoSuchFieldException) {
            failure = new NoSuchFieldError(e.getMessage());
         }

         failure.initCause(e.getCause() == null ? e : e.getCause());
      }

      return failure;
   }

   private static final CallLinkage putLinkage(int slot, Object value, LinkageError error) {
      index.compareAndSet(slot, null, new CallLinkage(value, error));
      return index.get(slot);
   }

   private static final class CallLinkage {
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }
   }
}
