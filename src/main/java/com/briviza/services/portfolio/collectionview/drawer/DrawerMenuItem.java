/*
 * Describes one drawer row as an ItemType with an optional payload: the element, logo href or
 * authentication model, depending on type, and null otherwise.
 */
package com.briviza.services.portfolio.collectionview.drawer;

public class DrawerMenuItem
{
    public final ItemType type;
    public final Object   extra;

    public enum ItemType
    {
        BRANDING_IMAGE, COLLECTION_ELEMENT, SIGN_IN, SETTINGS, MY_PROJECTS, DIVIDER, TEST_ACTIVITY
    }

    public DrawerMenuItem(ItemType type, Object extra)
    {
        this.type = type;
        this.extra = extra;
    }

    public DrawerMenuItem(ItemType type)
    {
        this.type = type;
        this.extra = null;
    }
}
