/*
 * Checks what sets the Audio437132 section apart, using the shared AudioTestSupport helpers. It
 * lists and plays its own tracks, with 5000 ms durations, from the Audio437132/playlist_5 folder.
 * A playlist saved as JSON and loaded through Audio437132_PlaylistManager replaces the open
 * screen's list.
 */
package com.callerio.blackpinklyricswallpapers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What sets Audio437132 apart from its siblings: its own tracks, folder and playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio437132Test {
    /**
     * Fresh services for each test; no HTTP server is started, since this section plays only local
     * tracks.
     */
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        service = AudioTestSupport.audioService();
        cache = AudioTestSupport.cacheService();
        AudioTestSupport.knownToPlayer("Audio437132", 5000);
    }

    private static String title(Audio437132 screen, int position) {
        return ((TextView) AudioTestSupport.row(screen, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsAndPlaysItsOwnTracks() throws Exception {
        Audio437132 screen = AudioTestSupport.openSection(Audio437132.class);
        assertEquals("Sing-along", screen.getTitle().toString());
        assertEquals("Sing-along one", title(screen, 0));

        AudioTestSupport.row(screen, 1).performClick();
        AudioTestSupport.deliverStartedServices(service, cache);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Audio437132/playlist_5", service.getPlaylist().folder);
        assertEquals("Sing-along two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void itsPlaylistManagersLoadedPlaylistReachesIt() throws Exception {
        // Builds a one-track playlist, saves it as JSON, then runs the manager as an intent
        // service (create, handle the load intent, destroy) while the screen is open.
        Context app = RuntimeEnvironment.getApplication();
        Audio437132 screen = AudioTestSupport.openSection(Audio437132.class);
        AudioTestSupport.deliverStartedServices(service, cache);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The key is the folder checked in the test above, so the loaded playlist is taken as this
        // section's.
        expander.key = "Audio437132/playlist_5";
        // The arrays are parallel, one element per track; here a single track, track2.wav, is
        // given the title "Encore".
        Playlist renamed = expander.addTracks(new String[]{"track2.wav"}, new String[]{"Encore"}, new String[]{""}, new String[]{"audio"}).build();
        new Playlist.PlaylistLoader(renamed).save(app, "Audio437132_playlist.json");

        Robolectric.buildIntentService(Audio437132_PlaylistManager.class,
                Audio437132_PlaylistManager.createLoadIntent(app, "Audio437132_playlist.json")).create().handleIntent().destroy();
        AudioTestSupport.idle();
        // The open screen now shows the single "Encore" row, so the loaded list replaced the
        // original tracks instead of adding to them.
        assertEquals("Encore", title(screen, 0));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
