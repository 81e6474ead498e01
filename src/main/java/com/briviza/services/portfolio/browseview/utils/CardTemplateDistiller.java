package com.briviza.services.portfolio.browseview.utils;

import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.model.vo.CardTemplateDescriptor;
import com.briviza.services.portfolio.utils.UiUtils;

import java.util.regex.Matcher;

/**
 * Works a {@link CardTemplate} out in pixels for one browse view geometry and fills a
 * {@link DistilledCardTemplate} with the result.
 *
 * A card spans its template's width x height cells, gutters between them included; a width of -1
 * spans the whole row. The template's margins are taken out of that span, so the distilled width
 * and height are the size of the card view itself. Inside the card, the borders and the padding
 * leave a content box that the blueprint splits between the image and the metadata group. All
 * rectangles are relative to the card.
 *
 * Dimensions are strings such as "12dip"; percentages are taken of the card width for horizontal
 * values and of the card height for vertical ones.
 */
public final class CardTemplateDistiller {

    /** Font size used when a text field's size cannot be parsed */
    private static final float DEFAULT_FONT_SIZE_DIP = 12;

    private CardTemplateDistiller() {
    }

    /**
     * Fills the distilled template in place, then sets its initialized flag and dispatches its
     * distillationComplete signal. Runs on a background thread.
     *
     * @param distilled the object to fill
     * @param template the card template
     * @param cellWidth width of one matrix cell, in pixels
     * @param cellHeight height of one matrix cell, in pixels
     * @param margin lateral margin of the browse view, in pixels. It lies outside every card.
     * @param gutter space between two cells, in pixels
     * @param numColumns number of columns of the matrix, the span of a full-row card
     * @param displayMetrics the metrics used to convert the template's dimensions
     */
    public static void distill(DistilledCardTemplate distilled, CardTemplate template, int cellWidth, int cellHeight,
                               int margin, int gutter, int numColumns, DisplayMetrics displayMetrics) {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Distilling template %s (cell %dx%d, margin %d, gutter %d, %d columns)",
                template.getName(), cellWidth, cellHeight, margin, gutter, numColumns);

        // Span of the card in cells. A full-row card covers every column.
        final int columns = (template.getWidth() == -1) ? numColumns : Math.max(1, template.getWidth());
        final int rows = Math.max(1, template.getHeight());
        final int spanWidth = columns * cellWidth + (columns - 1) * gutter;
        final int spanHeight = rows * cellHeight + (rows - 1) * gutter;

        // Card margins, taken out of the span
        distilled.marginLeft = toPx(template.getMargin(CardTemplate.Layout.LEFT), spanWidth, displayMetrics);
        distilled.marginRight = toPx(template.getMargin(CardTemplate.Layout.RIGHT), spanWidth, displayMetrics);
        distilled.marginTop = toPx(template.getMargin(CardTemplate.Layout.TOP), spanHeight, displayMetrics);
        distilled.marginBottom = toPx(template.getMargin(CardTemplate.Layout.BOTTOM), spanHeight, displayMetrics);
        final int width = Math.max(0, spanWidth - distilled.marginLeft - distilled.marginRight);
        final int height = Math.max(0, spanHeight - distilled.marginTop - distilled.marginBottom);
        distilled.width = width;
        distilled.height = height;
        distilled.backgroundColor = template.getBackgroundColor();

        // Borders, drawn by the card view over its children
        distillBorder(distilled.borderLeft, template.getBorder(CardTemplate.Layout.LEFT), width, displayMetrics);
        distillBorder(distilled.borderRight, template.getBorder(CardTemplate.Layout.RIGHT), width, displayMetrics);
        distillBorder(distilled.borderTop, template.getBorder(CardTemplate.Layout.TOP), height, displayMetrics);
        distillBorder(distilled.borderBottom, template.getBorder(CardTemplate.Layout.BOTTOM), height, displayMetrics);

        // Content box: inside the borders and the padding
        final int contentLeft = distilled.borderLeft.stroke
                + toPx(template.getPadding(CardTemplate.Layout.LEFT), width, displayMetrics);
        final int contentTop = distilled.borderTop.stroke
                + toPx(template.getPadding(CardTemplate.Layout.TOP), height, displayMetrics);
        final int contentRight = Math.max(contentLeft, width - distilled.borderRight.stroke
                - toPx(template.getPadding(CardTemplate.Layout.RIGHT), width, displayMetrics));
        final int contentBottom = Math.max(contentTop, height - distilled.borderBottom.stroke
                - toPx(template.getPadding(CardTemplate.Layout.BOTTOM), height, displayMetrics));

        // The image and the area left to the metadata group
        final int[] metadataArea = distillImage(distilled.image, template, contentLeft, contentTop, contentRight,
                contentBottom, width, height, displayMetrics);

        distillMetadataGroup(distilled.metadataGroup, template.getMetadataGroup(), metadataArea, width, height,
                displayMetrics);

        distilled.initialized = true;
        distilled.distillationComplete.dispatch(null);
    }

    private static void distillBorder(DistilledCardTemplate.DistilledBorder distilled, CardTemplateDescriptor.Border border,
                                      int relativeSize, DisplayMetrics displayMetrics) {
        if (border != null) {
            distilled.color = border.color;
            distilled.stroke = toPx(border.stroke, relativeSize, displayMetrics);
        } else {
            distilled.color = 0;
            distilled.stroke = 0;
        }
    }

    /**
     * Places the image in the content box by the template's blueprint and aspect ratio (width over
     * height), and returns the rectangle left to the metadata group as {left, top, right, bottom}.
     * Without an aspect ratio, the image takes half of the content box along the split.
     */
    private static int[] distillImage(DistilledCardTemplate.DistilledImage image, CardTemplate template,
                                      int contentLeft, int contentTop, int contentRight, int contentBottom,
                                      int cardWidth, int cardHeight, DisplayMetrics displayMetrics) {
        final CardTemplateDescriptor.TemplateImage templateImage =
                (template.getImage() != null) ? template.getImage() : new CardTemplateDescriptor.TemplateImage();
        CardTemplate.CardBlueprint blueprint = template.getBlueprint();
        if (blueprint == null) {
            blueprint = (template.getImage() != null)
                    ? CardTemplate.CardBlueprint.IMAGE_ON_TOP : CardTemplate.CardBlueprint.METADATA_ONLY;
        }

        image.backgroundColor = templateImage.backgroundColor;
        image.overlayColor = templateImage.overlayColor;

        final int marginLeft = toPx(templateImage.margins.get(CardTemplate.Layout.LEFT), cardWidth, displayMetrics);
        final int marginRight = toPx(templateImage.margins.get(CardTemplate.Layout.RIGHT), cardWidth, displayMetrics);
        final int marginTop = toPx(templateImage.margins.get(CardTemplate.Layout.TOP), cardHeight, displayMetrics);
        final int marginBottom = toPx(templateImage.margins.get(CardTemplate.Layout.BOTTOM), cardHeight, displayMetrics);
        final int availableWidth = Math.max(0, contentRight - contentLeft - marginLeft - marginRight);
        final int availableHeight = Math.max(0, contentBottom - contentTop - marginTop - marginBottom);
        final double aspectRatio = templateImage.aspectRatio;

        final int[] metadataArea = new int[] { contentLeft, contentTop, contentRight, contentBottom };
        int imageWidth = 0;
        int imageHeight = 0;

        switch (blueprint) {
            case IMAGE_ON_TOP:
                imageWidth = availableWidth;
                imageHeight = (aspectRatio > 0)
                        ? Math.min(availableHeight, (int) Math.round(imageWidth / aspectRatio)) : availableHeight / 2;
                image.left = contentLeft + marginLeft;
                image.top = contentTop + marginTop;
                metadataArea[1] = Math.min(contentBottom, image.top + imageHeight + marginBottom);
                break;

            case IMAGE_ON_LEFT:
                imageHeight = availableHeight;
                imageWidth = (aspectRatio > 0)
                        ? Math.min(availableWidth, (int) Math.round(imageHeight * aspectRatio)) : availableWidth / 2;
                image.left = contentLeft + marginLeft;
                image.top = contentTop + marginTop;
                metadataArea[0] = Math.min(contentRight, image.left + imageWidth + marginRight);
                break;

            case IMAGE_ON_RIGHT:
                imageHeight = availableHeight;
                imageWidth = (aspectRatio > 0)
                        ? Math.min(availableWidth, (int) Math.round(imageHeight * aspectRatio)) : availableWidth / 2;
                image.left = contentRight - marginRight - imageWidth;
                image.top = contentTop + marginTop;
                metadataArea[2] = Math.max(contentLeft, image.left - marginLeft);
                break;

            case FULL_IMAGE:
                // The image covers the card and the metadata group lies over it.
                imageWidth = availableWidth;
                imageHeight = availableHeight;
                image.left = contentLeft + marginLeft;
                image.top = contentTop + marginTop;
                break;

            case METADATA_ONLY:
            default:
                image.left = 0;
                image.top = 0;
                break;
        }

        image.isVisible = (blueprint != CardTemplate.CardBlueprint.METADATA_ONLY);
        image.width = imageWidth;
        image.height = imageHeight;
        image.right = image.left + imageWidth;
        image.bottom = image.top + imageHeight;
        return metadataArea;
    }

    private static void distillMetadataGroup(DistilledCardTemplate.DistilledMetadataGroup distilled,
                                             CardTemplateDescriptor.MetadataGroup group, int[] area,
                                             int cardWidth, int cardHeight, DisplayMetrics displayMetrics) {
        if (group == null) {
            group = new CardTemplateDescriptor.MetadataGroup();
            group.backgroundColor = 0;
        }

        final int marginLeft = toPx(group.margins.get(CardTemplate.Layout.LEFT), cardWidth, displayMetrics);
        final int marginRight = toPx(group.margins.get(CardTemplate.Layout.RIGHT), cardWidth, displayMetrics);
        final int marginTop = toPx(group.margins.get(CardTemplate.Layout.TOP), cardHeight, displayMetrics);
        final int marginBottom = toPx(group.margins.get(CardTemplate.Layout.BOTTOM), cardHeight, displayMetrics);

        distilled.left = area[0] + marginLeft;
        distilled.top = area[1] + marginTop;
        distilled.right = Math.max(distilled.left, area[2] - marginRight);
        distilled.bottom = Math.max(distilled.top, area[3] - marginBottom);
        distilled.width = distilled.right - distilled.left;
        distilled.height = distilled.bottom - distilled.top;

        distilled.paddingLeft = toPx(group.padding.get(CardTemplate.Layout.LEFT), distilled.width, displayMetrics);
        distilled.paddingRight = toPx(group.padding.get(CardTemplate.Layout.RIGHT), distilled.width, displayMetrics);
        distilled.paddingTop = toPx(group.padding.get(CardTemplate.Layout.TOP), distilled.height, displayMetrics);
        distilled.paddingBottom = toPx(group.padding.get(CardTemplate.Layout.BOTTOM), distilled.height, displayMetrics);
        distilled.backgroundColor = group.backgroundColor;
        distilled.align = (group.align != null) ? group.align : CardTemplate.GroupAlignment.TOP;

        // The text fields are as wide as the group's inside, less their own margins.
        final int innerWidth = Math.max(0, distilled.width - distilled.paddingLeft - distilled.paddingRight);
        distilled.field1 = distillTextField(group.field1, innerWidth, distilled.height, displayMetrics);
        distilled.field2 = distillTextField(group.field2, innerWidth, distilled.height, displayMetrics);
        distilled.field3 = distillTextField(group.field3, innerWidth, distilled.height, displayMetrics);
    }

    /**
     * @return null when the template has no such field.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField field,
                                                                             int innerWidth, int groupHeight,
                                                                             DisplayMetrics displayMetrics) {
        if (field == null) {
            return null;
        }

        final DistilledCardTemplate.DistilledTextField distilled = new DistilledCardTemplate.DistilledTextField();
        distilled.marginLeft = toPx(field.margins.get(CardTemplate.Layout.LEFT), innerWidth, displayMetrics);
        distilled.marginRight = toPx(field.margins.get(CardTemplate.Layout.RIGHT), innerWidth, displayMetrics);
        distilled.marginTop = toPx(field.margins.get(CardTemplate.Layout.TOP), groupHeight, displayMetrics);
        distilled.marginBottom = toPx(field.margins.get(CardTemplate.Layout.BOTTOM), groupHeight, displayMetrics);
        distilled.width = Math.max(0, innerWidth - distilled.marginLeft - distilled.marginRight);
        distilled.paddingLeft = toPx(field.padding.get(CardTemplate.Layout.LEFT), distilled.width, displayMetrics);
        distilled.paddingRight = toPx(field.padding.get(CardTemplate.Layout.RIGHT), distilled.width, displayMetrics);
        distilled.paddingTop = toPx(field.padding.get(CardTemplate.Layout.TOP), groupHeight, displayMetrics);
        distilled.paddingBottom = toPx(field.padding.get(CardTemplate.Layout.BOTTOM), groupHeight, displayMetrics);

        distilled.backgroundColor = field.backgroundColor;
        distilled.fontColor = field.fontColor;
        distilled.fontFace = field.fontFace;
        distilled.align = (field.align != null) ? field.align : CardTemplate.TextAlignment.LEFT;

        // The text view takes its size in scaled pixels; the template gives any dimension.
        final int fontPx = UiUtils.dimensionalStringToPx(field.fontSize,
                UiUtils.dpToPx(displayMetrics, DEFAULT_FONT_SIZE_DIP), groupHeight, displayMetrics);
        final float scaledDensity = (displayMetrics.scaledDensity > 0) ? displayMetrics.scaledDensity : 1f;
        distilled.fontSize = fontPx / scaledDensity;

        // Leading is the distance from one baseline to the next; percentages are of the font size.
        // The text view adds the difference to the font's own line spacing.
        if (isAuto(field.leading)) {
            distilled.addedLineHeight = 0;
        } else {
            final Paint paint = new Paint();
            paint.setTextSize(fontPx);
            final int leadingPx = UiUtils.dimensionalStringToPx(field.leading, -1, fontPx, displayMetrics);
            distilled.addedLineHeight = (leadingPx >= 0) ? leadingPx - paint.getFontMetricsInt(null) : 0;
        }

        // The text view takes letter spacing in ems: "0.1em" and a bare number are ems already,
        // another dimension is divided by the font size.
        distilled.letterSpacing = 0;
        if (!isAuto(field.letterSpacing)) {
            final String spacing = field.letterSpacing.trim();
            final Matcher matcher = UiUtils.DIMENSION_UNIT_PATTERN.matcher(spacing);
            try {
                if (!matcher.matches()) {
                    distilled.letterSpacing = Float.parseFloat(spacing);
                } else if ("em".equalsIgnoreCase(matcher.group(3))) {
                    distilled.letterSpacing = Float.parseFloat(matcher.group(1));
                } else {
                    final int spacingPx = UiUtils.dimensionalStringToPx(spacing, 0, fontPx, displayMetrics);
                    distilled.letterSpacing = (fontPx > 0) ? (float) spacingPx / fontPx : 0;
                }
            } catch (NumberFormatException e) {
                DpsLog.w(DpsLogCategory.PARSING, "Unparsable letter spacing: %s", spacing);
            }
        }

        return distilled;
    }

    private static boolean isAuto(String value) {
        return value == null || value.trim().isEmpty() || "auto".equalsIgnoreCase(value.trim());
    }

    /**
     * A missing or unparsable dimension counts as 0.
     */
    private static int toPx(String dimension, int relativeSize, DisplayMetrics displayMetrics) {
        return (dimension == null) ? 0 : UiUtils.dimensionalStringToPx(dimension, 0, relativeSize, displayMetrics);
    }
}
