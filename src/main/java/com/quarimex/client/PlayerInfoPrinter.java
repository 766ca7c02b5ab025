package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_742;

import org.slf4j.Logger;

@Environment(EnvType.CLIENT)
public final class PlayerInfoPrinter {

    private static final double RANGE = 6.0;

    private static final int initValue;

    public static int sharedCounter;

    private static final String[] packedStrings;

    private static final String[] decodedStrings;

    private static final long[] packedLongs;

    private static final Integer[] cachedInts;

    private static final Object[] resolvedCache = new Object[7];

    private static final String[] classNames = new String[7];

    static {
        try {
            initCaches();

            // Unpack the masked string table: chunks prefixed by their length, each char xor-masked.
            String[] strings = new String[17];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            int chunkLength = 4;
            int position = -1;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chunk = data.substring(position, position + chunkLength).toCharArray();
                int j = 0;
                do {
                    int mask;
                    switch (j % 7) {
                        case 0: mask = 54; break;
                        case 1: mask = 100; break;
                        case 2: mask = 120; break;
                        case 3: mask = 87; break;
                        case 4: mask = 49; break;
                        case 5: mask = 2; break;
                        default: mask = 96; break;
                    }
                    chunk[j] = (char) (chunk[j] ^ mask);
                    j++;
                } while (j < chunk.length);
                strings[count++] = new String(chunk).intern();
                position += chunkLength;
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                secondPart = true;
                data = "";
                dataLength = "".length();
                chunkLength = 3;
                position = -1;
            }
            packedStrings = strings;
            decodedStrings = new String[17];

            // Unpack the long table: big-endian 8-byte blocks xored with the key.
            long longKey = 103429255292186L;
            long[] longs = new long[9];
            int longCount = 0;
            String longData = "";
            int longDataLength = "".length();
            int offset = 0;
            boolean secondLongPart = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = longData.substring(start, offset).getBytes("ISO-8859-1");
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                longs[longCount++] = packed ^ longKey;
                if (offset >= longDataLength) {
                    if (secondLongPart) {
                        break;
                    }
                    secondLongPart = true;
                    longData = "";
                    longDataLength = "".length();
                    offset = 0;
                }
            }
            packedLongs = longs;
            cachedInts = new Integer[9];
            initValue = decodeInt(7145, longKey ^ 0x60a3d6a1c2066504L);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private PlayerInfoPrinter() {}

    public static void handleTick(class_310 client, long tau) {
        DynamicLinker13.handleClientTick(tau ^ 0x34d3f97e30abL, client);
    }

    static void printPlayerInfo(long tau, class_310 client, class_1657 player) {
        long sendKey = tau ^ 0x464ed22bfe59L;
        long sendHigh = sendKey >>> 32;
        int sendLow = (int) (sendKey << 32 >>> 32);
        long listKey = tau ^ 0x6b60dc5db4e7L;
        int listHigh = (int) (listKey >>> 32);
        int listMid = (int) (listKey << 32 >>> 48);
        int listLow = (int) (listKey << 48 >>> 48);
        long prefixKey = tau ^ 0x2dc4a4ee9fdL;
        int prefixHigh = (int) (prefixKey >>> 32);
        int prefixMid = (int) (prefixKey << 32 >>> 48);
        int prefixLow = (int) (prefixKey << 48 >>> 48);
        long linesKey = tau ^ 0x5592613d5e00L;
        long infoKey = tau ^ 0x286fa739d533L;
        long labelKey = tau ^ 0x39e0094c482L;
        long relationKey = tau ^ 0x41f6732d2d40L;

        int flag = linkInt0(-3208973411097149439L, tau);

        RelationInfo info = PlayerTargets.rayHit(player, infoKey);

        class_5250 line = headerPrefix(prefixHigh, (short) prefixMid, (char) prefixLow)
                .method_10852(class_2561.method_43470(player.method_7334().name() + " ")
                        .method_27692(class_124.field_1068))
                .method_10852(relationText(relationKey, info.relation()));

        String value;
        valueBlock:
        {
            if (flag == 0) {
                String label = info.getLabel();
                sendChatMessage(sendHigh, client, sendLow, line.method_10852(class_2561.method_43470(
                        decodeString(1563271890 + 31970, -1563271890 + -(char) -31032, (int) tau) + label)
                        .method_27692(class_124.field_1080)));
                line = buildLabel(decodeString(1563271890 + 31953, 1563271890 + (char) -15256, (int) tau), labelKey);
                if (SharedServiceStats.loadThreshold() == null) {
                    String slot = SharedServiceStats.wrapSlot();
                    value = decodeString(1563271890 + 31973, -1563271890 - 30970, (int) tau) + slot;
                    break valueBlock;
                }
            }
            value = formatList(info.items(), listHigh, (short) listMid, listLow);
        }
        sendChatMessage(sendHigh, client, sendLow,
                line.method_10852(class_2561.method_43470(value).method_27692(class_124.field_1080)));

        sendChatMessage(sendHigh, client, sendLow,
                buildLabel(decodeString(1563271890 + 31978, -1563271890 + -(char) -14887, (int) tau), labelKey)
                        .method_10852(class_2561.method_43470(
                                formatList(info.extras(), listHigh, (short) listMid, listLow))
                                .method_27692(class_124.field_1080)));

        String layoutText = info.getLayout().label()
                .replace((char) decodeInt(22517, 0x3602b21f9e199f7cL ^ tau),
                        (char) decodeInt(27059, 0x21996b2c38d1a138L ^ tau))
                .replaceAll(decodeString(1563271890 + 31981, 1563271890 + (char) -14643, (int) tau), " ")
                .strip();

        class_5250 layoutLine = buildLabel(decodeString(1563271890 + 31975, 1563271890 + (char) -19321, (int) tau),
                labelKey)
                .method_10852(class_2561.method_43470(info.getLayout().segment().name()
                        + decodeString(1563271890 + 31970, -1563271890 + -(char) -31032, (int) tau))
                        .method_27692(class_124.field_1068));
        String shownText = layoutText;
        if (flag == 0 && layoutText.isEmpty()) {
            shownText = decodeString(1563271890 + 31976, 1563271890 + (char) -29122, (int) tau);
        }
        sendChatMessage(sendHigh, client, sendLow,
                layoutLine.method_10852(class_2561.method_43470(shownText).method_27692(class_124.field_1080)));

        if (flag == 0 && !(player instanceof class_742)) {
            return;
        }
        for (class_2561 text : (List<class_2561>) SymbolResolver2.listNearbyPlayers(client, (class_742) player, linesKey)) {
            sendChatMessage(sendHigh, client, sendLow, text);
            if (flag != 0) {
                break;
            }
        }
    }

    static void printNearbyPlayers(long phi, class_310 client) {
        long padKey = phi ^ 0x1941fd2d78c9L;
        long sendKey = phi ^ 0x46a5283eebbdL;
        long sendHigh = sendKey >>> 32;
        int sendLow = (int) (sendKey << 32 >>> 32);
        long rateKey = phi ^ 0xb14715c731aL;
        long listKey = phi ^ 0x6b8b2648a103L;
        int listHigh = (int) (listKey >>> 32);
        int listMid = (int) (listKey << 32 >>> 48);
        int listLow = (int) (listKey << 48 >>> 48);
        long prefixKey = phi ^ 0x237b05bfc19L;
        int prefixHigh = (int) (prefixKey >>> 32);
        int prefixMid = (int) (prefixKey << 32 >>> 48);
        int prefixLow = (int) (prefixKey << 48 >>> 48);
        long infoKey = phi ^ 0x28845d2cc0d7L;
        long labelKey = phi ^ 0x375fa81d166L;
        long relationKey = phi ^ 0x411d893838a4L;

        int flag = linkInt1(-4137841291487308315L, phi);

        List<class_742> others = new ArrayList<>();
        Iterator iterator = client.field_1687.method_18456().iterator();
        int startIndex;
        scan:
        while (true) {
            collect:
            {
                if (iterator.hasNext()) {
                    class_742 other = (class_742) iterator.next();
                    if (flag != 0) {
                        break collect;
                    }
                    if (other != client.field_1724) {
                        others.add(other);
                    }
                    if (flag == 0) {
                        continue;
                    }
                }
                startIndex = others.isEmpty() ? 1 : 0;
                if (phi <= 0L || flag != 0) {
                    break scan;
                }
                if (startIndex != 0) {
                    sendChatMessage(sendHigh, client, sendLow,
                            headerPrefix(prefixHigh, (short) prefixMid, (char) prefixLow)
                                    .method_10852(class_2561.method_43470(decodeString(-1489348410 - -(char) -20077,
                                            -1489217340 + -(char) -2983, (int) phi))
                                            .method_27692(class_124.field_1080)));
                    return;
                }
                others.sort(Comparator.comparingDouble(client.field_1724::method_5858));
                sendChatMessage(sendHigh, client, sendLow,
                        headerPrefix(prefixHigh, (short) prefixMid, (char) prefixLow)
                                .method_10852(class_2561.method_43470(others.size()
                                        + decodeString(-1489348410 - -(char) -20074, -1489348410 - -(char) -10756,
                                        (int) phi))
                                        .method_27692(class_124.field_1080)));
                sendChatMessage(sendHigh, client, sendLow,
                        buildLabel(decodeString(-1489348410 - -(char) -20080, -1489348410 - -(char) -20208,
                                (int) phi), labelKey)
                                .method_10852(class_2561.method_43470(SharedServiceStats.wrapSlot())
                                        .method_27692(class_124.field_1080)));
                sendChatMessage(sendHigh, client, sendLow,
                        buildLabel(decodeString(-1489348410 - -(char) -20079, -1489217340 + -(char) -8022,
                                (int) phi), labelKey)
                                .method_10852(class_2561.method_43470(RateMonitor.decodeText(rateKey))
                                        .method_27692(class_124.field_1080)));
            }
            startIndex = 0;
            break;
        }

        int index = startIndex;
        while (true) {
            Object entry = null;
            boolean finished;
            if (index < Math.min(decodeInt(6129, 0x35d75672a1a34a9dL ^ phi), others.size())) {
                entry = others.get(index);
                finished = false;
            } else {
                finished = true;
            }
            while (true) {
                if (finished) {
                    if (phi < 0L) {
                        return;
                    }
                    entry = others;
                    if (phi > 0L) {
                        if (others.size() > decodeInt(19814, 0x2301cdcfcc8d900dL ^ phi)) {
                            int remaining = others.size() - decodeInt(19814, 0x2301cdcfcc8d900dL ^ phi);
                            sendChatMessage(sendHigh, client, sendLow,
                                    class_2561.method_43470(decodeString(-1489348410 - -(char) -20082,
                                            -1489217340 + -(char) -7163, (int) phi) + remaining
                                            + decodeString(-1489348410 - -(char) -20084, 1489348410 - (char) -7344,
                                            (int) phi))
                                            .method_27692(class_124.field_1063));
                        }
                        return;
                    }
                    finished = false;
                    continue;
                }
                class_742 other = (class_742) entry;
                RelationInfo info = PlayerTargets.rayHit(other, infoKey);
                if (flag != 0) {
                    return;
                }
                class_5250 line = class_2561.method_43470(" ").method_10852(relationText(relationKey, info.relation()))
                        .method_10852(class_2561.method_43470(" "
                                + padRight(other.method_7334().name(), decodeInt(1711, 0x432a5ffe035bc7L ^ phi),
                                padKey))
                                .method_27692(class_124.field_1068))
                        .method_10852(class_2561.method_43470(String.format(
                                decodeString(-1489348410 - -(char) -20076, 1489348410 - (char) -1877, (int) phi),
                                Float.valueOf(client.field_1724.method_5739(other))))
                                .method_27692(class_124.field_1063));
                List items = info.items();
                String label;
                if (phi <= 0L) {
                    label = formatList(items, flag, (short) listMid, listLow);
                } else if (flag == 0 && items.isEmpty()) {
                    label = info.getLabel();
                } else {
                    if (flag == 0) {
                        items = info.items();
                    }
                    label = formatList(items, listHigh, (short) listMid, listLow);
                }
                sendChatMessage(sendHigh, client, sendLow,
                        line.method_10852(class_2561.method_43470(label).method_27692(class_124.field_1080)));
                index++;
                if (flag == 0) {
                    break;
                }
                finished = true;
            }
        }
    }

    static class_742 findTargetPlayer(long beta, class_310 client) {
        return CallSiteLinker12.findTargetPlayer(client, beta ^ 0x6db661390a48L);
    }

    private static class_5250 relationText(long key, Relation relation) {
        return class_2561.method_43470(padRight(relation.name(), decodeInt(22445, 0x25d4e9e23333260L ^ key),
                key ^ 0x585c7415406dL))
                .method_54663(ValueSelector.selectValue(relation, key ^ 0x48e80a66266aL)
                        & decodeInt(28239, 0x7e18d056eec78b81L ^ key));
    }

    private static String formatList(List list, int high, short middle, int low) {
        return ListFormatter.format(
                ((long) high << 32 | (long) middle << 48 >>> 32 | (long) low << 48 >>> 48) ^ 0x66a5713a433L, list);
    }

    private static class_5250 headerPrefix(int high, short middle, char low) {
        return class_2561.method_43470(decodeString(392292510 - (char) -3496, -392161440 + -(char) -24186,
                (int) ((long) high << 32 | (long) middle << 48 >>> 32 | (long) low << 48 >>> 48)))
                .method_27692(class_124.field_1062);
    }

    private static class_5250 buildLabel(String text, long pi) {
        String label = padRight(text, decodeInt(9371, 0xb59ac365a652893L ^ pi), pi ^ 0x1a3407aca9afL);
        return class_2561.method_43470(decodeString(1572577860 - (char) -14579, -1572577860 - -(char) -21591,
                (int) pi) + label)
                .method_27692(class_124.field_1063);
    }

    private static String padRight(String s, int minWidth, long qi) {
        int flag = linkInt2(-4730338693697901268L, qi);
        if (flag == 0 && s.length() >= minWidth) {
            return s;
        }
        return s + " ".repeat(minWidth - s.length());
    }

    private static void sendChatMessage(long omega, class_310 client, int si, class_2561 message) {
        long packed = omega << 32 | (long) si << 32 >>> 32;
        client.field_1724.method_7353(message, false);
        linkLogger(3255813585760704915L, packed)
                .info(decodeString(-1895403270 + -(char) -28910, 1895403270 + (char) -13630, (int) packed),
                        message.getString());
    }

    // Decodes one entry of the packed string table and caches it.
    private static String decodeString(int viewId, int authToken, int sigByte) {
        viewId ^= sigByte;
        int idx = (viewId ^ 0xFFFFCCC5) & 0xFFFF;
        String cached = decodedStrings[idx];
        if (cached != null) {
            return cached;
        }
        char[] buf = packedStrings[idx].toCharArray();
        int seed;
        switch (buf[0] & 0xFF) {
            case 0: seed = 116; break; case 1: seed = 66; break; case 2: seed = 64; break; case 3: seed = 34; break;
            case 4: seed = 236; break; case 5: seed = 82; break; case 6: seed = 184; break; case 7: seed = 93; break;
            case 8: seed = 105; break; case 9: seed = 84; break; case 10: seed = 159; break; case 11: seed = 180; break;
            case 12: seed = 202; break; case 13: seed = 51; break; case 14: seed = 255; break; case 15: seed = 177; break;
            case 16: seed = 61; break; case 17: seed = 78; break; case 18: seed = 240; break; case 19: seed = 232; break;
            case 20: seed = 169; break; case 21: seed = 188; break; case 22: seed = 114; break; case 23: seed = 5; break;
            case 24: seed = 55; break; case 25: seed = 196; break; case 26: seed = 198; break; case 27: seed = 46; break;
            case 28: seed = 90; break; case 29: seed = 27; break; case 30: seed = 199; break; case 31: seed = 58; break;
            case 32: seed = 187; break; case 33: seed = 173; break; case 34: seed = 54; break; case 35: seed = 25; break;
            case 36: seed = 80; break; case 37: seed = 36; break; case 38: seed = 117; break; case 39: seed = 62; break;
            case 40: seed = 245; break; case 41: seed = 112; break; case 42: seed = 19; break; case 43: seed = 119; break;
            case 44: seed = 37; break; case 45: seed = 88; break; case 46: seed = 246; break; case 47: seed = 155; break;
            case 48: seed = 197; break; case 49: seed = 8; break; case 50: seed = 70; break; case 51: seed = 207; break;
            case 52: seed = 251; break; case 53: seed = 172; break; case 54: seed = 98; break; case 55: seed = 161; break;
            case 56: seed = 154; break; case 57: seed = 81; break; case 58: seed = 229; break; case 59: seed = 148; break;
            case 60: seed = 218; break; case 61: seed = 212; break; case 62: seed = 208; break; case 63: seed = 16; break;
            case 64: seed = 234; break; case 65: seed = 108; break; case 66: seed = 215; break; case 67: seed = 191; break;
            case 68: seed = 85; break; case 69: seed = 170; break; case 70: seed = 124; break; case 71: seed = 18; break;
            case 72: seed = 200; break; case 73: seed = 26; break; case 74: seed = 192; break; case 75: seed = 206; break;
            case 76: seed = 160; break; case 77: seed = 121; break; case 78: seed = 203; break; case 79: seed = 230; break;
            case 80: seed = 65; break; case 81: seed = 223; break; case 82: seed = 102; break; case 83: seed = 204; break;
            case 84: seed = 211; break; case 85: seed = 145; break; case 86: seed = 219; break; case 87: seed = 153; break;
            case 88: seed = 239; break; case 89: seed = 210; break; case 90: seed = 139; break; case 91: seed = 151; break;
            case 92: seed = 171; break; case 93: seed = 42; break; case 94: seed = 83; break; case 95: seed = 24; break;
            case 96: seed = 213; break; case 97: seed = 193; break; case 98: seed = 44; break; case 99: seed = 149; break;
            case 100: seed = 110; break; case 101: seed = 69; break; case 102: seed = 190; break; case 103: seed = 127; break;
            case 104: seed = 96; break; case 105: seed = 76; break; case 106: seed = 152; break; case 107: seed = 103; break;
            case 108: seed = 120; break; case 109: seed = 182; break; case 110: seed = 220; break; case 111: seed = 244; break;
            case 112: seed = 228; break; case 113: seed = 59; break; case 114: seed = 205; break; case 115: seed = 216; break;
            case 116: seed = 129; break; case 117: seed = 164; break; case 118: seed = 101; break; case 119: seed = 106; break;
            case 120: seed = 92; break; case 121: seed = 1; break; case 122: seed = 195; break; case 123: seed = 71; break;
            case 124: seed = 31; break; case 125: seed = 100; break; case 126: seed = 115; break; case 127: seed = 104; break;
            case 128: seed = 231; break; case 129: seed = 186; break; case 130: seed = 226; break; case 131: seed = 166; break;
            case 132: seed = 242; break; case 133: seed = 133; break; case 134: seed = 7; break; case 135: seed = 241; break;
            case 136: seed = 86; break; case 137: seed = 50; break; case 138: seed = 243; break; case 139: seed = 163; break;
            case 140: seed = 168; break; case 141: seed = 73; break; case 142: seed = 43; break; case 143: seed = 41; break;
            case 144: seed = 174; break; case 145: seed = 150; break; case 146: seed = 123; break; case 147: seed = 122; break;
            case 148: seed = 179; break; case 149: seed = 75; break; case 150: seed = 194; break; case 151: seed = 237; break;
            case 152: seed = 4; break; case 153: seed = 74; break; case 154: seed = 209; break; case 155: seed = 45; break;
            case 156: seed = 135; break; case 157: seed = 118; break; case 158: seed = 233; break; case 159: seed = 99; break;
            case 160: seed = 128; break; case 161: seed = 162; break; case 162: seed = 79; break; case 163: seed = 17; break;
            case 164: seed = 47; break; case 165: seed = 175; break; case 166: seed = 141; break; case 167: seed = 29; break;
            case 168: seed = 28; break; case 169: seed = 30; break; case 170: seed = 68; break; case 171: seed = 225; break;
            case 172: seed = 248; break; case 173: seed = 132; break; case 174: seed = 252; break; case 175: seed = 107; break;
            case 176: seed = 136; break; case 177: seed = 201; break; case 178: seed = 254; break; case 179: seed = 144; break;
            case 180: seed = 35; break; case 181: seed = 48; break; case 182: seed = 33; break; case 183: seed = 238; break;
            case 184: seed = 227; break; case 185: seed = 11; break; case 186: seed = 157; break; case 187: seed = 94; break;
            case 188: seed = 138; break; case 189: seed = 185; break; case 190: seed = 130; break; case 191: seed = 15; break;
            case 192: seed = 131; break; case 193: seed = 77; break; case 194: seed = 38; break; case 195: seed = 14; break;
            case 196: seed = 142; break; case 197: seed = 178; break; case 198: seed = 247; break; case 199: seed = 40; break;
            case 200: seed = 67; break; case 201: seed = 224; break; case 202: seed = 52; break; case 203: seed = 13; break;
            case 204: seed = 176; break; case 205: seed = 32; break; case 206: seed = 89; break; case 207: seed = 10; break;
            case 208: seed = 250; break; case 209: seed = 0; break; case 210: seed = 249; break; case 211: seed = 9; break;
            case 212: seed = 111; break; case 213: seed = 21; break; case 214: seed = 57; break; case 215: seed = 137; break;
            case 216: seed = 109; break; case 217: seed = 49; break; case 218: seed = 158; break; case 219: seed = 125; break;
            case 220: seed = 39; break; case 221: seed = 167; break; case 222: seed = 91; break; case 223: seed = 20; break;
            case 224: seed = 183; break; case 225: seed = 189; break; case 226: seed = 95; break; case 227: seed = 221; break;
            case 228: seed = 217; break; case 229: seed = 3; break; case 230: seed = 156; break; case 231: seed = 53; break;
            case 232: seed = 222; break; case 233: seed = 97; break; case 234: seed = 22; break; case 235: seed = 134; break;
            case 236: seed = 23; break; case 237: seed = 181; break; case 238: seed = 146; break; case 239: seed = 113; break;
            case 240: seed = 87; break; case 241: seed = 72; break; case 242: seed = 165; break; case 243: seed = 143; break;
            case 244: seed = 12; break; case 245: seed = 56; break; case 246: seed = 63; break; case 247: seed = 253; break;
            case 248: seed = 2; break; case 249: seed = 6; break; case 250: seed = 60; break; case 251: seed = 235; break;
            case 252: seed = 147; break; case 253: seed = 214; break; case 254: seed = 126; break;
            default: seed = 140; break;
        }
        int keyMix = authToken ^ sigByte;
        int stream = (keyMix & 0xFF) - seed;
        if (stream < 0) {
            stream += 256;
        }
        int mask = ((keyMix & 0xFFFF) >>> 8) - seed;
        if (mask < 0) {
            mask += 256;
        }
        for (int i = 0; i < buf.length; i++) {
            if ((i % 2) == 0) {
                buf[i] = (char) (buf[i] ^ stream);
                stream = ((stream >>> 3 | stream << 5) ^ buf[i]) & 0xFF;
            } else {
                buf[i] = (char) (buf[i] ^ mask);
                mask = ((mask >>> 3 | mask << 5) ^ buf[i]) & 0xFF;
            }
        }
        cached = new String(buf).intern();
        decodedStrings[idx] = cached;
        return cached;
    }

    private static int decodeInt(int viewId, long sig) {
        int idx = viewId ^ (int) (sig & 0x7fffL) ^ 0x1bff;
        if (cachedInts[idx] == null) {
            cachedInts[idx] = (int) (packedLongs[idx] ^ sig);
        }
        return cachedInts[idx];
    }

    private static int lookupIndex(long seed, long netId) {
        long SALT = netId << 48 | netId;
        long key = seed ^ SALT;
        int slot = (int) (key >>> 46);
        if (classNames[slot] != null) {
            return slot;
        }
        Object stored = resolvedCache[slot];
        if (!(stored instanceof String)) {
            return slot;
        }
        int base = 0;
        int[] keys = new int[6];
        switch ((int) (key >>> 42 & 0x3f)) {
            case 0: base = 6; break;
            case 1: base = 15; break;
            case 2: base = 32; break;
            case 3: base = 33; break;
            case 4: base = 30; break;
            case 5: base = 31; break;
            case 6: base = 60; break;
            case 7: base = 53; break;
            case 8: base = 37; break;
            case 9: base = 1; break;
            case 10: base = 46; break;
            case 11: base = 0; break;
            case 12: base = 61; break;
            case 13: base = 14; break;
            case 14: base = 58; break;
            case 15: base = 41; break;
            case 16: base = 56; break;
            case 17: base = 17; break;
            case 18: base = 59; break;
            case 19: base = 50; break;
            case 20: base = 38; break;
            case 21: base = 44; break;
            case 22: base = 25; break;
            case 23: base = 34; break;
            case 24: base = 27; break;
            case 25: base = 40; break;
            case 26: base = 23; break;
            case 27: base = 5; break;
            case 28: base = 22; break;
            case 29: base = 51; break;
            case 30: base = 7; break;
            case 31: base = 20; break;
            case 32: base = 29; break;
            case 33: base = 24; break;
            case 34: base = 42; break;
            case 35: base = 43; break;
            case 36: base = 26; break;
            case 37: base = 36; break;
            case 38: base = 45; break;
            case 39: base = 12; break;
            case 40: base = 16; break;
            case 41: base = 28; break;
            case 42: base = 21; break;
            case 43: base = 57; break;
            case 44: base = 9; break;
            case 45: base = 63; break;
            case 46: base = 55; break;
            case 47: base = 35; break;
            case 48: base = 54; break;
            case 49: base = 4; break;
            case 50: base = 19; break;
            case 51: base = 52; break;
            case 52: base = 39; break;
            case 53: base = 10; break;
            case 54: base = 8; break;
            case 55: base = 49; break;
            case 56: base = 62; break;
            case 57: base = 18; break;
            case 58: base = 11; break;
            case 59: base = 48; break;
            case 60: base = 3; break;
            case 61: base = 47; break;
            case 62: base = 13; break;
            case 63: base = 2; break;
        }
        for (int i = 0; i < 6; i++) {
            int v = (int) (key >>> (7 * (5 - i)) & 0x7f) - base;
            if (v < 0) {
                v += 128;
            }
            keys[i] = v;
        }
        char[] chars = ((String) stored).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }
        classNames[slot] = new String(chars);
        return slot;
    }

    private static void initCaches() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
        cache[5] = "";
        cache[6] = "";
    }

    private static Class resolveClass(long seed, long netId) {
        int slot = lookupIndex(seed, netId);
        Object stored = resolvedCache[slot];
        Class resolved;
        try {
            if (stored instanceof String) {
                resolved = Class.forName(classNames[slot]);
                resolvedCache[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) stored;
        return resolved;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findInterfaceField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long seed, long netId) {
        int slot = lookupIndex(seed, netId);
        Object stored = resolvedCache[slot];
        if (stored instanceof String) {
            String spec = classNames[slot];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            nameEnd++;
            Class type = resolveClass(Long.parseLong(spec.substring(nameEnd), 36), 0L);
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    resolvedCache[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field inherited = findInterfaceField(interfaces[i], name, type);
                        if (inherited != null) {
                            resolvedCache[slot] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(351611331996280L, 0L);
                }
            }
        }
        return (Field) stored;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != paramTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramCount,
            Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long seed, long netId) {
        int slot = lookupIndex(seed, netId);
        Object stored = resolvedCache[slot];
        if (stored instanceof String) {
            String spec = classNames[slot];
            int separator = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
            separator++;
            int nameEnd = spec.indexOf(8, separator);
            String name = spec.substring(separator, nameEnd);
            int typeCount = -1;
            int scan = nameEnd;
            do {
                typeCount++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int t = 0; t < typeCount; t++) {
                int end = spec.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
                if (t < paramCount) {
                    paramTypes[t] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedCache[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(351611331996280L, 0L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findInterfaceMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedCache[slot] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(351611331996280L, 0L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
                    .append(' ').append(name).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    buffer.append("");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) stored;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, long seed, long netId) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'd' && kind != '\u00c5' && kind != '\u00e3' && kind != '\u00de') {
                method = resolveMethod(seed, netId);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00c4') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == '\u00aa') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            } else {
                field = resolveField(seed, netId);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'd') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00c5') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00e3') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append("")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append("").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
            MethodType type, Object[] arguments) {
        try {
            int index = arguments.length - 2;
            long seed = (Long) arguments[index];
            index++;
            MethodHandle handle = resolveHandle(lookup, site, name, type, seed, ((Long) arguments[index]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int linkInt0(long siteId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerInfoPrinter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intCallType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int linkInt1(long siteId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static int linkInt2(long siteId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static Logger linkLogger(long siteId, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", loggerCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (Logger) ((CallSite) linked.get()).getTarget().invokeExact(siteId, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType loggerCallType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(Logger.class, parameters);
    }

    private static MethodHandle linkerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                        MethodHandles.lookup().findStatic(PlayerInfoPrinter.class, "", linkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            var replacement = new CallSiteLinkage(value, error);
            cells.compareAndSet(id, null, replacement);
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(cause.getMessage());
            }
            linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
