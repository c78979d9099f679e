// Library members and cases moved out of unnamed/Prefs.java, verbatim; not compiled.
    public static final String canonicalHost(String host) {
        // A colon marks the host as an IPv6 literal. Any other host goes through IDN conversion
        // and per-character checks. Every parse failure in either branch returns null rather than
        // throwing.
        if (StringUtils.contains(host, ":")) {
            // A bracketed literal such as "[::1]" is parsed only between the brackets, from 1 to
            // length-1. An unbracketed literal is parsed whole.
            InetAddress address = (StringRegions.startsWith(host, "[", false) && host.endsWith("]"))
                    ? parseIpv6(host, 1, host.length() - 1)
                    : parseIpv6(host, 0, host.length());
            // parseIpv6 returns null on any syntax error, so a malformed literal gives a null
            // host.
            if (address == null) return null;

            byte[] byAddress = address.getAddress();
            // A 16-byte result is written in compressed text form: the longest run of zero groups
            // is found first, then groups are written with that run replaced by "::".
            if (byAddress.length == 16) {
                // A start of -1 means no run qualifies yet, and then nothing is compressed.
                int longestCompressionStart = -1;
                int longestCompressionLength = 0;
                // i moves one 16-bit group (two bytes) at a time. It is advanced at the bottom of
                // the loop, not in the header.
                for (int i = 0; i < byAddress.length; ) {
                    int j = i;
                    // j extends over consecutive all-zero groups. Since i and j stay even, j + 1
                    // is at most 15 while j < 16.
                    while (j < 16 && byAddress[j] == 0 && byAddress[j + 1] == 0) {
                        j += 2;
                    }
                    int currentCompressionLength = j - i;
                    // A run must cover at least two groups (4 bytes) to be compressed, and only a
                    // strictly longer run replaces an earlier one, so ties go to the first run.
                    // Example: 2001:db8:0:0:1:0:0:1 has runs of 4 bytes at offsets 4 and 10, and
                    // the first wins, giving 2001:db8::1:0:0:1.
                    if (currentCompressionLength > longestCompressionLength
                            && currentCompressionLength >= 4) {
                        longestCompressionStart = i;
                        longestCompressionLength = currentCompressionLength;
                    }
                    // Skips the zero run and the nonzero group after it, which cannot start a run.
                    // With no run, j equals i and this is a plain step of one group.
                    i = j + 2;
                }
                DataBuffer result = new DataBuffer();
                int i = 0;
                while (i < byAddress.length) {
                    // At the run start one colon is written and the run is skipped. The next group
                    // then writes its own leading colon, which makes "::". Example: ::1 writes ':'
                    // at 0, jumps to 14, then writes ":1".
                    if (i == longestCompressionStart) {
                        result.writeByte(':');
                        i += longestCompressionLength;
                        // A run reaching the end leaves no later group to add the second colon, so
                        // it is written here. Example: 1:: ends as "1::".
                        if (i == 16) {
                            result.writeByte(':');
                        }
                    } else {
                        if (i > 0) {
                            result.writeByte(':');
                        }
                        byte b = byAddress[i];
                        byte b2 = byAddress[i + 1];
                        // The two bytes are joined as an unsigned 16-bit group. The 255 masks stop
                        // negative bytes from sign-extending. Bytes 0x20 and 0x01 give 0x2001.
                        result.writeShort(
                                (b & 255) << 8 | (b2 & 255)
                        );
                        i += 2;
                    }
                }
                // Reads back everything written so far as one string in AddressFormatter.charset.
                return result.readString(
                        result.size,
                        AddressFormatter.charset
                );
            }
            // InetAddress.getByAddress returns a 4-byte Inet4Address for an IPv4-mapped input such
            // as ::ffff:1.2.3.4. That case is returned in dotted form.
            if (byAddress.length != 4) {
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
            else {
                return address.getHostAddress();
            }
        } else {
            try {
                // IDN.toASCII turns Unicode labels into their ASCII form. It throws
                // IllegalArgumentException on invalid labels, which the catch below turns into
                // null.
                String ascii = IDN.toASCII(host);
                Locale english = Locale.US;
                String lowercase = ascii.toLowerCase(english);

                // A host that is empty after conversion is rejected.
                if (lowercase.isEmpty()) {
                    return null;
                } else {
                    for (int i = 0, length = lowercase.length(); i < length; ++i) {
                        char charAt = lowercase.charAt(i);
                        // Each character is checked against the bounds 31 and 127 and against the
                        // indexOfChar lookup. A single failing character rejects the whole host
                        // with null instead of being dropped.
                        if (ProfileUtils.compareChars(charAt, 31) <= 0
                                || ProfileUtils.compareChars(charAt, 127) >= 0
                                || StringUtils.indexOfChar("", charAt, 0, 6) != -1) {
                            return null;
                        }
                    }
                    return lowercase;
                }
            } catch (IllegalArgumentException unused) {
                return null;
            }
        }
    }

    /**
     * Parses ipv6 between pos and limit into 16 bytes and returns null on any syntax error. b is
     * the next byte to fill. compressBegin is the byte offset just after a "::". groupOffset is
     * where the last hex group started, so a dotted IPv4 tail can be reread from there.
     */
    public static final InetAddress parseIpv6(String ipv6, int pos, int limit) {
        byte[] address = new byte[16];
        int b = 0;
        int compressBegin = -1;
        int groupOffset = -1;

        while (pos < limit) {
            // Reaching 16 bytes while text remains means too many groups. This also catches "::"
            // used in a full eight-group address, because "::" reserves a group.
            if (b == 16) {
                return null;
            }

            if (pos + 2 <= limit && StringRegions.regionMatchesAt(ipv6, "::", pos, false)) {
                // "::" may appear at most once.
                if (compressBegin != -1) {
                    return null;
                }

                pos += 2;
                // The "::" reserves one zero group before compressBegin is set, so it always
                // stands for at least one group. Example: "::1" gives b = 2 and compressBegin = 2,
                // then 1 fills bytes 2 and 3.
                b += 2;
                compressBegin = b;
                // A trailing "::", as in "1::", ends parsing here. The move-and-fill step at the
                // end handles it.
                if (pos == limit) {
                    break;
                }
            } else if (b != 0) {
                if (StringRegions.regionMatchesAt(ipv6, ":", pos, false)) {
                    pos++;
                } else {
                    // A dot means the group just read was really the first octet of a dotted IPv4
                    // tail, as in ::ffff:1.2.3.4. The tail is reread from groupOffset as four
                    // decimal octets.
                    if (StringRegions.regionMatchesAt(ipv6, ".", pos, false)) {
                        // Trailing dotted IPv4 part, read again from the start of the last group.
                        int addressOffset = b - 2;
                        int firstOffset = addressOffset;
                        int p = groupOffset;
                        while (p < limit) {
                            // Running into byte 16 means the tail has more octets than fit.
                            if (addressOffset == 16) {
                                return null;
                            }
                            if (addressOffset != firstOffset) {
                                if (ipv6.charAt(p) != '.') {
                                    return null;
                                }
                                p++;
                            }

                            int sum = 0;
                            int j;
                            for (j = p; j < limit; ++j) {
                                char c = ipv6.charAt(j);
                                if (ProfileUtils.compareChars(c, 48) < 0 || ProfileUtils.compareChars(c, 57) > 0) {
                                    break;
                                }
                                // Rejects a leading zero followed by more digits. "0" alone
                                // passes, "01" fails at its second digit, and "10" passes because
                                // sum is already 1.
                                if (sum == 0 && p != j) {
                                    return null;
                                }
                                sum = sum * 10 + c - 48;
                                // Checked after each digit, so "256" fails at its third digit and
                                // a long digit run cannot grow sum far.
                                if (sum > 255) {
                                    return null;
                                }
                            }

                            // An empty octet, as in "1..2" or a trailing dot, is rejected.
                            if (j - p == 0) {
                                return null;
                            }

                            address[addressOffset] = (byte) sum;
                            addressOffset++;
                            p = j;
                        }

                        // The tail must fill exactly four bytes, the two rewound plus two more,
                        // and it runs to limit, so it must end the text. Example: with b = 4,
                        // octets fill bytes 2 to 5, and 6 equals b + 2.
                        if (addressOffset == b + 2) {
                            b += 2;
                            break;
                        }
                    }
                    // Reached for any character other than ':' or '.' after a group, and for a
                    // dotted tail with the wrong number of octets.
                    return null;
                }
            }

            groupOffset = pos;
            int groupValue = 0;
            for (pos = groupOffset; pos < limit; ++pos) {
                // Reads hex digits until the first character HexUtils.digitValue does not accept.
                // That character is then handled on the next pass.
                int hexValue = HexUtils.digitValue(ipv6.charAt(pos));
                if (hexValue == -1) {
                    break;
                }

                groupValue = (groupValue << 4) + hexValue;
            }

            int groupLength = pos - groupOffset;
            // A group needs one to four hex digits, so "12345" or an empty group returns null.
            if (groupLength == 0 || groupLength > 4) {
                return null;
            }

            // Stores the group high byte first: "db8" is 0x0db8 and gives bytes 0x0d and 0xb8.
            address[b] = (byte) (255 & groupValue >>> 8);
            address[b + 1] = (byte) (groupValue & 255);
            b += 2;
        }

        // Fewer than 16 bytes is only valid with a "::". The bytes after compressBegin move to the
        // end and the gap is zero-filled. Example "1::2": b = 6 and compressBegin = 4, so bytes 4
        // and 5 move to 14 and 15, and bytes 4 to 13 are cleared.
        if (b != 16) {
            if (compressBegin == -1) {
                return null;
            }
            int moved = b - compressBegin;
            System.arraycopy(address, compressBegin, address, 16 - moved, moved);
            Arrays.fill(address, compressBegin, 16 - b + compressBegin, (byte) 0);
        }

        try {
            return InetAddress.getByAddress(address);
        } catch (UnknownHostException e) {
            // A 16-byte address is always accepted.
            throw new AssertionError(e);
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked. If the stream ends before
     * size bytes, an error is logged and null is returned instead of a partial array. A size of 0
     * returns an empty array without reading.
     */
    public static byte[] readFully(InputStream input, int size) throws IOException {
        byte[] bytes = new byte[size];
        int n = 0;
        while (n < size) {
            int count = input.read(bytes, n, size - n);
            if (count < 0) {
                Logger.error(ErrorCodes.concat(size, "Not enough bytes to read: "));
                return null;
            }
            n += count;
        }
        return bytes;
    }

    public static List<List<byte[]>> readStringArrays(Resources resources, int id) {
        // A resource id of 0 means no resource, so an empty list is returned without touching
        // Resources.
        if (id == 0) {
            return Collections.EMPTY_LIST;
        }
        TypedArray a = resources.obtainTypedArray(id);
        try {
            if (a.length() == 0) {
                return Collections.EMPTY_LIST;
            }
            ArrayList list = new ArrayList();
            // Type 1 is TypedValue.TYPE_REFERENCE. A reference in the first slot means each
            // element names its own string array, and each becomes one inner list, with zero ids
            // skipped. Otherwise id itself is a single string array and gives one inner list.
            if (a.getType(0) == 1) {
                for (int i = 0; i < a.length(); i++) {
                    int r = a.getResourceId(i, 0);
                    if (r != 0) {
                        String[] strArray = resources.getStringArray(r);
                        ArrayList decoded = new ArrayList();
                        for (String str : strArray) {
                            // Each string is Base64-decoded with default flags, so each inner list
                            // holds raw byte arrays.
                            decoded.add(Base64.decode(str, 0));
                        }
                        list.add(decoded);
                    }
                }
            } else {
                String[] strArray = resources.getStringArray(id);
                ArrayList decoded = new ArrayList();
                for (String str : strArray) {
                    decoded.add(Base64.decode(str, 0));
                }
                list.add(decoded);
            }
            return list;
        } finally {
            // Recycled in finally, so it also runs on the early empty-array return and if decoding
            // throws.
            a.recycle();
        }
    }

    /**
     * Inflates exactly exact compressed bytes from stream into a buffer of uncompressedSize. The
     * loop stops when the inflater finishes, asks for a dictionary, or has been given exact bytes.
     * It throws IllegalStateException if the stream ends early, the data is malformed, the byte
     * count differs or inflation is unfinished.
     */
    public static byte[] inflateStream(FileInputStream stream, int exact, int uncompressedSize) throws IOException {
        Inflater inflater = new Inflater();
        try {
            byte[] output = new byte[uncompressedSize];
            byte[] input = new byte[2048];
            int totalBytesRead = 0;
            int totalBytesWritten = 0;
            while (!inflater.finished() && !inflater.needsDictionary() && totalBytesRead < exact) {
                int bytesRead = stream.read(input);
                if (bytesRead < 0) {
                    throw new IllegalStateException("Invalid zip data. Stream ended after $totalBytesRead bytes. Expected "
                            + exact + " bytes");
                }
                inflater.setInput(input, 0, bytesRead);
                try {
                    // Output goes into the space left after totalBytesWritten, so successive
                    // chunks append. Output beyond uncompressedSize is not written and leaves the
                    // inflater unfinished.
                    int bytesWritten = inflater.inflate(output, totalBytesWritten, uncompressedSize - totalBytesWritten);
                    totalBytesWritten += bytesWritten;
                    // Input bytes are counted only after inflate accepts them, so a
                    // DataFormatException leaves the count unchanged.
                    totalBytesRead += bytesRead;
                } catch (DataFormatException e) {
                    throw new IllegalStateException(e.getMessage());
                }
            }
            if (totalBytesRead != exact) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + exact
                        + " actual=" + totalBytesRead);
            }
            if (inflater.finished()) {
                return output;
            }
            throw new IllegalStateException("Inflater did not finish");
        } finally {
            // end() frees the inflater's native memory on every path, including thrown exceptions.
            inflater.end();
        }
    }

    public static byte[] deflate(byte[] bytes) throws IOException {
        // Level 1 is Deflater.BEST_SPEED.
        Deflater deflater = new Deflater(1);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data, so toByteArray below returns a complete
        // stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(output, deflater)) {
            out.write(bytes);
        } finally {
            // DeflaterOutputStream does not end a Deflater passed in by its caller, so it is ended
            // here.
            deflater.end();
        }
        return output.toByteArray();
    }

    public static void writeShort(ByteArrayOutputStream stream, int value) throws IOException {
        // Two bytes, low byte first: 0x1234 is written as 0x34, 0x12.
        writeLittleEndian(stream, value, 2);
    }

    /**
     * Byte i holds bits 8i to 8i+7 of value, so 0x0102 with size 2 gives [0x02, 0x01]. Bits above
     * size bytes are dropped.
     */
    public static void writeLittleEndian(ByteArrayOutputStream stream, long value, int size) throws IOException {
        byte[] bytes = new byte[size];
        int i = 0;
        while (i < size) {
            int i2 = i;
            i++;
            bytes[i2] = (byte) ((value >> (i2 * 8)) & 255L);
        }
        stream.write(bytes);
    }

    /**
     * The inverse of writeLittleEndian for up to 8 bytes. The 255 mask stops sign extension, so
     * [0xFF, 0x00] reads as 255, not -1.
     */
    public static long readLittleEndianLong(InputStream input, int amount) throws IOException {
        byte[] bytes = readFully(input, amount);
        long j = 0;
        for (int i = 0; i < amount; i++) {
            j += (long) (bytes[i] & 255) << (i * 8);
        }
        return j;
    }

    /**
     * Call right after a START_TAG (2) has been read. depth counts that element as 1, and the loop
     * returns after its matching END_TAG (3). Other events are consumed without effect.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case 2:
                    depth++;
                    break;
                case 3:
                    depth--;
                    break;
            }
        }
    }

    public static FontResult parseFontFamily(XmlResourceParser parser, Resources resources) throws IOException, XmlPullParserException {
        int type;
        // Advances to the first START_TAG (2), or stops at END_DOCUMENT (1) when there is none.
        do {
            type = parser.next();
            if (type == 2) {
                break;
            }
        } while (type != 1);
        if (type != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        // require throws XmlPullParserException unless the root is font-family.
        parser.require(2, null, "font-family");
        if (parser.getName().equals("font-family")) {
            TypedArray it = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_FAMILY_ATTRS);

            // Attribute indexes follow the order of FontAttrs.FONT_FAMILY_ATTRS. Fetch strategy
            // and timeout default to 1 and 500 when absent.
            String authority = it.getString(0);
            String providerPackage = it.getString(5);
            String query = it.getString(6);
            String systemQuery = it.getString(2);
            int certs = it.getResourceId(1, 0);
            int fetchStrategy = it.getInteger(3, 1);
            int fetchTimeout = it.getInteger(4, 500);
            String systemFontFamilyName = it.getString(7);
            it.recycle();
            // Without both authority and providerPackage, the family is built from child font
            // elements. Otherwise it becomes a provider request built from fallback children or
            // the query attributes.
            if (authority == null || providerPackage == null) {
                List fonts = new ArrayList();
                // Reads children until the font-family END_TAG. Only start tags are acted on, and
                // unknown child elements are skipped whole.
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("font")) {
                            TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FONT_ATTRS);

                            // Each value comes from the higher index when present, else the lower
                            // one. Defaults: weight 400, ttcIndex 0, not italic. Italic is true
                            // only when the value is exactly 1.
                            int weight = attributes.getInt(attributes.hasValue(8) ? 8 : 1, 400);
                            boolean italic = 1 == attributes.getInt(attributes.hasValue(6) ? 6 : 2, 0);
                            int ttcIndex = attributes.getInt(attributes.hasValue(9) ? 9 : 3, 0);
                            String fontVariationSetting = attributes.getString(attributes.hasValue(7) ? 7 : 4);
                            int resourceIndex = 0;
                            // The resource id and the file path come from the same index: 5 when
                            // present, else 0.
                            if (attributes.hasValue(5)) {
                                resourceIndex = 5;
                            }
                            int resourceId = attributes.getResourceId(resourceIndex, 0);
                            String filePath = attributes.getString(resourceIndex);
                            attributes.recycle();
                            // Children of a font element are skipped until its END_TAG.
                            while (parser.next() != 3) {
                                skipElement(parser);
                            }
                            fonts.add(new FontEntry(weight, ttcIndex, resourceId, filePath, fontVariationSetting, italic));
                        } else {
                            skipElement(parser);
                        }
                    }
                }
                // A font-family with no font children gives null.
                if (fonts.isEmpty()) {
                    return null;
                }
                return new FontFamily((FontEntry[]) fonts.toArray(new FontEntry[0]));
            } else {
                // Certificates come from the certs resource. An id of 0 gives an empty list.
                List fetcherCertificates = readStringArrays(resources, certs);
                List fallbacks = new ArrayList();
                while (parser.next() != 3) {
                    if (parser.getEventType() == 2) {
                        if (parser.getName().equals("fallback")) {
                            TypedArray attributes2 = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttrs.FALLBACK_ATTRS);

                            FontQuery fallback;
                            try {
                                String str = attributes2.getString(0);
                                String fallbackPackage = attributes2.getString(1);
                                String fallbackCertificates = attributes2.getString(2);
                                // A fallback without a query throws. The catch below closes the
                                // attributes first and keeps any close failure as a suppressed
                                // exception.
                                if (str == null) {
                                    throw new XmlPullParserException("query attribute must be set in fallback element");
                                }
                                while (parser.next() != 3) {
                                    skipElement(parser);
                                }
                                fallback = new FontQuery(authority, providerPackage, str, fetcherCertificates, fallbackPackage, fallbackCertificates);
                            } catch (Throwable e) {
                                try {
                                    closeAttributes(attributes2);
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                                throw e;
                            }
                            closeAttributes(attributes2);
                            fallbacks.add(fallback);
                        } else {
                            skipElement(parser);
                        }
                    }
                }
                // Fallback children take precedence. The query and systemQuery attributes are used
                // only when there are none, with query first and systemQuery appended when set.
                // Without a query, a warning is logged and null returned.
                if (!fallbacks.isEmpty()) {
                    return new FontRequestResult(fallbacks, fetchStrategy, fetchTimeout, systemFontFamilyName);
                }
                if (query == null) {
                    Logger.warn("The provider font XML requires query attribute or fallback children.");
                    return null;
                }
                fallbacks.add(new FontQuery(authority, providerPackage, query, fetcherCertificates, null, null));
                if (systemQuery != null) {
                    fallbacks.add(new FontQuery(authority, providerPackage, systemQuery, fetcherCertificates, null, null));
                }
                return new FontRequestResult(fallbacks, fetchStrategy, fetchTimeout, systemFontFamilyName);
            }
        } else {
            skipElement(parser);
            return null;
        }
    }

    // Closes the attributes where TypedArray is closeable, otherwise recycles them.
    private static void closeAttributes(TypedArray array) {
        if (array instanceof AutoCloseable) {
            array.close();
        } else if (array instanceof ExecutorService) {
            ExecutorService service = (ExecutorService) array;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    boolean interrupted = false;
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            array.recycle();
        }
    }

    /**
     * Splits value[0, limit) into tokens at delimiter characters and matches each against the
     * time, day, month and year patterns in that order. Each field keeps only its first match. Any
     * field missing or out of range logs a warning and returns 0, else the result is epoch
     * milliseconds in UTC.
     */
    public static long parseHttpDate(int limit, String value) {
        // Starts at the first non-delimiter, then each token runs to the next delimiter. Example:
        // "Sun, 06 Nov" gives "Sun", then "06", then "Nov".
        int pos = indexOfDelimiter(value, 0, limit, false);
        Matcher timeMatcher = DateRegexes.timePattern.matcher(value);
        int year = -1;
        int hour = -1;
        int dayOfMonth = -1;
        int month = -1;
        int minute = -1;
        int second = -1;
        while (pos < limit) {
            int end = indexOfDelimiter(value, pos + 1, limit, true);
            timeMatcher.region(pos, end);
            if (hour == -1 && timeMatcher.usePattern(DateRegexes.timePattern).matches()) {
                hour = Integer.parseInt(timeMatcher.group(1));
                minute = Integer.parseInt(timeMatcher.group(2));
                second = Integer.parseInt(timeMatcher.group(3));
            } else if (dayOfMonth == -1 && timeMatcher.usePattern(DateRegexes.dayPattern).matches()) {
                dayOfMonth = Integer.parseInt(timeMatcher.group(1));
            } else if (month != -1 || !timeMatcher.usePattern(DateRegexes.monthPattern).matches()) {
                if (year == -1 && timeMatcher.usePattern(DateRegexes.yearPattern).matches()) {
                    year = Integer.parseInt(timeMatcher.group(1));
                }
            } else {
                String monthString = timeMatcher.group(1);
                String lowerCase = monthString.toLowerCase(Locale.US);
                String monthPattern = DateRegexes.monthPattern.pattern();
                // The month number is the position of the lowercased token inside the month
                // pattern's source text, divided by 4, so entries are taken as four characters
                // apart.
                month = StringUtils.indexOfString(monthPattern, lowerCase, 0, false) / 4;
            }
            pos = indexOfDelimiter(value, end + 1, limit, false);
        }
        // Two-digit years: 70 to 99 become 1970 to 1999 and 0 to 69 become 2000 to 2069. Example:
        // 94 gives 1994 and 23 gives 2023. The first step leaves year at least 1970, so the second
        // cannot also apply.
        if (70 <= year && year < 100) {
            year += 1900;
        }
        if (year >= 0 && year < 70) {
            year += 2000;
        }
        // Years below 1601 are rejected, including three-digit years such as 150 that the
        // two-digit rules do not touch.
        if (!(year >= 1601)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(month != -1)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(1 <= dayOfMonth && dayOfMonth < 32)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(hour >= 0 && hour < 24)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(minute >= 0 && minute < 60)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else if (!(second >= 0 && second < 60)) {
            Logger.warn("Failed requirement.");
            return 0L;
        } else {
            // A non-lenient UTC calendar. An impossible date such as day 31 in a 30-day month
            // throws from getTimeInMillis instead of rolling into the next month.
            Calendar calendar = new GregorianCalendar(HexUtils.UTC);
            calendar.setLenient(false);
            calendar.set(1, year);
            calendar.set(2, month - 1);
            calendar.set(5, dayOfMonth);
            calendar.set(11, hour);
            calendar.set(12, minute);
            calendar.set(13, second);
            calendar.set(14, 0);
            return calendar.getTimeInMillis();
        }
    }

    /**
     * A delimiter is a tab or printable ASCII other than digits, letters and ':'. Other control
     * characters and non-ASCII count as non-delimiters. With isQuotedString true it returns the
     * first delimiter, with false the first non-delimiter. endIndex is returned when none is
     * found.
     */
    public static int indexOfDelimiter(String input, int startIndex, int endIndex, boolean isQuotedString) {
        int i = startIndex;
        while (i < endIndex) {
            char charAt = input.charAt(i);
            boolean isDelimiter = ((charAt >= ' ' || charAt == '\t') && charAt < 127 && !(('0' <= charAt && charAt < ':') || ('a' <= charAt && charAt < '{') || (('A' <= charAt && charAt < '[') || charAt == ':')));
            if (isDelimiter != (!isQuotedString)) {
                return i;
            }
            i++;
        }
        return endIndex;
    }

    /**
     * '0' to '9' map to 0 to 9, and 'a' to 'f' or 'A' to 'F' map to 10 to 15. Any other character
     * throws.
     */
    public static final int hexValue(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        }
        if ('a' <= c && c < 'g') {
            return (c - 'a') + 10;
        }
        if ('A' <= c && c < 'G') {
            return (c - 'A') + 10;
        }
        throw new IllegalArgumentException("Unexpected hex digit: " + c);
    }

    public static void checkNotNull(Object registry, String message) {
        if (registry == null) {
            throw new NullPointerException(message);
        }
    }

    public static float getEdgeDistance(EdgeEffect effect) {
        // Before API 31 there is no distance to read, so 0 is returned.
        return Build.VERSION.SDK_INT >= 31 ? EdgeEffectApi31.getDistance(effect) : 0.0f;
    }

    public static float onPullEdge(EdgeEffect effect, float deltaDistance, float displacement) {
        if (Build.VERSION.SDK_INT >= 31) {
            return EdgeEffectApi31.onPullDistance(effect, deltaDistance, displacement);
        }
        // Before API 31 the pull is applied with onPull and the whole delta is reported as
        // consumed.
        effect.onPull(deltaDistance, displacement);
        return deltaDistance;
    }

    /**
     * Sums the elevations of all View ancestors, and only when the drawable has an enabled
     * elevation overlay. updateZ runs only when the sum changes.
     */
    public static void setParentElevation(View view, ElevatedDrawable drawable) {
        ElevationOverlay overlay = drawable.drawableState.elevationOverlay;
        if (overlay != null && overlay.enabled) {
            ViewParent parent = view.getParent();
            float elevation = 0.0F;
            for (; parent instanceof View; parent = parent.getParent()) {
                elevation += ((View) parent).getElevation();
            }
            DrawableState state = drawable.drawableState;
            if (state.parentAbsoluteElevation != elevation) {
                state.parentAbsoluteElevation = elevation;
                drawable.updateZ();
            }
        }
    }

    public static boolean dispatchUnhandledKey(View view, KeyEvent evt) {
        // From API 28 this always returns false. Earlier, a tracker kept as a view tag is created
        // on first use.
        if (Build.VERSION.SDK_INT < 28) {
            UnhandledKeyTracker manager = (UnhandledKeyTracker) view.getTag(R.id.tag_unhandled_key_event_manager);
            Reference current = null;
            if (manager == null) {
                manager = new UnhandledKeyTracker();
                manager.viewsWithListeners = null;
                manager.keyMap = null;
                manager.lastEvent = null;
                view.setTag(R.id.tag_unhandled_key_event_manager, manager);
            }
            Reference lastEvent = manager.lastEvent;
            // A weak reference to the last event makes a repeat dispatch of the same event skip
            // the lookup and return false.
            if (lastEvent == null || lastEvent.get() != evt) {
                manager.lastEvent = new WeakReference<>(evt);
                if (manager.keyMap == null) {
                    manager.keyMap = new SparseArray<>();
                }
                SparseArray map = manager.keyMap;
                // Action 1 is ACTION_UP. The key's entry is removed so it is used one last time.
                // Other actions only read the entry.
                if (evt.getAction() == 1) {
                    int index = map.indexOfKey(evt.getKeyCode());
                    if (index >= 0) {
                        current = (WeakReference) map.valueAt(index);
                        map.removeAt(index);
                    }
                }
                if (current == null) {
                    current = (WeakReference) map.get(evt.getKeyCode());
                }
                if (current != null) {
                    View targetView = (View) current.get();
                    // A recorded target that is attached and has listeners logs and returns false.
                    // Any other recorded target returns true. With no target recorded, false is
                    // returned below.
                    if (targetView != null && targetView.isAttachedToWindow()) {
                        ArrayList listeners = (ArrayList) targetView.getTag(R.id.tag_unhandled_key_listeners);
                        if (listeners != null) {
                            int i = listeners.size() - 1;
                            if (i >= 0) {
                                listeners.get(i).getClass();
                                Logger.logUnhandledDispatch();
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Installs the packaged baseline profile into the platform's current-profile file for this
     * package. Order: look up the package, check the marker, check the dex checksum and target
     * file, read baseline.prof, merge the optional metadata, serialize, write under a file lock,
     * then write the marker. Each failure is reported through callback or reportResult with a
     * numeric code.
     */
    public static void installProfile(Context context, Executor executor, ProfileCallback callback, boolean isFromDiagnostics) {
        Context applicationContext = context.getApplicationContext();
        String packageName = applicationContext.getPackageName();
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        AssetManager assets = applicationContext.getAssets();
        String apkName = new File(applicationInfo.sourceDir).getName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, 7 is reported and the run finishes.
            callback.onResult(7, e);
            ProfileResultHandler.finish(context, false);
            return;
        }
        File filesDir = context.getFilesDir();
        // The marker holds the lastUpdateTime the profile was last written for. A match reports 2
        // and finishes without writing. A read failure counts as no match. Diagnostics runs skip
        // this check.
        if (!isFromDiagnostics) {
            File file = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
            boolean hasAlreadyWrittenProfileForThisInstall = false;
            if (file.exists()) {
                try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
                    hasAlreadyWrittenProfileForThisInstall = stream.readLong() == packageInfo.lastUpdateTime;
                } catch (IOException e) {
                    hasAlreadyWrittenProfileForThisInstall = false;
                }
                if (hasAlreadyWrittenProfileForThisInstall) {
                    callback.onResult(2, null);
                }
            }
            if (hasAlreadyWrittenProfileForThisInstall) {
                context.getPackageName();
                ProfileResultHandler.finish(context, false);
                return;
            }
        }
        context.getPackageName();
        byte[] magic = ProfileUtils.PROFILE_MAGIC;
        File targetFile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
        ProfileWriter profileWriter = new ProfileWriter(assets, executor, callback, apkName, targetFile);
        byte[] dexChecksum = profileWriter.dexChecksum;
        boolean writeResult = false;
        attempt:
        {
            // Without a dex checksum, 3 is reported with the SDK level.
            if (dexChecksum == null) {
                profileWriter.reportResult(3, Build.VERSION.SDK_INT);
                break attempt;
            }
            // An existing target must be writable. A missing one is created. Any failure reports
            // 4.
            if (targetFile.exists()) {
                if (!targetFile.canWrite()) {
                    profileWriter.reportResult(4, null);
                    break attempt;
                }
            } else {
                try {
                    if (!targetFile.createNewFile()) {
                        profileWriter.reportResult(4, null);
                        break attempt;
                    }
                } catch (IOException e) {
                    profileWriter.reportResult(4, null);
                    break attempt;
                }
            }
            // supportsAot is set here, so in this method the supportsAot checks below pass.
            profileWriter.supportsAot = true;

            // Read the baseline profile shipped in the assets.
            FileInputStream inputStream;
            try {
                // A missing asset reports 6 and other read errors 7. Either way the classes stay
                // unset and later steps skip.
                inputStream = profileWriter.openProfileAsset(assets, "dexopt/baseline.prof");
            } catch (FileNotFoundException e) {
                callback.onResult(6, e);
                inputStream = null;
            } catch (IOException e) {
                callback.onResult(7, e);
                inputStream = null;
            }
            if (inputStream != null) {
                ProfileClass[] profileClasses;
                try {
                    // The first 4 bytes must equal the magic. A short stream gives null, which
                    // Arrays.equals treats as unequal, so it ends as "Invalid magic" and is
                    // reported as 8. The next 4 bytes go to readProfile as its version.
                    if (!Arrays.equals(magic, readFully(inputStream, 4))) {
                        throw new IllegalStateException("Invalid magic");
                    }
                    profileClasses = ProfileUtils.readProfile(inputStream, readFully(inputStream, 4), profileWriter.dexName);
                } catch (IOException e) {
                    callback.onResult(7, e);
                    profileClasses = null;
                } catch (IllegalStateException e) {
                    callback.onResult(8, e);
                    profileClasses = null;
                } finally {
                    // The stream is closed on every path. A close failure is also reported as 7.
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        callback.onResult(7, e);
                    }
                }
                profileWriter.profileClasses = profileClasses;
            }

            // Apply the profile metadata where the platform reads it.
            ProfileClass[] profileClasses2 = profileWriter.profileClasses;
            if (profileClasses2 != null) {
                int sdk = Build.VERSION.SDK_INT;
                // Metadata is read only on API 24, 25 and 31 or higher. A missing metadata file
                // reports 9 but keeps the baseline classes. Bad metadata (IllegalStateException)
                // drops them and reports 8.
                if (sdk >= 31 || sdk == 24 || sdk == 25) {
                    try (FileInputStream metaStream = profileWriter.openProfileAsset(assets, "dexopt/baseline.profm")) {
                        if (metaStream != null) {
                            if (!Arrays.equals(ProfileUtils.PROFILE_META_MAGIC, readFully(metaStream, 4))) {
                                throw new IllegalStateException("Invalid magic");
                            }
                            profileWriter.profileClasses = ProfileUtils.readMetaProfile(metaStream, readFully(metaStream, 4), dexChecksum, profileClasses2);
                        }
                    } catch (FileNotFoundException e) {
                        callback.onResult(9, e);
                    } catch (IOException e) {
                        callback.onResult(7, e);
                    } catch (IllegalStateException e) {
                        profileWriter.profileClasses = null;
                        callback.onResult(8, e);
                    }
                }
            }

            // Serialize the profile for the device.
            ProfileCallback writerCallback = profileWriter.callback;
            ProfileClass[] profileClasses3 = profileWriter.profileClasses;
            byte[] version = profileWriter.dexChecksum;
            // Serialization needs both classes and a checksum. Output is the magic, then version,
            // then the profile body. A false return from writeProfile reports 5.
            if (profileClasses3 != null && version != null) {
                if (!profileWriter.supportsAot) {
                    Logger.error("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                    bout.write(magic);
                    bout.write(version);
                    if (!ProfileUtils.writeProfile(bout, version, profileClasses3)) {
                        writerCallback.onResult(5, null);
                        profileWriter.profileClasses = null;
                    } else {
                        profileWriter.compressedProfile = bout.toByteArray();
                    }
                } catch (IOException e) {
                    writerCallback.onResult(7, e);
                } catch (IllegalStateException e) {
                    writerCallback.onResult(8, e);
                }
                // Classes are cleared after serializing on every outcome. Only the serialized
                // bytes carry on.
                profileWriter.profileClasses = null;
            }

            // Write the serialized profile to the target file under a lock.
            byte[] compressedProfile = profileWriter.compressedProfile;
            if (compressedProfile != null) {
                if (!profileWriter.supportsAot) {
                    Logger.error("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                    return;
                }
                try {
                    // tryLock returns null when another program holds an overlapping lock. That
                    // becomes an IOException and is reported as 7 instead of blocking.
                    try (InputStream in = new ByteArrayInputStream(compressedProfile);
                         FileOutputStream fileOutputStream = new FileOutputStream(profileWriter.targetFile);
                         FileChannel channel = fileOutputStream.getChannel();
                         FileLock lock = channel.tryLock()) {
                        if (lock == null || !lock.isValid()) {
                            throw new IOException("Unable to acquire a lock on the underlying file channel.");
                        }
                        byte[] buffer = new byte[512];
                        while (true) {
                            int read = in.read(buffer);
                            if (read <= 0) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                        }
                        // 1 is reported only after every chunk has been copied into the file.
                        profileWriter.reportResult(1, null);
                    }
                    writeResult = true;
                } catch (FileNotFoundException e) {
                    profileWriter.reportResult(6, e);
                } catch (IOException e) {
                    profileWriter.reportResult(7, e);
                } finally {
                    // The buffers are dropped on every path, so a failed write leaves no state
                    // behind.
                    profileWriter.compressedProfile = null;
                    profileWriter.profileClasses = null;
                }
            }
            // The marker is written only after a successful write, so a failed run is retried on
            // the next non-diagnostic call.
            if (writeResult) {
                writeProfileMarker(packageInfo, filesDir);
            }
        }
        // The flag passed to finish is true only for a diagnostics run that wrote the profile.
        ProfileResultHandler.finish(context, writeResult && isFromDiagnostics);
    }

    /**
     * Encodes the sorted entries in [fromIndex, toIndex) from byteStringOffset onward as ints in
     * node. nodeOffset is the int position where node begins in the whole output. The range must
     * be non-empty and each entry at least byteStringOffset long, or a warning is logged and
     * nothing is written.
     */
    public static void buildTrie(long nodeOffset, DataBuffer node, int byteStringOffset, ArrayList byteStrings, int fromIndex, int toIndex, ArrayList indexes) {
        if (fromIndex >= toIndex) {
            Logger.warn("Failed requirement.");
            return;
        }
        for (int i = fromIndex; i < toIndex; i++) {
            if (((TrieEntry) byteStrings.get(i)).size() < byteStringOffset) {
                Logger.warn("Failed requirement.");
                return;
            }
        }
        TrieEntry from = (TrieEntry) byteStrings.get(fromIndex);
        TrieEntry to = (TrieEntry) byteStrings.get(toIndex - 1);
        int prefixIndex;
        // An entry ending exactly at this offset is a prefix of the rest. Its index becomes the
        // node's prefixIndex, and it leaves the range. -1 means no prefix.
        if (byteStringOffset == from.size()) {
            prefixIndex = ((Number) indexes.get(fromIndex)).intValue();
            fromIndex++;
            from = (TrieEntry) byteStrings.get(fromIndex);
        } else {
            prefixIndex = -1;
        }
        // Since entries are sorted, equal first and last bytes mean every entry shares that byte,
        // which gives a scan node. Different bytes give a select node.
        if (from.getByte(byteStringOffset) != to.getByte(byteStringOffset)) {
            // Select node: one branch per distinct byte at this offset.
            int selectChoiceCount = 1;
            for (int i = fromIndex + 1; i < toIndex; i++) {
                if (((TrieEntry) byteStrings.get(i - 1)).getByte(byteStringOffset) != ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset)) {
                    selectChoiceCount++;
                }
            }
            // Children start after this node's ints: the current ones, two header ints, then one
            // byte and one target per choice. Example: an empty node at offset 0 with 3 choices
            // puts children at int 8.
            long childNodesOffset = node.size / 4L + nodeOffset + 2L + selectChoiceCount * 2;
            node.writeInt(selectChoiceCount);
            node.writeInt(prefixIndex);
            for (int i = fromIndex; i < toIndex; i++) {
                byte rangeByte = ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset);
                if (i == fromIndex || rangeByte != ((TrieEntry) byteStrings.get(i - 1)).getByte(byteStringOffset)) {
                    node.writeInt(rangeByte & 255);
                }
            }
            DataBuffer childNodes = new DataBuffer();
            int rangeStart = fromIndex;
            while (rangeStart < toIndex) {
                byte rangeByte = ((TrieEntry) byteStrings.get(rangeStart)).getByte(byteStringOffset);
                int rangeEnd = toIndex;
                for (int i = rangeStart + 1; i < toIndex; i++) {
                    if (rangeByte != ((TrieEntry) byteStrings.get(i)).getByte(byteStringOffset)) {
                        rangeEnd = i;
                        break;
                    }
                }
                // A branch with a single entry ending right after this byte stores that entry's
                // index, which is not negative. Otherwise a negated child offset is stored and the
                // child is built into childNodes, so the sign separates indexes from offsets.
                if (rangeStart + 1 == rangeEnd && byteStringOffset + 1 == ((TrieEntry) byteStrings.get(rangeStart)).size()) {
                    node.writeInt(((Number) indexes.get(rangeStart)).intValue());
                } else {
                    // Children are appended in order, so this child begins at childNodesOffset
                    // plus the ints already in childNodes.
                    node.writeInt((int) (childNodes.size / 4L + childNodesOffset) * -1);
                    buildTrie(childNodesOffset, childNodes, byteStringOffset + 1, byteStrings, rangeStart, rangeEnd, indexes);
                }
                rangeStart = rangeEnd;
            }
            // Children follow the whole select node, matching the offsets computed above.
            node.writeAll(childNodes);
            return;
        }
        // Scan node: bytes shared by all entries in the range.
        int scanByteCount = 0;
        // The scan length is the shared prefix of the first and last entries, which sorting makes
        // common to all. It is stored negated, to tell it from a select node's positive choice
        // count.
        int max = Math.min(from.size(), to.size());
        for (int i = byteStringOffset; i < max && from.getByte(i) == to.getByte(i); i++) {
            scanByteCount++;
        }
        // After two header ints, the scanned bytes and one target int.
        long childNodesOffset = node.size / 4L + nodeOffset + 2L + scanByteCount + 1L;
        node.writeInt(-scanByteCount);
        node.writeInt(prefixIndex);
        int scanEnd = byteStringOffset + scanByteCount;
        for (int i = byteStringOffset; i < scanEnd; i++) {
            node.writeInt(from.getByte(i) & 255);
        }
        // A single remaining entry must end exactly where the scan ends, and then its index is the
        // target. Otherwise the check fails and the node is left without a target.
        if (fromIndex + 1 == toIndex) {
            if (scanEnd == ((TrieEntry) byteStrings.get(fromIndex)).size()) {
                node.writeInt(((Number) indexes.get(fromIndex)).intValue());
                return;
            }
            Logger.error("Check failed.");
            return;
        }
        DataBuffer childNodes = new DataBuffer();
        // childNodes is still empty here, so the target is the negated childNodesOffset.
        node.writeInt((int) (childNodes.size / 4L + childNodesOffset) * -1);
        buildTrie(childNodesOffset, childNodes, scanEnd, byteStrings, fromIndex, toIndex, indexes);
        node.writeAll(childNodes);
    }

    /**
     * Stores the package's lastUpdateTime for the marker check in installProfile. Write failures
     * are ignored, so the next non-diagnostic run writes the profile again.
     */
    public static void writeProfileMarker(PackageInfo packageInfo, File dir) {
        File lastUpdateTimeFile = new File(dir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (DataOutputStream lastUpdateTime = new DataOutputStream(new FileOutputStream(lastUpdateTimeFile))) {
            lastUpdateTime.writeLong(packageInfo.lastUpdateTime);
        } catch (IOException e) {
        }
    }

    public static boolean dispatchKeyEvent(KeyEventComponent component, View view, Window.Callback callback, KeyEvent event) {
        boolean handled = false;
        if (component != null) {
            // With no component this returns false. On API 28 and up the component dispatches
            // directly.
            if (Build.VERSION.SDK_INT >= 28) {
                return component.superDispatchKeyEvent(event);
            }
            // Starts true, so an event handled by the window or decor view reports true.
            boolean result = true;
            if (callback instanceof Activity) {
                Activity activity = (Activity) callback;
                activity.onUserInteraction();
                Window win = activity.getWindow();
                // Feature 8 is Window.FEATURE_ACTION_BAR and key code 82 is KEYCODE_MENU. The
                // action bar gets the menu key first through its onMenuKeyEvent method, if it has
                // one.
                if (win.hasFeature(8)) {
                    ActionBar actionBar = activity.getActionBar();
                    if (event.getKeyCode() == 82 && actionBar != null) {
                        // The lookup runs once and is cached in static fields. The resolved flag
                        // stops a missing method from being looked up again.
                        if (!menuMethodResolved) {
                            try {
                                onMenuKeyEventMethod = actionBar.getClass().getMethod("onMenuKeyEvent", KeyEvent.class);
                            } catch (NoSuchMethodException e) {
                                // The action bar has no menu key hook.
                            }
                            menuMethodResolved = true;
                        }
                        Method method = onMenuKeyEventMethod;
                        if (method != null) {
                            try {
                                Object ret = method.invoke(actionBar, event);
                                if (ret != null) {
                                    handled = (Boolean) ret;
                                }
                            } catch (IllegalAccessException | InvocationTargetException e) {
                                // Treated as not handled.
                            }
                        }
                        if (handled) {
                            return true;
                        }
                    }
                }
                if (!win.superDispatchKeyEvent(event)) {
                    View decorView = win.getDecorView();
                    if (!KeyEventHelper.dispatchToView(decorView, event)) {
                        // KeyEvent.dispatch is the last step, with the activity as receiver and
                        // the decor view's dispatcher state when a decor view exists.
                        result = event.dispatch(activity, decorView != null ? decorView.getKeyDispatcherState() : null,
                                activity);
                    }
                }
                return result;
            }
            if (callback instanceof Dialog) {
                Dialog dialog = (Dialog) callback;
                // The dialog's key listener is read once by reflection. A missing field or failed
                // read leaves it null, and the window then handles the event.
                if (!dialogListenerResolved) {
                    try {
                        Field f = Dialog.class.getDeclaredField("mOnKeyListener");
                        dialogKeyListenerField = f;
                        f.setAccessible(true);
                    } catch (NoSuchFieldException e) {
                        // The dialog has no key listener field.
                    }
                    dialogListenerResolved = true;
                }
                Field field = dialogKeyListenerField;
                DialogInterface.OnKeyListener onKeyListener;
                if (field != null) {
                    try {
                        onKeyListener = (DialogInterface.OnKeyListener) field.get(dialog);
                    } catch (IllegalAccessException e2) {
                        onKeyListener = null;
                    }
                } else {
                    onKeyListener = null;
                }
                // The dialog's key listener gets the first chance. The window, decor view and
                // KeyEvent.dispatch run only when it is absent or returns false.
                if (onKeyListener == null || !onKeyListener.onKey(dialog, event.getKeyCode(), event)) {
                    Window win = dialog.getWindow();
                    if (!win.superDispatchKeyEvent(event)) {
                        View decorView = win.getDecorView();
                        if (!KeyEventHelper.dispatchToView(decorView, event)) {
                            result = event.dispatch(dialog, decorView != null ? decorView.getKeyDispatcherState() : null,
                                    dialog);
                        }
                    }
                }
                return result;
            }
            // Without an Activity or Dialog, the view is tried first and then the component.
            if (view != null && KeyEventHelper.dispatchToView(view, event) || component.superDispatchKeyEvent(event)) {
                return true;
            }
        }
        return false;
    }

    public long getDefaultValue() {
        return -1L;
    }

    public static boolean isSourceMatch(MotionEvent event, int source) {
        // Every bit of source must be set in the event's source. Example: event source 0x1002
        // matches 0x2 but not 0x4002.
        return (event.getSource() & source) == source;
    }

    /**
     * Sized from size(), but copes with the collection changing while it is read. It grows by
     * about 1.5 times if more elements appear and trims if fewer do. An empty collection returns
     * the shared EMPTY_OBJECTS.
     */
    public static final Object[] toObjectArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result = new Object[size];
                int i = 0;
                while (true) {
                    int next = i + 1;
                    result[i] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        // Example: next = 2 gives (2*3+1)>>>1 = 3. If that overflows to no larger
                        // than next, the size is capped at 2147483645, and throws OutOfMemoryError
                        // once next reaches the cap.
                        int newSize = next * 3 + 1 >>> 1;
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(result, next);
                    }
                    i = next;
                }
            }
        }
        return EMPTY_OBJECTS;
    }

    /**
     * Fills the caller's array when it is large enough, else a new array of the same component
     * type. If the caller's array has room to spare, the slot after the last element is set to
     * null. An empty collection nulls slot 0 when the array has one.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        int i = 0;
        if (size == 0) {
            if (array.length > 0) {
                array[0] = null;
                return array;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] result;
                if (size <= array.length) {
                    result = array;
                } else {
                    result = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }
                while (true) {
                    int next = i + 1;
                    result[i] = iterator.next();
                    if (next >= result.length) {
                        if (!iterator.hasNext()) {
                            return result;
                        }
                        int newSize = next * 3 + 1 >>> 1;
                        if (newSize <= next) {
                            newSize = 2147483645;
                            if (next >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, newSize);
                    } else if (!iterator.hasNext()) {
                        // The null after the last element marks the end within the caller's array.
                        // A new array is instead trimmed to the exact count.
                        if (result == array) {
                            array[next] = null;
                            return array;
                        }
                        return Arrays.copyOf(result, next);
                    }
                    i = next;
                }
            }
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    public static DialogFactory createFactory(int type) {
        // Type 1 selects the alternate factory. Any other value, including 0, selects the default.
        if (type == 1) {
            return new AlternateDialogFactory();
        }
        return new DefaultDialogFactory();
    }

    public abstract Snapshot currentState();

    public abstract List filterByName(List items, String name);

    public abstract boolean replaceEntry(Key key, Listener expected, Listener update);

    public abstract boolean matchesPair(Key key, Object expected, Object update);

    public abstract boolean canHandle(Key key, Event event);

    public abstract void onEvent(Payload payload);

    public abstract void onThreadBound(Listener listener, Thread thread);

    public abstract void onPairChanged(Listener first, Listener second);
    public static final SizedTable DEFAULT_TABLE = new SizedTable(26);
