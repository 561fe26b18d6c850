/*
 * UI tests for the two gallery sections. Each opens a gallery through ShellTest's home flow, lays
 * the screen out at exactly 1080 × 1920 so the RecyclerView binds its cells, and then taps,
 * long-presses or swipes. The tests check the thumbnails, the photo pager, the wallpaper copy and
 * chooser, the direct wallpaper path, and the share provider. Every test repeats its checks for
 * both entries of GALLERIES. Shared singletons carry state from one gallery to the next: the
 * ImageLoader cache, which is emptied before each test, the last stored wallpaper, and the copies
 * in Pictures.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Each gallery name maps to its asset folder through folder().
     */
    private static final String[] GALLERIES = {"Gallery175700", "Gallery186549"};

    /**
     * Robolectric's own WallpaperManager shadow does not load on SDK 35 (it names a class of SDK
     * 36); this one keeps the picture that is set.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperStore {
        /**
         * Static, so a test can read the last picture after the call returns. It is never reset,
         * so each new set replaces the value.
         */
        static byte[] wallpaper;

        @Implementation
        protected void setStream(InputStream data) throws Exception {
            // The whole stream is read and closed before the method returns.
            wallpaper = read(data);
        }
    }

    @Before
    public void emptyThumbnailCache() {
        // The thumbnail cache lives on a singleton. Without evicting it, a test could get
        // thumbnails already cached and never run the asynchronous load it checks.
        ImageLoader.getInstance(RuntimeEnvironment.getApplication()).cache.evictAll();
    }

    /** Folder of the gallery's photos in the assets. */
    private static String folder(String gallery) {
        // Any name other than Gallery175700 maps to the gallery_16 folder.
        return gallery + (gallery.equals("Gallery175700") ? "/gallery_15/" : "/gallery_16/");
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component name, so the cast is unchecked.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        layOut(activity);
        return activity;
    }

    private static void layOut(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // EXACTLY specs force the content view to 1080 × 1920, so the RecyclerView lays out and
        // binds the cells the tests reach.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
    }

    private static AndromoActivity openGallery(String gallery) throws Exception {
        return start(ShellTest.openSection(ShellTest.startHome(), gallery));
    }

    private static View cell(Activity gallery, int position) {
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Returns a NullPointerException rather than a view when the position has not been bound
        // by a layout pass.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the photo and picks the entry of the menu that comes up. */
    private static void longPressAndPick(Activity gallery, int position, String entry) {
        // performLongClick returns true only if a listener handled the press, which is what brings
        // up the menu.
        assertTrue(cell(gallery, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Menu entries are matched by the text of each adapter item, compared exactly.
            if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the stream in chunks of 8192 bytes until read returns -1. The stream is closed
        // here, so callers don't close it.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] asset(String path) throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }

    private static void swipe(View view, float fromX, float toX) {
        // Simulates a horizontal drag at y = 500 and returns nothing. DOWN comes at t, four MOVEs
        // follow every 10 ms at quarter steps, and UP comes at t + 50. From 100 to 900, the moves
        // fall at x 300, 500, 700 and 900.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 500, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    private static String loadedUrl(View page) {
        return ((ShadowWebView) shadowOf(page)).getLastLoadedUrl();
    }

    /** Checks that the photo was copied to the Pictures folder under the name and offered to the "Set as" chooser. */
    private static void assertOffered(Activity gallery, String photo, String copyName) throws Exception {
        // The copy is expected at Pictures/Black Pink Lyrics/ under the given name, with the same
        // bytes as the asset.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Black Pink Lyrics/" + copyName);
        assertArrayEquals(asset(photo), read(new FileInputStream(copy)));
        // getNextStartedActivity removes the intent it returns, so each offer must be checked
        // before the next one.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The photo is attached by its MediaStore images content URI, not by a file path.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void gridShowsTheThumbnailsSpacedAndCached() throws Exception {
        for (String gallery : GALLERIES) {
            Activity activity = openGallery(gallery);
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            String[] thumbnails = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(gallery + "_photo_index_files", "array", activity.getPackageName()));
            // Every thumbnail of the index fits on the 1080 × 1920 screen, so each one has a child
            // view.
            assertEquals(thumbnails.length, recycler.getChildCount());
            for (int i = 0; i < thumbnails.length; i++) {
                ImageView thumbnail = (ImageView) cell(activity, i).findViewById(R.id.thumbnail);
                shadowOf(Looper.getMainLooper()).idle();
                // Thumbnails load off the main thread. This waits up to 100 × 10 ms, idling the
                // looper so the result is posted.
                for (int wait = 0; wait < 100 && thumbnail.getDrawable() == null; wait++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The tag holds the asset path of the load that filled the view.
                assertEquals(folder(gallery) + thumbnails[i], thumbnail.getTag());
                // The 180 px thumbnail is halved once: halving again would go below the 80 px cell.
                assertEquals(90, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
                // The left decoration of each cell must equal the grid_spacing dimension.
                assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.grid_spacing),
                        recycler.getLayoutManager().getLeftDecorationWidth(cell(activity, i)));
            }
            // Bound again, the cells take the thumbnails from the cache at once.
            ImageView first = (ImageView) cell(activity, 0).findViewById(R.id.thumbnail);
            BitmapDrawable loaded = (BitmapDrawable) first.getDrawable();
            // Rebinding every cell makes the adapter look the thumbnails up again, now in the
            // filled cache.
            recycler.getAdapter().notifyDataSetChanged();
            layOut(activity);
            first = (ImageView) cell(activity, 0).findViewById(R.id.thumbnail);
            // A thumbnail taken from the cache leaves the tag null, because no asynchronous load
            // was started.
            assertNull(first.getTag());
            // The cached thumbnail is the same drawable the first load produced.
            assertEquals(loaded, first.getDrawable());
        }
    }

    @Test
    public void tapOpensThePhotoAndASwipeMovesToItsNeighbour() throws Exception {
        for (String gallery : GALLERIES) {
            Activity activity = openGallery(gallery);
            cell(activity, 1).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The photo screen's class is the gallery name followed by "_Content", in the app's
            // package.
            assertEquals(activity.getPackageName() + "." + gallery + "_Content", intent.getComponent().getClassName());

            Activity content = start(intent);
            WebViewPager pager = (WebViewPager) content.findViewById(R.id.pager);
            // The pager opens at the tapped position, so position 1 shows photo_2.
            assertEquals(1, pager.getCurrentItem());
            // The pager builds the page it opens at first, then its neighbour.
            assertEquals("file:///android_asset/" + folder(gallery) + "photo_2.jpg", loadedUrl(pager.getChildAt(0)));
            assertEquals("file:///android_asset/" + folder(gallery) + "photo_1.jpg", loadedUrl(pager.getChildAt(1)));
            // Dragging rightward moves the pager back one page, from 1 to 0.
            swipe(pager, 100, 900);
            assertEquals(0, pager.getCurrentItem());
        }
    }

    @Test
    public void setAsWallpaperAsksForStorageThenCopiesAndOffersThePhoto() throws Exception {
        // One expected copy name per call, in order, across both galleries. Earlier copies remain
        // in Pictures, so each new copy gets the next numbered name.
        String[] copies = {"wallpaper.jpg", "wallpaper1.jpg", "wallpaper2.jpg", "wallpaper3.jpg"};
        int copy = 0;
        for (String gallery : GALLERIES) {
            Activity activity = openGallery(gallery);
            // With the permission denied and a rationale requested, choosing the menu entry must
            // bring up the explanation dialog first.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            longPressAndPick(activity, 1, "Set as wallpaper");

            // The rationale comes from the support library's AlertDialog, not the framework one
            // used for the menu.
            android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.file_save_permission_request),
                    ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Cancel", rationale.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            // Accepting the rationale must lead to a request for exactly WRITE_EXTERNAL_STORAGE.
            rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Robolectric doesn't deliver the request result itself, so the test grants the
            // permission and calls the callback with the recorded request code.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertOffered(activity, folder(gallery) + "photo_2.jpg", copies[copy++]);

            // Granted now, so the next long-press goes straight to the chooser, with a new copy.
            longPressAndPick(activity, 0, "Set as wallpaper");
            assertOffered(activity, folder(gallery) + "photo_1.jpg", copies[copy++]);
        }
    }

    @Test
    @Config(shadows = WallpaperStore.class)
    public void withoutAChooserThePhotoIsSetDirectlyAndTheChangeToasted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, a startActivity that no activity resolves throws
        // ActivityNotFoundException. That forces the app to set the wallpaper itself instead of
        // offering a chooser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String gallery : GALLERIES) {
            Activity activity = openGallery(gallery);
            // A change made elsewhere is not announced.
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getLatestToast());

            longPressAndPick(activity, 0, "Set as wallpaper");
            // The stored wallpaper must match the photo's asset byte for byte.
            assertArrayEquals(asset(folder(gallery) + "photo_1.jpg"), WallpaperStore.wallpaper);
            activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            // The toast must appear only after the app's own change.
            assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
            // Reset, so the next gallery's check for no toast starts clean.
            ShadowToast.reset();
        }
    }

    @Test
    public void shareSendsTheProviderUriThatServesThePhoto() throws Exception {
        for (String gallery : GALLERIES) {
            Activity activity = openGallery(gallery);
            longPressAndPick(activity, 1, "Share");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // Authority of the app's FileAssetProvider, followed by the photo's asset path.
            String authority = "content://com.callerio.blackpinklyricswallpapers.provider.FileAssetProvider/";
            assertEquals(authority + folder(gallery) + "photo_2.jpg", uri.toString());

            // The receiving app reads the name, size and bytes.
            byte[] photo = asset(folder(gallery) + "photo_2.jpg");
            // A query with no projection must still return the display name and size columns a
            // receiving app needs.
            try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            // Opening the URI must stream the asset's exact bytes.
            assertArrayEquals(photo, read(activity.getContentResolver().openInputStream(uri)));

            Uri missing = Uri.parse(authority + folder(gallery) + "missing.jpg");
            try {
                activity.getContentResolver().openInputStream(missing);
                fail("opened a missing asset");
            } catch (FileNotFoundException e) {
                // A missing asset must raise FileNotFoundException with the message "Unable to
                // open " followed by the URI.
                assertEquals("Unable to open " + missing, e.getMessage());
            }
        }
    }
}
