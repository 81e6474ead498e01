/*
 * Links each entity kind to three strings: a lowercase key used for parsing, a CamelCase display
 * name, and an id string. A constant can be found from either a key or an Entity instance, and
 * toString and toEdsIdString give the names for a constant. VIEW's display name is "Collection",
 * and VIEW and FILTERED_COLLECTION share the id string "view".
 */
package com.briviza.services.portfolio.model.enums;

import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Banner;
import com.briviza.services.portfolio.model.CardTemplate;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.DynamicBanner;
import com.briviza.services.portfolio.model.Entity;
import com.briviza.services.portfolio.model.FilteredCollection;
import com.briviza.services.portfolio.model.Layout;
import com.briviza.services.portfolio.model.Publication;
import com.briviza.services.portfolio.model.SharedResource;

public enum EntityType
{
    VIEW("view"),
    CARD_TEMPLATE("cardTemplate"),
    LAYOUT("layout"),
    ARTICLE("article"),
    BANNER("banner"),
    DYNAMIC_BANNER("dynamicBanner"),
    PUBLICATION("publication"),
    SHARED_RESOURCE("sharedResource"),
    FILTERED_COLLECTION("filteredCollection");

    /**
     * Lowercase key matched only by parse(String); toString does not use it.
     */
    private String _value;
    EntityType(String value)
    {
        _value = value;
    }

    // the toString() method must return a CamelCase string
    @Override
    public String toString()
    {
        return ((this == EntityType.VIEW) ? "Collection" :
                (this == EntityType.CARD_TEMPLATE) ? "CardTemplate" :
                (this == EntityType.LAYOUT) ? "Layout" :
                (this == EntityType.ARTICLE) ? "Article" :
                (this == EntityType.BANNER) ? "Banner" :
                (this == EntityType.DYNAMIC_BANNER) ? "DynamicBanner" :
                (this == EntityType.PUBLICATION) ? "Publication" :
                (this == EntityType.SHARED_RESOURCE) ? "SharedResource" :
                (this == EntityType.FILTERED_COLLECTION) ? "FilteredCollection" : null);
    }

    // VIEW and FILTERED_COLLECTION both map to "view"; other types use toString()
    public String toEdsIdString()
    {
        return ((this == EntityType.VIEW) ? "view" :
                (this == EntityType.FILTERED_COLLECTION) ? "view" : toString());
    }

    /**
     * Each key must match exactly, with case counting, and "collection" is also accepted for VIEW.
     * Any other value, including null, yields null. Example: "dynamicBanner" gives DYNAMIC_BANNER,
     * but "DynamicBanner" gives null.
     */
    public static EntityType parse(String value)
    {
        for (EntityType type : EntityType.values())
        {
            if (type._value.equals(value))
            {
                return type;
            }
        }
        return ("collection".equals(value)) ? VIEW : null;
    }

    public static EntityType parse(Entity entity)
    {
        // FilteredCollection is checked before Collection, so if it is a subtype of Collection it
        // still maps to FILTERED_COLLECTION rather than VIEW. A null or unlisted entity yields
        // null.
        return (entity instanceof Article) ? ARTICLE : (entity instanceof FilteredCollection) ? FILTERED_COLLECTION :
               (entity instanceof Collection) ? VIEW : (entity instanceof CardTemplate) ? CARD_TEMPLATE :
               (entity instanceof Layout) ? LAYOUT : (entity instanceof Banner) ? BANNER :
               (entity instanceof DynamicBanner) ? DYNAMIC_BANNER : (entity instanceof Publication) ? PUBLICATION :
               (entity instanceof SharedResource) ? SHARED_RESOURCE : null;
    }
}
