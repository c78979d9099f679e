// Library members and cases moved out of unnamed/LongBitSet.java, verbatim; not compiled.

   public LongBitSet() {
      kind = 0;
      bits = 0;
   }

   public LongBitSet(LineSource source) {
      kind = 1;
      source.getClass();
      overflow = source;
      // kind 1: bits is a line budget passed to readLine and reduced by each line's length.
      bits = 262144L;
   }

   /**
    * Clears the specified bit to {@code 0}.
    */
   public void clearBit(final int index) {
      if (index >= Long.SIZE) {
         if (overflow != null) {
            LongBitSet next = (LongBitSet)this.overflow;
            int nnext = index - 64;
            next.clearBit(nnext);
         }
      } else {
         this.bits &= ~(1L << index);
      }
   }
   /**
    * Counts set bits at positions below index. For example, bits 0b1011 with index 2 gives 2. With
    * no overflow, any index of 64 or more counts all 64 bits.
    */
   public int bitCountBelow(final int index) {
      if (overflow == null) {
         if (index >= Long.SIZE) {
            return Long.bitCount(bits);
         }
         long mask = (1L << index) - 1;
         return Long.bitCount(bits & mask);
      }

      if (index < Long.SIZE) {
         long mask = (1L << index) - 1;
         return Long.bitCount(bits & mask);
      }

      LongBitSet next = (LongBitSet)this.overflow;
      int nnext = index - 64;
      int count = next.bitCountBelow(nnext);

      return count + Long.bitCount(bits);
   }

   /**
    * Ensures {@code this.overflow} is not {@code null}.
    */
   public void ensureOverflow() {
      if ((LongBitSet) overflow == null) {
         overflow = new LongBitSet();
      }
   }

   /**
    * @return the boolean value of the bit at the specified {@code index}.
    */
   public boolean getBit(final int index) {
      if (index >= Long.SIZE) {
         // Ensure the overflow is initialized and delegate the operation.
         ensureOverflow();
         LongBitSet next = (LongBitSet)this.overflow;
         int nnext = index - 64;
         return next.getBit(nnext);
      }
      return (bits & (1L << index)) != 0;
   }

   public void insertBit(final int index, final boolean toSet) {
      if (index >= Long.SIZE) {
         // Ensure the overflow is initialized and delegate the operation.
         ensureOverflow();
         LongBitSet next = (LongBitSet)this.overflow;
         int nnext = index - 64;
         next.insertBit(nnext, toSet);
         return;
      }
      // Shifts bits at index and above up by one, carrying bit 63 into the overflow's bit 0. For
      // example, 0b101 with true inserted at 1 gives 0b1011.
      long prev = bits;
      boolean carry =  ((prev & 0x8000000000000000L) != 0);
      long mask = (1L << index) - 1;
      bits = ((prev & ~mask) << 1) | (prev & mask);
      if (toSet) {
         setBit(index);
      } else {
         clearBit(index);
      }
      if (carry || overflow != null) {
         ensureOverflow();
         ((LongBitSet)overflow).insertBit(0, carry);
      }
   }
   /**
    * Returns the removed bit and shifts the higher bits down, pulling the overflow's bit 0 into
    * bit 63. For example, 0b1011 with index 1 removed gives 0b101 and returns true.
    */
   public boolean removeBit(int index) {
      if (index >= Long.SIZE) {
         ensureOverflow();
         LongBitSet next = (LongBitSet)this.overflow;
         int nnext = index - 64;
         return next.removeBit(nnext);
      }
      long mask = 1L << index;
      boolean ret = (bits & mask) != 0;
      bits &= ~mask;
      mask -= 1;
      long prev = bits & ~mask;
      bits &= mask;
      // The bit at index was cleared above, so rotating brings a 0 into bit 63. The rotation
      // therefore acts as an unsigned shift.
      bits |= Long.rotateRight(prev, 1);
      if (overflow != null) {
         LongBitSet o = (LongBitSet)overflow;
         if (o.getBit(0)) {
            setBit(63);
         }
         o.removeBit(0);
      }
      return ret;
   }

   public void clearAll() {
      bits = 0;
      if (overflow != null) {
         LongBitSet next = (LongBitSet)this.overflow;
         next.clearAll();
      }
   }

   /**
    * Sets the specified bit to {@code 1}.
    */
   public void setBit(final int index) {
      if (index >= Long.SIZE) {
         // Ensure the overflow is initialized and delegate the operation.
         ensureOverflow();
         LongBitSet next = (LongBitSet)this.overflow;
         int nnext = index - 64;
         next.setBit(nnext);
      } else {
         bits |= 1L << index;
      }
   }

   public Headers readHeaders() throws EOFException {
      // Holds names and values in alternating pairs. A line with no separator gets an empty name.
      List<String> result = new ArrayList<>(20);
      while (true) {

         // Only a kind-1 instance holds a LineSource here.
         LineSource source = (LineSource)overflow;
         String line = source.readLine(bits);

         bits -= line.length();

         if (line.length() == 0) break; // Empty line means end of headers
         int colon = StringUtils.indexOf(line, ':', 1, 4);
         if (colon != -1) {
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1);
            result.add(name);

            // Strip leading and trailing whitespace from the value.
            result.add(StringUtils.trim(value).toString());
         } else if (line.charAt(0) == ':') {
            // Invent an empty name for a line starting with ':' and only

            // containing one ':' character.
            String name = line.substring(1);
            result.add("");

            // Strip leading and trailing whitespace from the value.
            result.add(StringUtils.trim(name).toString());
         } else {
            result.add("");
            result.add(StringUtils.trim(line).toString());
         }
      }
      return new Headers(result.toArray(new String[0]));
   }
   @Override
   public String toString() {
      return switch (kind) {
         case 0 -> {
            if (overflow == null) {
               yield Long.toBinaryString(bits);
            } else {
               LongBitSet o = (LongBitSet)overflow;
               // Higher-order chunks print first, separated by "xx".
               yield o.toString() + "xx" + Long.toBinaryString(bits);
            }
         }
         default -> super.toString();
      };
   }
