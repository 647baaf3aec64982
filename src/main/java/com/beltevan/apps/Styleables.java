package com.beltevan.apps;

/**
 * Attribute sets that views read with obtainStyledAttributes; each array's ids ascend.
 */
final class Styleables {

    private Styleables() {
    }

    static final class AspectRatioAttrs {

        /** Limit flags, height ratio, ancestor id, width ratio. */
        static final int[] AspectRatioImageView = {
                R.attr.aspectLimit,
                R.attr.aspectRatioHeight,
                R.attr.aspectRatioParent,
                R.attr.aspectRatioWidth,
        };

        private AspectRatioAttrs() {
        }
    }
}
