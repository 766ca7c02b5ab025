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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_742;

/**
 * Assembles the info lines shown for a tracked player. Literal text and numeric constants are stored encoded and
 * decoded on first use; some member accesses go through invokedynamic call sites that resolve their targets by
 * reflection.
 */
@Environment(EnvType.CLIENT)
final class DebugLines {

	private static final String[] strings;
	private static final String[] stringCache;
	private static final long[] keys;
	private static final Integer[] intCache;
	private static final Object[] linkCache = new Object[6];
	private static final String[] classNameCache = new String[6];

	static {
		try {
			initTables();

			// String table: chunks whose length is given by the character before each chunk.
			String[] decoded = new String[14];
			int count = 0;
			String blob = "";
			int blobLength = "".length();
			int chunkLength = 7;
			int offset = -1;
			boolean lastBlob = false;
			while (true) {
				offset++;
				char[] chars = blob.substring(offset, offset + chunkLength).toCharArray();
				int position = 0;
				do {
					int mask;
					switch (position % 7) {
						case 0:
							mask = 42;
							break;
						case 1:
							mask = 91;
							break;
						case 2:
							mask = 8;
							break;
						case 3:
							mask = 116;
							break;
						case 4:
							mask = 101;
							break;
						case 5:
							mask = 34;
							break;
						default:
							mask = 97;
							break;
					}
					chars[position] = (char) (chars[position] ^ mask);
					position++;
				} while (position < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((offset += chunkLength) < blobLength) {
					chunkLength = blob.charAt(offset);
					continue;
				}
				if (lastBlob) {
					break;
				}
				blob = "";
				blobLength = "".length();
				chunkLength = 6;
				offset = -1;
				lastBlob = true;
			}
			strings = decoded;
			stringCache = new String[14];

			// Number table: big-endian 8-byte groups masked with a fixed value.
			long numberMask = 14843109554768L;
			long[] numbers = new long[4];
			int numberIndex = 0;
			String numberBlob = "";
			int numberLength = "".length();
			int cursor = 0;
			boolean lastNumberBlob = false;
			while (true) {
				int start = cursor;
				cursor += 8;
				byte[] bytes = numberBlob.substring(start, cursor).getBytes("ISO-8859-1");
				long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
						| (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
						| (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
						| (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
				numbers[numberIndex++] = packed ^ numberMask;
				if (cursor >= numberLength) {
					if (lastNumberBlob) {
						break;
					}
					numberBlob = "";
					numberLength = "".length();
					cursor = 0;
					lastNumberBlob = true;
				}
			}
			keys = numbers;
			intCache = new Integer[4];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// =========================================================================
	// ASSEMBLY
	// =========================================================================

	static List collectDebugLines(class_310 client, long opaqueId, class_742 target) {
		long trackKey = opaqueId ^ 0x57ed0e1ef850L;
		long summaryKey = opaqueId ^ 0x3476ef9abc04L;
		int summaryA = (int) (summaryKey >>> 48);
		int summaryB = (int) (summaryKey << 16 >>> 32);
		int summaryC = (int) (summaryKey << 48 >>> 48);
		long lineKey = opaqueId ^ 0x7faaca82dedL;
		long matchKey = opaqueId ^ 0x7d2536bfa1f9L;
		int matchA = (int) (matchKey >>> 48);
		int matchB = (int) (matchKey << 16 >>> 48);
		int matchC = (int) (matchKey << 32 >>> 32);
		long environmentKey = opaqueId ^ 0x564a9fca6f0bL;
		int environmentA = (int) (environmentKey >>> 32);
		int environmentB = (int) (environmentKey << 32 >>> 48);
		int environmentC = (int) (environmentKey << 48 >>> 48);
		long shareKey = opaqueId ^ 0x21dc53097be6L;
		int shareA = (int) (shareKey >>> 32);
		int shareB = (int) (shareKey << 32 >>> 48);
		int shareC = (int) (shareKey << 48 >>> 48);

		List list = new ArrayList<>();
		Actor track = ClientRegistry.actorFor((int) (trackKey >>> 32), (int) (trackKey << 32 >>> 32), target);
		int flag = readFlag(9027234989740421722L, opaqueId);
		long now = System.nanoTime();
		AimConfig settings = AimConfig.get(opaqueId ^ 0x5d0087cae96bL);
		track.markTimestamp(now);

		String title = decodeString(648796500 + 12570, -648796500 - 31197, (int) opaqueId);
		String format = decodeString(648796500 + 12561, 648796500 + 23183, (int) opaqueId);
		Object[] args = new Object[decodeInt(25663, 0x3e5c3bd607d73835L ^ opaqueId)];
		args[0] = OverlayState.describe(opaqueId ^ 0x3a0a8f1d7f47L, track);
		args[1] = track.rate() * 20.0;
		args[2] = LineFormat.duration(track.elapsed(opaqueId ^ 0x741d3aadfac7L), opaqueId ^ 0x236133c09d07L);
		args[3] = track.ratio() * 100.0;
		args[4] = track.sampleCount();
		args[5] = track.age(now, opaqueId ^ 0x4257537c5a43L);
		list.add(LineFormat.line(title, String.format(Locale.ROOT, format, args), lineKey));

		double heading = track.motion.heading(opaqueId ^ 0x423f4c168f5L);
		String motionTitle = decodeString(648796500 + 12557, -648796500 + -(char) -28817, (int) opaqueId);
		String motionFormat = decodeString(648796500 + 12560, 648796500 + (char) -28466, (int) opaqueId);
		Object[] motionArgs = new Object[5];
		motionArgs[0] = Double.isNaN(heading) ? "" : String.format(Locale.ROOT, decodeString(648796500 + 12558, -648796500 - 25714, (int) opaqueId), Double.valueOf(heading));
		motionArgs[1] = track.motion.state();
		motionArgs[2] = track.motion.confidence(opaqueId ^ 0x4a9cd1b96918L) * 100.0;
		motionArgs[3] = track.classifier.label(track.context(), opaqueId ^ 0x944119438e5L);
		boolean matched = track.classifier.matches((short) matchA, track.context(), (char) matchB, matchC);
		String matchNote;
		if (opaqueId > 0L) {
			matchNote = matched ? decodeString(648796500 + 12567, 648796500 + 17738, (int) opaqueId) : "";
		} else {
			matchNote = decodeString(matched ? 1 : 0, 648796500 + 17738, (int) opaqueId);
		}
		motionArgs[4] = matchNote;
		list.add(LineFormat.line(motionTitle, String.format(Locale.ROOT, motionFormat, motionArgs), lineKey));

		double range = PathCalculator.calculateCost(opaqueId ^ 0x7add1130b61dL, track, client.field_1724.method_33571().method_1022(track.getPosition().toVec3()), settings);
		Snapshot analysis = DynamicLinker7.buildPath(track, opaqueId ^ 0x452adfac5165L, range, ClientRegistry.createHandle(client.field_1687, environmentA, (char) environmentB, (short) environmentC));
		StringBuilder builder = new StringBuilder();
		Iterator iterator = analysis.samples().iterator();
		int engineHits;

		collect:
		{
			while (iterator.hasNext()) {
				PathSampler sample = (PathSampler) iterator.next();
				builder.append(sample.owner().name().toLowerCase(Locale.ROOT))
						.append((char) decodeInt(19916, 0x7bed37d49bc311c4L ^ opaqueId))
						.append(Math.round(sample.length() * 100.0))
						.append(decodeString(648796500 + 12563, -648796500 - 27001, (int) opaqueId));
				if (opaqueId < 0L) {
					engineHits = flag;
					break collect;
				}
				if (flag != 0) {
					engineHits = track.modes.hits(ActionType.ENGINE);
					break collect;
				}
			}

			String rangeTitle = decodeString(648796500 + 12562, 648796500 + (char) -26555, (int) opaqueId);
			String rangeFormat = decodeString(648796500 + 12569, 648796500 + 31449, (int) opaqueId);
			Object[] rangeArgs = new Object[5];
			rangeArgs[0] = range;
			rangeArgs[1] = OverlayState.modeName(opaqueId ^ 0x25576894197fL);
			boolean compact = OverlayState.isCompact(opaqueId ^ 0x5cea7954bd58L);
			String compactNote;
			if (opaqueId > 0L) {
				compactNote = compact ? "" : decodeString(648796500 + 12556, 648796500 + 23109, (int) opaqueId);
			} else {
				compactNote = decodeString(compact ? 1 : 0, 648796500 + 23109, (int) opaqueId);
			}
			rangeArgs[2] = compactNote;
			rangeArgs[3] = Diagnostics.status();
			rangeArgs[4] = builder.toString().strip();
			list.add(LineFormat.line(rangeTitle, String.format(Locale.ROOT, rangeFormat, rangeArgs), lineKey));
			engineHits = track.modes.hits(ActionType.ENGINE);
		}

		if (flag != 0) {
			return list;
		}
		if (engineHits == 0) {
			if (opaqueId > 0L) {
				list.add(LineFormat.line(decodeString(648796500 + 12571, -648796500 + -(char) -26071, (int) opaqueId),
						decodeString(648796500 + 12559, 648796500 + 9902, (int) opaqueId), lineKey));
			}
			return list;
		}

		String modesTitle = decodeString(648796500 + 12566, 648796500 + 25219, (int) opaqueId);
		String modesFormat = decodeString(648796500 + 12568, 648796500 + 20392, (int) opaqueId);
		Object[] modesArgs = new Object[decodeInt(7861, 0x7880b9e093f342bcL ^ opaqueId)];
		modesArgs[0] = track.modes.summary((char) summaryA, ActionType.ENGINE, summaryB, summaryC);
		modesArgs[1] = track.modes.summary((char) summaryA, ActionType.CONSTANT, summaryB, summaryC);
		modesArgs[2] = track.modes.summary((char) summaryA, ActionType.LATEST, summaryB, summaryC);
		modesArgs[3] = engineHits;
		modesArgs[4] = track.modes.share(ActionType.REVERSE, shareA, (short) shareB, (char) shareC);
		modesArgs[5] = track.modes.share(ActionType.STOP, shareA, (short) shareB, (char) shareC);
		modesArgs[decodeInt(20720, 0xf7a6d6955ff0cfbL ^ opaqueId)] = track.modes.share(ActionType.CENTER, shareA, (short) shareB, (char) shareC);
		list.add(LineFormat.line(modesTitle, String.format(Locale.ROOT, modesFormat, modesArgs), lineKey));
		return list;
	}

	// =========================================================================
	// STRING TABLE
	// =========================================================================

	// Decodes one string table entry on first use and caches it.
	private static String decodeString(int id, int salt, int key) {
		int index = (id ^ key ^ 0x7720) & 0xffff;
		if (stringCache[index] == null) {
			char[] chars = strings[index].toCharArray();
			int seed;
			switch (chars[0] & 0xff) {
				case 0:
					seed = 138;
					break;
				case 1:
					seed = 226;
					break;
				case 2:
					seed = 54;
					break;
				case 3:
					seed = 162;
					break;
				case 4:
					seed = 82;
					break;
				case 5:
					seed = 44;
					break;
				case 6:
					seed = 70;
					break;
				case 7:
					seed = 234;
					break;
				case 8:
					seed = 147;
					break;
				case 9:
					seed = 20;
					break;
				case 10:
					seed = 164;
					break;
				case 11:
					seed = 248;
					break;
				case 12:
					seed = 230;
					break;
				case 13:
					seed = 188;
					break;
				case 14:
					seed = 190;
					break;
				case 15:
					seed = 58;
					break;
				case 16:
					seed = 207;
					break;
				case 17:
					seed = 253;
					break;
				case 18:
					seed = 9;
					break;
				case 19:
					seed = 78;
					break;
				case 20:
					seed = 71;
					break;
				case 21:
					seed = 113;
					break;
				case 22:
					seed = 157;
					break;
				case 23:
					seed = 102;
					break;
				case 24:
					seed = 63;
					break;
				case 25:
					seed = 34;
					break;
				case 26:
					seed = 241;
					break;
				case 27:
					seed = 116;
					break;
				case 28:
					seed = 108;
					break;
				case 29:
					seed = 160;
					break;
				case 30:
					seed = 197;
					break;
				case 31:
					seed = 208;
					break;
				case 32:
					seed = 145;
					break;
				case 33:
					seed = 186;
					break;
				case 34:
					seed = 29;
					break;
				case 35:
					seed = 23;
					break;
				case 36:
					seed = 180;
					break;
				case 37:
					seed = 198;
					break;
				case 38:
					seed = 11;
					break;
				case 39:
					seed = 202;
					break;
				case 40:
					seed = 210;
					break;
				case 41:
					seed = 194;
					break;
				case 42:
					seed = 254;
					break;
				case 43:
					seed = 176;
					break;
				case 44:
					seed = 99;
					break;
				case 45:
					seed = 28;
					break;
				case 46:
					seed = 12;
					break;
				case 47:
					seed = 130;
					break;
				case 48:
					seed = 69;
					break;
				case 49:
					seed = 148;
					break;
				case 50:
					seed = 132;
					break;
				case 51:
					seed = 75;
					break;
				case 52:
					seed = 182;
					break;
				case 53:
					seed = 237;
					break;
				case 54:
					seed = 109;
					break;
				case 55:
					seed = 30;
					break;
				case 56:
					seed = 144;
					break;
				case 57:
					seed = 203;
					break;
				case 58:
					seed = 48;
					break;
				case 59:
					seed = 217;
					break;
				case 60:
					seed = 179;
					break;
				case 61:
					seed = 193;
					break;
				case 62:
					seed = 80;
					break;
				case 63:
					seed = 56;
					break;
				case 64:
					seed = 211;
					break;
				case 65:
					seed = 67;
					break;
				case 66:
					seed = 81;
					break;
				case 67:
					seed = 161;
					break;
				case 68:
					seed = 50;
					break;
				case 69:
					seed = 173;
					break;
				case 70:
					seed = 141;
					break;
				case 71:
					seed = 46;
					break;
				case 72:
					seed = 79;
					break;
				case 73:
					seed = 225;
					break;
				case 74:
					seed = 224;
					break;
				case 75:
					seed = 201;
					break;
				case 76:
					seed = 170;
					break;
				case 77:
					seed = 137;
					break;
				case 78:
					seed = 64;
					break;
				case 79:
					seed = 171;
					break;
				case 80:
					seed = 112;
					break;
				case 81:
					seed = 252;
					break;
				case 82:
					seed = 110;
					break;
				case 83:
					seed = 91;
					break;
				case 84:
					seed = 159;
					break;
				case 85:
					seed = 1;
					break;
				case 86:
					seed = 51;
					break;
				case 87:
					seed = 168;
					break;
				case 88:
					seed = 14;
					break;
				case 89:
					seed = 74;
					break;
				case 90:
					seed = 101;
					break;
				case 91:
					seed = 120;
					break;
				case 92:
					seed = 172;
					break;
				case 93:
					seed = 206;
					break;
				case 94:
					seed = 231;
					break;
				case 95:
					seed = 192;
					break;
				case 96:
					seed = 8;
					break;
				case 97:
					seed = 204;
					break;
				case 98:
					seed = 53;
					break;
				case 99:
					seed = 0;
					break;
				case 100:
					seed = 153;
					break;
				case 101:
					seed = 123;
					break;
				case 102:
					seed = 184;
					break;
				case 103:
					seed = 140;
					break;
				case 104:
					seed = 90;
					break;
				case 105:
					seed = 88;
					break;
				case 106:
					seed = 175;
					break;
				case 107:
					seed = 45;
					break;
				case 108:
					seed = 24;
					break;
				case 109:
					seed = 25;
					break;
				case 110:
					seed = 181;
					break;
				case 111:
					seed = 43;
					break;
				case 112:
					seed = 27;
					break;
				case 113:
					seed = 228;
					break;
				case 114:
					seed = 94;
					break;
				case 115:
					seed = 73;
					break;
				case 116:
					seed = 213;
					break;
				case 117:
					seed = 191;
					break;
				case 118:
					seed = 49;
					break;
				case 119:
					seed = 5;
					break;
				case 120:
					seed = 18;
					break;
				case 121:
					seed = 174;
					break;
				case 122:
					seed = 233;
					break;
				case 123:
					seed = 60;
					break;
				case 124:
					seed = 218;
					break;
				case 125:
					seed = 36;
					break;
				case 126:
					seed = 32;
					break;
				case 127:
					seed = 59;
					break;
				case 128:
					seed = 55;
					break;
				case 129:
					seed = 246;
					break;
				case 130:
					seed = 77;
					break;
				case 131:
					seed = 196;
					break;
				case 132:
					seed = 40;
					break;
				case 133:
					seed = 47;
					break;
				case 134:
					seed = 93;
					break;
				case 135:
					seed = 105;
					break;
				case 136:
					seed = 255;
					break;
				case 137:
					seed = 209;
					break;
				case 138:
					seed = 238;
					break;
				case 139:
					seed = 135;
					break;
				case 140:
					seed = 220;
					break;
				case 141:
					seed = 223;
					break;
				case 142:
					seed = 39;
					break;
				case 143:
					seed = 126;
					break;
				case 144:
					seed = 37;
					break;
				case 145:
					seed = 143;
					break;
				case 146:
					seed = 214;
					break;
				case 147:
					seed = 111;
					break;
				case 148:
					seed = 2;
					break;
				case 149:
					seed = 115;
					break;
				case 150:
					seed = 127;
					break;
				case 151:
					seed = 62;
					break;
				case 152:
					seed = 100;
					break;
				case 153:
					seed = 227;
					break;
				case 154:
					seed = 57;
					break;
				case 155:
					seed = 86;
					break;
				case 156:
					seed = 131;
					break;
				case 157:
					seed = 84;
					break;
				case 158:
					seed = 139;
					break;
				case 159:
					seed = 68;
					break;
				case 160:
					seed = 31;
					break;
				case 161:
					seed = 152;
					break;
				case 162:
					seed = 133;
					break;
				case 163:
					seed = 106;
					break;
				case 164:
					seed = 129;
					break;
				case 165:
					seed = 83;
					break;
				case 166:
					seed = 200;
					break;
				case 167:
					seed = 151;
					break;
				case 168:
					seed = 41;
					break;
				case 169:
					seed = 169;
					break;
				case 170:
					seed = 216;
					break;
				case 171:
					seed = 136;
					break;
				case 172:
					seed = 104;
					break;
				case 173:
					seed = 76;
					break;
				case 174:
					seed = 235;
					break;
				case 175:
					seed = 236;
					break;
				case 176:
					seed = 251;
					break;
				case 177:
					seed = 61;
					break;
				case 178:
					seed = 219;
					break;
				case 179:
					seed = 87;
					break;
				case 180:
					seed = 232;
					break;
				case 181:
					seed = 199;
					break;
				case 182:
					seed = 4;
					break;
				case 183:
					seed = 22;
					break;
				case 184:
					seed = 10;
					break;
				case 185:
					seed = 195;
					break;
				case 186:
					seed = 154;
					break;
				case 187:
					seed = 42;
					break;
				case 188:
					seed = 187;
					break;
				case 189:
					seed = 183;
					break;
				case 190:
					seed = 65;
					break;
				case 191:
					seed = 177;
					break;
				case 192:
					seed = 149;
					break;
				case 193:
					seed = 119;
					break;
				case 194:
					seed = 155;
					break;
				case 195:
					seed = 26;
					break;
				case 196:
					seed = 128;
					break;
				case 197:
					seed = 66;
					break;
				case 198:
					seed = 243;
					break;
				case 199:
					seed = 107;
					break;
				case 200:
					seed = 17;
					break;
				case 201:
					seed = 244;
					break;
				case 202:
					seed = 249;
					break;
				case 203:
					seed = 98;
					break;
				case 204:
					seed = 35;
					break;
				case 205:
					seed = 52;
					break;
				case 206:
					seed = 166;
					break;
				case 207:
					seed = 117;
					break;
				case 208:
					seed = 118;
					break;
				case 209:
					seed = 167;
					break;
				case 210:
					seed = 142;
					break;
				case 211:
					seed = 13;
					break;
				case 212:
					seed = 205;
					break;
				case 213:
					seed = 125;
					break;
				case 214:
					seed = 6;
					break;
				case 215:
					seed = 189;
					break;
				case 216:
					seed = 21;
					break;
				case 217:
					seed = 85;
					break;
				case 218:
					seed = 212;
					break;
				case 219:
					seed = 134;
					break;
				case 220:
					seed = 15;
					break;
				case 221:
					seed = 19;
					break;
				case 222:
					seed = 221;
					break;
				case 223:
					seed = 165;
					break;
				case 224:
					seed = 150;
					break;
				case 225:
					seed = 121;
					break;
				case 226:
					seed = 92;
					break;
				case 227:
					seed = 122;
					break;
				case 228:
					seed = 156;
					break;
				case 229:
					seed = 185;
					break;
				case 230:
					seed = 95;
					break;
				case 231:
					seed = 33;
					break;
				case 232:
					seed = 247;
					break;
				case 233:
					seed = 229;
					break;
				case 234:
					seed = 114;
					break;
				case 235:
					seed = 124;
					break;
				case 236:
					seed = 158;
					break;
				case 237:
					seed = 7;
					break;
				case 238:
					seed = 103;
					break;
				case 239:
					seed = 245;
					break;
				case 240:
					seed = 146;
					break;
				case 241:
					seed = 222;
					break;
				case 242:
					seed = 240;
					break;
				case 243:
					seed = 16;
					break;
				case 244:
					seed = 38;
					break;
				case 245:
					seed = 97;
					break;
				case 246:
					seed = 163;
					break;
				case 247:
					seed = 250;
					break;
				case 248:
					seed = 3;
					break;
				case 249:
					seed = 72;
					break;
				case 250:
					seed = 242;
					break;
				case 251:
					seed = 89;
					break;
				case 252:
					seed = 178;
					break;
				case 253:
					seed = 215;
					break;
				case 254:
					seed = 239;
					break;
				default:
					seed = 96;
					break;
			}

			int mixed = salt ^ key;
			int evenKey = (mixed & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}

			int oddKey = ((mixed & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}

			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
				}
			}

			stringCache[index] = new String(chars).intern();
		}

		return stringCache[index];
	}

	// =========================================================================
	// NUMBER TABLE
	// =========================================================================

	// Decodes one number table entry on first use and caches it.
	private static int decodeInt(int id, long key) {
		int index = id ^ (int) (key & 0x7fffL) ^ 0x214d;
		if (intCache[index] == null) {
			intCache[index] = (int) (keys[index] ^ key);
		}
		return intCache[index];
	}

	// =========================================================================
	// CLASS / MEMBER LINKAGE
	// =========================================================================

	private static void initTables() {
		Object[] entries = DebugLines.linkCache;
		entries[0] = "";
		entries[1] = int.class;
		classNameCache[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
		entries[5] = "";
	}

	// Maps an encoded reference to its link slot, decoding the slot's descriptor on first use.
	private static int resolveIndex(long id, long salt) {
		long mixed = id ^ (salt << 48 | salt);
		int index = (int) (mixed >>> 46);
		if (classNameCache[index] != null) {
			return index;
		}
		Object entry = linkCache[index];
		if (!(entry instanceof String)) {
			return index;
		}
		int shift;
		switch ((int) (mixed >>> 42 & 0x3fL)) {
			case 0:
				shift = 3;
				break;
			case 1:
				shift = 54;
				break;
			case 2:
				shift = 17;
				break;
			case 3:
				shift = 44;
				break;
			case 4:
				shift = 35;
				break;
			case 5:
				shift = 32;
				break;
			case 6:
				shift = 28;
				break;
			case 7:
				shift = 1;
				break;
			case 8:
				shift = 11;
				break;
			case 9:
				shift = 34;
				break;
			case 10:
				shift = 12;
				break;
			case 11:
				shift = 62;
				break;
			case 12:
				shift = 47;
				break;
			case 13:
				shift = 0;
				break;
			case 14:
				shift = 30;
				break;
			case 15:
				shift = 22;
				break;
			case 16:
				shift = 15;
				break;
			case 17:
				shift = 41;
				break;
			case 18:
				shift = 31;
				break;
			case 19:
				shift = 45;
				break;
			case 20:
				shift = 4;
				break;
			case 21:
				shift = 23;
				break;
			case 22:
				shift = 48;
				break;
			case 23:
				shift = 8;
				break;
			case 24:
				shift = 59;
				break;
			case 25:
				shift = 53;
				break;
			case 26:
				shift = 5;
				break;
			case 27:
				shift = 26;
				break;
			case 28:
				shift = 29;
				break;
			case 29:
				shift = 25;
				break;
			case 30:
				shift = 52;
				break;
			case 31:
				shift = 36;
				break;
			case 32:
				shift = 21;
				break;
			case 33:
				shift = 57;
				break;
			case 34:
				shift = 60;
				break;
			case 35:
				shift = 37;
				break;
			case 36:
				shift = 18;
				break;
			case 37:
				shift = 55;
				break;
			case 38:
				shift = 40;
				break;
			case 39:
				shift = 14;
				break;
			case 40:
				shift = 2;
				break;
			case 41:
				shift = 16;
				break;
			case 42:
				shift = 51;
				break;
			case 43:
				shift = 38;
				break;
			case 44:
				shift = 46;
				break;
			case 45:
				shift = 24;
				break;
			case 46:
				shift = 20;
				break;
			case 47:
				shift = 27;
				break;
			case 48:
				shift = 49;
				break;
			case 49:
				shift = 56;
				break;
			case 50:
				shift = 13;
				break;
			case 51:
				shift = 61;
				break;
			case 52:
				shift = 43;
				break;
			case 53:
				shift = 39;
				break;
			case 54:
				shift = 63;
				break;
			case 55:
				shift = 33;
				break;
			case 56:
				shift = 19;
				break;
			case 57:
				shift = 9;
				break;
			case 58:
				shift = 42;
				break;
			case 59:
				shift = 7;
				break;
			case 60:
				shift = 50;
				break;
			case 61:
				shift = 58;
				break;
			case 62:
				shift = 10;
				break;
			default:
				shift = 6;
				break;
		}

		int[] masks = new int[6];
		for (int i = 0; i < 6; i++) {
			int mask = (int) (mixed >>> 7 * (5 - i) & 0x7fL) - shift;
			if (mask < 0) {
				mask += 128;
			}
			masks[i] = mask;
		}

		char[] chars = ((String) entry).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask = masks[i % masks.length];
			if (mask == 0) {
				break;
			}
			chars[i] ^= mask;
		}

		classNameCache[index] = new String(chars);
		return index;
	}

	private static Class loadClass(long id, long salt) {
		int index = resolveIndex(id, salt);
		Object entry = linkCache[index];
		Class type;
		try {
			if (entry instanceof String) {
				type = Class.forName(classNameCache[index]);
				linkCache[index] = type;
				return type;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		type = (Class) entry;
		return type;
	}

	// =========================================================================
	// FIELD LINKAGE
	// =========================================================================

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
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findField(interfaces[i], name, type);
				if (inherited != null) {
					return inherited;
				}
			}
		}

		return null;
	}

	// Descriptor layout: owner class id, name and field type id, separated by '\b'.
	private static Field resolveField(long id, long salt) {
		int index = resolveIndex(id, salt);
		Object entry = linkCache[index];
		if (entry instanceof String) {
			String spec = classNameCache[index];
			int separator = spec.indexOf(8);
			Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
			separator++;
			int nameEnd = spec.indexOf(8, separator);
			String name = spec.substring(separator, nameEnd);
			nameEnd++;
			Class type = loadClass(Long.parseLong(spec.substring(nameEnd), 36), 0L);
			Class current = owner;
			while (true) {
				Field field = findDeclaredField(current, name, type);
				if (field != null) {
					linkCache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findField(interfaces[i], name, type);
						if (inherited != null) {
							linkCache[index] = inherited;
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
					current = loadClass(214696527610131L, 0L);
				}
			}
		}
		return (Field) entry;
	}

	// =========================================================================
	// METHOD LINKAGE
	// =========================================================================

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] types = method.getParameterTypes();
				if (types.length == parameterCount) {
					int i = 0;
					while (true) {
						if (i >= parameterCount) {
							return method;
						}
						if (types[i] != parameterTypes[i]) {
							break;
						}
						i++;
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
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}

		return null;
	}

	// Descriptor layout: owner class id, name, then parameter type ids and the return type id, each ended by '\b'.
	private static Method resolveMethod(long id, long salt) {
		int index = resolveIndex(id, salt);
		Object entry = linkCache[index];
		if (entry instanceof String) {
			String spec = classNameCache[index];
			int separator = spec.indexOf(8);
			Class owner = loadClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
			separator++;
			int nameEnd = spec.indexOf(8, separator);
			String name = spec.substring(separator, nameEnd);
			int typeCount = -1;
			int cursor = nameEnd;
			do {
				typeCount++;
				cursor++;
			} while ((cursor = spec.indexOf(8, cursor)) > -1);
			int parameterCount = typeCount - 1;
			Class[] parameterTypes = new Class[parameterCount];
			// The last listed type is the return type.
			Class returnType = null;
			int start = nameEnd + 1;
			for (int i = 0; i < typeCount; i++) {
				int end = spec.indexOf(8, start);
				returnType = loadClass(Long.parseLong(spec.substring(start, end), 36), 0L);
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				start = end + 1;
			}

			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				if (method != null) {
					linkCache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					loadClass(214696527610131L, 0L);
					break;
				}
			}

			Class level = owner;
			while (true) {
				Class[] interfaces = level.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
						if (method != null) {
							linkCache[index] = method;
							return method;
						}
					}
				}
				if (level.getName().equals("java.lang.Object")) {
					break;
				}
				if ((level = level.getSuperclass()) == null) {
					level = loadClass(214696527610131L, 0L);
				}
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');
			int i = 0;
			while (i < parameterCount) {
				buffer.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					buffer.append("");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) entry;
	}

	// =========================================================================
	// INVOKEDYNAMIC BOOTSTRAP
	// =========================================================================

	// The first character of the call-site name selects the kind of access (field getter/setter or method call).
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long id, long salt) {
		char access = kind.charAt(0);
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;
			if (access != '\u00d8' && access != 'Z' && access != 'R' && access != '\u00d2') {
				method = resolveMethod(id, salt);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (access == '\u00ba') {
					handle = lookup.findVirtual(declaringClass, name, methodType);
				} else if (access == '\u00ea') {
					handle = lookup.findStatic(declaringClass, name, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
				}
			} else {
				field = resolveField(id, salt);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (access == '\u00d8') {
					handle = lookup.findGetter(declaringClass, name, fieldType);
				} else if (access == 'Z') {
					handle = lookup.findSetter(declaringClass, name, fieldType);
				} else if (access == 'R') {
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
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

	// First invocation of a call site: resolves the target, installs it and performs the call.
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) throws Throwable {
		int keyIndex = args.length - 2;
		long id = (Long) args[keyIndex];
		keyIndex++;
		MethodHandle handle = createHandle(lookup, site, kind, type, id, ((Long) args[keyIndex]).longValue());
		site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException("" + "" + kind + "" + type.toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static int readFlag(long arg0, long arg2) {
		DebugLines.CallSiteLinkage linkage = (DebugLines.CallSiteLinkage) DebugLines.CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = DebugLines.CallSiteLinkage.keep(0, DebugLines.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", readType()), (LinkageError) null);
			} catch (LinkageError fault) {
				linkage = DebugLines.CallSiteLinkage.keep(0, (Object) null, fault);
			}
		}

		try {
			CallSite site = (CallSite) linkage.get();
			MethodHandle target = site.getTarget();
			return (int) target.invokeExact(arg0, arg2);
		} catch (Throwable fault) {
			throw DebugLines.CallSiteLinkage.pass(fault);
		}
	}

	private static MethodHandle bootstrapHandle() {
		DebugLines.CallSiteLinkage linkage = (DebugLines.CallSiteLinkage) DebugLines.CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType type = bootstrapType();
				MethodHandle target = lookup.findStatic(DebugLines.class, "", type);
				linkage = DebugLines.CallSiteLinkage.keep(1, target, (LinkageError) null);
			} catch (ReflectiveOperationException fault) {
				linkage = DebugLines.CallSiteLinkage.keep(1, (Object) null, DebugLines.CallSiteLinkage.failure(fault));
			} catch (LinkageError fault) {
				linkage = DebugLines.CallSiteLinkage.keep(1, (Object) null, fault);
			}
		}

		MethodHandle handle = (MethodHandle) linkage.get();
		return handle;
	}

	private static MethodType bootstrapType() {
		Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType readType() {
		Class[] params = new Class[] { long.class, long.class };
		return MethodType.methodType(int.class, params);
	}

	private static int readCounter(long arg0, long arg2) {
		DebugLines.CallSiteLinkage linkage = (DebugLines.CallSiteLinkage) DebugLines.CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = DebugLines.CallSiteLinkage.keep(2, DebugLines.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", readType()), (LinkageError) null);
			} catch (LinkageError fault) {
				linkage = DebugLines.CallSiteLinkage.keep(2, (Object) null, fault);
			}
		}

		try {
			CallSite site = (CallSite) linkage.get();
			MethodHandle target = site.getTarget();
			return (int) target.invokeExact(arg0, arg2);
		} catch (Throwable fault) {
			throw DebugLines.CallSiteLinkage.pass(fault);
		}
	}

	private static void writeCounter(int arg0, long arg1, long arg3) {
		DebugLines.CallSiteLinkage linkage = (DebugLines.CallSiteLinkage) DebugLines.CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = DebugLines.CallSiteLinkage.keep(3, DebugLines.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", writeType()), (LinkageError) null);
			} catch (LinkageError fault) {
				linkage = DebugLines.CallSiteLinkage.keep(3, (Object) null, fault);
			}
		}

		try {
			CallSite site = (CallSite) linkage.get();
			MethodHandle target = site.getTarget();
			target.invokeExact(arg0, arg1, arg3);
		} catch (Throwable fault) {
			throw DebugLines.CallSiteLinkage.pass(fault);
		}
	}

	private static MethodType writeType() {
		Class[] params = new Class[] { int.class, long.class, long.class };
		return MethodType.methodType(void.class, params);
	}

	private static MethodHandle dispatchHandle() {
		DebugLines.CallSiteLinkage linkage = (DebugLines.CallSiteLinkage) DebugLines.CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				MethodType type = dispatchType();
				MethodHandle target = lookup.findStatic(DebugLines.class, "", type);
				linkage = DebugLines.CallSiteLinkage.keep(4, target, (LinkageError) null);
			} catch (ReflectiveOperationException fault) {
				linkage = DebugLines.CallSiteLinkage.keep(4, (Object) null, DebugLines.CallSiteLinkage.failure(fault));
			} catch (LinkageError fault) {
				linkage = DebugLines.CallSiteLinkage.keep(4, (Object) null, fault);
			}
		}

		MethodHandle handle = (MethodHandle) linkage.get();
		return handle;
	}

	private static MethodType dispatchType() {
		Class[] params = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	private static final class CallSiteLinkage {

		static final AtomicReferenceArray cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray(5);
		}

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static DebugLines.CallSiteLinkage keep(int row, Object value, LinkageError error) {
			cells.compareAndSet(row, (Object) null, new DebugLines.CallSiteLinkage(value, error));
			return (DebugLines.CallSiteLinkage) cells.get(row);
		}

		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		static Object site(MethodHandle generator, Object... arguments) {
			try {
				Object result = generator.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw (Throwable) (new ClassCastException());
				} else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw (Throwable) (new WrongMethodTypeException());
				} else {
					return result;
				}
			} catch (Error fault) {
				throw fault;
			} catch (Throwable fault) {
				throw new BootstrapMethodError(fault);
			}
		}

		static Object constant(MethodHandle generator, Object... arguments) {
			try {
				if (generator.type().parameterCount() >= 2 && generator.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class) arguments[2]).invoke(generator.invokeWithArguments(arguments));
				} else {
					throw (Throwable) (new BootstrapMethodError());
				}
			} catch (Error fault) {
				throw fault;
			} catch (Throwable fault) {
				throw new BootstrapMethodError(fault);
			}
		}

		static LinkageError failure(ReflectiveOperationException fault) {
			LinkageError error;
			if (fault.getCause() instanceof LinkageError) {
				error = (LinkageError) fault.getCause();
			} else {
				error = new IncompatibleClassChangeError(fault.getMessage());
				if (fault instanceof IllegalAccessException) {
					error = new IllegalAccessError(fault.getMessage());
				}

				if (fault instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(fault.getMessage());
				}

				if (fault instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(fault.getMessage());
				}

				error.initCause(fault.getCause() == null ? fault : fault.getCause());
			}

			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
			throw (T) fault;
		}
	}
}
