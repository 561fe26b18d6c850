/*
 * Shows the gallery's photos as a grid of thumbnails loaded from app assets, opens a detail screen
 * when one is tapped, and offers a long-press menu to set a photo as wallpaper or share it.
 * onCreate sizes the grid from the display and attaches a PhotoIndexAdapter whose view holders
 * report taps back through onItemClick. Setting a wallpaper first checks the storage write
 * permission, then copies the asset into a public pictures folder, registers it with MediaStore
 * and hands it to a "set as" chooser, with a direct WallpaperManager write as fallback. The
 * wallpaperPending flag is shared between the wallpaper setters and a broadcast receiver
 * registered in onCreate and unregistered in onDestroy, and decides whether a success toast
 * appears when the wallpaper changes.
 */
package com.callerio.blackpinklyricswallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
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

public class Gallery175700 extends AndromoActivity implements ItemClickListener {

	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	PhotoIndexAdapter adapter;

	int currentIndex = -1;

	/**
	 * Static so the static nested PhotoViewHolder can read it when deciding whether to attach a
	 * context menu and which entries to add; it is evaluated once, when the class loads.
	 */
	private static boolean canSetWallpaper = !AppConfig.isWallpaperDisabled();
	private static boolean canShare = true;
	private int pendingIndex = -1;
	/**
	 * Set to true just before a direct WallpaperManager write and cleared on failure or by
	 * WallpaperChangeReceiver after its toast; the chooser path never sets it.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Set to 2 when the wallpaper entry is chosen and passed to requestPermissions from the
	 * rationale dialog, so onRequestPermissionsResult can match it in its case 2.
	 */
	int permissionRequestCode;
	/**
	 * Keeps the long-pressed entry across the asynchronous permission request so
	 * onRequestPermissionsResult can finish setting the wallpaper for the same photo.
	 */
	private int selectedPosition;

	/**
	 * One final instance, so the receiver unregistered in onDestroy is the same one registered in
	 * onCreate.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	// Size of a grid item (computed based on device size)
	private int itemWidth = 0;
	// Number of spans/columns for grid layout (computed based on device)
	private int spanCount = 0;
	// Layout type
	private final static int LAYOUT_GRID = 1;
	private final static int LAYOUT_LIST = 0;
	private int layoutType = LAYOUT_GRID;
	private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

	// Get the correct photo file path
	private String getPhotoPath(int index) {
		// The array is read again on each call, and index must be within its bounds; a non-empty
		// entry such as "a.jpg" becomes "Gallery175700/gallery_15/a.jpg", relative to the assets
		// root.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery175700_photo_files);
		String assetFile = "";
		if(photoFiles[index] != "")
			assetFile = "Gallery175700/gallery_15/" + photoFiles[index];

		return assetFile;
	}
	
	@Override
	protected final boolean isTopLevelActivity() {
		return false;
	}
	
	/**
	 * Implements the graphical layout for this activity.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Returns the class names of the app's activities.
	 */
	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Returns the type name of this activity.
	 */
	@Override
	protected final String getActivityType() {
		return "Photo Index";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Gallery175700_activity_title);
	}
	
	/**
	 * Whether ads are enabled for this activity.
	 */
	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/*
	 * Opens the content activity for the selected photo.
	 */
	@Override
	public final void onItemClick(int pos) {
		try {
			// The detail activity is looked up by name; if the class cannot be loaded the click is
			// ignored without any feedback.
			Class<?> klass = Class.forName("com.callerio.blackpinklyricswallpapers.Gallery175700_Content");

			Intent intent = new Intent(this, klass);
			// Clear the activities above the target if it is already running
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Send a constant with the user selected content
			intent.putExtra("index_position", pos);
			Navigator.startActivity(this, intent);
		} catch(ClassNotFoundException e) {
			return;
		}
	}
	
	/**
	 * Callback function that does all that actually takes place once the activity has finally been created
	 */
	

	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy; the receiver only reacts while wallpaperPending
    // is true.
    this.registerReceiver(wallpaperChangedReceiver, intentFilter);
    setActivityTitle(R.string.Gallery175700_activity_title);
    // Find the RecyclerView used to display the content
        if((recyclerView = (RecyclerView)findViewById(R.id.recycler)) != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The item size is a third of the shorter side. For a 1080x1920 display it is 360,
            // giving 3 columns; for 1920x1080 it is also 360, and 1920/360 truncates to 5.
            itemWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemWidth;
            // Add a column when the width is not an exact multiple of the item size
            if(spanCount < (double)display.getWidth() / itemWidth)
                spanCount += 1;
            // Recomputed from the final column count so the columns fill the width: 1920/6 gives
            // 320 pixels each.
            itemWidth = display.getWidth() / spanCount;
            recyclerView.setHasFixedSize(true);

            // layoutType keeps its initial LAYOUT_GRID value within this class, so the grid
            // manager with spanCount columns is the one used.
            switch(layoutType) {
                case LAYOUT_GRID:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                case LAYOUT_LIST:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // Thumbnails are square at itemWidth, and this activity receives item clicks through
            // ItemClickListener.
            adapter = new PhotoIndexAdapter(this, itemWidth, Gallery175700.this);
            switch(layoutType) {
                case LAYOUT_GRID:
                    // Adding the space around grid items for grid layouts
                    recyclerView.addItemDecoration(new GridSpacingDecoration(this));
                    break;
                case LAYOUT_LIST:
                    break;
            }
            recyclerView.setAdapter(adapter);
        }
    // The banner is loaded even when no RecyclerView was found in the layout.
    AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}
	


    private Uri exportToGallery(int position, boolean forWallpaper) {
        // Get the fully qualified path to the image that is to be exported
        String assetPath = getPhotoPath(position);
        Uri sourceUri = null;
        File destinationFile = null;
        if(assetPath != "") {
            sourceUri = Uri.parse(assetPath);
            if(sourceUri != null) {
                // Get the original image file name, including extension
                String entryName = sourceUri.getLastPathSegment();
                // The extension is kept with its dot, so "a.jpg" gives ".jpg".
                String fileType = entryName.substring(entryName.lastIndexOf("."));
                String basePath = null;

                // In wallpaper mode the base name becomes "wallpaper" and the extension is kept,
                // so "b.png" is saved as wallpaper.png, then wallpaper1.png if that already
                // exists.
                if(forWallpaper) {
                    if(entryName != null && !"".equals(entryName)) {
                        fileType = entryName.substring(entryName.lastIndexOf("."));
                        entryName = "wallpaper";
                    } else {
                        entryName = "wallpaper";
                        fileType = ".jpg";
                    }
                } else if(entryName == null || "".equals(entryName)) {
                    entryName = "image";
                    fileType = ".jpg";
                }
                // Initialize a directory on the external storage. It's where the images saved
                // by this app will go.
                File dir;
                // From Froyo on, the platform's public Pictures directory is used; older systems
                // get the same folder path built from the storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Black Pink Lyrics");
                else
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Black Pink Lyrics");

                // mkdirs also creates any missing parent folders.
                if(!dir.exists())
                    dir.mkdirs();

                basePath = dir.getAbsolutePath();
                // Find an unique image file name
                String path = null;
                if(basePath != null)
                    path = uniqueFilePath(basePath, entryName, fileType);
                // Compute a URI for the resulting file
                Uri destinationUri = null;
                if(path != null)
                    if((destinationUri = Uri.parse(path)) != null) {
                        // Compute a File instance from the final URI
                        destinationFile = new File(destinationUri.getPath());
                    }
                // Copy the asset to this file
                if(destinationFile != null) {
                    try {
                        // The asset is opened through a file descriptor and streamed into the new
                        // file; the media scanner is then told about it so it appears in gallery
                        // apps.
                        copyAsset(getResources().getAssets().openFd(assetPath), destinationFile);
                        // Notify the media scanner about the new file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }

                return destinationUri;
            }
        }
        return null;
    }


/**
 * Returns the MediaStore content Uri for file. It reuses an existing row whose DATA column equals
 * the absolute path, or else inserts a row when the file exists. It returns null when there is
 * neither a row nor a file. The cursor is closed on both paths.
 */
private static Uri insertIntoMediaStore(Context context, File file) {
        // Look up the file in the MediaStore and retrieve the _ID of its entry, if any
        String filePath = file.getAbsolutePath();
        ContentResolver mediaStoreResolver = context.getContentResolver();
        Cursor mediaStoreCursor = mediaStoreResolver.query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.ImageColumns._ID },
                Images.ImageColumns.DATA + "=? ", new String[] {filePath}, null);
        // Check if a row has actually been found
        if(mediaStoreCursor != null && mediaStoreCursor.moveToFirst()) {
            // Grab the _ID and build the MediaStore URI
            int idColumn = mediaStoreCursor.getColumnIndex(Images.ImageColumns._ID);
            int mediaId = mediaStoreCursor.getInt(idColumn);
            mediaStoreCursor.close();
            // A row with _ID 42 yields the external images Uri with "/42" appended.
            return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
        }
        if(mediaStoreCursor != null)
            mediaStoreCursor.close();
        if(file.exists()) {
            // Insert a new row for the file
            ContentValues values = new ContentValues();
            values.put(Images.Media.DATA, filePath);
            // Only the DATA column is filled, so the new row is keyed by the file's path.
            return mediaStoreResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

/**
 * Tries baseFileName plus extension, then appends 1, 2, ... until no file exists. For example,
 * with wallpaper.jpg and wallpaper1.jpg present it returns the path ending in wallpaper2.jpg.
 * There is no upper bound on the counter.
 */
private static String uniqueFilePath(String baseDirPath, String baseFileName, String fileExtension)
        {
            String candidateName = baseFileName + fileExtension;
            int counter = 0;
            File candidate;
            
            candidate = new File(baseDirPath, candidateName);
            while (candidate.exists()) {
            	 ++counter;
            	 candidateName = baseFileName + counter + fileExtension;
            	 candidate = new File(baseDirPath, candidateName);
            }

            return "file://" + baseDirPath + File.separator + candidateName;
        }

/**
 * Streams the asset into destination in 8 KB chunks, closing both streams in the finally block;
 * any IOException is printed and rethrown to the caller.
 */
private static void copyAsset(AssetFileDescriptor source, File destination) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            byte[] buffer = new byte[8192];
            int bytesRead;
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destination));

            // read returns -1 at end of data, and only bytesRead bytes are written because the
            // last chunk is usually partial.
            while ((bytesRead = in.read(buffer)) != -1)
                out.write(buffer, 0, bytesRead);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }
/**
 * Exports the photo, registers it with MediaStore and offers it through an ACTION_ATTACH_DATA
 * chooser, so the user picks the app that applies it. If no activity can handle the chooser,
 * WallpaperHelper's fallback runs, or the asset is written straight into WallpaperManager.
 */
private void setWallpaperViaChooser(int position) {
    if (canSetWallpaper) {
        String assetFile = getPhotoPath(position);
        if (assetFile != "") {
            // canSetWallpaper is true inside this branch, so the copy is saved under the
            // "wallpaper" base name.
            Uri copiedFileUri = exportToGallery(position, canSetWallpaper);
            Uri uri = insertIntoMediaStore(this, new File(copiedFileUri.getPath()));
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The grant flags let the chosen app open the MediaStore Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperHelper.hasFallback()) {
                        WallpaperHelper.runFallback(this);
                    } else {
                        try {
                            if (assetFile != "") {
                                // Raised before setStream, so the ACTION_WALLPAPER_CHANGED
                                // broadcast that follows finds it true and shows the success
                                // toast.
                                wallpaperPending = true;
                                InputStream imageStream = getResources().getAssets().open(assetFile);
                                WallpaperManager.getInstance(this).setStream(imageStream);
                                imageStream.close();
                            }
                        } catch (IOException e2) {
                            wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        } catch (NullPointerException e3) {
                            return;
                        }
                    }
                }
            }
        }
    }

}

/**
 * Called from the context menu when the storage permission is already held, or from
 * onRequestPermissionsResult once it is granted. On Gingerbread and later, or when
 * WallpaperHelper.useChooser() returns true, the chooser path is used; otherwise the asset is
 * streamed straight into WallpaperManager.
 */
private void setWallpaperFromAsset(int position) {
    if (canSetWallpaper) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.useChooser())) {
            setWallpaperViaChooser(position);
        } else {
            String assetFile = getPhotoPath(position);
            if (assetFile != "") {
                try {
                    // Set first so the wallpaper-changed broadcast can show its toast; reset below
                    // if opening or writing the asset fails.
                    wallpaperPending = true;
                    InputStream imageStream = getResources().getAssets().open(assetFile);
                    WallpaperManager.getInstance(this).setStream(imageStream);
                    imageStream.close();
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
	}

@Override
public void onDestroy() {
    super.onDestroy();
    // Matches the registerReceiver call in onCreate.
    this.unregisterReceiver(wallpaperChangedReceiver);
} @Override
public void onBackPressed() {
    super.onBackPressed();
    
}

@Override
public void onPause() {
    super.onPause();
}
 
@Override
public void onResume() {
    super.onResume();
}

@Override
public void onStart() {
    super.onStart();

}

public void onStop() {
	super.onStop();

}



/**
 * Inner rather than static so it can read and clear the activity's wallpaperPending flag. Clearing
 * it limits each direct wallpaper write to one toast, and changes made through the chooser or by
 * other apps show none.
 */
final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	if(Gallery175700.this.wallpaperPending) {
			// Notify the user about the finished wallpaper setting operation
	    	Toast.makeText(
	    			context,
	    			R.string.wallpaper_set_successfully,
	    			Toast.LENGTH_LONG
	    	).show();
			Gallery175700.this.wallpaperPending = false;
    	}
    }
}

/**
 * Supplies one square thumbnail per entry of the photo index array. Positions from this adapter
 * are used by getPhotoPath as indexes into the full-size photo array, so the two arrays must line
 * up entry for entry.
 */
public static final class PhotoIndexAdapter extends RecyclerView.Adapter {

    private ImageLoader imageLoader = null;

    Resources resources;

    String[] fileNames;

    private final LayoutInflater inflater;
    private ItemClickListener listener;
    private int thumbnailSize;

    int photoIndexFilesArrayId = R.array.Gallery175700_photo_index_files;

    /**
     * Reports taps to the listener, and builds the context menu only when wallpaper setting or
     * sharing is enabled.
     */
    public static final class PhotoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        private ItemClickListener clickListener = null;

        ImageView thumbnail = null;

        public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
            super(itemView);

            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
            if (Gallery175700.canSetWallpaper || Gallery175700.canShare)
            itemView.setOnCreateContextMenuListener(this);
            thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
            if(thumbnail != null) {
                // Forces the thumbnail to a thumbnailSize square regardless of the inflated
                // layout.
                thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
            }
        }

        @Override
        public void onClick(View v) {
            if(clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the layout is being
                // updated; it is passed on unchanged.
                int position = getAdapterPosition();
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Each item's id is the adapter position and its group id selects the action (1
            // wallpaper, 3 share); onContextItemSelected decodes both.
            menu.setHeaderTitle(R.string.photo_context_menu_title);
            if (Gallery175700.canSetWallpaper)
            menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
            
            if (Gallery175700.canShare)
            menu.add(3, position, 0, R.string.photo_context_menu_share);
        }
    }

    public PhotoIndexAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
        inflater = LayoutInflater.from(context);

        imageLoader = ImageLoader.getInstance(context);

        resources = context.getResources();
        fileNames = resources.getStringArray(photoIndexFilesArrayId);

        this.thumbnailSize = thumbnailSize;

        this.listener = clickListener;
    }
    
    @Override
    public int getItemCount() {
        return fileNames.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.index_grid_entry, parent, false);
        return new PhotoViewHolder(view, thumbnailSize, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
        if (viewHolder != null) {
            if(viewHolder.thumbnail != null) {
                // The view is tagged with the asset name before the loader is asked. On a cache
                // hit the drawable is set at once and the tag cleared; otherwise the tag stays,
                // together with the ImageLoadTask given to the loader.
                String assetFileName = "Gallery175700/gallery_15/" + fileNames[position];
                ImageLoadTask imageTask = new ImageLoadTask(viewHolder.thumbnail, assetFileName);
                viewHolder.thumbnail.setTag(assetFileName);
                final BitmapDrawable cachedImage;
                if((cachedImage = imageLoader.getDrawable(assetFileName, imageTask)) != null) {
                    viewHolder.thumbnail.setImageDrawable(cachedImage);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
}

/**
 * Decodes the menu item set up in PhotoViewHolder.onCreateContextMenu: the item id is the adapter
 * position and the group id is the action. Group 2 is consumed without doing anything, and unknown
 * groups or NO_POSITION go to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item)
{
    int entryPosition = item.getItemId();
    if (entryPosition != RecyclerView.NO_POSITION)
    {
        /**
         * Here is were the context menu items are used
         */
        switch (item.getGroupId())
        {
            case 1:
                if (Gallery175700.canSetWallpaper) {
                    permissionRequestCode = 2;
                    selectedPosition = entryPosition;
                    // The wallpaper path writes a copy into external storage, so the write
                    // permission is checked before anything is exported.
                    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Gallery175700.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The rationale dialog requests the permission only when OK is pressed;
                        // Cancel just closes it and nothing else happens.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String requestReason = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery175700.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Gallery175700.this);
                            builder.setMessage(requestReason)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton (android.R.string.cancel, listener).create().show();
                        } else {
                            // Uses the literal 2, the same code stored in permissionRequestCode
                            // above, so both request paths end in the same case.
                            ActivityCompat.requestPermissions(Gallery175700.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    } else {
                        setWallpaperFromAsset(selectedPosition);
                    }
                }
                return true;
            case 2:
                return true;
            case 3:
                if (Gallery175700.canShare) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    String assetFileName = getPhotoPath(entryPosition);
                    if (assetFileName != ""){
                        // The stream Uri is the provider authority followed by the relative asset
                        // path, which lets the receiving app read the photo from the file asset
                        // provider.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.callerio.blackpinklyricswallpapers.provider.FileAssetProvider/" + assetFileName));
                        intent = Intent.createChooser(intent, getString(R.string.share_using));
                    } else {
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
        }
    }
    return super.onContextItemSelected(item);
}

/**
 * Code 2 resumes the wallpaper request for selectedPosition only when the first result is granted.
 * An empty result array, as when the request is interrupted, does nothing, and other codes go to
 * the superclass.
 */
public void onRequestPermissionsResult(int requestCode,
                                       String[] permissions, int[] grantResults) {
    switch (requestCode) {
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Gallery175700.this.setWallpaperFromAsset(selectedPosition);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
    }
}

}
