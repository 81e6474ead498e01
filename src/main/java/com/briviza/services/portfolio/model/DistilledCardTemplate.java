package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.signal.SignalFactory;

import javax.inject.Inject;

/**
 * A {@link CardTemplate} worked out in pixels for one matrix and screen: the card size, its
 * margins and borders, and the rectangles of the image and of the metadata group, relative to the
 * card. An instance starts empty; the distiller fills it in place, sets {@link #initialized} and
 * then dispatches {@link #distillationComplete}. Views that find it not yet initialized wait for
 * that signal.
 */
public class DistilledCardTemplate {

    @Inject
    static SignalFactory _signalFactory;

    /**
     * One side's border: its color and its width in pixels.
     */
    public static class DistilledBorder {
        public int color;
        public int stroke;
    }

    /**
     * The image rectangle, relative to the card.
     */
    public static class DistilledImage {
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int backgroundColor;
        public int overlayColor;
        /** False for templates that draw no image */
        public boolean isVisible;
    }

    /**
     * The metadata group rectangle, relative to the card, and its up to three text fields.
     */
    public static class DistilledMetadataGroup {
        public int width;
        public int height;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int backgroundColor;
        public CardTemplate.GroupAlignment align = CardTemplate.GroupAlignment.TOP;
        /** Null where the template defines no such field */
        public DistilledTextField field1;
        public DistilledTextField field2;
        public DistilledTextField field3;
    }

    /**
     * A text field of the metadata group. The font size is in scaled pixels, the other sizes in
     * pixels.
     */
    public static class DistilledTextField {
        public int width;
        public int marginLeft;
        public int marginTop;
        public int marginRight;
        public int marginBottom;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int backgroundColor;
        public int fontColor;
        public float fontSize;
        public float addedLineHeight;
        public float letterSpacing;
        public String fontFace;
        public CardTemplate.TextAlignment align = CardTemplate.TextAlignment.LEFT;
    }

    /** True once the distiller has filled every field; set from a background thread */
    public volatile boolean initialized = false;

    /** Dispatched by the distiller after it has set {@link #initialized} */
    public final SignalFactory.SignalImpl<Void> distillationComplete;

    public int width;
    public int height;
    public int backgroundColor;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;

    public DistilledBorder borderLeft = new DistilledBorder();
    public DistilledBorder borderTop = new DistilledBorder();
    public DistilledBorder borderRight = new DistilledBorder();
    public DistilledBorder borderBottom = new DistilledBorder();

    public DistilledImage image = new DistilledImage();

    public DistilledMetadataGroup metadataGroup = new DistilledMetadataGroup();

    public DistilledCardTemplate() {
        distillationComplete = _signalFactory.createSignal();
    }
}
