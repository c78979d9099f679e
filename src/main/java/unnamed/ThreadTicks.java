package unnamed;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/** A thread's name and its CPU ticks, as HiddenSettings.parseStat reads them. */
public final class ThreadTicks {
   public final int kind;
   public long ticks;
   public Object name;


   public ThreadTicks(String name, long count) {
      kind = 2;
      this.name = name;
      ticks = count;
   }

}
