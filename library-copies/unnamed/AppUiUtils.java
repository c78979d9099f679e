// Library members and cases moved out of unnamed/AppUiUtils.java, verbatim; not compiled.
    public static volatile AppUiUtils instance;
    /**
     * Mode 1 holds a plain Object; any other mode holds a nested mode-1 instance.
     */
    public final Object lock;

    public AppUiUtils(int i) {
        switch (i) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new NamedThreadFactory());
                return;
            default:
                // The nested instance is built with mode 1, so the recursion stops after one
                // level.
                this.lock = new AppUiUtils(1);
                return;
        }
    }

    /**
     * Returns a value with color 0 when the attribute is absent, or when inflation fails or yields
     * null. A color-typed value is used directly from the TypedValue data.
     */
    public static ComplexColorValue createComplexColor(TypedArray typedArray, XmlPullParser xmlPullParser, Resources.Theme theme, String name, int index) {
        ComplexColorValue complexColor;
        if (AppUiUtils.hasAttr(xmlPullParser, name)) {
            TypedValue typedValue = new TypedValue();
            typedArray.getValue(index, typedValue);
            int type = typedValue.type;
            // types 28 to 31 hold a plain color int
            if (type < 28 || type > 31) {
                // Other types are treated as a resource reference and inflated with the theme. A
                // failure is logged and falls through to the default.
                Resources resources = typedArray.getResources();
                int resourceId = typedArray.getResourceId(index, 0);
                try {
                    complexColor = ComplexColorValue.inflate(resources, resourceId, theme);
                } catch (Exception e) {
                    Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
                    complexColor = null;
                }
                if (complexColor != null) {
                    return complexColor;
                }
            } else {
                return new ComplexColorValue(null, null, typedValue.data);
            }
        }
        return new ComplexColorValue(null, null, 0);
    }

    /**
     * Checks only the Android namespace, so an attribute present without that namespace counts as
     * absent.
     */
    public static boolean hasAttr(XmlPullParser xmlPullParser, String name) {
        return xmlPullParser.getAttributeValue("http://schemas.android.com/apk/res/android", name) != null;
    }

    /**
     * Without a theme, attributes resolve from resources alone, with no default style attribute or
     * style.
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet attributeSet, int[] attrs) {
        if (theme == null) {
            return resources.obtainAttributes(attributeSet, attrs);
        }
        return theme.obtainStyledAttributes(attributeSet, attrs, 0, 0);
    }

