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
import net.minecraft.class_10735;
import net.minecraft.class_2202;
import net.minecraft.class_2211;
import net.minecraft.class_2215;
import net.minecraft.class_2248;
import net.minecraft.class_2260;
import net.minecraft.class_2269;
import net.minecraft.class_2272;
import net.minecraft.class_2302;
import net.minecraft.class_2356;
import net.minecraft.class_2362;
import net.minecraft.class_2389;
import net.minecraft.class_2393;
import net.minecraft.class_2397;
import net.minecraft.class_2401;
import net.minecraft.class_2420;
import net.minecraft.class_2421;
import net.minecraft.class_2440;
import net.minecraft.class_2472;
import net.minecraft.class_2473;
import net.minecraft.class_2476;
import net.minecraft.class_2478;
import net.minecraft.class_2484;
import net.minecraft.class_2488;
import net.minecraft.class_2521;
import net.minecraft.class_2523;
import net.minecraft.class_2526;
import net.minecraft.class_2527;
import net.minecraft.class_2537;
import net.minecraft.class_2538;
import net.minecraft.class_2541;
import net.minecraft.class_2546;
import net.minecraft.class_2549;
import net.minecraft.class_2551;
import net.minecraft.class_2555;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_3709;
import net.minecraft.class_3736;
import net.minecraft.class_3749;
import net.minecraft.class_3830;
import net.minecraft.class_3922;
import net.minecraft.class_4771;
import net.minecraft.class_4774;
import net.minecraft.class_4776;
import net.minecraft.class_4777;
import net.minecraft.class_5172;
import net.minecraft.class_5544;
import net.minecraft.class_5545;
import net.minecraft.class_5551;
import net.minecraft.class_5554;
import net.minecraft.class_7113;
import net.minecraft.class_7713;
import net.minecraft.class_7715;
import net.minecraft.class_8168;

@Environment(EnvType.CLIENT)
final class ReflectionBootstrap {
    private static final String[] encodedStrings, decodedStrings;
    static {
        // Splits two packed blocks into length-prefixed chunks and unmasks each chunk
        String[] strings = new String[13];
        String data = "";
        int len = data.length();
        int index = 0, step = 3;
        boolean secondBlock = false;
        int i = -1;
        while (true) {
            i++;
            String chunk = data.substring(i, i + step);
            char[] chars = chunk.toCharArray();
            int j = 0;
            do {
                char cj = chars[j];
                chars[j] = (char) (cj ^ switch (j % 7) {
                    case 0 -> 70;
                    case 1 -> 98;
                    case 2 -> 105;
                    case 3 -> 116;
                    case 4 -> 98;
                    case 5 -> 26;
                    default -> 14;
                });
                j++;
            } while (j < chars.length);
            String s = new String(chars).intern();
            strings[index++] = s;
            if ((i += step) < len) {
                step = data.charAt(i);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            len = data.length();
            step = 7;
            i = -1;
            secondBlock = true;
        }
        encodedStrings = strings;
        decodedStrings = new String[13];
    }

    static boolean isExcludedState(long nv, class_2680 blockState, class_2248 block, String string) {
        boolean nl = testLinked(-1003853436138914823L, nv);
        boolean air = blockState.method_26215();
        if (nl) return air;
        if (air) return true;
        boolean matched = blockState.method_51366();
        if (nv >= 0L) {
            if (!matched) return true;
            matched = block instanceof class_2362;
        }
        return matched || block instanceof class_3749 || block instanceof class_2527 || block instanceof class_2555 || block instanceof class_5172 || block instanceof class_5551 || block instanceof class_5554 || block instanceof class_2401 || block instanceof class_2269 || block instanceof class_2397 || block instanceof class_2389 || block instanceof class_2577 || block instanceof class_3736 || block instanceof class_2488 || block instanceof class_2478 || block instanceof class_2551 || block instanceof class_7713 || block instanceof class_7715 || block instanceof class_2215 || block instanceof class_2546 || block instanceof class_2484 || block instanceof class_2549 || block instanceof class_2440 || block instanceof class_2537 || block instanceof class_2538 || block instanceof class_2356 || block instanceof class_2521 || block instanceof class_2526 || block instanceof class_10735 || block instanceof class_2302 || block instanceof class_2473 || block instanceof class_3830 || block instanceof class_2420 || block instanceof class_4771 || block instanceof class_4774 || block instanceof class_2421 || block instanceof class_2523 || block instanceof class_2211 || block instanceof class_2202 || block instanceof class_2541 || block instanceof class_4777 || block instanceof class_4776 || block instanceof class_2393 || block instanceof class_2476 || block instanceof class_2472 || block instanceof class_3709 || block instanceof class_3922 || block instanceof class_5544 || block instanceof class_5545 || block instanceof class_2272 || block instanceof class_2260 || block instanceof class_8168 || block instanceof class_7113
                || string.contains(decodeString(-994283042, 994302455, (int) nv))
                || string.contains(decodeString(-994283048, -994293925, (int) nv))
                || string.contains(decodeString(-994283051, -994291969, (int) nv))
                || string.contains(decodeString(-994283041, -994287644, (int) nv))
                || string.contains(decodeString(-994283050, -994296896, (int) nv))
                || string.contains(decodeString(-994283054, -994302397, (int) nv))
                || string.contains(decodeString(-994283052, 994295692, (int) nv))
                || string.contains(decodeString(-994283049, -994291515, (int) nv))
                || string.contains(decodeString(-994283055, 994304324, (int) nv))
                || string.contains(decodeString(-994283053, -994305501, (int) nv))
                || string.contains(decodeString(-994283056, 994282340, (int) nv))
                || string.contains(decodeString(-994283044, 994284073, (int) nv))
                || string.contains(decodeString(-994283043, -994311820, (int) nv));
    }

    private static String decodeString(int opaque, int serialization, int deserialization) {
        opaque = (opaque ^ deserialization ^ 0xFFFF83C5) & 0xFFFF;
        if (decodedStrings[opaque] == null) {
            char[] chars = encodedStrings[opaque].toCharArray();
            int key0 = switch (chars[0] & 0xFF) {
                case 0 -> 66;
                case 1 -> 90;
                case 2 -> 236;
                case 3 -> 20;
                case 4 -> 75;
                case 5 -> 144;
                case 6 -> 210;
                case 7 -> 242;
                case 8 -> 131;
                case 9 -> 138;
                case 10 -> 113;
                case 11 -> 53;
                case 12 -> 99;
                case 13 -> 165;
                case 14 -> 26;
                case 15 -> 216;
                case 16 -> 226;
                case 17 -> 241;
                case 18 -> 61;
                case 19 -> 142;
                case 20 -> 132;
                case 21 -> 219;
                case 22 -> 187;
                case 23 -> 191;
                case 24 -> 83;
                case 25 -> 81;
                case 26 -> 208;
                case 27 -> 243;
                case 28 -> 91;
                case 29 -> 102;
                case 30 -> 147;
                case 31 -> 89;
                case 32 -> 82;
                case 33 -> 110;
                case 34 -> 246;
                case 35 -> 123;
                case 36 -> 204;
                case 37 -> 212;
                case 38 -> 71;
                case 39 -> 203;
                case 40 -> 230;
                case 41 -> 21;
                case 42 -> 79;
                case 43 -> 93;
                case 44 -> 6;
                case 45 -> 240;
                case 46 -> 9;
                case 47 -> 211;
                case 48 -> 19;
                case 49 -> 244;
                case 50 -> 215;
                case 51 -> 97;
                case 52 -> 88;
                case 53 -> 2;
                case 54 -> 64;
                case 55 -> 84;
                case 56 -> 101;
                case 57 -> 184;
                case 58 -> 18;
                case 59 -> 130;
                case 60 -> 136;
                case 61 -> 205;
                case 62 -> 40;
                case 63 -> 86;
                case 64 -> 3;
                case 65 -> 178;
                case 66 -> 98;
                case 67 -> 160;
                case 68 -> 200;
                case 69 -> 117;
                case 70 -> 25;
                case 71 -> 127;
                case 72 -> 251;
                case 73 -> 173;
                case 74 -> 146;
                case 75 -> 249;
                case 76 -> 60;
                case 77 -> 105;
                case 78 -> 143;
                case 79 -> 52;
                case 80 -> 5;
                case 81 -> 109;
                case 82 -> 192;
                case 83 -> 199;
                case 84 -> 237;
                case 85 -> 140;
                case 86 -> 41;
                case 87 -> 137;
                case 88 -> 235;
                case 89 -> 13;
                case 90 -> 107;
                case 91 -> 94;
                case 92 -> 180;
                case 93 -> 227;
                case 94 -> 47;
                case 95 -> 221;
                case 96 -> 164;
                case 97 -> 238;
                case 98 -> 222;
                case 99 -> 155;
                case 100 -> 54;
                case 101 -> 69;
                case 102 -> 29;
                case 103 -> 163;
                case 104 -> 195;
                case 105 -> 55;
                case 106 -> 121;
                case 107 -> 74;
                case 108 -> 32;
                case 109 -> 248;
                case 110 -> 151;
                case 111 -> 115;
                case 112 -> 48;
                case 113 -> 229;
                case 114 -> 128;
                case 115 -> 50;
                case 116 -> 252;
                case 117 -> 190;
                case 118 -> 170;
                case 119 -> 4;
                case 120 -> 12;
                case 121 -> 126;
                case 122 -> 8;
                case 123 -> 171;
                case 124 -> 234;
                case 125 -> 85;
                case 126 -> 253;
                case 127 -> 37;
                case 128 -> 16;
                case 129 -> 181;
                case 130 -> 254;
                case 131 -> 108;
                case 132 -> 31;
                case 133 -> 247;
                case 134 -> 150;
                case 135 -> 141;
                case 136 -> 185;
                case 137 -> 58;
                case 138 -> 35;
                case 139 -> 10;
                case 140 -> 134;
                case 141 -> 44;
                case 142 -> 111;
                case 143 -> 14;
                case 144 -> 145;
                case 145 -> 193;
                case 146 -> 167;
                case 147 -> 11;
                case 148 -> 239;
                case 149 -> 172;
                case 150 -> 57;
                case 151 -> 209;
                case 152 -> 153;
                case 153 -> 73;
                case 154 -> 175;
                case 155 -> 133;
                case 156 -> 174;
                case 157 -> 207;
                case 158 -> 169;
                case 159 -> 217;
                case 160 -> 96;
                case 161 -> 38;
                case 162 -> 95;
                case 163 -> 148;
                case 164 -> 250;
                case 165 -> 27;
                case 166 -> 92;
                case 167 -> 183;
                case 168 -> 103;
                case 169 -> 188;
                case 170 -> 42;
                case 171 -> 46;
                case 172 -> 189;
                case 173 -> 28;
                case 174 -> 125;
                case 175 -> 152;
                case 176 -> 198;
                case 177 -> 22;
                case 178 -> 232;
                case 179 -> 156;
                case 180 -> 168;
                case 181 -> 255;
                case 182 -> 100;
                case 183 -> 116;
                case 184 -> 33;
                case 185 -> 231;
                case 186 -> 223;
                case 187 -> 206;
                case 188 -> 166;
                case 189 -> 154;
                case 190 -> 119;
                case 191 -> 197;
                case 192 -> 214;
                case 193 -> 72;
                case 194 -> 179;
                case 195 -> 201;
                case 196 -> 49;
                case 197 -> 149;
                case 198 -> 186;
                case 199 -> 24;
                case 200 -> 112;
                case 201 -> 67;
                case 202 -> 45;
                case 203 -> 7;
                case 204 -> 161;
                case 205 -> 77;
                case 206 -> 70;
                case 207 -> 202;
                case 208 -> 34;
                case 209 -> 118;
                case 210 -> 104;
                case 211 -> 15;
                case 212 -> 78;
                case 213 -> 224;
                case 214 -> 56;
                case 215 -> 177;
                case 216 -> 43;
                case 217 -> 194;
                case 218 -> 228;
                case 219 -> 76;
                case 220 -> 245;
                case 221 -> 135;
                case 222 -> 30;
                case 223 -> 106;
                case 224 -> 220;
                case 225 -> 176;
                case 226 -> 51;
                case 227 -> 17;
                case 228 -> 1;
                case 229 -> 122;
                case 230 -> 23;
                case 231 -> 36;
                case 232 -> 124;
                case 233 -> 120;
                case 234 -> 158;
                case 235 -> 159;
                case 236 -> 68;
                case 237 -> 139;
                case 238 -> 80;
                case 239 -> 0;
                case 240 -> 62;
                case 241 -> 129;
                case 242 -> 87;
                case 243 -> 157;
                case 244 -> 196;
                case 245 -> 65;
                case 246 -> 213;
                case 247 -> 233;
                case 248 -> 162;
                case 249 -> 63;
                case 250 -> 218;
                case 251 -> 114;
                case 252 -> 59;
                case 253 -> 225;
                case 254 -> 39;
                default -> 182;
            };
            int key1 = key0;
            int keys = serialization ^ deserialization;
            key0 = (keys & 0xFF) - key0;
            if (key0 < 0) key0 += 256;
            key1 = ((keys & 0xFFFF) >>> 8) - key1;
            if (key1 < 0) key1 += 256;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if ((i % 2) == 0) {
                    chars[i] = (char) (c ^ key0);
                    key0 = ((key0 << 5 | key0 >>> 3) ^ chars[i]) & 0xFF;
                } else {
                    chars[i] = (char) (c ^ key1);
                    key1 = ((key1 << 5 | key1 >>> 3) ^ chars[i]) & 0xFF;
                }
            }
            decodedStrings[opaque] = new String(chars).intern();
        }
        return decodedStrings[opaque];
    }

    private static final Object[] cache = new Object[2 << 1];
    private static final String[] symbolNames = new String[2 << 1];

    private static Class loadClass(final long s, final long c) {
        int idx = decodeIndex(s, c);
        Object artifact = cache[idx];
        Class clazz;
        try {
            if (artifact instanceof String) {
                cache[idx] = clazz = Class.forName(symbolNames[idx]);
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) artifact;
        return clazz;
    }

    private static int decodeIndex(final long edge, final long node) {
        long m = edge ^ ((node << 48) | node);
        int idx = (int) (m >>> 46);

        if (symbolNames[idx] != null) {
            return idx;
        }

        Object o = cache[idx];

        if (!(o instanceof String s)) {
            return idx;
        }

        int key0 = switch ((int) ((m >>> 42) & 0x3F)) {
            case 0 -> 63;
            case 1 -> 45;
            case 2 -> 14;
            case 3 -> 15;
            case 4 -> 23;
            case 5 -> 18;
            case 6 -> 62;
            case 7 -> 48;
            case 8 -> 34;
            case 9 -> 30;
            case 10 -> 43;
            case 11 -> 3;
            case 12 -> 59;
            case 13 -> 21;
            case 14 -> 16;
            case 15 -> 47;
            case 16 -> 53;
            case 17 -> 40;
            case 18 -> 6;
            case 19 -> 22;
            case 20 -> 24;
            case 21 -> 26;
            case 22 -> 52;
            case 23 -> 31;
            case 24 -> 55;
            case 25 -> 35;
            case 26 -> 38;
            case 27 -> 51;
            case 28 -> 28;
            case 29 -> 25;
            case 30 -> 11;
            case 31 -> 13;
            case 32 -> 61;
            case 33 -> 44;
            case 34 -> 36;
            case 35 -> 46;
            case 36 -> 37;
            case 37 -> 9;
            case 38 -> 60;
            case 39 -> 54;
            case 40 -> 20;
            case 41 -> 7;
            case 42 -> 0;
            case 43 -> 19;
            case 44 -> 58;
            case 45 -> 8;
            case 46 -> 2;
            case 47 -> 10;
            case 48 -> 12;
            case 49 -> 29;
            case 50 -> 42;
            case 51 -> 57;
            case 52 -> 32;
            case 53 -> 33;
            case 54 -> 4;
            case 55 -> 41;
            case 56 -> 17;
            case 57 -> 1;
            case 58 -> 5;
            case 59 -> 56;
            case 60 -> 39;
            case 61 -> 27;
            case 62 -> 49;
            default -> 50;
        };

        int[] keys = new int[6];
        for (int k = 0; k < keys.length; k++) {
            int b = (int) ((m >>> (7 * (5 - k))) & 0x7FL);
            b = b - key0;
            if (b < 0) {
                b += 0x80;
            }
            keys[k] = b;
        }

        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key != 0) {
                chars[i] ^= key;
            } else {
                break;
            }
        }

        symbolNames[idx] = new String(chars);

        return idx;
    }

    static {
        initCache();
    }

    static private void initCache() {
        cache[0] = "";
        cache[1] = boolean.class;
        symbolNames[1] = "java/lang/Boolean";
        cache[2] = "";
        cache[3] = "";
    }

    private static Field findField(final Class c, final String n, final Class t) {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            if (!f.getName().equals(n)) continue;
            Class fc = f.getType();
            if (fc != t) continue;
            return f;
        }
        return null;
    }

    private static Field findFieldInHierarchy(final Class c, final String n, final Class t) {
        Field f = findField(c, n, t);
        if (f != null) {
            return f;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], n, t);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Field resolveField(final long nd, final long mo) {
        int idx = decodeIndex(nd, mo);
        Object artifact = cache[idx];
        Field field;
        if (artifact instanceof String) {
            String signature = symbolNames[idx];
            int next = signature.indexOf('\b');
            long ms = Long.parseLong(signature.substring(0, next), 36);
            Class cls = loadClass(ms, 0);
            int last = next + 1;
            next = signature.indexOf('\b', last);
            String name = signature.substring(last, next);
            last = next + 1;
            Class tlass = loadClass(Long.parseLong(signature.substring(last), 36), 0);

            for (Class c = cls; ; ) {
                field = findField(c, name, tlass);
                if (field != null) {
                    cache[idx] = field;
                    return field;
                }
                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, tlass);
                        if (field != null) {
                            cache[idx] = field;
                            return field;
                        }
                    }
                }

                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) c = loadClass(192231782012124L, 0);
            }
            StringBuffer b = new StringBuffer();
            b.append("NoSuchFieldException").append(" in ").append(cls.getName()).append(' ').append(tlass.getName()).append(' ').append(name);
            throw new RuntimeException(b.toString());
        } else {
            field = (Field) artifact;
        }
        return field;
    }

    private static Method findMethod(final Class c, final String n, final Class t, final int k, final Class[] ts) {
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if (!m.getName().equals(n)) continue;
            if (m.getReturnType() != t) continue;
            Class[] pts = m.getParameterTypes();
            if (pts.length != k) continue;
            int i = 0;
            for (; i < k; i++) {
                if (pts[i] != ts[i]) {
                    break;
                }
            }
            if (i != k) continue;
            return m;
        }
        return null;
    }

    private static Method findMethodInHierarchy(final Class c, final String n, final Class t, final int k, final Class[] ts) {
        Method m = findMethod(c, n, t, k, ts);
        if (m != null) {
            return m;
        }
        Class[] interfaces = c.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], n, t, k, ts);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(final long nd, final long mo) {
        int idx = decodeIndex(nd, mo);
        Object artifact = cache[idx];
        Method method;
        if (artifact instanceof String) {
            String signature = symbolNames[idx];
            int next = signature.indexOf('\b');
            Class cls = loadClass(Long.parseLong(signature.substring(0, next), 36), 0);
            int last = next + 1;
            next = signature.indexOf('\b', last);
            String name = signature.substring(last, next);

            // Parse parameter types
            int n = -1;
            int i = next;
            do {
                n++;
                i++;
            } while ((i = signature.indexOf('\b', i)) > -1);
            Class[] pts = new Class[n - 1];
            Class t = null;
            last = next + 1;
            for (i = 0; i < n; i++) {
                next = signature.indexOf('\b', last);
                t = loadClass(Long.parseLong(signature.substring(last, next), 36), 0);
                if (i < pts.length) {
                    pts[i] = t;
                }
                last = next + 1;
            }

            Class c = cls;
            for (; ; ) {
                method = findMethod(c, name, t, pts.length, pts);
                if (method != null) {
                    cache[idx] = method;
                    return method;
                }
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) {
                    c = loadClass(192231782012124L, 0);
                    break;
                }
            }
            c = cls;
            for (; ; ) {
                Class[] interfaces = c.getInterfaces();
                if (interfaces != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        method = findMethodInHierarchy(interfaces[i], name, t, pts.length, pts);
                        if (method != null) {
                            cache[idx] = method;
                            return method;
                        }
                    }
                }
                if (c.getName().equals("java.lang.Object")) break;
                c = c.getSuperclass();
                if (c == null) c = loadClass(192231782012124L, 0);
            }
            StringBuffer b = new StringBuffer();
            b.append("NoSuchMethodException").append(" in ").append(cls.getName()).append(' ').append(t.getName()).append(' ').append(name).append('(');
            i = 0;
            for (; i < pts.length; ) {
                b.append(pts[i].getName());
                i++;
                if (i < pts.length) b.append("");
            }
            b.append(')');
            throw new RuntimeException(b.toString());
        } else {
            method = (Method) artifact;
        }
        return method;
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String typeDesc, MethodType methodType, long nodeEdge, long modeMode) {
        char operation = typeDesc.charAt(0);
        MethodHandle unreflected;
        Field field = null;
        Method method = null;
        try {
            if (operation == 218 || operation == 69 || operation == 102 || operation == 205) {
                field = resolveField(nodeEdge, modeMode);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type = field.getType();
                if (operation == 218) {
                    unreflected = lookup.findGetter(declaringClass, name, type);
                } else if (operation == 69) {
                    unreflected = lookup.findSetter(declaringClass, name, type);
                } else if (operation == 102) {
                    unreflected = lookup.findStaticGetter(declaringClass, name, type);
                } else {
                    unreflected = lookup.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method = resolveMethod(nodeEdge, modeMode);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (operation == 71) {
                    unreflected = lookup.findVirtual(declaringClass, name, mt);
                } else if (operation == 70) {
                    unreflected = lookup.findStatic(declaringClass, name, mt);
                } else {
                    unreflected = lookup.findSpecial(declaringClass, name, mt, declaringClass);
                }
            }
            return MethodHandles.dropArguments(unreflected, methodType.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append("").append(((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")))
                    .append("").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String typeDesc, MethodType methodType, Object[] args) throws Throwable {
        MethodHandle methodHandle = createMethodHandle(lookup, callSite, typeDesc, methodType, (Long) args[args.length - 2], (Long) args[args.length - 1]);
        callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
        return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeHandle().asCollector(Object[].class, methodType.parameterCount()),
                    0, lookup, callSite, name, methodType
            ), methodType);
            callSite.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(methodType.toString()).toString(), e);
        }
        return callSite;
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static boolean testLinked(long firstSite, long secondSite) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedBooleanType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(firstSite, secondSite);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReflectionBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType linkedBooleanType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = long.class;
        parameters[1] = long.class;
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodHandle invokeHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(ReflectionBootstrap.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

}
