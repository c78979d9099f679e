/*
 * Either a node with an empty 256-entry sub-table, or a leaf whose bit count is nBits & 7, with 0
 * meaning 8.
 */
package unnamed;

public final class HuffmanCode {
  public final int value;
  public final int bits;
  public final HuffmanCode[] subTable;

  public HuffmanCode() {
    this.value = 0;
    this.bits = 0;
    this.subTable = new HuffmanCode[256];
  }

  public HuffmanCode(int value, int nBits) {
    this.subTable = null;
    this.value = value;
    nBits &= 7;
    this.bits = nBits == 0 ? 8 : nBits;
  }
}
