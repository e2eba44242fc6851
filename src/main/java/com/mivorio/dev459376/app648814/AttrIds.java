package com.mivorio.dev459376.app648814;

/**
 * Attribute arrays the custom views pass to obtainStyledAttributes; each holds one attribute, at
 * index 0.
 */
public final class AttrIds {
    public static final class Styleables {
        /**
         * The scrim drawable painted over the inset strips.
         */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
        /**
         * The slide duration in milliseconds.
         */
        public static final int[] SlidingPanel = { R.attr.slideDuration };
        /**
         * The tint: a colour or a colour-state list.
         */
        public static final int[] TintableImageView = { R.attr.tintColor };
    }
}
