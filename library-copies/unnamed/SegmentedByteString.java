/*
 * Byte string whose bytes are spread over several arrays and located through a directory instead
 * of one contiguous array. Apart from size, each operation walks the segments in order, mapping a
 * logical position to an array and index; the walks start from AppUtils.segmentIndex. utf8,
 * internalArray, toAsciiLowercase and toString first flatten the bytes with toByteArray into a
 * plain TrieEntry, while write hands segment ranges to a Buffer.
 */
package unnamed;

public final class SegmentedByteString extends TrieEntry {
    public final transient byte[][] segments;

    // Cumulative end offsets of the segments, followed by each segment's start position in its array.
    public final transient int[] directory;

    /**
     * Both arrays are stored as given. Example: two segments, the first giving 4 bytes from index
     * 2 of its array and the second 3 bytes from index 0, have directory {4, 7, 2, 0}, so size()
     * is 7.
     */
    public SegmentedByteString(byte[][] segments, int[] directory) {
        // The parent gets the empty entry's data; the methods overridden here read segments and
        // directory instead.
        super(TrieEntry.EMPTY.data);
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final int size() {
        return directory[segments.length - 1];
    }

    @Override
    public final String utf8() {
        return new TrieEntry(toByteArray()).utf8();
    }

    @Override
    public final byte[] internalArray() {
        return toByteArray();
    }

    @Override
    public final byte getByte(int pos) {
        NetworkUtils.checkOffsetAndCount(directory[segments.length - 1], pos, 1L);
        int segment = AppUtils.segmentIndex(this, pos);
        // Subtracting the segment's logical start and adding its array start maps pos into the
        // array; in the example, pos 5 in segment 1 has logical start 4 and array start 0, so it
        // reads segments[1][1].
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segments.length + segment];
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    @Override
    public final boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (other == null) throw new NullPointerException();

        // Out-of-range arguments give false rather than an exception.
        if (offset < 0
                || offset > size() - byteCount
                || otherOffset < 0
                || otherOffset > other.length - byteCount) {
            return false;
        }

        int end = offset + byteCount;
        for (int s = AppUtils.segmentIndex(this, offset), eof; offset < end; s++) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            int segmentPos = directory[segments.length + s];

            // Each pass compares up to the end of the current segment or of the range, whichever
            // comes first, then moves offset and otherOffset on by the same count; in the example,
            // offset 2 with 4 bytes compares two bytes in segment 0 and two in segment 1.
            eof = Math.min(end, segmentOffset + segmentSize);
            int count = eof - offset;
            byte[] segment = segments[s];
            int segmentStart = segmentPos + (offset - segmentOffset);
            for (int i = 0; i < count; i++) {
                if (segment[segmentStart + i] != other[otherOffset + i]) {
                    return false;
                }
            }
            otherOffset += count;
            offset = eof;
        }

        return true;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof TrieEntry) {
            TrieEntry s = (TrieEntry) o;
            // Equal sizes plus a full-length prefix check compare the content, so the split into
            // segments does not affect the result.
            return s.size() == size() && startsWith(s, size());
        }
        return false;
    }

    @Override
    public final boolean startsWith(TrieEntry prefix, int byteCount) {
        if (prefix == null) throw new NullPointerException();
        if (size() - byteCount < 0) return false;

        int selfAdvance = 0;
        int prefixAdvance = 0;

        for (int s = AppUtils.segmentIndex(this, 0), eof; selfAdvance < byteCount; s++) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            int segmentPos = directory[segments.length + s];

            eof = Math.min(byteCount, segmentOffset + segmentSize);
            int count = eof - selfAdvance;
            // Each segment's slice is checked through prefix.rangeEquals, so the prefix may be any
            // kind of TrieEntry.
            if (!prefix.rangeEquals(
                    prefixAdvance, segments[s], segmentPos + (selfAdvance - segmentOffset), count)) {
                return false;
            }
            prefixAdvance += count;
            selfAdvance = eof;
        }

        return true;
    }

    @Override
    public final TrieEntry toAsciiLowercase() {
        return new TrieEntry(toByteArray()).toAsciiLowercase();
    }

    @Override
    public final int hashCode() {
        int result = hash;
        // Zero means "not yet computed", so content whose hash is 0 is recomputed on every call.
        if (result != 0) return result;

        result = 1;
        int pos = 0;
        int segmentStart = 0;
        for (byte[] segment : segments) {
            int segmentPos = directory[segments.length + pos];
            int segmentEnd = directory[pos];
            int segmentLen = segmentEnd - segmentStart;
            for (int i = segmentPos; i < segmentPos + segmentLen; i++) {
                // Same formula as Arrays.hashCode over the flattened bytes (seed 1, multiplier
                // 31), so the value does not depend on how the bytes are split.
                result = 31 * result + segment[i];
            }
            segmentStart = segmentEnd;
            pos++;
        }
        hash = result;
        return result;
    }

    @Override
    public final void write(Buffer buffer, int byteCount) {
        int pos = 0;
        for (int s = AppUtils.segmentIndex(this, 0), eof; pos < byteCount; s++) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int segmentSize = directory[s] - segmentOffset;
            int segmentPos = directory[segments.length + s];

            eof = Math.min(byteCount, segmentOffset + segmentSize);
            int count = eof - pos;
            int start = segmentPos + (pos - segmentOffset);
            Segment source =
                    new Segment(segments[s], start, start + count, true);
            Segment head = buffer.head;
            // An empty buffer gets the first segment as a one-element ring whose prev and next
            // point to itself; later segments go through push on head.prev.
            if (head == null) {
                source.prev = source;
                source.next = source;
                buffer.head = source;
            } else {
                head.prev.push(source);
            }
            pos = eof;
        }
        buffer.size += (long) byteCount;
    }

    public final byte[] toByteArray() {
        byte[] result = new byte[size()];
        int resultPos = 0;
        int pos = 0;
        int segmentStart = 0;
        for (byte[] segment : segments) {
            int segmentPos = directory[segments.length + pos];
            int segmentEnd = directory[pos];
            int segmentLen = segmentEnd - segmentStart;
            // Only segmentLen bytes from each array's start position are copied, so bytes outside
            // a segment's range are skipped.
            ArrayCopies.copy(segment, result, resultPos, segmentPos, segmentPos + segmentLen);
            resultPos += segmentLen;
            segmentStart = segmentEnd;
            pos++;
        }
        return result;
    }

    @Override
    public final String toString() {
        return new TrieEntry(toByteArray()).toString();
    }
}
