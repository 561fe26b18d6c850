/*
 * Binds PhotoPagerActivity to this gallery's asset folder and its string array of photo file
 * names.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * The photo screen of Gallery175700, which opens it by this name.
 */
public class Gallery175700_Content extends PhotoPagerActivity {
    public Gallery175700_Content() {
        super("Gallery175700/gallery_15/", R.array.Gallery175700_photo_files);
    }
}
