/*
 * Checks the Home launcher and small shell pieces under Robolectric: the section list and its
 * email entry, the grid's column count after reattaching, the share menu, the file provider and
 * the checkbox preference's title binding. startHome and openSection are shared helpers, also used
 * by StartApp. openSection finds a section's adapter position from the order of
 * getActivityClassNames, so that array and the adapter must list sections in the same order.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView binds no children and holder lookups return
        // null; plain 1080 and 1920 are read as MeasureSpecs with UNSPECIFIED mode and those
        // sizes.
        recycler.measure(1080, 1920);
        recycler.layout(0, 0, 1080, 1920);
        return home;
    }

    /** Clicks the launcher entry of the section and returns what it started. */
    static Intent openSection(Home home, String section) {
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        // An unknown section gives -1, no view holder and a NullPointerException on the click.
        int position = Arrays.asList(home.getActivityClassNames()).indexOf(section);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        // null if the click started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void launcherListsSectionsAndEmailEntryOpensComposer() {
        Home home = startHome();
        RecyclerView recycler = (RecyclerView) home.findViewById(R.id.recycler);
        int position = Arrays.asList(home.getActivityClassNames()).indexOf("Email28748");
        TextView title = (TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.title);
        assertEquals("Contact us", title.getText().toString());

        Intent email = openSection(home, "Email28748");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // The address, subject and text all come from the Email28748 string resources.
        assertArrayEquals(new String[]{home.getString(R.string.Email28748_address)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.Email28748_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email28748_text), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void launcherGridKeepsItsColumnsWhenShownAgain() {
        RecyclerView recycler = (RecyclerView) startHome().findViewById(R.id.recycler);
        ViewGroup parent = (ViewGroup) recycler.getParent();
        // 1080 px holds six cells of the 360 px reference width's two columns.
        for (int i = 0; i < 2; i++) {
            // Detaching and reattaching must not change the span count, checked on two passes.
            parent.removeView(recycler);
            parent.addView(recycler);
            assertEquals(6, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    public void shareMenuSendsTheAppText() {
        Home home = startHome();
        // Clicking the share item is expected to start an ACTION_SEND whose text is share_app_text
        // filled with the package name.
        shadowOf(home).clickMenuItem(R.id.share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_app_text, home.getPackageName()), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fileProviderServesAFileUnderItsPaths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        // The authority must match the provider declared for the app, and the file must lie under
        // one of its configured paths or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, "com.callerio.blackpinklyricswallpapers.fileprovider", file);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] bytes = new byte[5];
            // All five bytes written above must come back through the provider.
            assertEquals(5, in.read(bytes));
            assertEquals("hello", new String(bytes, "UTF-8"));
        }
    }

    @Test
    public void checkboxPreferenceWrapsLongTitles() {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The title starts single-line, so MAX_VALUE max lines after binding shows the preference
        // changed it.
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
