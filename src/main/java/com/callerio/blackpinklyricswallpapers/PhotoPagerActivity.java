/*
 * Subclasses pass an asset folder and an array id to the constructor. onCreate reads the file
 * names and gives the WebViewPager an adapter that builds one ExtendedWebView per photo and loads
 * it from the app's assets. The pager creates and removes pages as the user swipes.
 */
package com.callerio.blackpinklyricswallpapers;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A gallery's photos, one zoomable page each, opened at the "index_position" that the gallery
 * sends; swiping moves to the neighbouring photos.
 */
public abstract class PhotoPagerActivity extends AppCompatActivity {
    private final String folder;
    private final int photoFilesId;

    /**
     * @param folder the photos' asset folder, ending in "/"
     * @param photoFilesId the string array of the photos' file names
     */
    protected PhotoPagerActivity(String folder, int photoFilesId) {
        this.folder = folder;
        this.photoFilesId = photoFilesId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_content);
        // Final so the anonymous adapter can capture it; its length is the page count.
        final String[] photoFiles = getResources().getStringArray(photoFilesId);
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return photoFiles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                // instantiateItem returns the page view itself as the key, so comparing identity
                // is enough.
                return view == page;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ExtendedWebView page = new ExtendedWebView(PhotoPagerActivity.this);
                // Pinch zoom is on and the on-screen zoom buttons are hidden.
                page.getSettings().setBuiltInZoomControls(true);
                page.getSettings().setDisplayZoomControls(false);
                page.loadUrl("file:///android_asset/" + folder + photoFiles[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }
        });
        // Without the extra, the first photo opens.
        pager.setCurrentItem(getIntent().getIntExtra("index_position", 0));
    }
}
