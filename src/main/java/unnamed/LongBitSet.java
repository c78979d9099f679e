package unnamed;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * A name and a count: HiddenSettings.parseStat gives a thread's name in overflow and its CPU ticks
 * in bits.
 */
public final class LongBitSet {
   public final int kind;
   public long bits;
   public Object overflow;


   /**
    * kind 2: overflow holds the name and bits holds the count.
    */
   public LongBitSet(String name, long count) {
      kind = 2;
      overflow = name;
      bits = count;
   }

}
