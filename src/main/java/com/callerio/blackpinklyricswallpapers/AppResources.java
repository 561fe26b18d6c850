package com.callerio.blackpinklyricswallpapers;

/**
 * The app's resources that its custom views read.
 */
public final class AppResources {
    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
