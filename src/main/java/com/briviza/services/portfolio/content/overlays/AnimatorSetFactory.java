package com.briviza.services.portfolio.content.overlays;

import android.animation.AnimatorSet;

/***
 * Factory class responsible of creating <code>AnimatorSet</code> instances.
 */

public class AnimatorSetFactory {

    /***
     * Creates a new AnimatorSet instance.
     * @return a new instance of AnimatorSet.
     */
    public AnimatorSet createAnimatorSet() {
        // Each call returns a separate set, so callers never share animation state.
        return new AnimatorSet();
    }
}
