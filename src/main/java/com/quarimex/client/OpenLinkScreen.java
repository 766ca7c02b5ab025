package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class OpenLinkScreen extends class_437 {
    private static final int PADDING;
    private static final int BUTTON_WIDTH;
    private static final int BUTTON_HEIGHT;
    private static final int BUTTON_SPACING;
    private static final int MARGIN;
    
    private final class_437 parent;
    private final List<String> lines;
    private final List<class_5481> entries = new ArrayList<>();
    private final URI uri;

    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final long[] encryptedLongs;
    private static final Integer[] cachedIntegers;
    private static final Object[] cachedObjects = new Object[4];
    private static final String[] cachedStrings = new String[4];

    static {
        try {
            initTables();

            // Each packed string is a run of chunks; every chunk after the first is prefixed by its length
            String[] strings = new String[4];
            int stringCount = 0;
            String[] packedStrings = {"", ""};
            int[] firstChunkLengths = {7, 9};
            for (int part = 0; part < packedStrings.length; part++) {
                String packed = packedStrings[part];
                int chunkLength = firstChunkLengths[part];
                int pos = -1;
                while (true) {
                    pos++;
                    char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
                    int j = 0;
                    do {
                        int mask;
                        switch (j % 7) {
                            case 0: mask = 37; break;
                            case 1: mask = 59; break;
                            case 2: mask = 59; break;
                            case 3: mask = 8; break;
                            case 4: mask = 58; break;
                            case 5: mask = 3; break;
                            default: mask = 117;
                        }
                        chars[j] ^= mask;
                        j++;
                    } while (j < chars.length);
                    strings[stringCount++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos >= packed.length()) {
                        break;
                    }
                    chunkLength = packed.charAt(pos);
                }
            }
            encryptedStrings = strings;
            decryptedStrings = new String[4];

            // Packed longs are stored as big-endian 8-byte blocks
            long longKey = 65780450156581L;
            long[] longs = new long[22];
            int longCount = 0;
            String[] packedLongs = {"", ""};
            for (String packed : packedLongs) {
                int pos = 0;
                do {
                    byte[] bytes = packed.substring(pos, pos + 8).getBytes("ISO-8859-1");
                    long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                            | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                            | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                    longs[longCount++] = value ^ longKey;
                    pos += 8;
                } while (pos < packed.length());
            }
            encryptedLongs = longs;
            cachedIntegers = new Integer[22];

            MARGIN = decryptInt(23661, longKey ^ 0x4be2600bd6efd5baL);
            BUTTON_SPACING = decryptInt(31289, longKey ^ 0x2239243597c473e6L);
            BUTTON_HEIGHT = decryptInt(20339, longKey ^ 0x4578b0426754c6a7L);
            BUTTON_WIDTH = decryptInt(24826, longKey ^ 0x181bff160583692fL);
            PADDING = decryptInt(30072, longKey ^ 0x3ad1e993464a7ca8L);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    OpenLinkScreen(class_437 parent, List<String> lines, long key, URI uri) {
        super(class_2561.method_43470(decryptString(-197784630 - -25468, 197784630 - 23143, (int)key)));
        this.parent = parent;
        this.lines = lines;
        this.uri = uri;
    }

    @Override
    protected void method_25426() {
        final long key = 81242971215763L;
        final long lKey = key ^ 0x67cc5c16a83L;
        // Flag resolved through a dynamically linked call site; when set, the screen is left without buttons
        boolean flag = initFlag(-7524461569779361288L, key);
        this.entries.clear();
        int availableWidth = Math.min(decryptInt(14410, 0x52bad5152f0d462aL ^ key), this.field_22789 - decryptInt(19515, 0x30848a4d5e83250L ^ key));

        for (String line : this.lines) {
            boolean blank = line.isBlank();
            if (flag) {
                break;
            }
            if (blank) {
                this.entries.add(class_5481.field_26385);
                continue;
            }

            this.entries.addAll(this.field_22793.method_1728(class_2561.method_43470(line), availableWidth));
        }

        if (flag) {
            return;
        }

        int contentTop = computeContentTop(lKey);
        int listHeight = this.entries.size() * (decryptInt(29700, 0x3957e0f406d0a69L ^ key) + 2) + decryptInt(18309, 0x7f50a54b1b8839f8L ^ key);

        int centerX = this.field_22789 / 2;
        int buttonY = contentTop + listHeight;

        if (this.uri != null) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470(decryptString(630184560 - (char)-12987, 630184560 - (char)-32248, (int)key)), class_407.method_61037(this, this.uri))
                .method_46434(centerX - decryptInt(23646, 0x24cdc4023219a234L ^ key) - 4, buttonY, decryptInt(31435, 0x283c81d2e69b04b1L ^ key), decryptInt(30038, 0x166c05f7b10e8b39L ^ key))
                .method_46431());
            this.method_37063(class_4185.method_46430(class_5244.field_41873, button -> this.method_25419())
                .method_46434(centerX + 4, buttonY, decryptInt(31435, 0x283c81d2e69b04b1L ^ key), decryptInt(30038, 0x166c05f7b10e8b39L ^ key))
                .method_46431());
        } else {
            this.method_37063(class_4185.method_46430(class_5244.field_41873, button -> this.method_25419())
                .method_46434(centerX - decryptInt(5768, 0x2b9bf35fd5a868e6L ^ key), buttonY, decryptInt(31435, 0x283c81d2e69b04b1L ^ key), decryptInt(30038, 0x166c05f7b10e8b39L ^ key))
                .method_46431());
        }
    }

    private int computeContentTop(long key) {
        int listHeight = this.entries.size() * (decryptInt(29700, 0x395787385ac60eaL ^ key) + 2) + decryptInt(19188, 0x616d4521ac575e13L ^ key);
        int headerHeight = decryptInt(4321, 0x298343c7d3588405L ^ key) + listHeight + decryptInt(8611, 0x173445d585d8355bL ^ key);
        return Math.max(decryptInt(22981, 0x53c35667806ecd2eL ^ key), (this.field_22790 - headerHeight) / 2 + decryptInt(28279, 0x1a4ac45d95d27a88L ^ key));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        final long key = 68484158025624L;
        final long lKey = key ^ 0x71d62a589288L;
        boolean flag = renderFlag(8041398941287244275L, key);
        int centerX = this.field_22789 / 2;
        int startY = computeContentTop(lKey);

        String warning1 = decryptString(-904514070 - -(char)-16584, -904514070 - -(char)-23921, (int)key);
        String warning2 = decryptString(-904514070 - -(char)-16583, -904514070 - -(char)-27278, (int)key);
        int warningX = centerX - (this.field_22793.method_1727(warning1) + this.field_22793.method_1727(warning2)) / 2;

        context.method_51433(this.field_22793, warning1, warningX, startY - decryptInt(14840, 0x747bba60e162bf9fL ^ key), -1, true);
        context.method_51433(this.field_22793, warning2, warningX + this.field_22793.method_1727(warning1), startY - decryptInt(21246, 0x3528b48ef3af548dL ^ key), decryptInt(12027, 0x7efd8e4d957a2889L ^ key), true);

        int y = startY;

        for (class_5481 entry : this.entries) {
            context.method_35719(this.field_22793, entry, centerX, y, -1);
            y += decryptInt(22609, 0x4e974dd985bade3fL ^ key) + 2;
            if (flag) {
                return;
            }
        }

        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    private static String decryptString(int key, int key1, int key2) {
        int index = (key ^ key2 ^ 0xffff9aba) & 0xffff;
        if (decryptedStrings[index] == null) {
            char[] encrypted = encryptedStrings[index].toCharArray();
            int initialKey;
            switch(encrypted[0] & 255) {
                case 0: initialKey = 177; break;
                case 1: initialKey = 164; break;
                case 2: initialKey = 34; break;
                case 3: initialKey = 103; break;
                case 4: initialKey = 198; break;
                case 5: initialKey = 155; break;
                case 6: initialKey = 45; break;
                case 7: initialKey = 209; break;
                case 8: initialKey = 28; break;
                case 9: initialKey = 224; break;
                case 10: initialKey = 60; break;
                case 11: initialKey = 3; break;
                case 12: initialKey = 55; break;
                case 13: initialKey = 138; break;
                case 14: initialKey = 63; break;
                case 15: initialKey = 20; break;
                case 16: initialKey = 130; break;
                case 17: initialKey = 5; break;
                case 18: initialKey = 122; break;
                case 19: initialKey = 76; break;
                case 20: initialKey = 56; break;
                case 21: initialKey = 102; break;
                case 22: initialKey = 54; break;
                case 23: initialKey = 134; break;
                case 24: initialKey = 15; break;
                case 25: initialKey = 117; break;
                case 26: initialKey = 82; break;
                case 27: initialKey = 232; break;
                case 28: initialKey = 146; break;
                case 29: initialKey = 206; break;
                case 30: initialKey = 13; break;
                case 31: initialKey = 98; break;
                case 32: initialKey = 62; break;
                case 33: initialKey = 230; break;
                case 34: initialKey = 200; break;
                case 35: initialKey = 216; break;
                case 36: initialKey = 126; break;
                case 37: initialKey = 182; break;
                case 38: initialKey = 70; break;
                case 39: initialKey = 243; break;
                case 40: initialKey = 66; break;
                case 41: initialKey = 44; break;
                case 42: initialKey = 74; break;
                case 43: initialKey = 203; break;
                case 44: initialKey = 84; break;
                case 45: initialKey = 2; break;
                case 46: initialKey = 153; break;
                case 47: initialKey = 104; break;
                case 48: initialKey = 231; break;
                case 49: initialKey = 227; break;
                case 50: initialKey = 163; break;
                case 51: initialKey = 32; break;
                case 52: initialKey = 176; break;
                case 53: initialKey = 80; break;
                case 54: initialKey = 94; break;
                case 55: initialKey = 217; break;
                case 56: initialKey = 22; break;
                case 57: initialKey = 72; break;
                case 58: initialKey = 168; break;
                case 59: initialKey = 61; break;
                case 60: initialKey = 235; break;
                case 61: initialKey = 106; break;
                case 62: initialKey = 188; break;
                case 63: initialKey = 254; break;
                case 64: initialKey = 202; break;
                case 65: initialKey = 213; break;
                case 66: initialKey = 59; break;
                case 67: initialKey = 137; break;
                case 68: initialKey = 246; break;
                case 69: initialKey = 150; break;
                case 70: initialKey = 17; break;
                case 71: initialKey = 46; break;
                case 72: initialKey = 86; break;
                case 73: initialKey = 161; break;
                case 74: initialKey = 18; break;
                case 75: initialKey = 222; break;
                case 76: initialKey = 40; break;
                case 77: initialKey = 16; break;
                case 78: initialKey = 234; break;
                case 79: initialKey = 160; break;
                case 80: initialKey = 1; break;
                case 81: initialKey = 165; break;
                case 82: initialKey = 96; break;
                case 83: initialKey = 83; break;
                case 84: initialKey = 90; break;
                case 85: initialKey = 109; break;
                case 86: initialKey = 29; break;
                case 87: initialKey = 240; break;
                case 88: initialKey = 214; break;
                case 89: initialKey = 52; break;
                case 90: initialKey = 208; break;
                case 91: initialKey = 133; break;
                case 92: initialKey = 120; break;
                case 93: initialKey = 131; break;
                case 94: initialKey = 71; break;
                case 95: initialKey = 211; break;
                case 96: initialKey = 7; break;
                case 97: initialKey = 215; break;
                case 98: initialKey = 101; break;
                case 99: initialKey = 19; break;
                case 100: initialKey = 145; break;
                case 101: initialKey = 81; break;
                case 102: initialKey = 185; break;
                case 103: initialKey = 196; break;
                case 104: initialKey = 123; break;
                case 105: initialKey = 107; break;
                case 106: initialKey = 75; break;
                case 107: initialKey = 233; break;
                case 108: initialKey = 191; break;
                case 109: initialKey = 248; break;
                case 110: initialKey = 152; break;
                case 111: initialKey = 207; break;
                case 112: initialKey = 159; break;
                case 113: initialKey = 108; break;
                case 114: initialKey = 93; break;
                case 115: initialKey = 38; break;
                case 116: initialKey = 184; break;
                case 117: initialKey = 242; break;
                case 118: initialKey = 154; break;
                case 119: initialKey = 26; break;
                case 120: initialKey = 97; break;
                case 121: initialKey = 210; break;
                case 122: initialKey = 24; break;
                case 123: initialKey = 201; break;
                case 124: initialKey = 250; break;
                case 125: initialKey = 239; break;
                case 126: initialKey = 111; break;
                case 127: initialKey = 100; break;
                case 128: initialKey = 255; break;
                case 129: initialKey = 129; break;
                case 130: initialKey = 178; break;
                case 131: initialKey = 144; break;
                case 132: initialKey = 47; break;
                case 133: initialKey = 228; break;
                case 134: initialKey = 27; break;
                case 135: initialKey = 85; break;
                case 136: initialKey = 91; break;
                case 137: initialKey = 6; break;
                case 138: initialKey = 127; break;
                case 139: initialKey = 238; break;
                case 140: initialKey = 36; break;
                case 141: initialKey = 78; break;
                case 142: initialKey = 105; break;
                case 143: initialKey = 180; break;
                case 144: initialKey = 92; break;
                case 145: initialKey = 221; break;
                case 146: initialKey = 167; break;
                case 147: initialKey = 187; break;
                case 148: initialKey = 194; break;
                case 149: initialKey = 31; break;
                case 150: initialKey = 183; break;
                case 151: initialKey = 175; break;
                case 152: initialKey = 140; break;
                case 153: initialKey = 173; break;
                case 154: initialKey = 21; break;
                case 155: initialKey = 147; break;
                case 156: initialKey = 197; break;
                case 157: initialKey = 35; break;
                case 158: initialKey = 181; break;
                case 159: initialKey = 249; break;
                case 160: initialKey = 192; break;
                case 161: initialKey = 65; break;
                case 162: initialKey = 156; break;
                case 163: initialKey = 69; break;
                case 164: initialKey = 223; break;
                case 165: initialKey = 218; break;
                case 166: initialKey = 50; break;
                case 167: initialKey = 135; break;
                case 168: initialKey = 57; break;
                case 169: initialKey = 128; break;
                case 170: initialKey = 33; break;
                case 171: initialKey = 42; break;
                case 172: initialKey = 12; break;
                case 173: initialKey = 162; break;
                case 174: initialKey = 58; break;
                case 175: initialKey = 136; break;
                case 176: initialKey = 226; break;
                case 177: initialKey = 141; break;
                case 178: initialKey = 166; break;
                case 179: initialKey = 204; break;
                case 180: initialKey = 195; break;
                case 181: initialKey = 252; break;
                case 182: initialKey = 112; break;
                case 183: initialKey = 143; break;
                case 184: initialKey = 157; break;
                case 185: initialKey = 53; break;
                case 186: initialKey = 87; break;
                case 187: initialKey = 64; break;
                case 188: initialKey = 113; break;
                case 189: initialKey = 110; break;
                case 190: initialKey = 169; break;
                case 191: initialKey = 149; break;
                case 192: initialKey = 0; break;
                case 193: initialKey = 193; break;
                case 194: initialKey = 9; break;
                case 195: initialKey = 132; break;
                case 196: initialKey = 245; break;
                case 197: initialKey = 190; break;
                case 198: initialKey = 37; break;
                case 199: initialKey = 25; break;
                case 200: initialKey = 121; break;
                case 201: initialKey = 114; break;
                case 202: initialKey = 189; break;
                case 203: initialKey = 119; break;
                case 204: initialKey = 30; break;
                case 205: initialKey = 170; break;
                case 206: initialKey = 199; break;
                case 207: initialKey = 99; break;
                case 208: initialKey = 79; break;
                case 209: initialKey = 68; break;
                case 210: initialKey = 77; break;
                case 211: initialKey = 124; break;
                case 212: initialKey = 4; break;
                case 213: initialKey = 67; break;
                case 214: initialKey = 251; break;
                case 215: initialKey = 158; break;
                case 216: initialKey = 139; break;
                case 217: initialKey = 212; break;
                case 218: initialKey = 8; break;
                case 219: initialKey = 171; break;
                case 220: initialKey = 115; break;
                case 221: initialKey = 244; break;
                case 222: initialKey = 174; break;
                case 223: initialKey = 10; break;
                case 224: initialKey = 179; break;
                case 225: initialKey = 125; break;
                case 226: initialKey = 48; break;
                case 227: initialKey = 229; break;
                case 228: initialKey = 14; break;
                case 229: initialKey = 43; break;
                case 230: initialKey = 118; break;
                case 231: initialKey = 88; break;
                case 232: initialKey = 116; break;
                case 233: initialKey = 148; break;
                case 234: initialKey = 186; break;
                case 235: initialKey = 89; break;
                case 236: initialKey = 151; break;
                case 237: initialKey = 39; break;
                case 238: initialKey = 220; break;
                case 239: initialKey = 205; break;
                case 240: initialKey = 142; break;
                case 241: initialKey = 172; break;
                case 242: initialKey = 253; break;
                case 243: initialKey = 73; break;
                case 244: initialKey = 219; break;
                case 245: initialKey = 95; break;
                case 246: initialKey = 49; break;
                case 247: initialKey = 247; break;
                case 248: initialKey = 11; break;
                case 249: initialKey = 23; break;
                case 250: initialKey = 41; break;
                case 251: initialKey = 225; break;
                case 252: initialKey = 241; break;
                case 253: initialKey = 237; break;
                case 254: initialKey = 236; break;
                default: initialKey = 51;
            }
            int k = key1 ^ key2, i = 0;
            int c1 = (k & 255) - initialKey; if (c1 < 0) c1 += 256;
            int c2 = ((k & 65535) >>> 8) - initialKey; if (c2 < 0) c2 += 256;
            for(; i < encrypted.length; i++) {
                switch(i % 2) {
                    case 0: encrypted[i] ^= c1; c1 = ((c1 >>> 3 | c1 << 5) ^ encrypted[i]) & 255; break;
                    case 1: encrypted[i] ^= c2; c2 = ((c2 >>> 3 | c2 << 5) ^ encrypted[i]) & 255;
                }
            }
            decryptedStrings[index] = new String(encrypted).intern();
        }
        return decryptedStrings[index];
    }

    private static int decryptInt(int num, long key) {
        int index = num ^ (int)(key & 32767) ^ 27130;
        if (cachedIntegers[index] == null) {
            long encrypted = encryptedLongs[index];
            cachedIntegers[index] = (int) (encrypted ^ key);
        }

        return cachedIntegers[index];
    }

    private static void initTables() {
        Object[] objects = cachedObjects;
        objects[0] = "";
        objects[1] = boolean.class;
        cachedStrings[1] = "java/lang/Boolean";
        objects[2] = "";
        objects[3] = "";
    }

    private static Class resolveClass(long param1, long param2) {
        int index = decryptIndex(param1, param2);
        Object cache = cachedObjects[index];
        String className;

        if (cache instanceof String) {
            try {
                className = cachedStrings[index];
                Class clazz = Class.forName(className);
                cachedObjects[index] = clazz;
                return clazz;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }

        return (Class) cache;
    }

    private static int decryptIndex(long param1, long param2) {
        long combined = param1 ^ (param2 << 48 | param2);
        int index = (int)(combined >>> 46);
        
        if (cachedStrings[index] != null) {
            return index;
        }
        
        Object obj = cachedObjects[index];
        if (!(obj instanceof String)) {
            return index;
        }
        
        // Extract key for this index
        int key;
        switch((int)(combined >>> 42 & 63)) {
            case 0: key = 49; break;
            case 1: key = 56; break;
            case 2: key = 3; break;
            case 3: key = 16; break;
            case 4: key = 57; break;
            case 5: key = 14; break;
            case 6: key = 29; break;
            case 7: key = 30; break;
            case 8: key = 22; break;
            case 9: key = 62; break;
            case 10: key = 35; break;
            case 11: key = 54; break;
            case 12: key = 51; break;
            case 13: key = 34; break;
            case 14: key = 47; break;
            case 15: key = 60; break;
            case 16: key = 11; break;
            case 17: key = 24; break;
            case 18: key = 5; break;
            case 19: key = 7; break;
            case 20: key = 58; break;
            case 21: key = 2; break;
            case 22: key = 31; break;
            case 23: key = 26; break;
            case 24: key = 55; break;
            case 25: key = 4; break;
            case 26: key = 59; break;
            case 27: key = 50; break;
            case 28: key = 15; break;
            case 29: key = 17; break;
            case 30: key = 28; break;
            case 31: key = 52; break;
            case 32: key = 37; break;
            case 33: key = 9; break;
            case 34: key = 41; break;
            case 35: key = 6; break;
            case 36: key = 39; break;
            case 37: key = 46; break;
            case 38: key = 21; break;
            case 39: key = 18; break;
            case 40: key = 8; break;
            case 41: key = 43; break;
            case 42: key = 19; break;
            case 43: key = 61; break;
            case 44: key = 48; break;
            case 45: key = 32; break;
            case 46: key = 20; break;
            case 47: key = 40; break;
            case 48: key = 13; break;
            case 49: key = 38; break;
            case 50: key = 42; break;
            case 51: key = 0; break;
            case 52: key = 1; break;
            case 53: key = 63; break;
            case 54: key = 44; break;
            case 55: key = 12; break;
            case 56: key = 33; break;
            case 57: key = 53; break;
            case 58: key = 25; break;
            case 59: key = 36; break;
            case 60: key = 23; break;
            case 61: key = 45; break;
            case 62: key = 27; break;
            default: key = 10;
        }
        
        // Generate decryption keys
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int idx = (int)(combined >>> (5 - i) * 7 & 127);
            int x = idx - key;
            if (x < 0) x += 128;
            keys[i] = x;
        }
        
        char[] str = ((String) obj).toCharArray();
        for (int i = 0; i < str.length; i++) {
            int k = keys[i % keys.length];
            if (k == 0) {
                break;
            }
            str[i] ^= k;
        }
        
        cachedStrings[index] = new String(str);
        return index;
    }

    private static MethodType bootstrapLinkType() {
        Class<?>[] BSM_ARGS = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, BSM_ARGS);
    }

    private static boolean initFlag(long a0, long a1) {
    final int index$ = 0;
        CallSiteLinkage boundSite$ = CallSiteLinkage.cells.get(index$);
        if (boundSite$ == null) {
            try {
                boundSite$ = CallSiteLinkage.keep(index$, CallSiteLinkage.site(bootstrapLinkHandle(), MethodHandles.lookup(), 
                    "", flagLinkType()), null);
            } catch (LinkageError linkError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, linkError$);
            }
        }
         
        boolean yielded$;
        try {
            yielded$ = (boolean) ((CallSite) boundSite$.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable error$) {
            throw CallSiteLinkage.pass(error$);
        }

        return yielded$;
    }
    private static MethodHandle bootstrapLinkHandle() {
    final int index$ = 1;
        CallSiteLinkage boundSite$ = CallSiteLinkage.cells.get(index$);
        if (boundSite$ == null) {
            try {
                boundSite$ = CallSiteLinkage.keep(index$, MethodHandles.lookup().findStatic(OpenLinkScreen.class, 
                    "", bootstrapLinkType()), null);
            } catch (ReflectiveOperationException reflectiveError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, CallSiteLinkage.failure(reflectiveError$));
            } catch (LinkageError linkError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, linkError$);
            }
        }
         
        return (MethodHandle) boundSite$.get();
    }

    private static MethodType flagLinkType() {
        Class<?>[] BSM_ARGS = {long.class, long.class};
        return MethodType.methodType(boolean.class, BSM_ARGS);
    }

    private static boolean renderFlag(long a0, long a1) {
    final int index$ = 2;
        CallSiteLinkage boundSite$ = CallSiteLinkage.cells.get(index$);
        if (boundSite$ == null) {
            try {
                boundSite$ = CallSiteLinkage.keep(index$, CallSiteLinkage.site(bootstrapLinkHandle(), MethodHandles.lookup(), 
                    "", flagLinkType()), null);
            } catch (LinkageError linkError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, linkError$);
            }
        }
         
        boolean yielded$;
        try {
            yielded$ = (boolean) ((CallSite) boundSite$.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable error$) {
            throw CallSiteLinkage.pass(error$);
        }

        return yielded$;
    }

    private static MethodHandle invokeLinkHandle() {
    final int index$ = 3;
        CallSiteLinkage boundSite$ = CallSiteLinkage.cells.get(index$);
        if (boundSite$ == null) {
            try {
                boundSite$ = CallSiteLinkage.keep(index$, MethodHandles.lookup().findStatic(OpenLinkScreen.class, 
                    "", invokeLinkType()), null);
            } catch (ReflectiveOperationException reflectiveError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, CallSiteLinkage.failure(reflectiveError$));
            } catch (LinkageError linkError$) {
                boundSite$ = CallSiteLinkage.keep(index$, null, linkError$);
            }
        }
         
        return (MethodHandle) boundSite$.get();
    }

    private static MethodType invokeLinkType() {
        Class<?>[] a = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, a);
    }

    private static CallSite bootstrapLink(MethodHandles.Lookup lookup$, String name$, MethodType type$) {
        MutableCallSite boundSite$ = new MutableCallSite(type$);
        try {
            MethodHandle bound$ = MethodHandles.insertArguments(invokeLinkHandle().asCollector(Object[].class, type$.parameterCount()), 0, lookup$, boundSite$, 
                name$, type$);
            boundSite$.setTarget(MethodHandles.explicitCastArguments(bound$, type$));
        } catch (Exception linkError$) {
            throw new RuntimeException("" + 
                "" + name$ + "" + type$.toString(), linkError$);
        }
        return boundSite$;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static Field decryptField(long param1, long param2) {
        int index = decryptIndex(param1, param2);
        Object cache = cachedObjects[index];
        
        if (cache instanceof String) {
            String spec = cachedStrings[index];
            
            // Spec: owner class index, field name and field type index, separated by '\b'
            int idx1 = spec.indexOf(8);
            Class fieldClass = resolveClass(Long.parseLong(spec.substring(0, idx1), 36), 0L);
            
            int idx2 = spec.indexOf(8, idx1 + 1);
            String fieldName = spec.substring(idx1 + 1, idx2);
            
            Class fieldType = resolveClass(Long.parseLong(spec.substring(idx2 + 1), 36), 0L);
            
            // Search in class hierarchy using recursive method
            Class cls = fieldClass;
            while(true) {
                // First check declared fields in current class
                Field currentField = findDeclaredField(cls, fieldName, fieldType);
                if (currentField != null) {
                    cachedObjects[index] = currentField;
                    return currentField;
                }
                
                // Recursively check interfaces
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field interfaceField = findField(interfaces[i], fieldName, fieldType);
                        if (interfaceField != null) {
                            cachedObjects[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                
                // If not Object class, check superclass
                if (!cls.getName().equals("java.lang." + 
                    "Object")) {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        cls = resolveClass(198301815260273L, 0L);
                    }
                    continue;
                }
                
                // Reached Object class, not found
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ');
                sb.append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
        }
        
        return (Field) cache;
    }
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key1, long key2) {
        char firstChar = name.charAt(0);
        Field fieldRef = null;
        Method methodRef = null;
        
        try {
            // The first character of the name selects the kind of member handle
            boolean isFieldOrStatic = (firstChar == 253 || firstChar == 164 || firstChar == 211 || firstChar == 255);
            
            MethodHandle handle;
            
            if (isFieldOrStatic) {
                fieldRef = decryptField(key1, key2);
                Class owner = fieldRef.getDeclaringClass();
                String fieldName = fieldRef.getName();
                Class fieldType = fieldRef.getType();
                
                if (firstChar == 253) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (firstChar == 164) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (firstChar == 211) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                methodRef = decryptMethod(key1, key2);
                Class owner = methodRef.getDeclaringClass();
                String methodName = methodRef.getName();
                MethodType methodSignature = MethodType.methodType(
                        methodRef.getReturnType(),
                        methodRef.getParameterTypes()
                );
                
                if (firstChar == 236) {
                    handle = lookup.findVirtual(owner, methodName, methodSignature);
                } else if (firstChar == 231) {
                    handle = lookup.findStatic(owner, methodName, methodSignature);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodSignature, owner);
                }
            }
            
            // Accept and ignore the two trailing long keys of the call site
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 2, long.class, long.class);
        } catch(Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append("");
            sb.append(fieldRef != null ? fieldRef.toString() : (methodRef != null ? methodRef.toString()  : " null ")).append("");
            sb.append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Object invokeLink(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
        try {
            // The last two arguments are the keys of the member to link
            long key1 = (Long) args[args.length - 2];
            long key2 = (Long) args[args.length - 1];
            
            MethodHandle handle = createMethodHandle(lookup, callSite, name, methodType, key1, key2);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class[] paramTypes2 = m.getParameterTypes();
                if (paramTypes2.length == paramCount) {
                    int j = 0;
                    while(true) {
                        if (j >= paramCount) {
                            return m;
                        }
                        if (paramTypes2[j] != paramTypes[j]) {
                            break;
                        }
                        j++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        // First check declared methods in current class
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        
        // Recursively check interfaces
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method interfaceMethod = findMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
        }
        
        return null;
    }

    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == fieldType) {
                return f;
            }
        }
        return null;
    }

    private static Field findField(Class owner, String name, Class fieldType) {
        // First check declared fields in current class
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        
        // Recursively check interfaces
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field interfaceField = findField(interfaces[i], name, fieldType);
                if (interfaceField != null) {
                    return interfaceField;
                }
            }
        }
        
        return null;
    }

    private static Method decryptMethod(long param1, long param2) {
        int index = decryptIndex(param1, param2);
        Object cache = cachedObjects[index];
        
        if (cache instanceof String) {
            String spec = cachedStrings[index];
            
            // Spec: owner class index, method name, then type indices, each followed by '\b'
            int idx1 = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, idx1), 36), 0L);
            
            int idx2 = spec.indexOf(8, idx1 + 1);
            String methodName = spec.substring(idx1 + 1, idx2);
            
            // Count the type indices that follow the name
            int separatorCount = -1;
            int tempIdx = idx2;
            do {
                separatorCount++;
                tempIdx++;
            } while ((tempIdx = spec.indexOf(8, tempIdx)) > -1);
            int paramCount = separatorCount - 1; // Last one is return type
            
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int currentIdx = idx2 + 1;
            
            // Parse all type indices
            for (int i = 0; i < separatorCount; i++) {
                int nextIdx = spec.indexOf(8, currentIdx);
                Class type = resolveClass(Long.parseLong(spec.substring(currentIdx, nextIdx), 36), 0L);
                
                if (i < paramCount) {
                    paramTypes[i] = type;
                }
                // Last type is return type
                returnType = type;
                
                currentIdx = nextIdx + 1;
            }
            
            // Search declared methods up the class hierarchy
            Class cls = owner;
            while(true) {
                // First check declared methods in current class
                Method currentMethod = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
                if (currentMethod != null) {
                    cachedObjects[index] = currentMethod;
                    return currentMethod;
                }
                
                // If not Object class, check superclass
                if (!cls.getName().equals("java.lang." + 
                    "Object")) {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        resolveClass(198301815260273L, 0L);
                        break;
                    }
                } else {
                    // Reached Object class, stop searching declared methods
                    break;
                }
            }
            
            // Recursively check interfaces in the entire hierarchy
            cls = owner;
            while(true) {
                // Recursively check interfaces
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method interfaceMethod = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (interfaceMethod != null) {
                            cachedObjects[index] = interfaceMethod;
                            return interfaceMethod;
                        }
                    }
                }
                
                // If not Object class, check superclass
                if (!cls.getName().equals("java.lang." + 
                    "Object")) {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        cls = resolveClass(198301815260273L, 0L);
                    }
                } else {
                    // Reached Object class
                    break;
                }
            }
            
            // Not found, throw exception
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            sb.append(returnType.getName()).append(' ').append(methodName);
            sb.append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    sb.append("");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        
        return (Method) cache;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object linked = factory.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) linked).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

      static LinkageError failure(ReflectiveOperationException rc) {
        if (rc.getCause() instanceof LinkageError) {
          return (LinkageError) rc.getCause();
        }
        LinkageError ret = new IncompatibleClassChangeError(rc.getMessage());
        if (rc instanceof IllegalAccessException) ret = new IllegalAccessError(rc.getMessage());
        if (rc instanceof NoSuchMethodException) ret = new NoSuchMethodError(rc.getMessage());
        if (rc instanceof NoSuchFieldException) ret = new NoSuchFieldError(rc.getMessage());
        ret.initCause(rc.getCause() == null ? rc : rc.getCause());
        return ret;
      }  
      
      static <T extends Throwable> RuntimeException pass(Throwable tx) throws T {
          throw (T)tx;
      }
    }
}
