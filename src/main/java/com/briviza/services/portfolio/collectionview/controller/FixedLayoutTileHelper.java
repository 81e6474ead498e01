package com.briviza.services.portfolio.collectionview.controller;

import com.briviza.services.portfolio.model.Tile;

/**
 * Class providing a way to track the state of a Tile
 */
public class FixedLayoutTileHelper {
    /**
     * Enumeration describing the various load states a Tile can be in.
     */
    public enum TileLoadState {
      /**
       * Initial load state.
       */
      NONE,

      /**
       * Tile assets and overlays have been loaded.
       */
      TILE_ASSETS_AND_OVERLAYS
    }

    /**
     * Encapsulated tile.
     */
    public final Tile tile;

    /**
     * Private storage for the tile load state.
     */
    private TileLoadState _loadState = TileLoadState.NONE;


    /**
     * Constructor.
     * @param tile Tile to be encapsulated.
     */
    public FixedLayoutTileHelper(Tile tile) {
        // The tile is held as given for the helper's lifetime.
        this.tile = tile;
    }

    /**
     * Gets the load state of a tile.
     */
    public TileLoadState getLoadState() {
        // Starts as NONE until setLoadState is called. Access is not synchronized.
        return _loadState;
    }

    /**
     * Sets the load state of a tile.
     */
    public void setLoadState(TileLoadState tileLoadState) {
        // Any value is accepted, including null and a step back to NONE.
        _loadState = tileLoadState;
    }
}
