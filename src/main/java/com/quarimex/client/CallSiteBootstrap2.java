package com.quarimex.client;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// Builds report lines; texts and numbers come from encoded tables, members are reached through linked call sites.
@Environment(EnvType.CLIENT)
final class CallSiteBootstrap2 {
   private static final String[] encryptedStrings;
   private static final String[] decryptedStrings;
   private static final long[] encryptedInts;
   private static final Integer[] decryptedInts;
   private static final Object[] linkTargets = new Object[6];
   private static final String[] linkNames = new String[6];

   // Decodes the packed string table and the packed number table.
   static {
      try {
         initLinkTable();
         String[] decoded = new String[16];
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '\u000f';
         int offset = -1;
         readChunks:
         while (true) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int mode = -1;
            while (true) {
               int currentMode = mode;
               char[] chars = chunk.toCharArray();
               int charCount = chars.length;
               int pos = 0;
               int end = charCount;
               char[] buffer = chars;
               int pending;
               if (charCount <= 1) {
                  pending = 0;
               } else {
                  pending = 1;
               }
               while (true) {
                  if (pending != 0) {
                     if ((end = end) <= pos) {
                        String text = new String(buffer).intern();
                        int last = end;
                        switch (currentMode) {
                           case 0:
                              {
                                 decoded[count++] = text;
                                 if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                 }
                                 encryptedStrings = decoded;
                                 decryptedStrings = new String[16];
                                 long mask = 3960439224741L;
                                 long[] values = new long[3];
                                 int slot = 0;
                                 String packedValues = "";
                                 int packedValuesLength = "".length();
                                 int index = 0;
                                 do {
                                    int start = index;
                                    index += 8;
                                    byte[] bytes = packedValues.substring(start, index).getBytes("ISO-8859-1");
                                    values[slot++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                                          | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                                          | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                                          | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ mask;
                                 } while (index < packedValuesLength);
                                 encryptedInts = values;
                                 decryptedInts = new Integer[3];
                                 break readChunks;
                              }
                           default:
                              decoded[count++] = text;
                              if ((offset += chunkLength) < packedLength) {
                                 chunkLength = packed.charAt(offset);
                                 continue readChunks;
                              }
                              packed = "";
                              packedLength = "".length();
                              chunkLength = '\b';
                              offset = -1;
                              break;
                        }
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        mode = 0;
                        break;
                     }
                     pending = 0;
                     continue;
                  }
                  char[] target = buffer;
                  int at = pos;
                  while (true) {
                     char ch = target[at];
                     int xorKey;
                     switch (pos % 7) {
                        case 0:
                           xorKey = 87;
                           break;
                        case 1:
                           xorKey = 66;
                           break;
                        case 2:
                           xorKey = 98;
                           break;
                        case 3:
                           xorKey = 32;
                           break;
                        case 4:
                           xorKey = 48;
                           break;
                        case 5:
                           xorKey = 96;
                           break;
                        default:
                           xorKey = 97;
                           break;
                     }
                     target[at] = (char) (ch ^ xorKey);
                     pos++;
                     if ((end = end) != 0) {
                        pending = 1;
                        break;
                     }
                     target = buffer;
                     at = end;
                  }
               }
            }
         }
      } catch (Throwable undeclared) {
         throw sneakyThrow(undeclared);
      }
   }

   static String describe(ReportEntry entry, long key, ReportContext context) {
      long primaryKey = key ^ 0x1abffddd90eaL;
      long formatKeys = key ^ 0x2f7dab459321L;
      int formatKeyHigh = (int) (formatKeys >>> 32);
      int formatKeyMiddle = (int) (formatKeys << 32 >>> 48);
      int formatKeyLow = (int) (formatKeys << 48 >>> 48);
      long secondaryKey = key ^ 0x2327479132e7L;
      int flagValue = fetchFlag(5899751696273428560L, key);
      StringBuilder builder = new StringBuilder(decryptInt(14111, 0x3838dffb0208a501L ^ key));
      int flag = flagValue;
      header: {
         ReportEntry current;
         values: {
            int sign;
            secondaryCheck: {
               primaryPart: {
                  MatchException error;
                  try {
                     builder.append(LocalDateTime.now().format(ReportFormat.timestampFormatter))
                           .append(decryptString(-1773508170 - 10088, 1773508170 - 47, (int) key)).append(entry.name)
                           .append((char) decryptInt(4643, 0x5a735b640d0b003eL ^ key)).append(entry.label());
                     double primary = entry.primaryValue(primaryKey);
                     sign = primary > 0.0 ? 1 : primary == 0.0 ? 0 : -1;
                     if (flag != 0) {
                        break secondaryCheck;
                     }
                     if (sign < 0) {
                        break primaryPart;
                     }
                  } catch (MatchException caught) {
                     try {
                        throw caught;
                     } catch (MatchException rethrown) {
                        error = rethrown;
                        throw error;
                     }
                  }
                  try {
                     builder.append(String.format(Locale.ROOT,
                           decryptString(-1773508170 - 10099, -1773508170 - -1346, (int) key),
                           Double.valueOf(entry.primaryValue(primaryKey)), entry.unit()));
                     break primaryPart;
                  } catch (MatchException caught) {
                     error = caught;
                  }
                  throw error;
               }
               try {
                  current = entry;
                  if (key <= 0L || flag != 0) {
                     break values;
                  }
                  double secondary = current.secondaryValue(secondaryKey);
                  sign = secondary > 0.0 ? 1 : secondary == 0.0 ? 0 : -1;
               } catch (MatchException caught) {
                  throw caught;
               }
            }
            secondaryPart: {
               Locale locale;
               String pattern;
               Object[] args;
               String suffix;
               suffixChosen: {
                  noSuffix: {
                     MatchException error;
                     try {
                        if (sign < 0) {
                           break secondaryPart;
                        }
                        locale = Locale.ROOT;
                        pattern = decryptString(-1773508170 - 10093, 1773508170 + 10402, (int) key);
                        args = new Object[2];
                        args[0] = entry.secondaryValue(secondaryKey);
                        if (!entry.hasSuffix()) {
                           break noSuffix;
                        }
                     } catch (MatchException caught) {
                        try {
                           throw caught;
                        } catch (MatchException rethrown) {
                           error = rethrown;
                           throw error;
                        }
                     }
                     try {
                        suffix = decryptString(-1773508170 - 10090, -1773508170 - 23097, (int) key);
                        break suffixChosen;
                     } catch (MatchException caught) {
                        error = caught;
                     }
                     throw error;
                  }
                  suffix = "";
               }
               args[1] = suffix;
               builder.append(String.format(locale, pattern, args));
            }
            try {
               if (key > 0L) {
                  builder.append(decryptString(-1773508170 - 10102, 1773508170 + 15748, (int) key))
                        .append(entry.kind.name().toLowerCase(Locale.ROOT));
                  if (flag != 0) {
                     break header;
                  }
               }
               current = entry;
            } catch (MatchException caught) {
               throw caught;
            }
         }
         noDetails: {
            try {
               if (current.details == null) {
                  break noDetails;
               }
               Locale locale = Locale.ROOT;
               String pattern = decryptString(-1773508170 - 10100, -1773508170 - 21082, (int) key);
               Object[] args = new Object[decryptInt(31507, 0x38d2c817a760690cL ^ key)];
               args[0] = entry.details.first();
               args[1] = entry.details.second();
               args[2] = entry.details.third();
               args[3] = entry.details.fourth();
               args[4] = entry.details.fifth();
               args[5] = ReportFormat.formatValue(formatKeyHigh, (char) formatKeyMiddle, entry.details.rawValue(),
                     formatKeyLow);
               builder.append(String.format(locale, pattern, args));
               if (key <= 0L || flag == 0) {
                  break header;
               }
            } catch (MatchException caught) {
               throw caught;
            }
            int counter = fetchCounter(5899842203965252299L, key);
            counter++;
            storeCounter(counter, 5899842203965252299L, key);
         }
         builder.append(decryptString(-1773508170 - 10094, 1773508170 + 1053, (int) key));
      }
      Locale locale;
      String pattern;
      Object[] args;
      String state;
      stateChosen: {
         int selector;
         try {
            locale = Locale.ROOT;
            pattern = decryptString(-1773508170 - 10101, -1773508170 - 25750, (int) key);
            args = new Object[4];
            selector = entry.active ? 1 : 0;
            if (key >= 0L) {
               if (selector != 0) {
                  state = decryptString(-1773508170 - 10092, 1773508170 + 5461, (int) key);
                  break stateChosen;
               }
               selector = -1773508170 - 10096;
            }
         } catch (MatchException caught) {
            throw caught;
         }
         state = decryptString(selector, 1773508170 + 7292, (int) key);
      }
      StringBuilder result;
      finished: {
         skipTail: {
            appendTail: {
               MatchException error;
               MatchException failure;
               rethrow: {
                  try {
                     args[0] = state;
                     args[1] = entry.firstStat;
                     args[2] = entry.secondStat;
                     args[3] = entry.thirdStat;
                     builder.append(String.format(locale, pattern, args));
                     if (flag != 0) {
                        break skipTail;
                     }
                     if (context == null) {
                        break appendTail;
                     }
                  } catch (MatchException caught) {
                     try {
                        throw caught;
                     } catch (MatchException rethrown) {
                        error = rethrown;
                        break rethrow;
                     }
                  }
                  Locale contextLocale;
                  String contextPattern;
                  Object[] contextArgs;
                  String contextState;
                  enabledChosen: {
                     int enabled;
                     enabledResolved: {
                        notEnabled: {
                           try {
                              try {
                                 contextLocale = Locale.ROOT;
                                 contextPattern = decryptString(-1773508170 - 10097, -1773508170 - 10151, (int) key);
                                 contextArgs = new Object[2];
                                 enabled = context.isEnabled() ? 1 : 0;
                                 if (key < 0L) {
                                    break enabledResolved;
                                 }
                                 if (enabled == 0) {
                                    break notEnabled;
                                 }
                              } catch (MatchException caught) {
                                 error = caught;
                                 break rethrow;
                              }
                              contextState = decryptString(-1773508170 - 10095, 1773508170 + 26856, (int) key);
                              break enabledChosen;
                           } catch (MatchException caught) {
                              failure = caught;
                              throw failure;
                           }
                        }
                        enabled = -1773508170 - 10091;
                     }
                     contextState = decryptString(enabled, 1773508170 - 766, (int) key);
                  }
                  MatchException contextError;
                  try {
                     contextArgs[0] = contextState;
                     contextArgs[1] = context.value();
                     result = builder.append(String.format(contextLocale, contextPattern, contextArgs));
                     if (key < 0L) {
                        break finished;
                     }
                     if (flag != 0) {
                        break skipTail;
                     }
                     if (!context.hasBounds()) {
                        break appendTail;
                     }
                  } catch (MatchException caught) {
                     try {
                        throw caught;
                     } catch (MatchException rethrown) {
                        contextError = rethrown;
                        throw contextError;
                     }
                  }
                  try {
                     builder.append(String.format(Locale.ROOT,
                           decryptString(-1773508170 - 10098, 1773508170 + 1852, (int) key),
                           Double.valueOf(context.lowerBound()), Double.valueOf(context.upperBound())));
                     break appendTail;
                  } catch (MatchException caught) {
                     contextError = caught;
                  }
                  throw contextError;
               }
               try {
                  throw error;
               } catch (MatchException caught) {
                  failure = caught;
               }
               throw failure;
            }
            builder.append(decryptString(-1773508170 - 10089, -1773508170 - 2305, (int) key)).append(entry.tag)
                  .append(decryptString(-1773508170 - 10087, 1773508170 + 24874, (int) key)).append(entry.note);
         }
         result = builder;
      }
      return result.toString();
   }

   // Decodes a string of the table on first use and caches it.
   private static String decryptString(int index, int seed, int key) {
      int slot = (index ^ key ^ 0x13a2) & 0xffff;
      if (decryptedStrings[slot] == null) {
         char[] chars = encryptedStrings[slot].toCharArray();
         int shift;
         switch (chars[0] & 0xff) {
            case 0:
               shift = 48;
               break;
            case 1:
               shift = 173;
               break;
            case 2:
               shift = 152;
               break;
            case 3:
               shift = 187;
               break;
            case 4:
               shift = 93;
               break;
            case 5:
               shift = 108;
               break;
            case 6:
               shift = 106;
               break;
            case 7:
               shift = 20;
               break;
            case 8:
               shift = 203;
               break;
            case 9:
               shift = 41;
               break;
            case 10:
               shift = 92;
               break;
            case 11:
               shift = 137;
               break;
            case 12:
               shift = 139;
               break;
            case 13:
               shift = 207;
               break;
            case 14:
               shift = 47;
               break;
            case 15:
               shift = 81;
               break;
            case 16:
               shift = 153;
               break;
            case 17:
               shift = 247;
               break;
            case 18:
               shift = 232;
               break;
            case 19:
               shift = 240;
               break;
            case 20:
               shift = 140;
               break;
            case 21:
               shift = 182;
               break;
            case 22:
               shift = 200;
               break;
            case 23:
               shift = 167;
               break;
            case 24:
               shift = 116;
               break;
            case 25:
               shift = 225;
               break;
            case 26:
               shift = 61;
               break;
            case 27:
               shift = 3;
               break;
            case 28:
               shift = 242;
               break;
            case 29:
               shift = 46;
               break;
            case 30:
               shift = 227;
               break;
            case 31:
               shift = 215;
               break;
            case 32:
               shift = 132;
               break;
            case 33:
               shift = 90;
               break;
            case 34:
               shift = 56;
               break;
            case 35:
               shift = 97;
               break;
            case 36:
               shift = 50;
               break;
            case 37:
               shift = 113;
               break;
            case 38:
               shift = 30;
               break;
            case 39:
               shift = 220;
               break;
            case 40:
               shift = 147;
               break;
            case 41:
               shift = 11;
               break;
            case 42:
               shift = 89;
               break;
            case 43:
               shift = 91;
               break;
            case 44:
               shift = 138;
               break;
            case 45:
               shift = 112;
               break;
            case 46:
               shift = 143;
               break;
            case 47:
               shift = 234;
               break;
            case 48:
               shift = 135;
               break;
            case 49:
               shift = 251;
               break;
            case 50:
               shift = 248;
               break;
            case 51:
               shift = 21;
               break;
            case 52:
               shift = 193;
               break;
            case 53:
               shift = 124;
               break;
            case 54:
               shift = 82;
               break;
            case 55:
               shift = 176;
               break;
            case 56:
               shift = 65;
               break;
            case 57:
               shift = 244;
               break;
            case 58:
               shift = 99;
               break;
            case 59:
               shift = 37;
               break;
            case 60:
               shift = 101;
               break;
            case 61:
               shift = 178;
               break;
            case 62:
               shift = 216;
               break;
            case 63:
               shift = 57;
               break;
            case 64:
               shift = 209;
               break;
            case 65:
               shift = 163;
               break;
            case 66:
               shift = 231;
               break;
            case 67:
               shift = 84;
               break;
            case 68:
               shift = 66;
               break;
            case 69:
               shift = 58;
               break;
            case 70:
               shift = 206;
               break;
            case 71:
               shift = 255;
               break;
            case 72:
               shift = 236;
               break;
            case 73:
               shift = 142;
               break;
            case 74:
               shift = 114;
               break;
            case 75:
               shift = 45;
               break;
            case 76:
               shift = 162;
               break;
            case 77:
               shift = 185;
               break;
            case 78:
               shift = 188;
               break;
            case 79:
               shift = 52;
               break;
            case 80:
               shift = 196;
               break;
            case 81:
               shift = 8;
               break;
            case 82:
               shift = 59;
               break;
            case 83:
               shift = 154;
               break;
            case 84:
               shift = 151;
               break;
            case 85:
               shift = 42;
               break;
            case 86:
               shift = 170;
               break;
            case 87:
               shift = 212;
               break;
            case 88:
               shift = 126;
               break;
            case 89:
               shift = 78;
               break;
            case 90:
               shift = 60;
               break;
            case 91:
               shift = 174;
               break;
            case 92:
               shift = 122;
               break;
            case 93:
               shift = 155;
               break;
            case 94:
               shift = 67;
               break;
            case 95:
               shift = 104;
               break;
            case 96:
               shift = 1;
               break;
            case 97:
               shift = 6;
               break;
            case 98:
               shift = 17;
               break;
            case 99:
               shift = 71;
               break;
            case 100:
               shift = 204;
               break;
            case 101:
               shift = 160;
               break;
            case 102:
               shift = 9;
               break;
            case 103:
               shift = 69;
               break;
            case 104:
               shift = 62;
               break;
            case 105:
               shift = 105;
               break;
            case 106:
               shift = 23;
               break;
            case 107:
               shift = 197;
               break;
            case 108:
               shift = 74;
               break;
            case 109:
               shift = 4;
               break;
            case 110:
               shift = 29;
               break;
            case 111:
               shift = 94;
               break;
            case 112:
               shift = 38;
               break;
            case 113:
               shift = 250;
               break;
            case 114:
               shift = 7;
               break;
            case 115:
               shift = 31;
               break;
            case 116:
               shift = 229;
               break;
            case 117:
               shift = 79;
               break;
            case 118:
               shift = 223;
               break;
            case 119:
               shift = 194;
               break;
            case 120:
               shift = 72;
               break;
            case 121:
               shift = 115;
               break;
            case 122:
               shift = 179;
               break;
            case 123:
               shift = 28;
               break;
            case 124:
               shift = 102;
               break;
            case 125:
               shift = 54;
               break;
            case 126:
               shift = 159;
               break;
            case 127:
               shift = 86;
               break;
            case 128:
               shift = 12;
               break;
            case 129:
               shift = 241;
               break;
            case 130:
               shift = 205;
               break;
            case 131:
               shift = 109;
               break;
            case 132:
               shift = 211;
               break;
            case 133:
               shift = 32;
               break;
            case 134:
               shift = 189;
               break;
            case 135:
               shift = 233;
               break;
            case 136:
               shift = 217;
               break;
            case 137:
               shift = 145;
               break;
            case 138:
               shift = 55;
               break;
            case 139:
               shift = 169;
               break;
            case 140:
               shift = 165;
               break;
            case 141:
               shift = 144;
               break;
            case 142:
               shift = 19;
               break;
            case 143:
               shift = 238;
               break;
            case 144:
               shift = 87;
               break;
            case 145:
               shift = 43;
               break;
            case 146:
               shift = 253;
               break;
            case 147:
               shift = 226;
               break;
            case 148:
               shift = 146;
               break;
            case 149:
               shift = 95;
               break;
            case 150:
               shift = 16;
               break;
            case 151:
               shift = 202;
               break;
            case 152:
               shift = 131;
               break;
            case 153:
               shift = 118;
               break;
            case 154:
               shift = 128;
               break;
            case 155:
               shift = 49;
               break;
            case 156:
               shift = 198;
               break;
            case 157:
               shift = 252;
               break;
            case 158:
               shift = 222;
               break;
            case 159:
               shift = 100;
               break;
            case 160:
               shift = 0;
               break;
            case 161:
               shift = 219;
               break;
            case 162:
               shift = 51;
               break;
            case 163:
               shift = 119;
               break;
            case 164:
               shift = 208;
               break;
            case 165:
               shift = 235;
               break;
            case 166:
               shift = 88;
               break;
            case 167:
               shift = 171;
               break;
            case 168:
               shift = 245;
               break;
            case 169:
               shift = 111;
               break;
            case 170:
               shift = 161;
               break;
            case 171:
               shift = 127;
               break;
            case 172:
               shift = 148;
               break;
            case 173:
               shift = 168;
               break;
            case 174:
               shift = 186;
               break;
            case 175:
               shift = 40;
               break;
            case 176:
               shift = 130;
               break;
            case 177:
               shift = 175;
               break;
            case 178:
               shift = 149;
               break;
            case 179:
               shift = 77;
               break;
            case 180:
               shift = 36;
               break;
            case 181:
               shift = 157;
               break;
            case 182:
               shift = 221;
               break;
            case 183:
               shift = 96;
               break;
            case 184:
               shift = 156;
               break;
            case 185:
               shift = 64;
               break;
            case 186:
               shift = 117;
               break;
            case 187:
               shift = 34;
               break;
            case 188:
               shift = 237;
               break;
            case 189:
               shift = 201;
               break;
            case 190:
               shift = 25;
               break;
            case 191:
               shift = 136;
               break;
            case 192:
               shift = 164;
               break;
            case 193:
               shift = 22;
               break;
            case 194:
               shift = 133;
               break;
            case 195:
               shift = 103;
               break;
            case 196:
               shift = 199;
               break;
            case 197:
               shift = 5;
               break;
            case 198:
               shift = 158;
               break;
            case 199:
               shift = 246;
               break;
            case 200:
               shift = 224;
               break;
            case 201:
               shift = 98;
               break;
            case 202:
               shift = 123;
               break;
            case 203:
               shift = 76;
               break;
            case 204:
               shift = 107;
               break;
            case 205:
               shift = 15;
               break;
            case 206:
               shift = 129;
               break;
            case 207:
               shift = 172;
               break;
            case 208:
               shift = 177;
               break;
            case 209:
               shift = 73;
               break;
            case 210:
               shift = 191;
               break;
            case 211:
               shift = 183;
               break;
            case 212:
               shift = 190;
               break;
            case 213:
               shift = 213;
               break;
            case 214:
               shift = 141;
               break;
            case 215:
               shift = 230;
               break;
            case 216:
               shift = 239;
               break;
            case 217:
               shift = 181;
               break;
            case 218:
               shift = 27;
               break;
            case 219:
               shift = 125;
               break;
            case 220:
               shift = 83;
               break;
            case 221:
               shift = 180;
               break;
            case 222:
               shift = 68;
               break;
            case 223:
               shift = 254;
               break;
            case 224:
               shift = 75;
               break;
            case 225:
               shift = 10;
               break;
            case 226:
               shift = 110;
               break;
            case 227:
               shift = 218;
               break;
            case 228:
               shift = 243;
               break;
            case 229:
               shift = 18;
               break;
            case 230:
               shift = 228;
               break;
            case 231:
               shift = 249;
               break;
            case 232:
               shift = 195;
               break;
            case 233:
               shift = 13;
               break;
            case 234:
               shift = 33;
               break;
            case 235:
               shift = 150;
               break;
            case 236:
               shift = 35;
               break;
            case 237:
               shift = 63;
               break;
            case 238:
               shift = 2;
               break;
            case 239:
               shift = 120;
               break;
            case 240:
               shift = 121;
               break;
            case 241:
               shift = 166;
               break;
            case 242:
               shift = 14;
               break;
            case 243:
               shift = 70;
               break;
            case 244:
               shift = 26;
               break;
            case 245:
               shift = 210;
               break;
            case 246:
               shift = 39;
               break;
            case 247:
               shift = 214;
               break;
            case 248:
               shift = 53;
               break;
            case 249:
               shift = 24;
               break;
            case 250:
               shift = 44;
               break;
            case 251:
               shift = 85;
               break;
            case 252:
               shift = 192;
               break;
            case 253:
               shift = 184;
               break;
            case 254:
               shift = 80;
               break;
            default:
               shift = 134;
               break;
         }
         int base = shift;
         int mixed;
         int evenKey = ((mixed = seed ^ key) & 0xff) - base;
         if (evenKey < 0) {
            evenKey += 256;
         }
         int oddKey = ((mixed & 0xffff) >>> 8) - base;
         if (oddKey < 0) {
            oddKey += 256;
         }
         for (int i = 0; i < chars.length; i++) {
            int parity = i % 2;
            int at = i;
            char c = chars[at];
            if (parity == 0) {
               chars[at] = (char) (c ^ evenKey);
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
            } else {
               chars[at] = (char) (c ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
            }
         }
         decryptedStrings[slot] = new String(chars).intern();
      }
      return decryptedStrings[slot];
   }

   // Decodes a number of the table on first use and caches it.
   private static int decryptInt(int value, long key) {
      int index = value ^ (int) (key & 0x7fffL) ^ 0x43fe;
      if (decryptedInts[index] == null) {
         decryptedInts[index] = (int) (encryptedInts[index] ^ key);
      }
      return decryptedInts[index];
   }

   // Maps a key pair to a slot of the link table and decodes its name once.
   private static int resolveLinkIndex(long id, long key) {
      long mixed = id ^ (key << 48 | key);
      int index = (int) (mixed >>> 46);
      if (linkNames[index] != null) {
         return index;
      }
      Object target = linkTargets[index];
      if (!(target instanceof String)) {
         return index;
      }
      int rotation;
      switch ((int) (mixed >>> 42 & 0x3fL)) {
         case 0:
            rotation = 18;
            break;
         case 1:
            rotation = 1;
            break;
         case 2:
            rotation = 48;
            break;
         case 3:
            rotation = 8;
            break;
         case 4:
            rotation = 50;
            break;
         case 5:
            rotation = 37;
            break;
         case 6:
            rotation = 42;
            break;
         case 7:
            rotation = 11;
            break;
         case 8:
            rotation = 55;
            break;
         case 9:
            rotation = 29;
            break;
         case 10:
            rotation = 38;
            break;
         case 11:
            rotation = 14;
            break;
         case 12:
            rotation = 45;
            break;
         case 13:
            rotation = 36;
            break;
         case 14:
            rotation = 51;
            break;
         case 15:
            rotation = 21;
            break;
         case 16:
            rotation = 25;
            break;
         case 17:
            rotation = 59;
            break;
         case 18:
            rotation = 20;
            break;
         case 19:
            rotation = 19;
            break;
         case 20:
            rotation = 9;
            break;
         case 21:
            rotation = 30;
            break;
         case 22:
            rotation = 22;
            break;
         case 23:
            rotation = 57;
            break;
         case 24:
            rotation = 58;
            break;
         case 25:
            rotation = 56;
            break;
         case 26:
            rotation = 17;
            break;
         case 27:
            rotation = 32;
            break;
         case 28:
            rotation = 35;
            break;
         case 29:
            rotation = 39;
            break;
         case 30:
            rotation = 24;
            break;
         case 31:
            rotation = 4;
            break;
         case 32:
            rotation = 49;
            break;
         case 33:
            rotation = 62;
            break;
         case 34:
            rotation = 2;
            break;
         case 35:
            rotation = 16;
            break;
         case 36:
            rotation = 52;
            break;
         case 37:
            rotation = 3;
            break;
         case 38:
            rotation = 44;
            break;
         case 39:
            rotation = 33;
            break;
         case 40:
            rotation = 60;
            break;
         case 41:
            rotation = 0;
            break;
         case 42:
            rotation = 54;
            break;
         case 43:
            rotation = 13;
            break;
         case 44:
            rotation = 26;
            break;
         case 45:
            rotation = 31;
            break;
         case 46:
            rotation = 23;
            break;
         case 47:
            rotation = 6;
            break;
         case 48:
            rotation = 61;
            break;
         case 49:
            rotation = 34;
            break;
         case 50:
            rotation = 5;
            break;
         case 51:
            rotation = 7;
            break;
         case 52:
            rotation = 10;
            break;
         case 53:
            rotation = 15;
            break;
         case 54:
            rotation = 27;
            break;
         case 55:
            rotation = 41;
            break;
         case 56:
            rotation = 40;
            break;
         case 57:
            rotation = 53;
            break;
         case 58:
            rotation = 28;
            break;
         case 59:
            rotation = 63;
            break;
         case 60:
            rotation = 12;
            break;
         case 61:
            rotation = 43;
            break;
         case 62:
            rotation = 46;
            break;
         default:
            rotation = 47;
            break;
      }
      int base = rotation;
      int[] keys = new int[6];
      for (int i = 0; i < 6; i++) {
         int value = (int) (mixed >>> 7 * (5 - i) & 0x7fL) - base;
         if (value < 0) {
            value += 128;
         }
         keys[i] = value;
      }
      char[] chars = ((String) target).toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int xorKey = keys[i % keys.length];
         if (xorKey == 0) {
            break;
         }
         chars[i] ^= xorKey;
      }
      linkNames[index] = new String(chars);
      return index;
   }

   private static void initLinkTable() {
      linkTargets[0] = "";
      linkTargets[1] = Integer.TYPE;
      linkNames[1] = "java/lang/Integer";
      linkTargets[2] = "";
      linkTargets[3] = "";
      linkTargets[4] = "";
      linkTargets[5] = "";
   }

   private static Class resolveClass(long id, long key) {
      int index = resolveLinkIndex(id, key);
      Object target = linkTargets[index];
      Class type;
      try {
         if (target instanceof String) {
            type = Class.forName(linkNames[index]);
            linkTargets[index] = type;
            return type;
         }
      } catch (Exception exception) {
         throw new RuntimeException(exception.toString());
      }
      type = (Class) target;
      return type;
   }

   private static Field findDeclaredField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }
      return null;
   }

   private static Field findFieldInInterfaces(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if (field != null) {
         return field;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Field found = findFieldInInterfaces(interfaces[i], name, type);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   private static Field resolveField(long id, long key) {
      int index = resolveLinkIndex(id, key);
      Object target = linkTargets[index];
      if (target instanceof String) {
         String spec = linkNames[index];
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
               linkTargets[index] = field;
               return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Field found = findFieldInInterfaces(interfaces[i], name, type);
                  if (found != null) {
                     linkTargets[index] = found;
                     return found;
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
               current = resolveClass(230454658662167L, 0L);
            }
         }
      }
      return (Field) target;
   }

   private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount,
         Class[] parameterTypes) {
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

   private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int parameterCount,
         Class[] parameterTypes) {
      Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
      if (method != null) {
         return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
         for (int i = 0; i < interfaces.length; i++) {
            Method found = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount, parameterTypes);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   private static Method resolveMethod(long id, long key) {
      int index = resolveLinkIndex(id, key);
      Object target = linkTargets[index];
      if (target instanceof String) {
         String spec = linkNames[index];
         int separator = spec.indexOf(8);
         Class owner = resolveClass(Long.parseLong(spec.substring(0, separator), 36), 0L);
         separator++;
         int nameEnd = spec.indexOf(8, separator);
         String name = spec.substring(separator, nameEnd);
         int typeCount = -1;
         int cursor = nameEnd;
         do {
            typeCount++;
            cursor++;
         } while ((cursor = spec.indexOf(8, cursor)) > -1);
         int parameterCount;
         Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
         // The last listed type is the return type.
         Class returnType = null;
         int start = nameEnd + 1;
         for (int i = 0; i < typeCount; i++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36), 0L);
            if (i < parameterCount) {
               parameterTypes[i] = returnType;
            }
            start = end + 1;
         }
         Class current = owner;
         while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
            if (method != null) {
               linkTargets[index] = method;
               return method;
            }
            if (current.getName().equals("java.lang.Object")) {
               break;
            }
            if ((current = current.getSuperclass()) == null) {
               resolveClass(230454658662167L, 0L);
               break;
            }
         }
         Class searched = owner;
         while (true) {
            Class[] interfaces;
            if ((interfaces = searched.getInterfaces()) != null) {
               for (int i = 0; i < interfaces.length; i++) {
                  Method method = findMethodInInterfaces(interfaces[i], name, returnType, parameterCount,
                        parameterTypes);
                  if (method != null) {
                     linkTargets[index] = method;
                     return method;
                  }
               }
            }
            if (searched.getName().equals("java.lang.Object")) {
               break;
            }
            if ((searched = searched.getSuperclass()) == null) {
               searched = resolveClass(230454658662167L, 0L);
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
      return (Method) target;
   }

   // The first character of the site name selects the kind of member access.
   private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
         MethodType type, long id, long key) {
      char kind = name.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (kind != 'n' && kind != 'v' && kind != 'W' && kind != 195) {
            method = resolveMethod(id, key);
            Class declaringClass = method.getDeclaringClass();
            String memberName = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (kind == 233) {
               handle = lookup.findVirtual(declaringClass, memberName, methodType);
            } else if (kind == 193) {
               handle = lookup.findStatic(declaringClass, memberName, methodType);
            } else {
               handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
            }
         } else {
            field = resolveField(id, key);
            Class declaringClass = field.getDeclaringClass();
            String memberName = field.getName();
            Class fieldType = field.getType();
            if (kind == 'n') {
               handle = lookup.findGetter(declaringClass, memberName, fieldType);
            } else if (kind == 'v') {
               handle = lookup.findSetter(declaringClass, memberName, fieldType);
            } else if (kind == 'W') {
               handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
            } else {
               handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
            }
         }

         return MethodHandles.dropArguments(handle, type.parameterCount() - 2, long.class, long.class);
      } catch (Exception exception) {
         StringBuilder builder = new StringBuilder();
         builder.append(exception.getClass().getName()).append("")
               .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
               .append("").append(exception.toString());
         throw new RuntimeException(builder.toString());
      }
   }

   private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
         MethodType type, Object[] arguments) throws Throwable {
      int keyIndex = arguments.length - 2;
      long id = (Long) arguments[keyIndex++];
      long key = (Long) arguments[keyIndex];
      MethodHandle handle = createHandle(lookup, site, name, type, id, key);
      MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
      site.setTarget(target);
      return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.insertArguments(
               invokerHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception exception) {
         StringBuilder builder = new StringBuilder();
         builder.append("").append("").append(name).append("").append(type.toString());
         throw new RuntimeException(builder.toString(), exception);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static int fetchFlag(long id, long key) {
      CallSiteBootstrap2.LinkageCell linked = CallSiteBootstrap2.LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteBootstrap2.LinkageCell.keep(
               0, CallSiteBootstrap2.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongLongType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteBootstrap2.LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteBootstrap2.LinkageCell linked = CallSiteBootstrap2.LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteBootstrap2.LinkageCell.keep(
               1,
               MethodHandles.lookup().findStatic(CallSiteBootstrap2.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(1, null, CallSiteBootstrap2.LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType intLongLongType() {
      Class<?>[] parameters = new Class[]{long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static int fetchCounter(long id, long key) {
      CallSiteBootstrap2.LinkageCell linked = CallSiteBootstrap2.LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteBootstrap2.LinkageCell.keep(
               2, CallSiteBootstrap2.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongLongType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteBootstrap2.LinkageCell.pass(thrown);
      }
   }

   private static void storeCounter(int value, long id, long key) {
      CallSiteBootstrap2.LinkageCell linked = CallSiteBootstrap2.LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteBootstrap2.LinkageCell.keep(
               3, CallSiteBootstrap2.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidIntLongLongType()), null
            );
         } catch (LinkageError error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(3, null, error);
         }
      }

      try {
         ((CallSite) linked.get()).getTarget().invokeExact(value, id, key);
      } catch (Throwable thrown) {
         throw CallSiteBootstrap2.LinkageCell.pass(thrown);
      }
   }

   private static MethodType voidIntLongLongType() {
      Class<?>[] parameters = new Class[]{int.class, long.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle invokerHandle() {
      CallSiteBootstrap2.LinkageCell linked = CallSiteBootstrap2.LinkageCell.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteBootstrap2.LinkageCell.keep(
               4,
               MethodHandles.lookup().findStatic(CallSiteBootstrap2.class, "", invokerType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(4, null, CallSiteBootstrap2.LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteBootstrap2.LinkageCell.keep(4, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType invokerType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class LinkageCell {
      static final AtomicReferenceArray<CallSiteBootstrap2.LinkageCell> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteBootstrap2.LinkageCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteBootstrap2.LinkageCell(value, error));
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
            } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError cause) {
            return cause;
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
