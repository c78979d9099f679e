package unnamed;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bit set that keeps bits with index values below 64 in a long and chains higher bits to another
 * instance. The same holder also reads header lines from a line source.
 */
public final class LongBitSet {
   public final int kind;
   public long bits;
   public Object overflow;


   /**
    * kind 2: overflow holds the message and bits holds the cause value.
    */
   public LongBitSet(String message, long cause) {
      kind = 2;
      overflow = message;
      bits = cause;
   }

}
