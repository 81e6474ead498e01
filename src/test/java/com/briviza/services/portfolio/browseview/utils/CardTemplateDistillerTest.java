package com.briviza.services.portfolio.browseview.utils;

import android.util.DisplayMetrics;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.DistilledCardTemplate;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Card templates, read as the delivery service sends them, worked out in pixels for a browse view of 148 x 111 px
 * cells with 8 px gutters and two columns, on a 2x screen (1dip = 2px).
 */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateDistillerTest {

    private static CardTemplate template(String json) throws Exception {
        EntityDeliveryServiceParser parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
        return new CardTemplate(parser.parseCardTemplate(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
    }

    private static DistilledCardTemplate distill(CardTemplate template) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = metrics.scaledDensity = 2f;
        metrics.xdpi = metrics.ydpi = 320f;
        DistilledCardTemplate distilled = new DistilledCardTemplate();
        CardTemplateDistiller.distill(distilled, template, 148, 111, 8, 8, 2, metrics);
        return distilled;
    }

    @Test
    public void fullRowImageOnTopTemplate() throws Exception {
        DistilledCardTemplate d = distill(template("{\"entityName\": \"large\", \"blueprint\": \"image-top\", \"width\": -1, \"height\": 2,"
                + " \"borders\": {\"bottom\": {\"stroke\": \"1dip\", \"color\": \"#CCCCCC\"}},"
                + " \"padding\": {\"left\": \"4dip\", \"right\": \"4dip\", \"top\": \"4dip\", \"bottom\": \"4dip\"},"
                + " \"image\": {\"aspectRatio\": 1.78},"
                + " \"metadataGroup\": {\"align\": \"bottom\", \"field1\": {\"fontSize\": \"18dip\", \"text\": \"{{title}}\"}}}"));

        assertTrue(d.initialized);
        // Two columns and two rows, with the gutters between them
        assertEquals(2 * 148 + 8, d.width);
        assertEquals(2 * 111 + 8, d.height);
        assertEquals(2, d.borderBottom.stroke);
        assertEquals(0xFFCCCCCC, d.borderBottom.color);
        // Inside the 8 px padding: the image as wide as the content, its height from the aspect ratio
        assertTrue(d.image.isVisible);
        assertEquals(8, d.image.left);
        assertEquals(8, d.image.top);
        assertEquals(288, d.image.width);
        assertEquals(162, d.image.height);
        // The metadata group takes the rest, down to the padding above the bottom border
        assertEquals(8, d.metadataGroup.left);
        assertEquals(170, d.metadataGroup.top);
        assertEquals(288, d.metadataGroup.width);
        assertEquals(230 - 2 - 8 - 170, d.metadataGroup.height);
        assertEquals(CardTemplate.GroupAlignment.BOTTOM, d.metadataGroup.align);
        assertEquals(288, d.metadataGroup.field1.width);
        assertEquals(18f, d.metadataGroup.field1.fontSize, 0.001f);
        assertNull(d.metadataGroup.field2);
    }

    @Test
    public void imageOnLeftAndMetadataOnlyBlueprints() throws Exception {
        DistilledCardTemplate d = distill(template("{\"entityName\": \"side\", \"blueprint\": \"image-left\", \"width\": 1, \"height\": 1,"
                + " \"margins\": {\"left\": \"2dip\", \"right\": \"2dip\", \"top\": \"2dip\", \"bottom\": \"2dip\"},"
                + " \"image\": {\"aspectRatio\": 1.0}, \"metadataGroup\": {}}"));

        // One cell less the card's margins
        assertEquals(4, d.marginLeft);
        assertEquals(148 - 8, d.width);
        assertEquals(111 - 8, d.height);
        // A square image as high as the card, the metadata group beside it
        assertEquals(0, d.image.left);
        assertEquals(103, d.image.width);
        assertEquals(103, d.image.height);
        assertEquals(103, d.metadataGroup.left);
        assertEquals(140 - 103, d.metadataGroup.width);
        assertEquals(103, d.metadataGroup.height);

        // Without an image, the metadata group fills the card
        d = distill(template("{\"entityName\": \"text\", \"blueprint\": \"no-image\", \"width\": 2, \"height\": 1,"
                + " \"metadataGroup\": {\"field1\": {\"text\": \"{{title}}\"}}}"));

        assertFalse(d.image.isVisible);
        assertEquals(304, d.width);
        assertEquals(0, d.metadataGroup.top);
        assertEquals(304, d.metadataGroup.width);
        assertEquals(111, d.metadataGroup.height);
    }
}
