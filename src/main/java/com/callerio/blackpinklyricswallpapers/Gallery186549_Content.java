/*
 * Binds PhotoPagerActivity to this gallery's asset folder and its string array of photo file
 * names.
 */
package com.callerio.blackpinklyricswallpapers;

/**
 * The photo screen of Gallery186549, which opens it by this name.
 */
public class Gallery186549_Content extends PhotoPagerActivity {
    public Gallery186549_Content() {
        super("Gallery186549/gallery_16/", R.array.Gallery186549_photo_files);
    }
}
