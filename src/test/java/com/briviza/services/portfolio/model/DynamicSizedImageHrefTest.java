package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.model.vo.DownSamplesLinkDescriptor;
import com.briviza.services.portfolio.model.vo.LinkDescriptor;

import org.junit.Test;

import java.util.HashMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * Cards load the smallest down-sample whose long edge, scaled by the image's own ratio, covers the size asked for,
 * and the original when none does.
 */
public class DynamicSizedImageHrefTest {

    private static DynamicSizedImageHref image(int width, int height) {
        LinkDescriptor link = new LinkDescriptor();
        link.href = "original.png";
        link.otherData = new HashMap<String, Object>();
        link.otherData.put("width", String.valueOf(width));
        link.otherData.put("height", String.valueOf(height));
        link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
        link.downSamplesDescriptor.downSamples = new TreeMap<Integer, String>();
        for (int edge : new int[]{256, 512, 1024}) {
            link.downSamplesDescriptor.downSamples.put(edge, "sample-" + edge + ".png");
        }
        return new DynamicSizedImageHref(link);
    }

    @Test
    public void picksTheSmallestSampleThatCoversTheSize() {
        // Landscape 2000x1000: sample 512 is 512x256, too low for 300; 1024 is 1024x512.
        assertEquals("sample-1024.png", image(2000, 1000).getHrefForSize(500, 300, 1f));
        assertEquals("sample-512.png", image(2000, 1000).getHrefForSize(500, 300, 0.5f));
        // Portrait 1000x2000: sample 512 is 256x512, too narrow for 300; 1024 is 512x1024.
        assertEquals("sample-1024.png", image(1000, 2000).getHrefForSize(300, 500, 1f));
        // Larger than every sample: the original.
        assertEquals("original.png", image(1000, 2000).getHrefForSize(600, 1200, 1f));
    }
}
