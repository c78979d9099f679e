package unnamed;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * HPACK header block encoder. The dynamic table fills the array from its end: the newest entry
 * sits at headIndex+1, the oldest at table.length-1, and headIndex is the next free slot.
 */
public final class HpackEncoder {
    public final Buffer sink;
    /**
     * Integer.MAX_VALUE means no smaller table size is waiting to be announced.
     */
    public int maxTableSize;
    public boolean sizeUpdatePending;
    public int capacity;
    public HeaderEntry[] table;
    public int headIndex;
    public int entryCount;
    public int tableSize;

    public HpackEncoder(Buffer sink) {
        this.sink = sink;
        this.maxTableSize = Integer.MAX_VALUE;
        // 4096 bytes is the HPACK default table size.
        this.capacity = 4096;
        this.table = new HeaderEntry[8];
        this.headIndex = 7;
    }

    public final void evict(int bytesToRecover) {
        int entriesToEvict = 0;
        if (bytesToRecover > 0) {
            // Evicts from the oldest end until enough bytes are freed; zero or negative needs
            // nothing.
            for(int j = this.table.length - 1; j >= this.headIndex && bytesToRecover > 0; --j) {
                HeaderEntry entry = this.table[j];
                bytesToRecover -= entry.size;
                this.tableSize -= entry.size;
                --this.entryCount;
                ++entriesToEvict;
            }

            // entryCount is already the survivor count. Survivors shift toward the end by the
            // evicted count, and the gap is nulled.
            System.arraycopy(this.table, this.headIndex + 1, this.table, this.headIndex + 1 + entriesToEvict, this.entryCount);
            Arrays.fill(this.table, this.headIndex + 1, this.headIndex + 1 + entriesToEvict, (Object)null);
            this.headIndex += entriesToEvict;
        }
    }

    public final void insert(HeaderEntry entry) {
        int delta = entry.size;
        // An entry larger than the whole table empties it and is not stored.
        if (delta > this.capacity) {
            ArrayCopies.fill(this.table, 0, this.table.length);
            this.headIndex = this.table.length - 1;
            this.entryCount = 0;
            this.tableSize = 0;
        } else {
            // Frees just enough so that tableSize plus the new entry stays within capacity.
            int bytesToEvict = this.tableSize + delta - this.capacity;
            this.evict(bytesToEvict);
            // When the array is full, the old contents move to the upper half of one twice as
            // large. For example, 8 slots become 16, with entries at 8-15 and headIndex 7.
            if (this.entryCount + 1 > this.table.length) {
                HeaderEntry[] larger = new HeaderEntry[this.table.length * 2];
                System.arraycopy(this.table, 0, larger, this.table.length, this.table.length);
                this.headIndex = this.table.length - 1;
                this.table = larger;
            }

            this.table[this.headIndex--] = entry;
            ++this.entryCount;
            this.tableSize += delta;
        }

    }

    public final void writeStringLiteral(TrieEntry data) throws EOFException {
        int[] codes = HuffmanTable.CODES;
        int dataLength = data.size();
        long bitBuffer = 0L;
        int pos = 0;
        long huffBits = 0L;

        for(int i = 0; i < dataLength; ++i) {
            byte b = data.byteAt(i);
            byte[] byteTable = Util.TABLE;
            // This first pass only sums the Huffman code lengths in bits.
            huffBits += (long) HuffmanTable.LENGTHS[b & 255];
        }

        // huffBits + 7 >> 3 rounds bits up to bytes, so 20 bits need 3.
        int length = data.size();
        Buffer target = this.sink;
        // Huffman-encode only when it is shorter than the raw bytes.
        if ((int) (huffBits + 7L >> 3) < length) {
            Buffer out = new Buffer();
            int[] huffmanCodes = HuffmanTable.CODES;
            int symbolCount = data.size();
            int bitCount = 0;

            for(; pos < symbolCount; ++pos) {
                byte b = data.byteAt(pos);
                byte[] byteTable = Util.TABLE;
                int symbol = b & 255;
                int code = HuffmanTable.CODES[symbol];
                byte codeLength = HuffmanTable.LENGTHS[symbol];
                bitBuffer = bitBuffer << codeLength | code;
                bitCount += codeLength;

                while(bitCount >= 8) {
                    bitCount -= 8;
                    out.writeByte((int) (bitBuffer >> bitCount));
                }
            }

            if (bitCount > 0) {
                // The last partial byte is padded with one bits, so 3 bits used leave 5 ones.
                out.writeByte((int) (bitBuffer << 8 - bitCount | 255L >>> bitCount));
            }

            TrieEntry compressed = out.readByteString(out.size);
            // High bit 128 marks the length as Huffman-coded, and the length uses a 7-bit prefix.
            this.writeInteger(compressed.size(), 127, 128);
            compressed.writeTo(target, compressed.size());
            return;
        }

        this.writeInteger(data.size(), 127, 0);
        data.writeTo(target, data.size());
    }

    public final void writeHeaders(ArrayList headers) throws EOFException {
        // A pending size change emits the smallest size seen (if below capacity), then the final
        // capacity. Each is written as a 001 prefix with a 5-bit integer.
        if (this.sizeUpdatePending) {
            if (this.maxTableSize < this.capacity) {
                this.writeInteger(this.maxTableSize, 31, 32);
            }

            this.sizeUpdatePending = false;
            this.maxTableSize = Integer.MAX_VALUE;
            this.writeInteger(this.capacity, 31, 32);
        }

        int headerCount = headers.size();

        for(int q = 0; q < headerCount; ++q) {
            HeaderEntry header = (HeaderEntry)headers.get(q);
            // Names are matched and written in lower case.
            TrieEntry name = header.name.toAsciiLowercase();
            TrieEntry value = header.value;
            Integer staticIndex = (Integer)StaticTable.indexByName.get(name);
            int headerIndex;
            int headerNameIndex;
            if (staticIndex != null) {
                int staticPosition = staticIndex;
                // Static positions are 0-based, while HPACK indexes are 1-based.
                headerIndex = staticPosition + 1;
                // Indexes 2 to 7 hold names that have two static entries differing by value. Only
                // there is a full name-and-value match checked, against this entry and the next.
                if (2 <= headerIndex && headerIndex < 8) {
                    HeaderEntry[] entries = StaticTable.entries;
                    if (AppUtils.equal(entries[staticPosition].value, value)) {
                        headerNameIndex = headerIndex;
                    } else if (AppUtils.equal(entries[headerIndex].value, value)) {
                        headerNameIndex = headerIndex;
                        headerIndex = staticPosition + 2;
                    } else {
                        headerNameIndex = headerIndex;
                        headerIndex = -1;
                    }
                } else {
                    headerNameIndex = headerIndex;
                    headerIndex = -1;
                }
            } else {
                headerNameIndex = -1;
                headerIndex = -1;
            }

            if (headerIndex == -1) {
                for(int index = this.headIndex + 1; index < this.table.length; ++index) {
                    HeaderEntry dynamicEntry = this.table[index];
                    if (AppUtils.equal(dynamicEntry.name, name)) {
                        if (AppUtils.equal(this.table[index].value, value)) {
                            // Dynamic indexes follow the static table, so the newest entry is the
                            // static length plus 1.
                            headerIndex = StaticTable.entries.length + (index - this.headIndex);
                            break;
                        }

                        if (headerNameIndex == -1) {
                            headerNameIndex = index - this.headIndex + StaticTable.entries.length;
                        }
                    }
                }
            }

            if (headerIndex != -1) {
                // A fully indexed field is written as a 1 bit then a 7-bit index.
                this.writeInteger(headerIndex, 127, 128);
            } else if (headerNameIndex == -1) {
                // 0x40 marks a literal with incremental indexing and a new name.
                this.sink.writeByte(64);
                this.writeStringLiteral(name);
                this.writeStringLiteral(value);
                this.insert(header);
            } else {
                TrieEntry prefix = HeaderEntry.COOKIE_PREFIX;
                // Names starting with COOKIE_PREFIX, other than COOKIE itself, are written without
                // indexing (4-bit prefix) and never enter the table.
                if (name.rangeEquals(prefix, prefix.size()) && !AppUtils.equal(HeaderEntry.COOKIE, name)) {
                    this.writeInteger(headerNameIndex, 15, 0);
                    this.writeStringLiteral(value);
                } else {
                    // Literal with incremental indexing and an indexed name: 01 then a 6-bit
                    // index.
                    this.writeInteger(headerNameIndex, 63, 64);
                    this.writeStringLiteral(value);
                    this.insert(header);
                }
            }
        }

    }

    /**
     * Encodes an HPACK integer: 1337 with mask 31 writes 31, 154, 10. A value equal to the mask
     * takes the long form with a final 0.
     */
    public final void writeInteger(int value, int prefixMask, int bits) {
        if (value < prefixMask) {
            this.sink.writeByte(value | bits);
        } else {
            this.sink.writeByte(bits | prefixMask);
            value -= prefixMask;

            while(value >= 128) {
                this.sink.writeByte(128 | value & 127);
                value >>>= 7;
            }

            this.sink.writeByte(value);
        }

    }
}
