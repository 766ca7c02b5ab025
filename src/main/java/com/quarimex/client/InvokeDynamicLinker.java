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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
final class InvokeDynamicLinker {
    private static final String[] encodedStrings;
    private static final String[] decodedStrings;

    private static final Object[] memberCache;
    private static final String[] classNames;

    static RelationInfo getRelation(class_1657 targetPlayer, int packedHigh, short packedLow, char segmentIndex) {
        long packedValue = (packedHigh & 0xFFFFFFFFL) << 32
                | (packedLow & 0xFFFFL) << 48 >>> 32
                | (segmentIndex & 0xFFFFL) << 48 >>> 48;

        long encodedPlayer = packedValue ^ 0x45858A15F7FDL;
        int flowState = lookupFirst(-4666214751676938737L, packedValue);

        Slot state = StateResolver.resolveName(
                (int) (encodedPlayer >>> 32),
                targetPlayer,
                encodedPlayer << 32 >>> 32
        );

        ClientState service = ServiceRegistry.getCurrentData();
        class_1657 player = class_310.method_1551().field_1724;
        List<UserIdentity> targetTeams = List.of();
        List<UserIdentity> localTeams = List.of();
        RelationInfo relation;

        letRelation:
        {
            letNation:
            {
                if (service != null && player != null) {
                    targetTeams = service.find(targetPlayer.method_5667(), targetPlayer.method_7334().name());
                    localTeams = service.find(player.method_5667(), player.method_7334().name());

                    if (flowState != 0) {
                        // a set flow state skips the membership checks
                        if (!targetTeams.isEmpty() && !localTeams.isEmpty()) {
                            break letNation;
                        }
                    } else {
                        Iterator<UserIdentity> targetIterator = targetTeams.iterator();
                        while (targetIterator.hasNext()) {
                            UserIdentity member = targetIterator.next();

                            for (UserIdentity localMember : localTeams) {
                                boolean isSameUuid = localMember.getUuid().equals(member.getUuid());
                                if (isSameUuid) {
                                    return new RelationInfo(
                                            Relation.TOWN,
                                            decodeString(-1206237210 - -8249, -1206237210 - -8476, (int) packedValue),
                                            state,
                                            targetTeams,
                                            localTeams
                                    );
                                }
                            }

                            // a non-positive key only checks the first entry
                            if (packedHigh <= 0) {
                                break;
                            }
                        }

                        for (UserIdentity targetMember : targetTeams) {
                            // a non-positive key keeps rechecking the same entry
                            while (true) {
                                for (UserIdentity localMember : localTeams) {
                                    UUID ownerUuid = targetMember.getOwnerUuid();
                                    while (packedLow <= 0) {
                                        // never leaves for a non-positive key
                                    }
                                    if (ownerUuid == null) {
                                        continue;
                                    }

                                    ownerUuid = targetMember.getOwnerUuid();
                                    boolean isSameNation = ownerUuid.equals(localMember.getOwnerUuid());
                                    if (packedHigh < 0) {
                                        if (isSameNation) {
                                            break;
                                        }
                                    } else if (isSameNation) {
                                        return new RelationInfo(
                                                Relation.NATION,
                                                decodeString(-1206237210 - -8247, 1206237210 + 6064, (int) packedValue),
                                                state,
                                                targetTeams,
                                                localTeams
                                        );
                                    }
                                }

                                if (packedHigh > 0) {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (packedHigh < 0) {
                    break letNation;
                }

                switch (RelationSwitchMap.relationCases[state.getSegment().ordinal()]) {
                    case 1: {
                        break letNation;
                    }
                    case 2: {
                        relation = new RelationInfo(
                                Relation.ALLIED,
                                decodeString(-1206237210 - -8242, -1206237210 - -217, (int) packedValue),
                                state,
                                targetTeams,
                                localTeams
                        );
                        break letRelation;
                    }
                    case 3: {
                        relation = new RelationInfo(
                                Relation.ENEMY,
                                decodeString(-1206237210 - -8248, -1206237210 - 1795, (int) packedValue),
                                state,
                                targetTeams,
                                localTeams
                        );
                        break letRelation;
                    }
                    case 4: {
                        relation = new RelationInfo(
                                Relation.NEUTRAL,
                                decodeString(-1206237210 - -8245, -1206237210 - -2618, (int) packedValue),
                                state,
                                targetTeams,
                                localTeams
                        );
                        break letRelation;
                    }
                    case 5: {
                        relation = new RelationInfo(
                                Relation.NEUTRAL,
                                decodeString(-1206237210 - -8246, -1206237210 - -9870, (int) packedValue),
                                state,
                                targetTeams,
                                localTeams
                        );
                        break letRelation;
                    }
                    default: {
                        throw new MatchException(null, null);
                    }
                }
            }

            relation = new RelationInfo(
                    Relation.NATION,
                    decodeString(-1206237210 - -8243, 1206237210 + 12457, (int) packedValue),
                    state,
                    targetTeams,
                    localTeams
            );
        }

        int linkState = lookupSecond(-4666276986480281673L, packedValue);
        if (packedLow > 0) {
            if (linkState == 0) {
                return relation;
            }
            flowState++;
            linkState = flowState;
        }
        lookupThird(linkState, -4666214751676938737L, packedValue);
        return relation;
    }

    private static String decodeString(int id, int hashHigh, int keyLow) {
        int mixedKey = id ^ keyLow ^ -10462;
        int cacheIndex = mixedKey & 0xFFFF;
        String cached = decodedStrings[cacheIndex];
        if (cached == null) {
            char[] chars = encodedStrings[cacheIndex].toCharArray();

            int seed = switch (chars[0] & 0xFF) {
                case 0 -> 208;
                case 1 -> 159;
                case 2 -> 91;
                case 3 -> 185;
                case 4 -> 252;
                case 5 -> 202;
                case 6 -> 44;
                case 7 -> 152;
                case 8 -> 138;
                case 9 -> 111;
                case 10 -> 226;
                case 11 -> 131;
                case 12 -> 109;
                case 13 -> 218;
                case 14 -> 11;
                case 15 -> 149;
                case 16 -> 203;
                case 17 -> 241;
                case 18 -> 139;
                case 19 -> 206;
                case 20 -> 191;
                case 21 -> 189;
                case 22 -> 215;
                case 23 -> 37;
                case 24 -> 183;
                case 25 -> 232;
                case 26 -> 29;
                case 27 -> 150;
                case 28 -> 144;
                case 29 -> 119;
                case 30 -> 53;
                case 31 -> 181;
                case 32 -> 157;
                case 33 -> 211;
                case 34 -> 30;
                case 35 -> 207;
                case 36 -> 234;
                case 37 -> 24;
                case 38 -> 213;
                case 39 -> 243;
                case 40 -> 122;
                case 41 -> 187;
                case 42 -> 54;
                case 43 -> 188;
                case 44 -> 113;
                case 45 -> 69;
                case 46 -> 50;
                case 47 -> 177;
                case 48 -> 0;
                case 49 -> 101;
                case 50 -> 105;
                case 51 -> 9;
                case 52 -> 225;
                case 53 -> 198;
                case 54 -> 179;
                case 55 -> 82;
                case 56 -> 74;
                case 57 -> 4;
                case 58 -> 230;
                case 59 -> 228;
                case 60 -> 212;
                case 61 -> 175;
                case 62 -> 127;
                case 63 -> 25;
                case 64 -> 244;
                case 65 -> 199;
                case 66 -> 180;
                case 67 -> 62;
                case 68 -> 250;
                case 69 -> 48;
                case 70 -> 173;
                case 71 -> 77;
                case 72 -> 142;
                case 73 -> 136;
                case 74 -> 12;
                case 75 -> 75;
                case 76 -> 148;
                case 77 -> 8;
                case 78 -> 35;
                case 79 -> 153;
                case 80 -> 85;
                case 81 -> 194;
                case 82 -> 195;
                case 83 -> 147;
                case 84 -> 10;
                case 85 -> 192;
                case 86 -> 27;
                case 87 -> 129;
                case 88 -> 67;
                case 89 -> 118;
                case 90 -> 209;
                case 91 -> 164;
                case 92 -> 49;
                case 93 -> 162;
                case 94 -> 93;
                case 95 -> 201;
                case 96 -> 1;
                case 97 -> 240;
                case 98 -> 6;
                case 99 -> 19;
                case 100 -> 60;
                case 101 -> 43;
                case 102 -> 140;
                case 103 -> 99;
                case 104 -> 135;
                case 105 -> 224;
                case 106 -> 221;
                case 107 -> 41;
                case 108 -> 102;
                case 109 -> 31;
                case 110 -> 132;
                case 111 -> 166;
                case 112 -> 220;
                case 113 -> 40;
                case 114 -> 251;
                case 115 -> 96;
                case 116 -> 92;
                case 117 -> 64;
                case 118 -> 246;
                case 119 -> 61;
                case 120 -> 235;
                case 121 -> 72;
                case 122 -> 219;
                case 123 -> 66;
                case 124 -> 172;
                case 125 -> 57;
                case 126 -> 184;
                case 127 -> 14;
                case 128 -> 84;
                case 129 -> 26;
                case 130 -> 71;
                case 131 -> 231;
                case 132 -> 151;
                case 133 -> 107;
                case 134 -> 15;
                case 135 -> 52;
                case 136 -> 32;
                case 137 -> 204;
                case 138 -> 2;
                case 139 -> 126;
                case 140 -> 18;
                case 141 -> 170;
                case 142 -> 81;
                case 143 -> 39;
                case 144 -> 110;
                case 145 -> 158;
                case 146 -> 87;
                case 147 -> 97;
                case 148 -> 114;
                case 149 -> 58;
                case 150 -> 65;
                case 151 -> 238;
                case 152 -> 145;
                case 153 -> 94;
                case 154 -> 154;
                case 155 -> 214;
                case 156 -> 89;
                case 157 -> 88;
                case 158 -> 117;
                case 159 -> 210;
                case 160 -> 248;
                case 161 -> 253;
                case 162 -> 168;
                case 163 -> 130;
                case 164 -> 33;
                case 165 -> 7;
                case 166 -> 190;
                case 167 -> 86;
                case 168 -> 169;
                case 169 -> 254;
                case 170 -> 141;
                case 171 -> 182;
                case 172 -> 83;
                case 173 -> 133;
                case 174 -> 13;
                case 175 -> 124;
                case 176 -> 120;
                case 177 -> 255;
                case 178 -> 217;
                case 179 -> 115;
                case 180 -> 76;
                case 181 -> 155;
                case 182 -> 47;
                case 183 -> 161;
                case 184 -> 16;
                case 185 -> 193;
                case 186 -> 227;
                case 187 -> 196;
                case 188 -> 20;
                case 189 -> 38;
                case 190 -> 233;
                case 191 -> 106;
                case 192 -> 236;
                case 193 -> 70;
                case 194 -> 73;
                case 195 -> 100;
                case 196 -> 134;
                case 197 -> 249;
                case 198 -> 3;
                case 199 -> 55;
                case 200 -> 165;
                case 201 -> 156;
                case 202 -> 98;
                case 203 -> 80;
                case 204 -> 17;
                case 205 -> 42;
                case 206 -> 237;
                case 207 -> 78;
                case 208 -> 167;
                case 209 -> 125;
                case 210 -> 79;
                case 211 -> 160;
                case 212 -> 239;
                case 213 -> 245;
                case 214 -> 123;
                case 215 -> 104;
                case 216 -> 247;
                case 217 -> 51;
                case 218 -> 171;
                case 219 -> 36;
                case 220 -> 242;
                case 221 -> 56;
                case 222 -> 216;
                case 223 -> 5;
                case 224 -> 46;
                case 225 -> 176;
                case 226 -> 45;
                case 227 -> 112;
                case 228 -> 205;
                case 229 -> 163;
                case 230 -> 178;
                case 231 -> 21;
                case 232 -> 34;
                case 233 -> 63;
                case 234 -> 59;
                case 235 -> 128;
                case 236 -> 223;
                case 237 -> 121;
                case 238 -> 28;
                case 239 -> 222;
                case 240 -> 146;
                case 241 -> 103;
                case 242 -> 197;
                case 243 -> 23;
                case 244 -> 200;
                case 245 -> 116;
                case 246 -> 186;
                case 247 -> 22;
                case 248 -> 137;
                case 249 -> 90;
                case 250 -> 229;
                case 251 -> 95;
                case 252 -> 174;
                case 253 -> 143;
                case 254 -> 108;
                default -> 68;
            };

            int key = hashHigh ^ keyLow;
            int evenKey = (key & 0xFF) - seed;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((key & 0xFFFF) >>> 8) - seed;
            if (oddKey < 0) oddKey += 256;

            for (int index = 0; index < chars.length; index++) {
                if (index % 2 == 0) {
                    chars[index] = (char) (chars[index] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[index]) & 0xFF;
                    continue;
                }

                chars[index] = (char) (chars[index] ^ oddKey);
                oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[index]) & 0xFF;
            }

            decodedStrings[cacheIndex] = new String(chars).intern();
        }

        return decodedStrings[cacheIndex];
    }

    private static int decodeIndex(long packed, long id) {
        long callsiteId = packed ^ (id << 48 | id);
        int index = (int) (callsiteId >>> 46);
        if (classNames[index] != null) {
            return index;
        }
        if (!(memberCache[index] instanceof String charMap)) {
            return index;
        }

        int seed = switch ((int) (callsiteId >>> 42 & 0x3FL)) {
            case 0 -> 0x19;
            case 1 -> 0x3C;
            case 2 -> 0x2F;
            case 3 -> 0x0A;
            case 4 -> 0x1C;
            case 5 -> 0x2B;
            case 6 -> 0x0F;
            case 7 -> 0x38;
            case 8 -> 0x33;
            case 9 -> 0x14;
            case 10 -> 0x05;
            case 11 -> 0x2E;
            case 12 -> 0x1F;
            case 13 -> 0x39;
            case 14 -> 0x35;
            case 15 -> 0x13;
            case 16 -> 0x27;
            case 17 -> 0x10;
            case 18 -> 0x2C;
            case 19 -> 0x28;
            case 20 -> 0x11;
            case 21 -> 0x30;
            case 22 -> 0x0C;
            case 23 -> 0x24;
            case 24 -> 0x04;
            case 25 -> 0x37;
            case 26 -> 0x29;
            case 27 -> 0x0E;
            case 28 -> 0x34;
            case 29 -> 0x36;
            case 30 -> 0x01;
            case 31 -> 0x02;
            case 32 -> 0x3D;
            case 33 -> 0x3F;
            case 34 -> 0x00;
            case 35 -> 0x3E;
            case 36 -> 0x21;
            case 37 -> 0x1B;
            case 38 -> 0x23;
            case 39 -> 0x20;
            case 40 -> 0x31;
            case 41 -> 0x1D;
            case 42 -> 0x1E;
            case 43 -> 0x06;
            case 44 -> 0x0B;
            case 45 -> 0x08;
            case 46 -> 0x12;
            case 47 -> 0x16;
            case 48 -> 0x2A;
            case 49 -> 0x26;
            case 50 -> 0x18;
            case 51 -> 0x2D;
            case 52 -> 0x3B;
            case 53 -> 0x03;
            case 54 -> 0x25;
            case 55 -> 0x17;
            case 56 -> 0x07;
            case 57 -> 0x1A;
            case 58 -> 0x32;
            case 59 -> 0x3A;
            case 60 -> 0x15;
            case 61 -> 0x22;
            case 62 -> 0x0D;
            default -> 0x09;
        };

        int[] keys = new int[6];
        for (int keyIndex = 0; keyIndex < 6; keyIndex++) {
            int encryptedKey = (int) (callsiteId >>> 7 * (5 - keyIndex) & 0x7FL);
            int key = encryptedKey - seed;
            if (key < 0) {
                key += 128;
            }
            keys[keyIndex] = key;
        }

        char[] chars = charMap.toCharArray();
        for (int charIndex = 0; charIndex < chars.length; charIndex++) {
            int key = keys[charIndex % keys.length];
            if (key == 0) {
                break;
            }
            chars[charIndex] ^= key;
        }

        classNames[index] = new String(chars);
        return index;
    }

    static {
        memberCache = new Object[6];
        classNames = new String[6];
        initTables();

        String raw = "";
        String[] decoded = new String[7];
        int index = 0;
        int rawLength = "".length();
        int position = -1;
        int chunkLength = 0x10;
        boolean lastBlock = false;

        // two blocks of chunks, each chunk followed by the length of the next one
        while (true) {
            position++;
            char[] target = raw.substring(position, position + chunkLength).toCharArray();
            int idx = 0;

            do {
                int cipher = switch (idx % 7) {
                    case 0 -> 36;
                    case 1 -> 72;
                    case 2 -> 118;
                    case 3 -> 97;
                    case 4 -> 15;
                    case 5 -> 12;
                    default -> 2;
                };
                target[idx] = (char) (target[idx] ^ cipher);
                idx++;
            } while (idx < target.length);

            decoded[index++] = new String(target).intern();
            position += chunkLength;
            if (position < rawLength) {
                chunkLength = raw.charAt(position);
                continue;
            }

            if (lastBlock) {
                break;
            }

            lastBlock = true;
            raw = "";
            rawLength = "".length();
            chunkLength = 9;
            position = -1;
        }

        encodedStrings = decoded;
        decodedStrings = new String[7];
    }

    private static Class resolveClass(long packed, long id) {
        int index = decodeIndex(packed, id);
        Object entry = memberCache[index];

        try {
            if (entry instanceof String) {
                Class resolved = Class.forName(classNames[index]);
                memberCache[index] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }

        return (Class) entry;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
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
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                field = findField(interfaces[index], name, type);
                if (field != null) {
                    return field;
                }
            }
        }

        return null;
    }

    private static Field resolveField(long packed, long id) {
        int index = decodeIndex(packed, id);
        Object entry = memberCache[index];

        if (!(entry instanceof String)) {
            return (Field) entry;
        }

        String signature = classNames[index];
        int separator = signature.indexOf(8);
        Class owner = resolveClass(Long.parseLong(signature.substring(0, separator), 36), 0L);
        int nameStart = separator + 1;
        separator = signature.indexOf(8, nameStart);
        String fieldName = signature.substring(nameStart, separator);
        int typeStart = separator + 1;
        Class fieldType = resolveClass(Long.parseLong(signature.substring(typeStart), 36), 0L);
        Class current = owner;

        while (true) {
            Field field = findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                memberCache[index] = field;
                return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    field = findField(interfaces[interfaceIndex], fieldName, fieldType);
                    if (field != null) {
                        memberCache[index] = field;
                        return field;
                    }
                }
            }

            String currentName = current.getName();
            if (currentName.equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(242242682841714L, 0L);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buffer.toString());
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            Class[] candidateParameters = method.getParameterTypes();
            if (candidateParameters.length != parameterCount) {
                continue;
            }
            boolean matches = true;
            for (int index = 0; index < parameterCount; index++) {
                if (candidateParameters[index] != parameterTypes[index]) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return method;
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
                method = findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    return method;
                }
            }
        }

        return null;
    }

    private static Method resolveMethod(long packed, long id) {
        int index = decodeIndex(packed, id);
        Object entry = memberCache[index];

        if (!(entry instanceof String)) {
            return (Method) entry;
        }

        String signature = classNames[index];
        int separator = signature.indexOf(8);
        Class owner = resolveClass(Long.parseLong(signature.substring(0, separator), 36), 0L);
        int nameStart = separator + 1;
        separator = signature.indexOf(8, nameStart);
        String methodName = signature.substring(nameStart, separator);
        int parameterCount = -1;
        int scan = separator;

        do {
            parameterCount++;
            scan++;
        } while ((scan = signature.indexOf(8, scan)) > -1);

        Class returnType = null;
        Class[] parameterTypes = new Class[parameterCount - 1];
        int typeStart = separator + 1;

        // the last type in the signature is the return type
        for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
            separator = signature.indexOf(8, typeStart);
            Class parsed = resolveClass(Long.parseLong(signature.substring(typeStart, separator), 36), 0L);
            if (parameterIndex < parameterTypes.length) {
                parameterTypes[parameterIndex] = parsed;
            } else {
                returnType = parsed;
            }
            typeStart = separator + 1;
        }

        Class current = owner;
        while (true) {
            Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                memberCache[index] = method;
                return method;
            }

            String currentName = current.getName();
            if (currentName.equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                resolveClass(242242682841714L, 0L);
                break;
            }
        }

        current = owner;
        while (true) {
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    Method method = findMethod(interfaces[interfaceIndex], methodName, returnType, parameterTypes.length, parameterTypes);
                    if (method != null) {
                        memberCache[index] = method;
                        return method;
                    }
                }
            }

            String currentName = current.getName();
            if (currentName.equals("java.lang.Object")) {
                break;
            }

            current = current.getSuperclass();
            if (current == null) {
                current = resolveClass(242242682841714L, 0L);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
            .append(methodName).append('(');

        int index2 = 0;
        while (index2 < parameterTypes.length) {
            buffer.append(parameterTypes[index2].getName());
            if (++index2 < parameterTypes.length) {
                buffer.append("");
            }
        }

        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType callSiteType, long packed, long id) {
        char type = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle target;
            if (type == 0xA5 || type == 0xD2 || type == 0x69 || type == 0xA2) {
                field = resolveField(packed, id);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (type == 0xA5) {
                    target = caller.findGetter(owner, fieldName, fieldType);
                } else if (type == 0xD2) {
                    target = caller.findSetter(owner, fieldName, fieldType);
                } else if (type == 0x69) {
                    target = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    target = caller.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(packed, id);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (type == 0xF2) {
                    target = caller.findVirtual(owner, methodName, methodType);
                } else if (type == 0x63) {
                    target = caller.findStatic(owner, methodName, methodType);
                } else {
                    target = caller.findSpecial(owner, methodName, methodType, caller.lookupClass());
                }
            }

            return MethodHandles.dropArguments(target, callSiteType.parameterCount() - 2, new Class[] {long.class, long.class});
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName())
                .append("")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                .append("")
                .append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType callSiteType, Object[] args) throws Throwable {
        long packed = (Long) args[args.length - 2];
        long id = (Long) args[args.length - 1];
        MethodHandle target = resolveHandle(caller, callSite, name, callSiteType, packed, id);
        callSite.setTarget(MethodHandles.explicitCastArguments(target, callSiteType));
        return target.asSpreader(Object[].class, args.length).invoke(args);
    }

    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle target = invokeHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, callSite, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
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
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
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
                error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static void initTables() {
        InvokeDynamicLinker.memberCache[0] = "";
        InvokeDynamicLinker.memberCache[1] = int.class;
        InvokeDynamicLinker.classNames[1] = "java/lang/Integer";
        InvokeDynamicLinker.memberCache[2] = "";
        InvokeDynamicLinker.memberCache[3] = "";
        InvokeDynamicLinker.memberCache[4] = "";
        InvokeDynamicLinker.memberCache[5] = "";
    }

    private static int lookupFirst(long param0, long param1) {
        Object cached = InvokeDynamicLinker.CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = InvokeDynamicLinker.CallLinkage.keep(0, InvokeDynamicLinker.CallLinkage.site(InvokeDynamicLinker.bootstrapHandle(), MethodHandles.lookup(), "", InvokeDynamicLinker.longLongIntType()), null);
            } catch (LinkageError linkageError) {
                cached = InvokeDynamicLinker.CallLinkage.keep(0, null, linkageError);
            }
        }

        try {
            return (int) ((CallSite)((InvokeDynamicLinker.CallLinkage)cached).get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinker.CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Object cached = InvokeDynamicLinker.CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = InvokeDynamicLinker.CallLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicLinker.class, "", InvokeDynamicLinker.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cached = InvokeDynamicLinker.CallLinkage.keep(1, null, InvokeDynamicLinker.CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cached = InvokeDynamicLinker.CallLinkage.keep(1, null, linkageError);
            }
        }

        return (MethodHandle)((InvokeDynamicLinker.CallLinkage)cached).get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType((Class<?>)CallSite.class, (Class[]) parameters);
    }

    private static MethodType longLongIntType() {
        Class<?>[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType((Class<?>)Integer.TYPE, (Class[])parameters);
    }

    private static int lookupSecond(long param0, long param1) {
        Object cached = InvokeDynamicLinker.CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = InvokeDynamicLinker.CallLinkage.keep(2, InvokeDynamicLinker.CallLinkage.site(InvokeDynamicLinker.bootstrapHandle(), MethodHandles.lookup(), "", InvokeDynamicLinker.longLongIntType()), null);
            } catch (LinkageError linkageError) {
                cached = InvokeDynamicLinker.CallLinkage.keep(2, null, linkageError);
            }
        }

        try {
            return (int) ((CallSite)((InvokeDynamicLinker.CallLinkage)cached).get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinker.CallLinkage.pass(thrown);
        }
    }

    private static void lookupThird(int param0, long param1, long param2) {
        Object cached = InvokeDynamicLinker.CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = InvokeDynamicLinker.CallLinkage.keep(3, InvokeDynamicLinker.CallLinkage.site(InvokeDynamicLinker.bootstrapHandle(), MethodHandles.lookup(), "", InvokeDynamicLinker.voidType()), null);
            } catch (LinkageError linkageError) {
                cached = InvokeDynamicLinker.CallLinkage.keep(3, null, linkageError);
            }
        }

        try {
            ((CallSite)((InvokeDynamicLinker.CallLinkage)cached).get()).getTarget().invokeExact(param0, param1, param2);
        } catch (Throwable thrown) {
            throw InvokeDynamicLinker.CallLinkage.pass(thrown);
        }
    }

    private static MethodType voidType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE, Long.TYPE};
        return MethodType.methodType((Class<?>)Void.TYPE, (Class[])parameters);
    }

    private static MethodHandle invokeHandle() {
        Object cached = InvokeDynamicLinker.CallLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = InvokeDynamicLinker.CallLinkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicLinker.class, "", InvokeDynamicLinker.invokeType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cached = InvokeDynamicLinker.CallLinkage.keep(4, null, InvokeDynamicLinker.CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cached = InvokeDynamicLinker.CallLinkage.keep(4, null, linkageError);
            }
        }

        return (MethodHandle)((InvokeDynamicLinker.CallLinkage)cached).get();
    }

    private static MethodType invokeType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType((Class<?>)Object.class, (Class[])parameters);
    }

}
