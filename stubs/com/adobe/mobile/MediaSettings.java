/*
 * Stand-in for the Adobe Mobile analytics SDK, which no registry serves. A plain stand-in that
 * lets the project's code run: it keeps its settings in memory and logs hits through
 * android.util.Log instead of sending them.
 */
package com.adobe.mobile;

/**
 * Settings of one tracked media item; made by {@link Media#settingsWith}.
 */
public class MediaSettings
{
    public final String name;
    public final double length;
    public final String playerName;
    public final String playerID;

    /**
     * Comma-separated percentages at which progress is reported, e.g. "25,50,75".
     */
    public String milestones;
    public boolean segmentByMilestones;
    /**
     * Seconds before the end within which a close counts as complete.
     */
    public int completeCloseOffsetThreshold;

    MediaSettings(final String name, final double length, final String playerName, final String playerID)
    {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerID = playerID;
    }

    @Override
    public String toString()
    {
        return "MediaSettings{" + name + ", " + length + " s, " + playerName + ", milestones " + milestones + "}";
    }
}
