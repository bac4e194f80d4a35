/**
 * Constant lookup tables with no behaviour; interface fields are implicitly public static final,
 * so every implementing class reads the same arrays by simple name, although the array contents
 * can still be changed. friendSlots and textRanges both have 13 entries, with -1 or a -1 pair at
 * index 9. scoreTiers holds five rows of three rising thresholds, and difficultyTable holds five
 * rows of four values.
 */
public interface LevelTables
{
   public final int[] townHallImages = new int[] { 21, 21, 21, 22, 22, 23, 23, 24 };
   public final int[] taskLocations = new int[] { 6, 3, 4, 5, 12, 7, 2, 8, 13, 9 };
   public final int[] friendSlots = new int[] { -1, 1, 3, 5, 2, 4, 6, 8, 10, -1, 7, 0, 9 };
   public final int[][] textRanges = new int[][] { { 228, 242 }, { 243, 259 }, { 260, 286 },
         { 287, 320 }, { 321, 341 }, { 342, 373 }, { 374, 396 }, { 397, 406 }, { 407, 416 },
         { -1, -1 }, { 417, 418 }, { 419, 440 }, { 441, 447 } };
   public final int[][] scoreTiers = new int[][] { { 2000, 4500, 7000 }, { 1500, 3000, 5000 },
         { 2000, 4000, 6000 }, { 2250, 3500, 4000 }, { 100, 500, 750 } };
   public final int[] lanePositions = new int[] { 72, 23, 38, 23, 38, 49, 72, 49 };
   public final int[][] difficultyTable = new int[][] { { 10, 5, 800, 2 }, { 15, 10, 850, 3 },
         { 20, 15, 900, 3 }, { 25, 20, 950, 4 }, { 25, 22, 1000, 4 } };
   public final int[] itemSlots = new int[] { -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
         16, 17, 18, -1, -1, -1, 22, 9 };
}
