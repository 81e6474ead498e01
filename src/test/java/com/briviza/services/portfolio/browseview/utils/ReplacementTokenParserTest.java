package com.briviza.services.portfolio.browseview.utils;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.utils.EntityDeliveryServiceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * A card's text fields, filled from an article read as the delivery service sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementTokenParserTest {

    @Test
    public void replacesKnownTokensAndEmptiesUnknownOnes() throws Exception {
        EntityDeliveryServiceParser parser = MainApplication.getApplication().getApplicationGraph().get(EntityDeliveryServiceParser.class);
        Article article = new Article(parser.parseArticle(new ByteArrayInputStream(("{\"entityName\": \"welcome\", \"version\": \"3\","
                + " \"title\": \"Welcome\", \"department\": \"News\", \"keywords\": [\"intro\", \"tour\"]}").getBytes(StandardCharsets.UTF_8))));

        assertEquals("Welcome (News) [intro, tour]",
                ReplacementTokenParser.parseTokenString("{{title}} ({{ department }}) [{{keywords}}]", article, MainApplication.getAppContext()));
        // Unknown tokens and metadata the article lacks give nothing; text that is no token stays
        assertEquals("by : {{title",
                ReplacementTokenParser.parseTokenString("by {{author}}:{{nosuch}} {{title", article, MainApplication.getAppContext()));
        // The version, which the card may append to its first field as a number
        assertEquals(3, Integer.parseInt(ReplacementTokenParser.parseTokenString("{{version}}", article, MainApplication.getAppContext())));
    }
}
