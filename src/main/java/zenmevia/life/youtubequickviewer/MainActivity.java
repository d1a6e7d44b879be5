/*
 * Shows a video's preview thumbnails as a tappable grid. A shared link arrives by intent and opens
 * in a WebView, and after each page load an asset script is injected that reports tile sizes,
 * timing and sprite-sheet image links back through the jsPort bridge. jsPort stores the numeric
 * values in fields that the Glide callback later reads to cut each sprite sheet into tiles, lay
 * them out in rows of numberOfImagesInRow cells, and close the grid with filler cells once the
 * tiles reach the video's length. startLoad and clearBeforeViews reset that shared state for each
 * new link, and a 20-second timer cancels a load whose first tile never appears. The finished grid
 * can be rendered to a bitmap and saved to the gallery in strips, and ads show depending on a
 * stored remove-ads flag that a completed in-app purchase sets.
 */
package zenmevia.life.youtubequickviewer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also the billing callback handler: the BillingProcessor built in checkAd reports purchases back
 * to this activity.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Loads the shared link and runs the injected script, whose messages come back through
     * WebAppInterface.
     */
    private WebView webView;

    private WebSettings webSettings;
    private ImageButton downloadImageButton;

    /**
     * Link being shown; it starts empty and is set only by startLoad, and the length checks in
     * checkPref, getUrlFromIntent and downloadImages treat a very short value as no link loaded.
     */
    private String url = "";

    private ScrollView scrollView;
    /**
     * Sprite-sheet image links in arrival order, cleared for each load.
     */
    private ArrayList<String> imgUrlList = new ArrayList<>();
    /**
     * Per-tile links from TIMESTAMP_LINK= messages; a tile's click handler reads the entry at that
     * tile's index, so entries line up with tiles only when they arrive in tile order.
     */
    private ArrayList<String> timeStampList = new ArrayList<>();
    /**
     * Filled from FORMAT_TIME= messages; the grid only logs its size and computes its own labels
     * with formatTime.
     */
    private ArrayList<String> formatTimeList = new ArrayList<>();

    /**
     * Count of tiles placed so far in the current load; it is also the index of the next tile, its
     * position in the row (total % divisor) and, multiplied by duration, its start time in
     * seconds.
     */
    private int total;
    private long imgNumbers;
    /**
     * Seconds between consecutive tiles, from DURATION=; it is compared with videoLength, which is
     * also in seconds.
     */
    private long duration;
    /**
     * Video length in seconds from LEN_SECONDS=; while it is 0 the grid never counts as complete,
     * so no filler, save button or history entry appears.
     */
    private long videoLength;
    /**
     * Tile width in pixels within a sprite sheet, from WIDEST=; it is reset to 0 for each load,
     * and sheets that arrive while it is 0 are skipped.
     */
    private long oneWidth;
    /**
     * Tile height in pixels from HEIGHT=; clearBeforeViews does not reset it, so the previous
     * load's value stays until a new HEIGHT= arrives.
     */
    private int oneHeight;
    private int reload = 0;
    private long before;
    /**
     * Shown by startLoad and dismissed by the first placed tile; the timeout task acts only while
     * it is still showing.
     */
    private ProgressDialog loadingProgress;
    /**
     * One-shot 20-second timeout for the current load; it is replaced on each startLoad and
     * cancelled when the grid completes, on NO_THUMB and in onDestroy.
     */
    private Timer timer;
    /**
     * Cells per row, copied from numberOfImagesInRow by setDivide.
     */
    private int divisor;
    /**
     * Weight of one row; each cell gets lcm / divisor, and 60 divides evenly for 1 to 6 cells,
     * e.g. 3 per row gives 20 each.
     */
    private int lcm;


    private CustomDialog customDialog;

    /**
     * Video title from TITLE_FROM_ARGS=, stored with the history entry; it is not reset between
     * loads.
     */
    private String title = "";

    /**
     * Cached REMOVE_ADS preference, re-read by checkAd.
     */
    private boolean isRemoveAds;
    private BillingProcessor bp;
    private AdView adView;
    private LinearLayout adLayout;
    /**
     * Cells per row from preferences (default 2); it is 0 only before the first checkPref, which
     * is how checkPref tells its first call apart.
     */
    private int numberOfImagesInRow;
    /**
     * Whether each tile gets a time label; read from preferences, default true.
     */
    private boolean showTimeStamp;

    /**
     * Row currently being filled; a new one is added to linear_1 whenever total is a multiple of
     * divisor, and the filler cells go into the last one.
     */
    private LinearLayout tempLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        before = System.currentTimeMillis();

        // The WebView is configured first, and checkPref runs while numberOfImagesInRow is still
        // 0, so it never restarts here; findViews must run before getUrlFromIntent, which reads
        // scrollView.
        setWebView();
        checkPref();
        findViews();

        // Ads are requested only when the stored remove-ads flag is unset; checkAd in onResume may
        // hide them again.
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
        isRemoveAds = sharedPreferences.getBoolean("REMOVE_ADS", false);
        if (!isRemoveAds) {
            showAd();
        }

        // Handles the link this activity was started or restarted with.
        getUrlFromIntent(getIntent());
        Log.i("MainActivity", "onCreate end");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On API 28 and above, a window with a display cutout gets the fullscreen flag cleared
        // from its attributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
    }

    @Override
    protected void onResume() {
        Log.i("MainActivity", "onResume start");
        super.onResume();

        // Re-reads the settings; if the row size or the timestamp setting changed while
        // SettingsActivity was open, checkPref restarts the activity with the current link.
        checkPref();

        // The helper thread only posts checkAd back to the UI thread, so the purchase check runs
        // after the current resume work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkAd();
                    }
                });
            }
        }).start();

        // Resume the WebView
        if (webView != null) {
            // Calls WebView's onResume by reflection; any exception is only logged, and the direct
            // call below still runs.
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onResume", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.onResume();
        }

        Log.i("MainActivity", "onResume end");
    }

    private void checkPref() {
        int beforeNumberOfImagesInRow = numberOfImagesInRow;
        boolean beforeShowTimeStamp = showTimeStamp;

        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
        numberOfImagesInRow = sharedPreferences.getInt("NUMBER_OF_IMAGES_IN_ROW", 2);

        showTimeStamp = sharedPreferences.getBoolean("SHOW_TIMESTAMP", true);

        setDivide(numberOfImagesInRow);
        // Java's precedence groups this as (row count previously set & link loaded) && (row count
        // changed | timestamp setting changed). For example, the first call from onCreate sees 0
        // and never restarts, while changing 2 to 3 per row with a link shown rebuilds the grid
        // through restartActivity.
        if (beforeNumberOfImagesInRow != 0 & (url != null && url.length() > 3) && beforeNumberOfImagesInRow != numberOfImagesInRow | beforeShowTimeStamp != showTimeStamp) {
            restartActivity(url, getIntent());
        }
    }

    /**
     * Sets the row weight to 60 and the cell count to the given value; lcm / divisor is then a
     * whole cell weight for 1 to 6 cells per row.
     */
    private void setDivide(int newNumberOfImagesInRow) {
        lcm = 60;

        divisor = newNumberOfImagesInRow;
    }

    /**
     * Relaunches this activity as a fresh task carrying the link as EXTRA_TEXT and finishes this
     * instance, so the new instance rebuilds everything from onCreate.
     */
    public void restartActivity(String url, Intent intent) {
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void findViews() {
        scrollView = findViewById(R.id.scroll_view);
        adLayout = findViewById(R.id.ad_layout);

        // In landscape the ad strip is removed from the layout from the start.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adLayout.setVisibility(View.INVISIBLE);
            adLayout.setVisibility(View.GONE);
        }

        Button howToUseButton = findViewById(R.id.how_to_use_button);
        howToUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        ImageButton settingsImageButton = findViewById(R.id.settings_image_button);
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        downloadImageButton = findViewById(R.id.download_image_button);
        downloadImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadImages();
            }
        });
        // The save button stays hidden until a grid is complete; the end-of-video branch in jsPort
        // shows it.
        downloadImageButton.setVisibility(View.INVISIBLE);
        downloadImageButton.setVisibility(View.GONE);

        ImageButton historyButton = findViewById(R.id.history_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        Log.i("MainActivity", "onPause start");
        super.onPause();

        // Pause the WebView
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.onPause();
        }

        Log.i("MainActivity", "onPause end");
    }

    @Override
    protected void onDestroy() {
        Log.i("MainActivity", "onDestroy start");
        super.onDestroy();

        // Empties the grid and resets the counters before the timer, WebView and dialog are
        // released.
        clearBeforeViews();

        // Cancelling the pending timeout keeps its task from calling loadUrl on the destroyed
        // WebView.
        if (timer != null) {
            timer.cancel();
        }

        if (webView != null) {
            webView.stopLoading();
        }

        if (webView != null) {
            webView.destroy();
        }

        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            }
            customDialog = null;
        }

        Log.i("MainActivity", "onDestroy end");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("MainActivity", "onConfigurationChanged start");
        super.onConfigurationChanged(newConfig);

        // Landscape always hides ads; portrait re-checks the purchase state unless ads are already
        // removed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideAd();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!isRemoveAds) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                checkAd();
                            }
                        });
                    }
                }).start();
            } else {
                hideAd();
            }
        }
        Log.i("MainActivity", "onConfigurationChanged end");
    }

    /**
     * Uses the stored flag first; only when ads are not removed does it create a BillingProcessor
     * and ask whether the remove-ads product was bought.
     */
    private void checkAd() {
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
        isRemoveAds = sharedPreferences.getBoolean("REMOVE_ADS", false);
        if (!isRemoveAds) {
            bp = new BillingProcessor(this, getString(R.string.app_license_key), this);
            bp.initialize();

            boolean isPurchased = bp != null && bp.isPurchased(getString(R.string.inapp_product_id));
            // A purchase found here is written back to REMOVE_ADS, so later launches skip the
            // billing query.
            if (isPurchased) {
                sharedPreferences.edit().putBoolean("REMOVE_ADS", true).apply();
                isRemoveAds = true;

                hideAd();
            }
        } else {
            hideAd();
        }
    }

    /**
     * Posts ad loading to the UI thread; the container is shown at once, but the ad view becomes
     * visible only after an ad has loaded.
     */
    private void showAd() {
        new Thread() {
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adLayout != null) {
                            adLayout.setVisibility(View.VISIBLE);
                        }
                        adView = findViewById(R.id.adView);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        if (adView != null) {
                            adView.loadAd(adRequest);
                        }

                        if (adView != null) {
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    adView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Hides and destroys the banner and collapses its container; the views are looked up again, so
     * this works even if showAd never ran.
     */
    private void hideAd() {
        adView = findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.destroy();
        }
        adLayout = findViewById(R.id.ad_layout);
        if (adLayout != null) {
            adLayout.setVisibility(View.INVISIBLE);
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("MainActivity", "onNewIntent start");
        super.onNewIntent(intent);
        // Marks links that arrive while this instance is running, so getUrlFromIntent restarts the
        // activity instead of loading in place.
        intent.putExtra("SEND_FROM", "YOUTUBE");
        getUrlFromIntent(intent);
        Log.i("MainActivity", "onNewIntent end");
    }

    /**
     * Takes the shared text from EXTRA_TEXT and either restarts with it or loads it; when nothing
     * is loaded, it shows the how-to dialog unless the user turned it off.
     */
    public void getUrlFromIntent(Intent intent) {
        boolean loadStarted = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String value = extras.getString(Intent.EXTRA_TEXT);
            if (value != null) {
                Log.i("getUrlFromIntent : ", "value : " + value);

                // Groups as hidden grid || (at least 3 chars && different from the current link):
                // a hidden grid, as after NO_THUMB, reloads even the same link, while a repeat of
                // the shown link is ignored.
                if (scrollView.getVisibility() == View.INVISIBLE || value.length() >= 3 && !value.equals(url)) {
                    loadStarted = true;
                    String sendFrom = extras.getString("SEND_FROM");
                    // The restarted instance receives the intent without SEND_FROM, so its own
                    // onCreate pass takes the startLoad branch.
                    if (sendFrom != null && sendFrom.equals("YOUTUBE")) {
                        intent.removeExtra("SEND_FROM");
                        restartActivity(value, intent);
                        loadStarted = false;
                    } else {
                        startLoad(value);
                    }
                }
            }

        }

        if (!loadStarted && url.length() < 3) {
            SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE);
            // The dialog appears only when the DONT_SHOW_HOW_TO_USE preference is false.
            boolean showMessage = sharedPreferences.getBoolean("DONT_SHOW_HOW_TO_USE", false);

            if (!showMessage) {
                showDialog();
            }
        }
    }

    /**
     * Reuses a single dialog instance and stretches its window to full screen after show, when the
     * window exists.
     */
    private void showDialog() {
        if (customDialog == null) {
            customDialog = new CustomDialog(MainActivity.this);
        }
        customDialog.show();
        Window window = customDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Playlist and user-channel links are rejected with a toast and leave the current state
     * unchanged. Any other link replaces the grid, shows a non-cancelable progress dialog and arms
     * a 20-second timeout before the WebView loads it.
     */
    public void startLoad(String url) {
        if (url.contains("/playlist?")) {
            Toast.makeText(this, this.getString(R.string.playlist_toast), Toast.LENGTH_LONG).show();
        } else if (url.contains("be.com/user/") || url.contains(".be/user/")) {
            Toast.makeText(this, this.getString(R.string.channel_toast), Toast.LENGTH_LONG).show();
        } else {
            this.url = url;
            Log.i("startLoad : ", "value : " + url);

            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();
            }
            // Clears the previous grid and counters before the new page's script messages can
            // arrive.
            clearBeforeViews();

            loadingProgress = new ProgressDialog(MainActivity.this);
            loadingProgress.setMessage(this.getString(R.string.loading_dialog_body));
            loadingProgress.setTitle(R.string.loading_dialog_title);
            loadingProgress.setIndeterminate(false);
            loadingProgress.setCancelable(false);
            loadingProgress.show();

            // Keeps only one timeout live at a time.
            if (timer != null) {
                timer.cancel();
            }
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The first placed tile dismisses the progress dialog, so once any tile
                    // appears the timeout does nothing; otherwise the page is replaced with a
                    // blank one and a timeout toast is shown.
                    if (loadingProgress != null && loadingProgress.isShowing()) {
                        loadingProgress.cancel();
                        if (webView != null) {
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("about:blank");
                                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.time_out), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 20000);//Maximum time wait for loading a page.

            if (webView != null) {
                webView.stopLoading();

                if (this.url != null) {
                    // Shows the grid container; NO_THUMB hides it again.
                    scrollView.setVisibility(View.VISIBLE);
                    webView.loadUrl(this.url);
                }
            }
        }
    }

    /**
     * Removes every row from linear_1 and resets the lists and counters used to build the grid;
     * oneHeight, title and tempLayout keep their values.
     */
    private void clearBeforeViews() {
        LinearLayout linearLayout = findViewById(R.id.linear_1);
        linearLayout.removeAllViews();

        formatTimeList.clear();
        imgUrlList.clear();
        timeStampList.clear();
        total = 0;
        duration = 0;
        imgNumbers = 0;
        reload = 0;
        oneWidth = 0;
        videoLength = 0;

        before = System.currentTimeMillis();
    }

    private void setWebView() {
        webView = findViewById(R.id.webview1);
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.i("JAVASCRIPT", "M : " + cm.message() + " L : " + cm.messageLevel() + " I : " + cm.sourceId() + " N : " + cm.lineNumber());

                return super.onConsoleMessage(cm);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // After every page finish, the asset youtube_thumb.js is read and run in the page; its
            // results arrive later through jsPort, so the evaluation callback ignores its value.
            public void onPageFinished(WebView view, String url) {
                StringBuilder buf = new StringBuilder();
                String script = null;
                try {
                    InputStream inJS = MainActivity.this.getAssets().open("youtube_thumb.js");
                    if (inJS != null) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(inJS));
                        String str;
                        while ((str = in.readLine()) != null) {
                            // Lines are joined with no separator, so the script must not rely on
                            // line breaks; for example, a // comment would swallow the rest of the
                            // script.
                            buf.append(str);
                        }
                        in.close();
                        script = buf.toString();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
                super.onPageFinished(view, url);
            }
        });
        webSettings = webView.getSettings();
        // JavaScript must stay enabled for both the injected script and the Android bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);//Always false.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Without the cache, each load fetches the page fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        // Every request carries this fixed desktop Firefox user-agent string instead of the
        // device's own.
        webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        webSettings.setMediaPlaybackRequiresUserGesture(true);

        // Exposes jsPort to page scripts as Android.jsPort; every message of the script protocol
        // goes through it.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
    }

    /**
     * A completed purchase removes ads at once and persists that choice.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        postPurchase();
    }


    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    /**
     * Stores REMOVE_ADS so that onCreate and checkAd skip ads from now on; the isRemoveAds field
     * is left for checkAd to refresh.
     */
    private void postPurchase() {
        getSharedPreferences("SHARED_PREF_NAME", MODE_PRIVATE).edit().putBoolean("REMOVE_ADS", true).apply();
        hideAd();
    }

    /**
     * Receives text messages of the form KEY=value from page scripts; these calls run on the
     * WebView's bridge thread, so all view work is posted to the UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void jsPort(final String jsString) {
            Log.i("PREVIEW", jsString);
            // Any message containing END_THUMBS is dropped; the others are matched by their
            // leading key, except NO_THUMB, which may appear anywhere in the text.
            if (!jsString.contains("END_THUMBS")) {
                if (jsString.startsWith("IMAGE_LINK=")) {
                    // With the leading key split off, parts[1] holds the sprite-sheet URL.
                    final String[] parts = jsString.split("IMAGE_LINK=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        imgUrlList.add(parts[1]);

                        try {
                            // Waits 150 ms on the bridge thread before queuing this sheet, which
                            // also delays handling of the script's next message.
                            Thread.sleep(150L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout linearLayout = findViewById(R.id.linear_1);
                                // Glide fetches the whole sheet as a bitmap; the tile-size fields
                                // are read only when it arrives, so WIDEST= and HEIGHT= must have
                                // been received by then or the sheet is skipped.
                                Glide.with(MainActivity.this.getApplicationContext()).asBitmap().load(parts[1]).into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        int dstWidth = resource.getWidth();
                                        int dstHeight = resource.getHeight();

                                        if (oneHeight != 0) {
                                            if (oneWidth != 0) {

                                                // The sprite sheet is cut into tiles of oneWidth x oneHeight.
                                                int rowNumber = dstHeight / oneHeight;
                                                // Example: an 800 x 450 sheet with 160 x 90 tiles
                                                // gives 5 columns and 5 rows, read row by row from
                                                // left to right; partial tiles at the right or
                                                // bottom edge are dropped by the integer division.
                                                int columnNumber = (int) (dstWidth / oneWidth);
                                                for (int i = 0; i < rowNumber; i++) {
                                                    for (int j = 0; j < columnNumber; j++) {
                                                        // Tiles past the end of the video end this row.
                                                        if (videoLength > 0 && videoLength <= total * duration) {
                                                            // A tile is placed only if its start time
                                                            // total*duration is before videoLength. With
                                                            // 2-second tiles and a 30-second video, tiles 0 to
                                                            // 14 are placed and tile 15 (at 30 s) breaks; later
                                                            // rows break at once, since total no longer grows.
                                                            break;
                                                        }
                                                        // Each crop is a new bitmap cut from the sheet at
                                                        // column j and row i.
                                                        Bitmap croppedImage = Bitmap.createBitmap(resource, (int) (j * oneWidth), i * oneHeight, (int) oneWidth, oneHeight);

                                                        ImageView imageView = new ImageView(MainActivity.this);
                                                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                                        imageView.setAdjustViewBounds(true);
                                                        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                                        imageView.setClickable(true);
                                                        imageView.setForeground(MainActivity.this.getDrawable(R.drawable.ripple_play));
                                                        imageView.setOnClickListener(new View.OnClickListener() {

                                                            // Captures this tile's index at creation, since
                                                            // total keeps growing; the click opens timeStampList
                                                            // at that index when it is an http link.
                                                            private final int inTotal = total;

                                                            @Override
                                                            public void onClick(View v) {
                                                                String link = timeStampList.get(inTotal);
                                                                if (link != null && link.startsWith("http")) {
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                                    MainActivity.this.startActivity(intent);
                                                                }
                                                            }
                                                        });
                                                        imageView.setImageBitmap(croppedImage);

                                                        FrameLayout frameLayout = new FrameLayout(MainActivity.this);
                                                        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                                                        TextView textView = new TextView(MainActivity.this);
                                                        if (showTimeStamp){
                                                            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                                            // The label is the tile's start time; e.g. tile 7
                                                            // with 2-second spacing shows 0:14.
                                                            String formatTime = formatTime(total * duration);
                                                            textView.setText(formatTime);
                                                            textView.setTextColor(Color.WHITE);
                                                            textView.setShadowLayer(5, 5, 5, Color.BLACK);
                                                            Log.i("JAVASCRIPT", "formatTime total : " + total);
                                                            Log.i("JAVASCRIPT", "formatTime : " + formatTime + " formatTimeList : " + formatTimeList.size());
                                                        }


                                                        LinearLayout linearLayoutFrame = new LinearLayout(MainActivity.this);
                                                        LinearLayout.LayoutParams linearLayoutFrameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                        linearLayoutFrame.setGravity(Gravity.BOTTOM | Gravity.END);
                                                        linearLayoutFrame.setLayoutParams(linearLayoutFrameParams);

                                                        LinearLayout linearLayoutFrameFace = new LinearLayout(MainActivity.this);
                                                        LinearLayout.LayoutParams linearLayoutFrameFaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                                        // Each cell gets lcm / divisor of its row's weight,
                                                        // e.g. 60 / 4 = 15 for four cells per row.
                                                        linearLayoutFrameFaceParams.weight = (lcm / divisor);
                                                        linearLayoutFrameFace.setLayoutParams(linearLayoutFrameFaceParams);

                                                        // A new row starts at tile 0 and again every divisor
                                                        // tiles, and is added to linear_1 with weight lcm.
                                                        if (total % divisor == 0) {
                                                                tempLayout = new LinearLayout(MainActivity.this);
                                                                LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, lcm);
                                                                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                                                                tempLayout.setLayoutParams(tempLayoutParams);
                                                                linearLayout.addView(tempLayout);
                                                        }

                                                        // Cell nesting: row, then weighted cell, then a
                                                        // frame holding the image and a label strip aligned
                                                        // bottom-right.
                                                        if (tempLayout != null) {
                                                            tempLayout.addView(linearLayoutFrameFace);
                                                            linearLayoutFrameFace.addView(frameLayout);
                                                            frameLayout.addView(imageView);
                                                            frameLayout.addView(linearLayoutFrame);

                                                            if (showTimeStamp){
                                                                linearLayoutFrame.addView(textView);
                                                            }
                                                        }


                                                        // The first tile dismisses the progress dialog,
                                                        // which also disarms the timeout task.
                                                        if (total == 0) {
                                                            if (loadingProgress != null && loadingProgress.isShowing()) {
                                                                loadingProgress.dismiss();
                                                            }
                                                        }

                                                        // Advances the tile index only for placed tiles.
                                                        total++;
                                                    }
                                                }

                                                // Runs after every sheet once the tiles cover
                                                // videoLength: it pads the last row, reveals the
                                                // save button, stops the timeout and records the
                                                // video in history.
                                                if (videoLength > 0 && videoLength <= total * duration) {
                                                    // Fill the last row with empty cells so it keeps the grid width.
                                                    int emptyCells = ((divisor - (total % divisor)) % divisor);

                                                    // Example: 3 per row and 7 tiles gives 7 % 3 = 1, so
                                                    // 2 filler cells; 6 tiles gives 0, so no filler and
                                                    // no end text.
                                                    for (int k = 0; k < emptyCells; k++) {
                                                        LinearLayout linearLayoutBackSpace = new LinearLayout(MainActivity.this);
                                                        LinearLayout.LayoutParams linearLayoutBackSpaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                                                        linearLayoutBackSpaceParams.weight = (lcm / divisor);
                                                        linearLayoutBackSpace.setLayoutParams(linearLayoutBackSpaceParams);

                                                        if (tempLayout != null) {
                                                            // Only the last filler cell carries the end text,
                                                            // sized 30 / divisor sp with integer division, e.g.
                                                            // 7 sp at four per row.
                                                            if (k == (emptyCells - 1)) {
                                                                TextView textEnd = new TextView(MainActivity.this);
                                                                LinearLayout.LayoutParams textEndParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                                textEnd.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                                                textEnd.setTextSize(TypedValue.COMPLEX_UNIT_SP , 30/divisor);
                                                                textEnd.setLayoutParams(textEndParams);
                                                                textEnd.setText(getString(R.string.end_layout_mask_string));
                                                                textEnd.setTextColor(Color.WHITE);
                                                                textEnd.setShadowLayer(5, 5, 5, Color.BLACK);
                                                                linearLayoutBackSpace.addView(textEnd);
                                                            }
                                                            tempLayout.addView(linearLayoutBackSpace);
                                                        }
                                                    }

                                                    if (scrollView != null) {
                                                        scrollView.setScrollbarFadingEnabled(true);
                                                    }
                                                    downloadImageButton.setVisibility(View.VISIBLE);

                                                    if (timer != null) {
                                                        timer.cancel();
                                                    }

                                                    // Stores the title, the formatted length, the link
                                                    // and the current time in milliseconds as text
                                                    // through HistoryActivity.
                                                    HistoryActivity.addItemToDB(MainActivity.this, new HistoryItem(title, formatTime(videoLength), url, System.currentTimeMillis() + ""));
                                                }
                                            }
                                        }

                                    }
                                });
                            }
                        });
                    }
                } else if (jsString.startsWith("TIMESTAMP_LINK=")) {
                    String[] parts = jsString.split("TIMESTAMP_LINK=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        // Appended in arrival order; a tile's click handler reads the entry with
                        // the same index as that tile.
                        timeStampList.add(parts[1]);
                    }
                } else if (jsString.startsWith("FORMAT_TIME=")) {
                    String[] parts = jsString.split("FORMAT_TIME=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        formatTimeList.add(parts[1]);
                    }
                } else if (jsString.startsWith("NUM_THUMBS=")) {
                    String[] parts = jsString.split("NUM_THUMBS=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        // The NUM_THUMBS, DURATION, WIDEST, LEN_SECONDS and HEIGHT values must be
                        // plain integers; otherwise Long.parseLong throws NumberFormatException.
                        imgNumbers = Long.parseLong(parts[1]);
                    }
                } else if (jsString.startsWith("DURATION=")) {
                    String[] parts = jsString.split("DURATION=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        // Seconds per tile, used both for the labels and for the end check.
                        duration = Long.parseLong(parts[1]);
                    }
                } else if (jsString.startsWith("WIDEST=")) {
                    String[] parts = jsString.split("WIDEST=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        oneWidth = Long.parseLong(parts[1]);
                    }
                } else if (jsString.startsWith("LEN_SECONDS=")) {
                    String[] parts = jsString.split("LEN_SECONDS=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        videoLength = Long.parseLong(parts[1]);
                    }
                } else if (jsString.contains("NO_THUMB")) {
                    // With no thumbnails, the progress dialog and timeout are stopped, and the
                    // grid is emptied and hidden, which lets getUrlFromIntent reload the same link
                    // later.
                    if (loadingProgress != null) {
                        loadingProgress.cancel();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }

                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearBeforeViews();
                            scrollView.setVisibility(View.INVISIBLE);
                        }
                    });

                    Toast.makeText(MainActivity.this, getString(R.string.no_thumnails), Toast.LENGTH_LONG).show();
                    Log.i("No thumbnail", "No thumbnail");
                } else if (jsString.startsWith("TITLE_FROM_ARGS=")) {
                    String[] parts = jsString.split("TITLE_FROM_ARGS=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        title = parts[1];
                    }
                } else if (jsString.startsWith("HEIGHT=")) {
                    String[] parts = jsString.split("HEIGHT=");
                    if (parts != null && parts.length >= 2 && parts[1] != null) {
                        Log.i("HEIGHT= ", "HEIGHT=" + parts[1]);
                        // Narrowed to int because Bitmap crop sizes are ints; oneWidth stays long
                        // and is cast where it is used.
                        oneHeight = (int) Long.parseLong(parts[1]);
                    }
                }
            }
        }
    }

    /**
     * Formats seconds as m:ss or h:mm:ss: 75 gives 1:15, 3725 gives 1:02:05 and 0 gives 0:00;
     * minutes are zero-padded only when hours are shown.
     */
    private String formatTime(long pureSecond) {
        int hour = (int) Math.floor(pureSecond / (60 * 60));
        int minute = (int) Math.floor((pureSecond % (60 * 60)) / (60));
        // pureSecond % 60 is already a whole number, so the rounding leaves it unchanged.
        int second = Math.round(pureSecond % (60));
        return (hour <= 0 ? "" : (hour + ":"))
                + ((hour > 0 && minute < 10) ? "0" + minute : minute)
                + ":"
                + (second < 10 ? "0" + second : second);
    }

    /**
     * Asks for storage write permission, then on a worker thread renders the whole grid to one
     * bitmap and saves it; a denied permission leads to nothing beyond the denied message set
     * below.
     */
    private void downloadImages() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                // Nothing is saved unless a link has been loaded.
                if (url != null && url.length() > 3) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // The bitmap covers the scroll view's full content height
                                        // and width, not only the visible part.
                                        final Bitmap bitmap = getBitmapFromView(scrollView, scrollView.getChildAt(0).getHeight(), scrollView.getChildAt(0).getWidth());

                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, getString(R.string.start_saving), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        saveImageToExternalStorage(bitmap);
                                    } catch (OutOfMemoryError outOfMemoryError) {

                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(MainActivity.this, getString(R.string.too_large_to_save), Toast.LENGTH_LONG).show();
                                                restartActivity(url, getIntent());
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    });
                }
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }

        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(getString(R.string.file_permission_alert))
                .setDeniedMessage(getString(R.string.permission_denied))
                .setPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();

    }

    /**
     * Cuts the grid image into horizontal strips at most five widths high, saves each one, then
     * reports how many were handed to saveBitmap.
     */
    private void saveImageToExternalStorage(final Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each saved part is at most five times as high as it is wide.
        int multiple = 5;

        // The last part is 1 to five widths high, so an exact multiple of five widths ends with a
        // whole part, not with an empty one past the end.
        int quotient = (height - 1) / (width * multiple);
        // Example: width 1000 and height 12000 give quotient 2 and remainder 2000, so strips of
        // 5000, 5000 and 2000; height 10000 gives quotient 1 and remainder 5000, so two full
        // strips.
        int remainder = (height - 1) % (width * multiple) + 1;

        int count = 0;

        if (width > 0 && height > 0) {
            // An image up to five widths high is saved whole.
            if (quotient == 0) {
                saveBitmap(bitmap);
                count++;
            } else if (quotient == 1) {
                Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, (width * multiple));
                if (bitmap1 != null) {
                    saveBitmap(bitmap1);
                    count++;
                }
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, (width * multiple), width, remainder);
                if (bitmap2 != null) {
                    saveBitmap(bitmap2);
                    count++;
                }
            } else if (quotient >= 2) {
                // Saves quotient full strips, followed by one strip of remainder height.
                for (int i = 0; i < quotient + 1; i++) {
                    Bitmap bitmap1;
                    if (i == quotient) {
                        bitmap1 = Bitmap.createBitmap(bitmap, 0, ((width * multiple) * i), width, remainder);
                    } else {
                        bitmap1 = Bitmap.createBitmap(bitmap, 0, ((width * multiple) * i), width, (width * multiple));
                    }

                    if (bitmap1 != null) {
                        saveBitmap(bitmap1);
                        count++;
                    }
                }
            }
            // count counts strips passed to saveBitmap, which reports no write failure back, so
            // the toast reflects attempts.
            final int finalCounter = count;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finalCounter == 0) {
                        Toast.makeText(MainActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                    } else if (finalCounter == 1) {
                        Toast.makeText(MainActivity.this, getString(R.string.one_image_saved), Toast.LENGTH_LONG).show();
                    } else if (finalCounter > 1) {
                        Toast.makeText(MainActivity.this, finalCounter + " " + getString(R.string.multiple_images_saved), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * On API 29 and above the image is inserted through MediaStore under Pictures/VideoSummarizer
     * and written as PNG. Below that it is written as a JPEG file in the public
     * Pictures/VideoSummarizer folder and then scanned so the gallery lists it.
     */
    private void saveBitmap(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q/*29*/) {
            final ContentResolver resolver = getContentResolver();

            final ContentValues newImage = new ContentValues();
            newImage.put(MediaStore.Images.Media.DISPLAY_NAME, "video_summarizer_" + System.currentTimeMillis() + ".jpg");
            newImage.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            newImage.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/VideoSummarizer");

            Uri newImageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImage);
            try {
                OutputStream imageOutStream = resolver.openOutputStream(newImageUri);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutStream);
                imageOutStream.flush();
                imageOutStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            final String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File sdCardDir = new File(savePath + "/VideoSummarizer");
            sdCardDir.mkdirs();

            String fileName = "video_summarizer_" + System.currentTimeMillis() + ".jpg";

            File file = new File(sdCardDir, fileName);
            // An existing file with the same name is replaced.
            if (file.exists())
                file.delete();
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        }
    }

    /**
     * Draws the view at the given size onto an ARGB_8888 bitmap. At 4 bytes per pixel, a 1080 x
     * 20000 grid needs about 86 MB, which is why the caller catches OutOfMemoryError.
     */
    private Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {

        Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        // The view's background, or white when it has none, is painted first so areas the view
        // leaves transparent are filled.
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }
}
