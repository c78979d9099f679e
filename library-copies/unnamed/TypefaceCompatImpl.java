// Library members and cases moved out of unnamed/TypefaceCompatImpl.java, verbatim; not compiled.
    public TypefaceCompatImpl() {
        new ConcurrentHashMap<>();
    }

    public TypefaceCompatImpl(final int ignored) {
    }

    public Typeface createFromResourcesFontFile(final Context context, final Resources resources, final int resId, final String path, final int style) {
        // The cache file holds a temporary copy of the resource: it is written, loaded with
        // Typeface.createFromFile, and deleted in finally whatever the outcome.
        final File cacheFile = FontFileCache.getCacheFile(context);
        if (cacheFile == null) {
            return null;
        }
        Typeface typeface = null;
        try {
            // If writing the resource fails, typeface stays null and null is returned; a
            // RuntimeException while loading also yields null.
            if (FontFileCache.writeResourceTo(cacheFile, resources, resId)) {
                typeface = Typeface.createFromFile(cacheFile.getPath());
            }
            return typeface;
        }
        catch (final RuntimeException e) {
            return null;
        }
        finally {
            cacheFile.delete();
        }
    }
    
    public static final void log(final FontRequestMeta fontRequestMeta, final FontQueryInfo fontQueryInfo, final String message) {
        final Logger2 instance = Logger2.instance;
        // The log line is the query name, then the message left-aligned and padded to 22
        // characters, then the request detail, logged at FINE level.
        Logger2.logger.fine(fontQueryInfo.name + ' ' + String.format("%-22s", new Object[] { message }) + ": " + fontRequestMeta.detail);
    }
    
    @Override
    public void reset() {
    }

    @Override
    public void clear() {
    }
    
    /**
     * Scores each variant as twice its weight distance from the target plus 1 for an italic
     * mismatch, and keeps the first lowest score. Example: for style 1 (target weight 700,
     * upright), a 700 italic variant scores 1 and a 600 upright one scores 200, so the italic one
     * wins. An empty array returns null.
     */
    public static FontVariant findBestMatch(final FontVariant[] array, final int style) {
        final int targetWeight = ((style & 0x1) == 0x0) ? 400 : 700;
        final boolean italic = (style & 0x2) != 0x0;
        FontVariant best = null;
        int bestScore = Integer.MAX_VALUE;
        for (final FontVariant fontVariant : array) {
            // Doubling the distance lets weight dominate: a weight difference of even 1 costs 2,
            // more than the italic penalty of 1.
            final int abs = Math.abs(fontVariant.weight - targetWeight) * 2;
            int penalty;
            if (fontVariant.italic == italic) {
                penalty = 0;
            }
            else {
                penalty = 1;
            }
            final int score = abs + penalty;
            if (best == null || bestScore > score) {
                best = fontVariant;
                bestScore = score;
            }
        }
        return best;
    }
    
    public Typeface createFromFontInfoWithFallback(final Context context, final List list, final int style) {
        // Throws on every call in this implementation.
        throw new IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+");
    }
    
    public abstract Typeface createFromFontFiles(final Context context, final FontVariant[] variants, final int style);
    
    public abstract Typeface createFromFamilyEntry(final Context context, final FontFamily family, final Resources resources, final int style);
    
    /**
     * Switches on the hash code first and confirms with equals, since different strings can share
     * a hash. Any other name, including one whose hash collides, logs a warning and returns null;
     * a null argument throws NullPointerException at hashCode.
     */
    public static TlsVersion parseTlsVersion(final String str) {
        switch (str.hashCode()) {
            case 79201641: {
                if (str.equals("SSLv3")) {
                    return TlsVersion.SSL_3_0;
                }
                break;
            }
            case 79923350: {
                if (str.equals("TLSv1")) {
                    return TlsVersion.TLS_1_0;
                }
                break;
            }
            case -503070503: {
                if (str.equals("TLSv1.1")) {
                    return TlsVersion.TLS_1_1;
                }
                break;
            }
            case -503070502: {
                if (str.equals("TLSv1.2")) {
                    return TlsVersion.TLS_1_2;
                }
                break;
            }
            case -503070501: {
                if (str.equals("TLSv1.3")) {
                    return TlsVersion.TLS_1_3;
                }
                break;
            }
            default:
                break;
        }
        Check.warn("Unexpected TLS version: ".concat(str));
        return null;
    }
    
    /**
     * Chooses seconds, milliseconds or microseconds by magnitude, and rounds half away from zero
     * by adding or subtracting half a unit before the truncating division. The result is
     * right-aligned to width 6. Example: 1500000 ns gives (1500000+500000)/1000000 = 2, shown as "
     * 2 ms"; -1500 ns gives (-1500-500)/1000 = -2, shown as " -2 µs".
     */
    public static final String formatDuration(final long nanos) {
        String text;
        if (nanos <= -999500000L) {
            text = (nanos - 500000000L) / 1000000000L + " s ";
        }
        else if (nanos <= -999500L) {
            text = (nanos - 500000L) / 1000000L + " ms";
        }
        else if (nanos <= 0L) {
            text = (nanos - 500L) / 1000L + " \u00b5s";
        }
        else if (nanos < 999500L) {
            text = (nanos + 500L) / 1000L + " \u00b5s";
        }
        else if (nanos < 999500000L) {
            text = (nanos + 500000L) / 1000000L + " ms";
        }
        else {
            // The seconds text carries a trailing space so that every unit takes two characters
            // and the padded columns line up.
            text = (nanos + 500000000L) / 1000000000L + " s ";
        }
        return String.format("%6s", new Object[] { text });
    }
    
