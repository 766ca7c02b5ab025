package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class StringConstants2 {
   private static final String constantText;

   static {
      char[] constantData = "".toCharArray();

      // XOR-decodes the embedded text with a repeating seven-value key
      for (int i = 0; i < constantData.length; i++) {
         int key;
         switch (i % 7) {
            case 0:
               key = 3;
               break;
            case 1:
               key = 103;
               break;
            case 2:
               key = 75;
               break;
            case 3:
               key = 112;
               break;
            case 4:
               key = 115;
               break;
            case 5:
               key = 102;
               break;
            default:
               key = 82;
         }

         constantData[i] = (char)(constantData[i] ^ key);
      }

      constantText = new String(constantData).intern();
   }

   public static String getConstantText(long key) {
      return constantText;
   }
}
