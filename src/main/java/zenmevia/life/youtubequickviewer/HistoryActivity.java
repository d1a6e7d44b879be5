/*
 * Lists previously loaded videos that are stored in a SQLite database named "history", in the
 * table history_table, and lets the user remove single entries or clear them all. onCreate creates
 * the table, fills a list from the database and hands that list to HistoryAdapter. Each static
 * helper opens and closes the database on its own, so other screens can add entries through
 * addItemToDB. The list and the adapter are held in static fields shared with deleteItemToDB and
 * clearAllDB, which change the database first and then the shown list; those two helpers therefore
 * need onCreate to have run, or the fields are still null.
 */
package zenmevia.life.youtubequickviewer;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Static so the static delete and clear helpers can reach the list on screen; each onCreate
     * replaces it with a new empty list.
     */
    private static ArrayList<HistoryItem> historyList;
    private static HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.history));
        }

        recyclerView = findViewById(R.id.history_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        historyList = new ArrayList<>();
        // The adapter is given the very list instance that readListFromDB fills next, so the rows
        // come from that shared list.
        historyAdapter = new HistoryAdapter(historyList, this);
        recyclerView.setAdapter(historyAdapter);

        createDB(this);
        readListFromDB(this, historyList);
        findView();

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On API 28 and above, when the display reports a cutout, FLAG_FULLSCREEN is cleared so
        // the window is laid out with the status bar shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attrs);
            }
        }
    }

    private void findView() {
        Button clearHistoryButton = findViewById(R.id.clear_history);
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog only appears when there is something to delete; an empty
                // list gets a toast instead.
                if(historyList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(getString(R.string.clear_history_title));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearAllDB(HistoryActivity.this);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    final AlertDialog finalAlert = builder.create();
                    // The button text sizes are set in the show listener because the dialog's
                    // buttons are only available once it has been shown.
                    finalAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            finalAlert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(16);
                            finalAlert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(16);
                        }
                    });

                    finalAlert.show();

                }
                else{
                    Toast.makeText(HistoryActivity.this, getString(R.string.no_items_to_delete), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void createDB(Context context){
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        // Column order matters: id is column 0, followed by title, length, link and loadtime at 1
        // to 4. getItemFromDB reads by these positions, so reordering the columns changes what it
        // returns.
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                + "history_table"
                + " (id integer PRIMARY KEY AUTOINCREMENT, title text, length text, link text, loadtime text)");
        mydatabase.close();
    }

    public static void readListFromDB(Context context, ArrayList<HistoryItem> historyList){


        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        // loadtime is a text column, so DESC sorts by string comparison; newest-first only holds
        // if the stored times sort that way as strings.
        Cursor c = mydatabase.rawQuery("SELECT * FROM  history_table ORDER BY loadtime DESC", null);

        if (c != null) {

            if (c.moveToFirst()) {
                do {
                    String title = c.getString(c.getColumnIndex("title"));
                    String length = c.getString(c.getColumnIndex("length"));
                    String link = c.getString(c.getColumnIndex("link"));
                    String loadTime = c.getString(c.getColumnIndex("loadtime"));
                    HistoryItem historyItem = new HistoryItem(title, length, link, loadTime);
                    historyList.add(historyItem);
                } while (c.moveToNext());
            }
            c.close();
        }

        mydatabase.close();

    }

    public static void addItemToDB(Context context, HistoryItem item){
        // The table is created first so an insert works even if this screen has never been opened.
        createDB(context);
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        ContentValues cv = new ContentValues();
        cv.put("title", item.title);
        cv.put("length", item.length);
        cv.put("link", item.link);
        cv.put("loadtime", item.loadTime);
        mydatabase.insert("history_table", null, cv);
        mydatabase.close();
    }

    /**
     * Looks a row up by its loadtime text. If no row matches, it returns an item of empty strings;
     * if several rows share the loadtime, the last row read wins.
     */
    public static HistoryItem getItemFromDB(Context context, String loadTime){

        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        String title = "", length = "", link = "", loadTimeResult = "";
        Cursor c = mydatabase.rawQuery("SELECT * FROM " + "history_table" + " WHERE loadtime = ?", new String[]{String.valueOf(loadTime)});
        if (c.moveToFirst()) {
            do {
                title = c.getString(1);
                length = c.getString(2);
                link = c.getString(3);
                loadTimeResult = c.getString(4);
            } while (c.moveToNext());
        }
        c.close();
        mydatabase.close();

        return new HistoryItem(title, length, link, loadTimeResult);
    }

    public static void deleteItemToDB(Context context, String loadTime){
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        String sql = "DELETE FROM " + "history_table" + " WHERE loadtime = ?";
        mydatabase.execSQL(sql, new Object[]{String.valueOf(loadTime)});
        mydatabase.close();

        // Keeps the index of the last matching item. The SQL above deletes every row with this
        // loadtime, but only that one entry is removed from the list.
        int index = -1;
        for(HistoryItem item: historyList){
            if(item == null) continue;
            if(item.loadTime.equals(loadTime)){
                index = historyList.indexOf(item);
            }
        }
        // When nothing in the list matches, the list and the adapter are left unchanged.
        if(index >= 0){
            historyList.remove(index);
            historyAdapter.notifyItemRemoved(index);
        }
    }

    public static void clearAllDB(Context context){
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("history",MODE_PRIVATE,null);
        String sql = "DELETE FROM " + "history_table";
        mydatabase.execSQL(sql);
        mydatabase.close();

        // Relies on the static list and adapter set in onCreate; notifyDataSetChanged redraws the
        // now empty list.
        historyList.clear();
        historyAdapter.notifyDataSetChanged();
    }
}
