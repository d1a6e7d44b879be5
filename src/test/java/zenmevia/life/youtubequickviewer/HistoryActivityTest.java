/*
 * Robolectric tests of HistoryActivity. Each seeds rows straight into the history database through
 * the static HistoryActivity helpers, then opens the screen as a user would, through
 * MainActivity's history button and the intent it fires. Each result is checked against the
 * adapter, against a fresh read of the database and against the intents started.
 */
package zenmevia.life.youtubequickviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Asserts that the history button really starts HistoryActivity, then reuses that exact intent
     * so any extras MainActivity adds reach the screen under test.
     */
    private HistoryActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main.findViewById(R.id.history_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /**
     * Reads the title from the row'th laid-out child, which works only while every row is on
     * screen; that holds for the one or two rows these tests add.
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.item_title_text)).getText().toString();
    }

    /**
     * Counts by reading the whole table into a new list, independently of the adapter.
     */
    private static int rowsInDb(HistoryActivity activity) {
        ArrayList<HistoryItem> rows = new ArrayList<>();
        HistoryActivity.readListFromDB(activity, rows);
        return rows.size();
    }

    @Test
    public void rowsNewestFirstReopenAndDelete() {
        // The last field is the load time in milliseconds and serves as the key. The second item
        // is 9000 ms later, so newest-first order puts "newer" in row 0.
        HistoryActivity.addItemToDB(RuntimeEnvironment.getApplication(), new HistoryItem("older", "1:00", "https://youtu.be/old", "1700000000000"));
        HistoryActivity.addItemToDB(RuntimeEnvironment.getApplication(), new HistoryItem("newer", "2:00", "https://youtu.be/new", "1700000009000"));
        HistoryActivity activity = openFromMain();
        RecyclerView list = activity.findViewById(R.id.history_recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("newer", title(list, 0));
        assertEquals("older", title(list, 1));

        // A second quick tap lands on the row already removed and does nothing.
        View delete = list.getChildAt(1).findViewById(R.id.item_delete_item);
        delete.performClick();
        delete.performClick();
        // Idling the main looper runs whatever the clicks posted before the counts are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, rowsInDb(activity));
        assertEquals("newer", HistoryActivity.getItemFromDB(activity, "1700000009000").title);
        // A key with no row gives an item whose title is empty rather than a null item, which this
        // assertion relies on.
        assertEquals("", HistoryActivity.getItemFromDB(activity, "1700000000000").title);

        // Tapping a row sends its link back to MainActivity as EXTRA_TEXT and finishes the history
        // screen.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://youtu.be/new", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearAsksThenEmptiesAndEmptyListToasts() {
        HistoryActivity.addItemToDB(RuntimeEnvironment.getApplication(), new HistoryItem("one", "1:00", "https://youtu.be/one", "1700000000000"));
        HistoryActivity activity = openFromMain();
        // Clear first asks for confirmation; only the positive button empties both the list and
        // the database.
        activity.findViewById(R.id.clear_history).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.history_recycler_view)).getAdapter().getItemCount());
        assertEquals(0, rowsInDb(activity));

        // Once the list is empty, Clear answers with the no-items toast.
        activity.findViewById(R.id.clear_history).performClick();
        assertEquals(activity.getString(R.string.no_items_to_delete), ShadowToast.getTextOfLatestToast());

        // The up arrow, android.R.id.home, finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
