/*
 * Fills a RecyclerView grid with one entry per class name in activity_000_classes, each titled by
 * NowPlayingLabels for the same index. A tap resolves the name against the app package by
 * reflection and either starts it as an activity or calls its runIntent. The small overrides tell
 * DashboardActivity how to present this screen: the action bar is shown, a content ad is used and
 * the screen counts as top level.
 */
package com.callerio.blackpinklyricswallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: a grid of the app's sections, named in activity_000_classes.
 */
public class Home extends DashboardActivity {
    private static final String TAG = "Home";

    /**
     * Static, so every Home instance shares one gate.
     */
    private static final AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }

    @Override
    protected boolean isTopLevelActivity() {
        return true;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return TAG;
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isAdEnabled() {
        return adGate.isEnabled(this, "none");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // The starting column count comes from the dashboard_columns integer resource, so it can
        // vary by configuration.
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
        recycler.setAdapter(new SectionAdapter());
    }

    /**
     * Opens the section at the position: an activity through Navigator, any other class through
     * its runIntent.
     */
    private void openSection(int position) {
        try {
            // Names are relative to the app package; for example, a name Foo resolves to the class
            // Foo in this package.
            Class<?> section = Class.forName(getPackageName() + "." + getActivityClassNames()[position]);
            if (Activity.class.isAssignableFrom(section)) {
                Navigator.startActivity(this, new Intent(this, section));
            } else {
                // A section that is not an activity needs a public no-argument constructor and a
                // public runIntent(Context). If either is missing, or runIntent throws, the
                // reflective exception is logged and nothing opens.
                section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Cannot open section " + position, e);
        }
    }

    private final class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.dashboard_entry, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder whose item was removed or is not yet laid out reports NO_POSITION.
                    // The tap is then ignored so that no wrong index is opened.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        openSection(holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(NowPlayingLabels.get(Home.this, position));
        }

        @Override
        public int getItemCount() {
            // Reads the same resource array that openSection and the titles index, so positions
            // line up across all three.
            return getActivityClassNames().length;
        }
    }
}
