/*
 * Four progress states for a pinned download, with no behavior attached.
 */
package com.briviza.services.portfolio.collectionview.pinning;

public enum PinProgressState
{
   NONE,
   DOWNLOAD_PAUSED,
   DOWNLOAD_ACTIVE,
   DOWNLOAD_COMPLETE;
}
