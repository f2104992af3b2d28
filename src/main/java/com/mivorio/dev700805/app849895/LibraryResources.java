package com.mivorio.dev700805.app849895;

/**
 * Attribute arrays of the app's own views, from the declare-styleables in res/values/attrs.xml.
 */
public final class LibraryResources {

    public static final class Styleable {
        /** 0 scale flags, 1 height ratio, 2 sync parent id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
