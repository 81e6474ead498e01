package com.briviza.services.portfolio.articlemodel.parser;

// Generic article content asset
public class ContentStackAsset  {
    /**
     * Required by the article parser; scrubber and thumbnail may stay null.
     */
    public AssetRendition content;      // A.k.a the 'main' rendition
    public AssetRendition scrubber;     // A.k.a the 'scrubber' rendition
    public AssetRendition thumbnail;    // A.k.a the 'thumbnail' rendition
}
