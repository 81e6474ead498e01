/*
 * Holds one tile's index, content asset, dimensions, bounds rectangle and two thumbnail assets.
 * Each field is a final reference set once by the constructor, with no null checks. The overlays
 * list is also final but starts empty, and its contents can grow after construction.
 */
package com.briviza.services.portfolio.model;

import android.graphics.Rect;

import com.briviza.services.portfolio.articlemodel.Asset;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {
    public final int index;
    public final Asset content;
    public final Dimension dimensions;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final List<Overlay> overlays = new ArrayList<Overlay>();
    public Tile(int index, Asset content, Dimension dimensions, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.dimensions = dimensions;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
