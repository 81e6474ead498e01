package com.briviza.services.portfolio.articlemodel;

/**
 * A panorama overlay contains a panoramic image.
 */
public class PanoramaOverlay extends Overlay
{
    /**
     * The upward border limit, in degrees
     */
    public float upLimit = 0f;
    /**
     * The downward border limit, in degrees
     */
    public float downLimit = 0f;
    /**
     * The leftwards border limit, in degrees
     */
    public float leftLimit = 0f;
    /**
     * The rightwards border limit, in degrees
     */
    public float rightLimit = 0f;
    /**
     * Adjusts the horizontal facing of the panorama, in degrees
     */
    public float rotX = 0f;
    /**
     * Adjusts the elevation of the panorama, in degrees
     */
    public float rotY = 0f;
    /**
     * The initial field of view of the panorama, in degrees.
     */
    public float initialFieldOfView = 55f;
    /**
     * The minimum field of view, in degrees
     */
    public float minFieldOfView = 0f;
    /**
     * The maximum field of view, in degrees
     */
    public float maxFieldOfView = 100f;
    /**
     * If set to true, a rectilinear field of view is used.
     */
    public boolean useRectilinearFieldOfView = false;
    /**
     * A texture of six faces of the image.
     */
    public Asset[] assets = new Asset[6];

    /**
     * assets always has six slots, one per face, each null until filled. Limits and rotations
     * default to 0 degrees, and the field of view starts at 55, between the 0 and 100 bounds.
     */
    public PanoramaOverlay(String id)
    {
        super(id);
    }
}
