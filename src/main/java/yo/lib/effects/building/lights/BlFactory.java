/*
 * Picks window colours for building lights from fixed palettes, each index drawn uniformly.
 */
package yo.lib.effects.building.lights;

import rs.lib.color.ColorUtil;

public class BlFactory {
   public static final int[] LIVING_ROOM_COLORS = new int[]{16179407, 15982522, 15196889, 16169829, 15525080, 10605269, 12894416, 16244394, 15917265, 16764062, 15900553, 15445889, 15373426, 16111837, 13816285, 12966617, 16703964, 15854038, 16769996, 16766861, 16773294, 16768656, 16772221, 16439411, 16707757, 16768153, 14019516, 13954269, 9029085, 9821916, 16764822, 16764326};
   public static final int[] BUSINESS_ROOM_COLORS = new int[]{15398088, 15660025, 14276327, 15659517, 15130607, 10941416, 15659486, 12316393, 14479089, 15396548, 14545637, 12515071, 11334643, 14153449, 13562323, 15463916, 13956853, 15660763, 13956344, 14873588, 15660540, 14546687, 15136511, 13030897, 6406384, 13559282, 15462133, 14087931, 13367039, 15263230, 11923196, 13498111};
   public static final int[] DUTY_ROOM_COLORS = new int[]{9029085, 0};

   public static int randomiseBusinessWindowColor() {
      int index = (int)Math.floor(Math.random() * BUSINESS_ROOM_COLORS.length);
      int color = BUSINESS_ROOM_COLORS[index];
      // A random palette entry is adjusted by applyBrightness2 with a random amount in [-0.5, 0).
      return ColorUtil.applyBrightness2(color, (float)(-0.5D + 0.5D * Math.random()));
   }

   public static int randomiseLivingWindowColor() {
      return randomiseLivingWindowColor(-1);
   }

   public static int randomiseLivingWindowColor(int color) {
      // -1 means pick a random entry; any other value passes through unchanged, so a caller can
      // force a colour.
      if(color == -1) {
         int index = (int)Math.floor(Math.random() * LIVING_ROOM_COLORS.length);
         color = LIVING_ROOM_COLORS[index];
      }

      return color;
   }

   public static int randomiseDistantWindowColor() {
      // Same palette as living rooms but with no option to pass a fixed colour.
      int index = (int)Math.floor(Math.random() * LIVING_ROOM_COLORS.length);
      return LIVING_ROOM_COLORS[index];
   }

   public static int randomiseDutyWindowColor() {
      return randomiseDutyWindowColor(-1);
   }

   public static int randomiseDutyWindowColor(int color) {
      // -1 falls back to the first duty colour; the other entry is never chosen here.
      return color == -1?DUTY_ROOM_COLORS[0]:color;
   }
}
