/*
 * Renders the launcher without a device: it reuses ShellTest.startHome, lays the whole decor view
 * out at exactly 1080 by 1920 and prints the titles of the launcher rows. It then draws the window
 * into a bitmap.
 */
package com.callerio.blackpinklyricswallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the launcher screen under Robolectric, prints the entries
 * that it lists and writes a picture of it to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Home home = ShellTest.startHome();
        View decor = home.getWindow().getDecorView();
        // Exact specs size the whole window, not just the RecyclerView that startHome measures.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        System.out.println("Launcher: " + home.getTitle());
        // Only laid-out children are listed, so entries below the screen are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  " + ((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText());
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
