package com.norlenia.ads;

import com.norlenia.utils.Log;

import java.io.Serializable;

/**
 * Class is used to configure a view dimension.
 * You must understand that dimension is used to request advertisement.
 * That is, Norlenia server select client layout dimension and sends this
 * to
 * application. If dimension are incorrect you just got advertisement that
 * is
 * not suitable for you. To avoid this you need to specify the exactly
 * layout width and
 * height.
 * <p>
 * There are some preferred sizes of advertisement views. So to get
 * one of them you just need to specify one of preferred size.
 *
 * @see AdStaticView#showBanners(AdRequest)
 */
public final class Dimension implements Serializable {
    private static final String TAG = "NORLENIA:Dimension";

    /**
     * These are the names parseDimension accepts from xml. Matching is exact and case-sensitive.
     */
    static final String SIZE_120x20 = "MAD_SIZE_120x20";
    static final String SIZE_120x30 = "MAD_SIZE_120x30";
    static final String SIZE_168x28 = "MAD_SIZE_168x28";
    static final String SIZE_168x42 = "MAD_SIZE_168x42";
    static final String SIZE_216x36 = "MAD_SIZE_216x36";
    static final String SIZE_216x54 = "MAD_SIZE_216x54";
    static final String SIZE_300x50 = "MAD_SIZE_300x50";
    static final String SIZE_300x75 = "MAD_SIZE_300x75";
    static final String SIZE_300x250 = "MAD_SIZE_300x250";
    static final String SIZE_320x50 = "MAD_SIZE_320x50";
    static final String SIZE_320x480 = "MAD_SIZE_320x480";
    static final String SIZE_120x600 = "MAD_SIZE_120x600";
    static final String SIZE_160x600 = "MAD_SIZE_160x600";
    static final String SIZE_468x60 = "MAD_SIZE_468x60";
    static final String SIZE_728x90 = "MAD_SIZE_728x90";
    static final String SIZE_1024x90 = "MAD_SIZE_1024x90";

    /**
     * The shared instances can be changed through setWidth and setHeigth. Changing one changes it
     * for every caller, including every later parseDimension result for that name.
     */
    public static final Dimension MAD_SIZE_320x50 = new Dimension(320, 50);

    public static final Dimension MAD_SIZE_468x60 = new Dimension(468, 60);

    public static final Dimension MAD_SIZE_120x600 = new Dimension(120, 600);

    public static final Dimension MAD_SIZE_160x600 = new Dimension(160, 600);

    public static final Dimension MAD_SIZE_728x90 = new Dimension(728, 90);

    public static final Dimension MAD_SIZE_300x50 = new Dimension(300, 50);

    public static final Dimension MAD_SIZE_300x75 = new Dimension(300, 75);

    public static final Dimension MAD_SIZE_216x36 = new Dimension(216, 36);

    public static final Dimension MAD_SIZE_216x54 = new Dimension(216, 54);

    public static final Dimension MAD_SIZE_168x28 = new Dimension(168, 28);

    public static final Dimension MAD_SIZE_168x42 = new Dimension(168, 42);

    public static final Dimension MAD_SIZE_120x20 = new Dimension(120, 20);

    public static final Dimension MAD_SIZE_120x30 = new Dimension(120, 30);

    public static final Dimension MAD_SIZE_320x480 = new Dimension(320, 480);

    public static final Dimension MAD_SIZE_300x250 = new Dimension(300, 250);

    public static final Dimension MAD_SIZE_1024x90 = new Dimension(1024, 90);

    private int height;

    private int width;

    /**
     * There is no range check, so zero or negative sizes are stored as given. Note the argument
     * order is width, then height.
     */
    public Dimension(final int width, final int height) {
        this.height = height;
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeigth(final int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    /**
     * This method is used to parsing dimension type that can
     * contains only string represents of dimension. For example,
     * if you set attribute {@code bannerdimension="MAD_SIZE_120x600"}
     * in xml, real banner width is 120 and height is 600.
     *
     * @param attributeValue is a string represents dimension width and
     *                       height. For compatibility with {@code Dimension} fields this string
     *                       has a prefix MAD_SIZE_&lt;width&gt;x&lt;height&gt; for xml specifying.
     * @return {@code Dimension} value, like {@link #MAD_SIZE_1024x90}.
     * @see #MAD_SIZE_120x600
     */
    public static Dimension parseDimension(String attributeValue) {
        Log.info_(TAG, "Parsing dimension: " + attributeValue);
        final Dimension dimension;
        // A null value throws NullPointerException here, before any match.
        if (attributeValue.equals(SIZE_320x50)) {
            dimension = MAD_SIZE_320x50;
        } else if (attributeValue.equals(SIZE_468x60)) {
            dimension = MAD_SIZE_468x60;
        } else if (attributeValue.equals(SIZE_120x600)) {
            dimension = MAD_SIZE_120x600;
        } else if (attributeValue.equals(SIZE_160x600)) {
            dimension = MAD_SIZE_160x600;
        } else if (attributeValue.equals(SIZE_728x90)) {
            dimension = MAD_SIZE_728x90;
        } else if (attributeValue.equals(SIZE_300x50)) {
            dimension = MAD_SIZE_300x50;
        } else if (attributeValue.equals(SIZE_300x75)) {
            dimension = MAD_SIZE_300x75;
        } else if (attributeValue.equals(SIZE_216x36)) {
            dimension = MAD_SIZE_216x36;
        } else if (attributeValue.equals(SIZE_216x54)) {
            dimension = MAD_SIZE_216x54;
        } else if (attributeValue.equals(SIZE_168x28)) {
            dimension = MAD_SIZE_168x28;
        } else if (attributeValue.equals(SIZE_168x42)) {
            dimension = MAD_SIZE_168x42;
        } else if (attributeValue.equals(SIZE_120x20)) {
            dimension = MAD_SIZE_120x20;
        } else if (attributeValue.equals(SIZE_120x30)) {
            dimension = MAD_SIZE_120x30;
        } else if (attributeValue.equals(SIZE_320x480)) {
            dimension = MAD_SIZE_320x480;
        } else if (attributeValue.equals(SIZE_300x250)) {
            dimension = MAD_SIZE_300x250;
        } else if (attributeValue.equals(SIZE_1024x90)) {
            dimension = MAD_SIZE_1024x90;
        } else if (attributeValue.equals("custom")) {
            // Returns a new 0x0 instance each time, so a custom size can be set without touching
            // the shared constants.
            dimension = new Dimension(0, 0);
        } else {
            // Any other text is rejected, including lowercase names or a bare "320x50" without the
            // prefix.
            throw new IllegalArgumentException("Requested banner dimension \""
                                               + attributeValue + "\" are not supported by NORLENIA");
        }
        Log.info_(TAG, "Parsed dimension is: " + dimension);
        return dimension;
    }

    @Override
    public String toString() {
        // Width then height, for example "320x50", which is the form the parse log lines print.
        return width + "x" + height;
    }
}
