/*
 * End-to-end Robolectric tests of MainActivity against a local HTTP server from
 * stubs.YouTubeServer. link() starts that server on first use and builds watch URLs for it. A load
 * is started by share() or by a typed link, and waitForLoad and waitFor pump the main looper while
 * background threads fetch pages. grid() and tiles() read the thumbnail grid back from the view
 * tree, and savedParts() catches saved images in the shadow content resolver. AppLauncher and
 * SettingsActivityTest reuse these static helpers, and every test shares the static server field.
 */
package zenmevia.life.youtubequickviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The stand-in YouTube site, started on a free port by the first link asked for. */
    private static HttpServer server;

    /**
     * Port 0 lets the system choose a free port, which is then read back from the server's
     * address. The server stays in the static field, so later calls reuse it.
     */
    static String link(String id) {
        if (server == null) {
            try {
                server = YouTubeServer.start(0);
            } catch (IOException e) {
                // Wrapped in an unchecked exception so that callers without throws clauses need
                // not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/watch?v=" + id + "&feature=youtu.be";
    }

    /**
     * Builds the ACTION_SEND text/plain intent a share delivers and runs the full create, start
     * and resume lifecycle. It blocks until loading ends or fails, then returns the controller so
     * callers can drive pause and resume later.
     */
    static ActivityController<MainActivity> share(String link) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitForLoad(controller.get());
        return controller;
    }

    static void waitForLoad(final MainActivity activity) {
        // The toast count is taken before waiting so that only a toast shown during this load ends
        // the wait; an earlier toast would otherwise end it at once.
        final int toasts = ShadowToast.shownToastCount();
        // Loading counts as finished when the download button appears or when any new toast is
        // shown, such as a refusal, the no-thumbnails message or the time-out.
        waitFor(() -> activity.findViewById(R.id.download_image_button).getVisibility() == View.VISIBLE
                || ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Polls on the test thread. Each round drains the main looper so that tasks posted by
     * background threads run, then tests the condition. After 25 s it returns without failing, so
     * callers must assert the outcome afterwards.
     */
    static void waitFor(BooleanSupplier done) {
        // 25 s stays above the activity's time-out, which loadThatNeverEndsTimesOut shows takes at
        // least 20 s, so that toast can still arrive.
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                // The 50 ms pause lets the background fetch threads progress between idles.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The grid's rows, each the list of its cells' texts: a tile's time ("" without one) or the end mark. */
    static List<List<String>> grid(MainActivity activity) {
        // Each child of linear_1 is cast to a ViewGroup row, so any other kind of child makes this
        // throw.
        List<List<String>> rows = new ArrayList<>();
        ViewGroup grid = activity.findViewById(R.id.linear_1);
        for (int r = 0; r < grid.getChildCount(); r++) {
            List<String> cells = new ArrayList<>();
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                cells.add(texts(row.getChildAt(c)));
            }
            rows.add(cells);
        }
        return rows;
    }

    /**
     * A TextView gives its text, and a group joins its descendants' texts in order. Any other
     * view, such as an ImageView, gives "", so a tile without a time reads as "" and a tile with a
     * label reads as the time alone.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Collects ImageViews depth-first in layout order. The tests assert that the count equals the
     * number of thumbnails, so index i is the (i+1)-th thumbnail in reading order.
     */
    static List<ImageView> tiles(View view, List<ImageView> found) {
        if (view instanceof ImageView) {
            found.add((ImageView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tiles(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Streams that the next three saved images are written to, as the media store would give them. */
    private static List<ByteArrayOutputStream> savedParts(ShadowContentResolver resolver) {
        // Inserts are given ids from 1, and a buffer is registered for the URI of each of ids 1 to
        // 3, so the activity's writes can be decoded afterwards. Three buffers cover the
        // one-then-two saves of the five-widths test.
        List<ByteArrayOutputStream> parts = new ArrayList<>();
        resolver.setNextDatabaseIdForInserts(1);
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            parts.add(part);
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), part);
        }
        return parts;
    }

    @Test
    public void launchShowsHowToUseUnlessTicked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.don_show_chekbox)).setChecked(true);
        activity.finish();
        // Clears the record of the last dialog so that the null check below sees only the second
        // launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedLinkFillsGridAndWritesHistory() {
        String link = link("qvDemo0001");
        MainActivity activity = share(link).get();

        List<List<String>> grid = grid(activity);
        // 212 s with a thumbnail every 4 s: 53 tiles, two to a row, the last row ends with the end mark.
        assertEquals(27, grid.size());
        assertEquals(List.of("0:00", "0:04"), grid.get(0));
        // Row 14 holds tiles 28 and 29: 28 × 4 s = 112 s, shown as 1:52.
        assertEquals(List.of("1:52", "1:56"), grid.get(14));
        // Tile 52 starts at 52 × 4 = 208 s, or 3:28, and the end mark fills the free second cell.
        assertEquals(List.of("3:28", "END"), grid.get(26));
        assertEquals(53, tiles(activity.findViewById(R.id.linear_1), new ArrayList<>()).size());

        ArrayList<HistoryItem> history = new ArrayList<>();
        HistoryActivity.readListFromDB(activity, history);
        assertEquals(1, history.size());
        assertEquals("Quick viewer demo", history.get(0).title);
        // The stored length is the whole 212 s formatted as m:ss, which gives 3:32.
        assertEquals("3:32", history.get(0).length);
        assertEquals(link, history.get(0).link);
        // The load time is stored as a string of epoch milliseconds.
        assertTrue(Long.parseLong(history.get(0).loadTime) > 0);
    }

    @Test
    public void typedLinkLoadsAndEmptyFieldIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        // An empty field is refused with a toast, and the dialog stays open.
        dialog.findViewById(R.id.enter_youtube_link_button).performClick();
        assertEquals(activity.getString(R.string.please_enter_link), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.youtube_link_edittext)).setText("http://127.0.0.1/watch?v=abc");
        dialog.findViewById(R.id.enter_youtube_link_button).performClick();
        assertEquals(2, ShadowToast.shownToastCount());

        ((EditText) dialog.findViewById(R.id.youtube_link_edittext)).setText(link("qvLong0002"));
        dialog.findViewById(R.id.enter_youtube_link_button).performClick();
        // A usable link closes the dialog before loading starts.
        assertFalse(dialog.isShowing());
        waitForLoad(activity);
        List<List<String>> grid = grid(activity);
        // 3725 s with a thumbnail every 63 s: 60 tiles, the times past an hour as h:mm:ss.
        assertEquals(30, grid.size());
        // Row 29 holds tiles 58 and 59: 58 × 63 = 3654 s, shown as 1:00:54, and 59 × 63 = 3717 s,
        // shown as 1:01:57.
        assertEquals(List.of("1:00:54", "1:01:57"), grid.get(29));
    }

    @Test
    public void playlistAndChannelAreRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // startLoad is called directly. Playlist and channel links each get their own toast, and
        // nothing is added to the grid.
        activity.startLoad("https://www.youtube.com/playlist?list=PL123");
        assertEquals(activity.getString(R.string.playlist_toast), ShadowToast.getTextOfLatestToast());
        activity.startLoad("https://www.youtube.com/user/somebody");
        assertEquals(activity.getString(R.string.channel_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.linear_1)).getChildCount());
    }

    @Test
    public void videoWithoutStoryboardToastsNoThumbnails() {
        MainActivity activity = share(link("qvNoBoard3")).get();
        // A video with no storyboard ends with the no-thumbnails toast, an empty grid and the
        // scroll view left INVISIBLE.
        assertEquals(activity.getString(R.string.no_thumnails), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.linear_1)).getChildCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scroll_view).getVisibility());
    }

    @Test
    public void loadThatNeverEndsTimesOut() {
        long start = System.currentTimeMillis();
        // This id never finishes loading, so only the activity's time-out ends it; that is why the
        // test takes 20 s or more.
        MainActivity activity = share(link("unknownId1")).get();
        assertEquals(activity.getString(R.string.time_out), ShadowToast.getTextOfLatestToast());
        assertTrue(System.currentTimeMillis() - start >= 20000);
    }

    @Test
    public void tappingThumbnailOpensItsMoment() {
        MainActivity activity = share(link("qvDemo0001")).get();
        // Index 27 is the 28th tile, at 27 × 4 s = 108 s. Its tap opens t=108s on the real YouTube
        // watch URL, not on the local server.
        tiles(activity.findViewById(R.id.linear_1), new ArrayList<>()).get(27).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=qvDemo0001&t=108s", intent.getDataString());
    }

    @Test
    public void downloadSavesGridInPartsOnlyWithPermission() {
        MainActivity activity = share(link("qvDemo0001")).get();
        activity.findViewById(R.id.download_image_button).performClick();
        // Without WRITE_EXTERNAL_STORAGE the permission check fails, and no image is inserted.
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        assertEquals(0, resolver.getInsertStatements().size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Buffers are registered before the click so that both saved parts can be decoded
        // afterwards.
        List<ByteArrayOutputStream> parts = savedParts(resolver);
        activity.findViewById(R.id.download_image_button).performClick();
        // Saving finishes asynchronously. The wait ends on the toast whose text ends with the
        // saved-images message, which is preceded by the count.
        waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.multiple_images_saved)));

        // 27 rows of 90 px on a 320 px wide screen: one part of 1600 px and the 830 px left.
        assertEquals("2 " + activity.getString(R.string.multiple_images_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(2, resolver.getInsertStatements().size());
        Bitmap first = BitmapFactory.decodeByteArray(parts.get(0).toByteArray(), 0, parts.get(0).size());
        Bitmap second = BitmapFactory.decodeByteArray(parts.get(1).toByteArray(), 0, parts.get(1).size());
        assertEquals(320, first.getWidth());
        // 27 × 90 = 2430 px in all. The first part is 1600 px, five times the 320 px width,
        // leaving 2430 − 1600 = 830 px for the second part.
        assertEquals(1600, first.getHeight());
        assertEquals(830, second.getHeight());
    }

    @Test
    public void downloadSavesGridOfExactlyFiveWidthsOrItsMultiples() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored before any activity is built, so the grid is laid out one tile to a row.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(SettingsActivity.NUMBER_OF_IMAGES_IN_ROW, 1).apply();
        // Called once for both videos: the first save takes id 1 and the second takes ids 2 and 3.
        savedParts(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()));
        RuntimeEnvironment.setQualifiers("w135dp");
        // One tile a row of 75 px on a 135 px wide screen: 9 rows are one part of five widths, 18 rows two.
        for (final String[] video : new String[][]{{"qvShort004", "One image was saved."}, {"qvShort005", "2 images were saved."}}) {
            // 9 × 75 = 675 px = 5 × 135 px, so the rows split into whole parts with nothing left
            // over.
            final MainActivity activity = share(link(video[0])).get();
            activity.findViewById(R.id.download_image_button).performClick();
            // Each round waits for its own exact toast, because the texts for one and for two
            // images differ.
            waitFor(() -> video[1].equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(video[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void bannerShowsInPortraitOnlyAndGoesOnceAdsAreRemoved() {
        // AdView posts onAdLoaded to the main looper, so waitFor's idling is what lets the banner
        // turn visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        final View adView = controller.get().findViewById(R.id.adView);
        waitFor(() -> adView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, adView.getVisibility());

        MainActivity activity = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        // The change is applied to the same controller. assertSame shows the activity handles it
        // without being recreated, and in landscape the whole ad layout is GONE.
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertSame("rotation is handled, not recreated", activity, controller.get());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_layout).getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        // REMOVE_ADS is stored before the new activity is built; the ad layout turns GONE only
        // after a pass of the looper, hence the wait.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("REMOVE_ADS", true).apply();
        final MainActivity paid = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitFor(() -> paid.findViewById(R.id.ad_layout).getVisibility() == View.GONE);
        assertEquals(View.GONE, paid.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void dialogButtonsOpenYouTubeAndTutorialAndClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        // The video image opens the tutorial URL, and the launch button starts the YouTube app's
        // package and closes the dialog.
        dialog.findViewById(R.id.youtube_image).performClick();
        assertEquals(activity.getString(R.string.youtube_tutorial_url), shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.launch_youtube_button).performClick();
        assertEquals("com.google.android.youtube", shadowOf(activity).getNextStartedActivity().getPackage());
        assertFalse(dialog.isShowing());

        // The how-to-use button shows the same dialog instance again.
        activity.findViewById(R.id.how_to_use_button).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_dialog_image_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
