/*
 * Holds one list update: a type (add, remove, update or move) and two positions. Equality and
 * hashing treat a move by one position the same in either direction, and toString prints a short
 * tag.
 */
package unnamed;

public final class UpdateOp {

  private static final int ADD = 1;
  private static final int REMOVE = 2;
  private static final int UPDATE = 4;
  private static final int MOVE = 8;

  public int opType;
  public int positionStart;
  public int positionEnd;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UpdateOp)) {
      return false;
    }
    UpdateOp other = (UpdateOp) o;
    if (opType != other.opType) {
      return false;
    }
    // For example, a move 3→4 equals a move 4→3. A move 3→5 equals only another 3→5.
    if (opType == MOVE && Math.abs(positionEnd - positionStart) == 1) {
      // A move by one position equals the same move with start and end swapped.
      if (positionEnd == other.positionStart && positionStart == other.positionEnd) {
        return true;
      }
    }
    if (positionEnd != other.positionEnd) {
      return false;
    }
    return positionStart == other.positionStart;
  }

  @Override
  public int hashCode() {
    // Order-free in start and end, as equals is for one-step moves.
    int result = opType;
    // A move 3→4 and a move 4→3 both hash as type 8 with 3 then 4, matching the equality rule.
    result = 31 * result + Math.min(positionStart, positionEnd);
    result = 31 * result + Math.max(positionStart, positionEnd);
    return result;
  }

  @Override
  public String toString() {
    // Unknown types print as "??"; the identity hash tells instances apart in logs.
    return Integer.toHexString(System.identityHashCode(this))
        + "["
        + (opType == ADD
            ? "add"
            : opType == REMOVE ? "rm" : opType == UPDATE ? "up" : opType == MOVE ? "mv" : "??")
        + ",s:"
        + positionStart
        + "c:"
        + positionEnd
        + ",p:null]";
  }
}
