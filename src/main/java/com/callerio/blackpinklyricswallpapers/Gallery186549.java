/*
 * Shows bundled asset photos as a grid of square thumbnails, opens a detail screen when one is
 * tapped, and offers a long-press menu to set a photo as wallpaper or share it. A tap goes from
 * PhotoViewHolder.onClick to this activity's onItemClick. A long press builds menu items whose
 * item id is the adapter position and whose group id picks the action, which onContextItemSelected
 * then handles. The wallpaper action first checks storage-write permission, resuming in
 * onRequestPermissionsResult through selectedPosition, and then applyWallpaper either copies the
 * asset to the public Pictures folder and offers it through a chooser, or streams it straight to
 * WallpaperManager. A receiver registered in onCreate and unregistered in onDestroy shows a
 * success toast while wallpaperPending is set.
 */
package com.callerio.blackpinklyricswallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery186549 extends AndromoActivity implements ItemClickListener {
    int index = -1;
    private int position = -1;
    /**
     * Static so that the static nested PhotoViewHolder can read it; it is evaluated once, when the
     * class is loaded.
     */
    private static boolean wallpaperEnabled = !AppConfig.isWallpaperDisabled() ;
    private static boolean shareEnabled = true ; 
    protected RecyclerView recyclerView ;
    PhotoAdapter adapter ;
    protected RecyclerView.LayoutManager layoutManager ;
    /**
     * One gate object is shared by every instance of this activity.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate() ; 
    /**
     * Set just before a direct setStream call and cleared by the receiver or on failure, so the
     * success toast follows a change this activity started.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Reacts to the system wallpaper-changed broadcast; the flag check keeps it quiet for changes
     * not begun here, and clearing the flag makes the toast show once.
     */
    private class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    private Uri copyPhotoToPictures(int index, boolean setAsWallpaper) {
        String assetPath = getPhotoPath(index);
        Uri srcUri = null;
        if (assetPath != "") {
            srcUri = Uri.parse(assetPath);
        }
        if (srcUri != null) {
            String srcFullName = srcUri.getLastPathSegment();
            String fileName = srcFullName;
            // The extension keeps its dot: for "photo.png" the substring from the last "." gives
            // ".png".
            String fileExt = srcFullName.substring(srcFullName.lastIndexOf("."));
            if (setAsWallpaper) {
                if (srcFullName != null && !"".equals(srcFullName)) {
                    fileExt = srcFullName.substring(srcFullName.lastIndexOf("."));
                    fileName = "wallpaper" ;
                }
                else {
                    fileName = "wallpaper" ;
                    fileExt = ".jpg" ;
                }
            }
            else if (srcFullName == null || "".equals(srcFullName)) {
                fileName = "image";
                fileExt = ".jpg";
            }
            File picturesDir;
            // getExternalStoragePublicDirectory exists only from API 8, so older systems build the
            // same path by hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), File.separator + "Black Pink Lyrics");
            } else {
                picturesDir = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Pictures" + File.separator + "Black Pink Lyrics");
            }
            if (!picturesDir.exists()) {
                // Creates the whole folder chain on first use, so the uniqueness check and the
                // copy have a directory to work in.
                picturesDir.mkdirs();
            }
            String dstUniqueUriText = picturesDir.getAbsolutePath();
            if( dstUniqueUriText != null ) {
                dstUniqueUriText = uniqueFileUri( dstUniqueUriText, fileName, fileExt );
            }
            Uri dstUri = null;
            File destFile = null;
            if( dstUniqueUriText != null ) {
                dstUri = Uri.parse( dstUniqueUriText );
                if (dstUri != null) {
                    destFile = new File(dstUri.getPath());
                }
            }
            if (destFile != null) {
                try {
                    // openFd works only for assets stored uncompressed in the package; otherwise
                    // it throws an IOException, which is caught here.
                    AssetFileDescriptor assetDescriptor = getResources().getAssets().openFd(assetPath);
                    copyAsset(assetDescriptor, destFile);
                    // The scan broadcast lets the media store index the new file, which
                    // findMediaUri later queries by path.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return dstUri;
        }
        return null;
    }
    // Looks up the media store entry for the file, registering it if it is not known yet.
    private static Uri findMediaUri(Context context, File mediaFile) {
        Uri targetUri = null;

        String mediaPath = mediaFile.getAbsolutePath();
        // Matches on the DATA column, which holds the absolute file path, and reads only the _ID
        // column of the first matching row.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{mediaPath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(idCol);
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            targetUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
        } else {
            // A new media row is inserted only for a file that exists on disk; otherwise null is
            // returned.
            if (mediaFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, mediaPath);
                targetUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
            }
        }
        // The cursor is closed on both branches, after the id has been read.
        if (cursor != null) {
            cursor.close();
        }
        return targetUri;
    }
    // Appends a counter to the file name until no file of that name exists.
    private static String uniqueFileUri(String path, String fileName, String fileExt) {
        String fullFileName = fileName + fileExt;
        File file = new File(path, fullFileName);
        int index = 0;
        String uriPrefix = "file://";
        while (file.exists()) {
            index++;
            fullFileName = fileName + index + fileExt;
            file = new File(path, fullFileName);
        }
        return uriPrefix + path + File.separator + fullFileName;
    }
    /**
     * Streams the asset into the file through buffered streams in 8192-byte chunks until read
     * returns -1. Any IOException is printed and rethrown to the caller, and the finally block
     * closes both streams.
     */
    private static void copyAsset(AssetFileDescriptor from, File to) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(from.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(to));
            int read;
            byte[] buffer = new byte[8192];
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }
    /**
     * photoIndex must lie within the bounds of the photo_files array. A non-empty entry such as
     * "a.jpg" becomes "Gallery186549/gallery_16/a.jpg", while an empty entry gives "". The adapter
     * reads thumbnails from the separate photo_index_files array, so positions in the two arrays
     * must line up.
     */
    private String getPhotoPath(int photoIndex) {
        String photoFiles[] = getResources().getStringArray( R.array.Gallery186549_photo_files ) ; 
        String photoPath = "" ; 
        if (photoFiles[photoIndex] != "" ) {
            photoPath = "Gallery186549/gallery_16/" + photoFiles[photoIndex] ;
        }
        return photoPath ;
    }
    /**
     * On Gingerbread and later, or whenever WallpaperHelper.useChooser() is true, the work goes to
     * the chooser path. Only the remaining case writes the asset straight to the system wallpaper.
     */
    private void applyWallpaper(int pos) {
        if (wallpaperEnabled) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useChooser()) {
        		setWallpaperViaChooser( pos );
        		return ;
        	}
                String assetPath = getPhotoPath( pos ) ;
                if (assetPath != ""  ) {
                    try {
                        // The flag is raised before setStream so that the broadcast caused by the
                        // change finds it set.
                        wallpaperPending = true;
                        AssetManager assetManager = getResources().getAssets();
                        InputStream inputStream = assetManager.open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inputStream);
                        inputStream.close();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }
    /**
     * Copies the photo to Pictures under the "wallpaper" name, resolves a media-store Uri for the
     * copy, and launches an ACTION_ATTACH_DATA chooser with it. If no activity handles the
     * chooser, it uses WallpaperHelper's fallback when one exists, and otherwise sets the
     * wallpaper directly from the asset stream.
     */
    private void setWallpaperViaChooser( int pos ) {
        if (wallpaperEnabled) {
            String assetPath = getPhotoPath( pos ) ;
            if (assetPath != ""  ) {
                // wallpaperEnabled is true inside this branch, so the copy is always named as a
                // wallpaper file.
                Uri copiedFileUri = copyPhotoToPictures(pos, wallpaperEnabled) ;
                File photoFile = new File(copiedFileUri.getPath());
                Uri photoUri = findMediaUri(this, photoFile);
                if (photoUri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(photoUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // The grant flags let the app picked in the chooser read the media Uri it is
                    // handed.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(intent,
                            getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent before it is launched.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                    	if (WallpaperHelper.hasFallback()) {
                    		WallpaperHelper.runFallback(this);
                    	} else {
                    		try {
                                    if (assetPath != ""  ) {
                                        try {
                                            wallpaperPending = true;
                                            AssetManager assetManager = getResources().getAssets();
                                            InputStream inputStream = assetManager.open(assetPath);
                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                            wallpaperManager.setStream(inputStream);
                                            inputStream.close();
                                        } catch (IOException e2) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show(); }
                                    }
                    		} catch (NullPointerException n) { } 
                      }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        Class activityClass = null ;
        try {
            activityClass = Class.forName("com.callerio.blackpinklyricswallpapers.Gallery186549_Content"); 
    } catch (ClassNotFoundException e) {
        return ; 
    }
    Intent intent = new Intent(this, activityClass);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("index_position", position);
    Navigator.startActivity(this, intent);
    }
    
    /**
     * Reads the thumbnail file names once, in the constructor, so the item count is fixed to that
     * array's length for the adapter's lifetime.
     */
    public static final class PhotoAdapter extends 
            RecyclerView.Adapter {
        private LayoutInflater inflater = null ; 
        private ImageLoader imageLoader = null ;
        String[] photoFiles = null ;
        Resources resources = null ;
        private int photoIndexFilesArrayId = 0 ;
        private int thumbnailSize = 0 ;
        private ItemClickListener clickListener ;
        
        public PhotoAdapter(Context context, int itemSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context) ;
            imageLoader = ImageLoader.getInstance(context);
            // This is the index thumbnail array, not the photo_files array that getPhotoPath uses
            // for the full-size images.
            photoIndexFilesArrayId = R.array.Gallery186549_photo_index_files ; 
            resources = context.getResources() ;
            photoFiles = resources.getStringArray( photoIndexFilesArrayId ) ;
            thumbnailSize = itemSize ;
            this.clickListener = clickListener ;
        }
        /**
         * Forwards taps to the shared ItemClickListener and builds the long-press menu. The menu
         * listener is registered only when wallpaper or sharing is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;
            public PhotoViewHolder(View itemView, int itemSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail); 
                if (thumbnail != null) {
                    // Each thumbnail is sized to a square of itemSize pixels, as computed in
                    // onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                }
            }
            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION when the item is no
                    // longer bound; that value is passed on unchanged.
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition() ;
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                
                if (wallpaperEnabled) {
                    // Group 1 means wallpaper and group 3 means share. The position is stored as
                    // the item id, which is how onContextItemSelected finds the photo.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(v, thumbnailSize, clickListener);
        }
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if( photoHolder == null || photoHolder.thumbnail == null ) {
                return; }
            // The path is built the same way as in getPhotoPath, but from the thumbnail array.
            String thumbnailPath = "Gallery186549/gallery_16/" + photoFiles[position];
            ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, thumbnailPath);
            // The view is tagged with its path before the lookup; when getDrawable returns a
            // drawable at once, it is shown and the tag is cleared, otherwise the task and the tag
            // remain.
            photoHolder.thumbnail.setTag(thumbnailPath);
            BitmapDrawable drawable = imageLoader.getDrawable(thumbnailPath, task);
            if (drawable != null) {
                photoHolder.thumbnail.setImageDrawable(drawable);
                photoHolder.thumbnail.setTag(null);
            }
       }
        @Override
        public final int getItemCount() { return photoFiles.length; }
    }

    @Override
    protected final boolean isTopLevelActivity() { return false; }
    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes) ; }
    @Override
    protected final String getActivityType() { return "Photo Index" ; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Gallery186549_activity_title) ; }
    @Override
    protected final boolean isAdEnabled() {
        // The gate is asked with the key "none", and its answer decides whether ads show here.
        return adGate.isEnabled(this, "none") ;
    } 
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_index_main);
    }
    @Override
    public final void reloadAds() {
        super.reloadAds();
        // After the base reload, the banner is reloaded into the same container that onCreate
        // uses.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    public void onBackPressed() { super.onBackPressed(); }
    private int itemSize = 0 ; 
    private int spanCount = 0 ;
    /**
     * A value of 1 selects the grid layout with spacing decoration; 0 or any other value selects a
     * vertical list.
     */
    private int layoutMode = 1 ; 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperChangeIntentFilter =
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperChangeReceiver, wallpaperChangeIntentFilter);
        setActivityTitle(R.string.Gallery186549_activity_title) ;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = ( WindowManager ) getSystemService(Context.WINDOW_SERVICE) ;
            Display display = wm.getDefaultDisplay() ;
            // Square thumbnails of at most a third of the shorter side, stretched to fill the row
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3) ;
            spanCount = display.getWidth() / itemSize ;
            // Because 3 is less than 1000/333.0 ≈ 3.003, the count becomes 4; a width of exactly
            // 3×360 = 1080 would keep 3.
            spanCount = ( spanCount < (double) display.getWidth() / itemSize ? spanCount + 1 : spanCount ) ; 
            // The cell size is then recomputed from the final count, so 1000/4 gives 250 pixels
            // and the row fills the width to within the integer remainder.
            itemSize = display.getWidth() / spanCount ;
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default: layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);            
            adapter = new PhotoAdapter( this, itemSize, this ) ;
            if (layoutMode == 1 ) {
                // Spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration( new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);            
        }
        // The banner is loaded even when the layout has no recycler view.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }
    public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }
    public void onPause() { super.onPause(); }
     public void onResume() { super.onResume(); }
    public void onStart() { super.onStart(); }
    public void onStop() { super.onStop(); }
    /**
     * Both values are kept in fields because the dialog listener and onRequestPermissionsResult
     * run later, outside this call.
     */
    int permissionRequestCode ; 
    private int selectedPosition ; 
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu; NO_POSITION is passed to
        // the base class.
        int position = item.getItemId() ; 
        if (position == RecyclerView.NO_POSITION) { return super.onContextItemSelected(item) ; } 

        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) { 
                    DialogInterface.OnClickListener filePermissionListener ;
                    // Request code 2 matches case 2 in onRequestPermissionsResult, where
                    // selectedPosition is read back.
                    permissionRequestCode = 2 ;
                    selectedPosition = position ;
                    int wallpaperPermission = android.support.v4.content.ContextCompat.checkSelfPermission( this , 
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (wallpaperPermission != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale is due, a dialog explains the request first: OK asks
                        // for the permission, Cancel does nothing. Otherwise the permission is
                        // requested straight away.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String permissionPrompt = getString( R.string.file_save_permission_request) ;
                            filePermissionListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery186549.this, 
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                            builder.setMessage(permissionPrompt)
                            .setPositiveButton(android.R.string.ok, filePermissionListener)
                            .setNegativeButton(android.R.string.cancel, filePermissionListener)
                            .create()
                            .show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        }
                    }
                    else {
                        // If the permission is already held, the wallpaper is applied at once with
                        // no extra callback.
                        applyWallpaper(position);
                    }
                }
                return true; 
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent intent = null ;
                    if (shareEnabled) {
                        // Sharing sends a content Uri built from the provider authority and the
                        // asset path, so the asset is not copied to disk first; the MIME type is
                        // fixed to image/jpeg whatever the extension.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/jpeg");
                        String assetPath = getPhotoPath(position) ;
                        if (assetPath != ""  ) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    Uri.parse("content://com.callerio.blackpinklyricswallpapers.provider.FileAssetProvider/" + assetPath));
                            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_using));
                        }
                    }
                    if (intent != null) { startActivity(intent); }
                } 
            // Case 3 reports the item as handled even when no share intent was started.
            return true ; 
            default:
                return super.onContextItemSelected(item);
        }
    }
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // The wallpaper is applied only when the first result is a grant, using the
                // position saved when the request was made; a denial or an empty result leaves
                // things unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { applyWallpaper(selectedPosition); } 
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
    }
}
