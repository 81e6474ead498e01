package com.briviza.services.portfolio.content.delegates;

import com.briviza.services.portfolio.content.IPlayableContent;

/**
 * An object which implements {@link IPlayable} can begin, stop and pause media
 * such as audio or video. Be sure to set the
 * {@link OnPlayStateChangedListener} to allow callbacks when the play status
 * of the object has changed.
 */
public interface IPlayable
{
    /**
     * In ContentPlayDelegate, play moves RESET or PAUSED to PLAYING, pause moves only PLAYING to
     * PAUSED, and reset moves any other state to RESET. Calls that change nothing return false and
     * do not notify the listener.
     */
    public enum PlayState
    {
        /**
         * RESET is the starting state. In ContentPlayDelegate, release leaves the state as it is.
         */
        RESET, PLAYING, PAUSED
    }

    /**
     * Begins playing the content.
     *
     * @return true, if changed
     */
    boolean play();

    /**
     * Pauses the content rather than stopping playback completely.
     *
     * @return true, if changed
     */
    boolean pause();

    /**
     * Stops any playback and clears any resources which may be utilized
     * previously by playback.
     */
    void release();

    /**
     * Resets the content playback.
     *
     * @return true, if changed
     */
    boolean reset();

    /**
     * Relates specifically to {@link PlayState} and gets the current state of
     * the play.
     *
     * @return the state of the play.
     */
    PlayState getPlayState();

    /**
     * Sets the listener notified when the play state changes.
     *
     * @param listener The listener to receive events.
     */
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Change the volume used by this content, if any.
     * 
     * @param volume
     *            The new volume, must be within the range 0f to 1f inclusive.
     * @return true, if changed
     */
    boolean changeVolume(float volume);

    /**
     * Get the volume used by this content, if any.
     * 
     *
     * @return the volume, a value within the range 0f to 1f inclusive.
     */
    float getVolume();

    /**
     * The listener interface for receiving onPlayStateChange events. The class
     * that is interested in processing a onPlayStateChange event implements
     * this interface, and the object created with that class is registered with
     * a component using the component's
     * {@link #setOnPlayStateChangedListener} method. When the onPlayStateChange
     * event occurs, that object's appropriate method is invoked.
     *
     */
    interface OnPlayStateChangedListener
    {

        /**
         * Called when the play state has changed.
         *
         * @param sender The object from which this method has been called.
         * @param state The new play state.
         */
        void onPlayStateChange(IPlayableContent sender, PlayState state);
    }

}
