/*
 * Shows the settings screen, which reads and writes the shared preferences file SHARED_PREF_NAME:
 * images per row, timestamp visibility and a REMOVE_ADS flag. The key constants are public so that
 * CustomDialog and other screens use the same entries. When REMOVE_ADS is unset, a
 * BillingProcessor is created and the remove-ads button starts a purchase through it.
 * onProductPurchased stores the flag and hides the ad-related views, so later visits skip the
 * billing setup entirely.
 */
package zenmevia.life.youtubequickviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class SettingsActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Created only when ads have not been removed and null otherwise, which is why removeAds and
     * onActivityResult both check it.
     */
    private BillingProcessor bp;
    public static final String SHARED_PREF_NAME = "SHARED_PREF_NAME";
    public static final String NUMBER_OF_IMAGES_IN_ROW = "NUMBER_OF_IMAGES_IN_ROW";
    public static final String SHOW_TIMESTAMP = "SHOW_TIMESTAMP";
    public static final String DONT_SHOW_HOW_TO_USE = "DONT_SHOW_HOW_TO_USE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.settings));
        }
        findView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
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

        final SharedPreferences shPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults apply when nothing is stored: two images per row, with timestamps shown.
        int numberOfImagesInRow = shPref.getInt(NUMBER_OF_IMAGES_IN_ROW, 2);
        boolean showTimestamp = shPref.getBoolean(SHOW_TIMESTAMP, true);

        final TextView rowTextView = findViewById(R.id.numbers_of_images_in_a_row_textview);
        rowTextView.setText(numberOfImagesInRow + "");
        SeekBar seekBar = findViewById(R.id.numbers_of_images_in_a_row_seekbar);
        // The SeekBar is zero-based while the count is one-based, so progress equals count minus
        // one. For example, a stored 3 sets progress 2. The listener is attached only afterwards,
        // so opening the screen writes nothing.
        seekBar.setProgress(numberOfImagesInRow - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pre-increment turns progress into the count before it is stored and shown;
                // dragging to progress 4 stores and displays 5.
                shPref.edit().putInt(NUMBER_OF_IMAGES_IN_ROW, ++progress).apply();
                rowTextView.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Switch timestampSwitch = findViewById(R.id.timestamp_switch);
        timestampSwitch.setChecked(showTimestamp);
        timestampSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                shPref.edit().putBoolean(SHOW_TIMESTAMP, isChecked).apply();
            }
        });

        Button removeButton = findViewById(R.id.remove_ads_button);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAds();
            }
        });

        // The same literal key that postPurchase writes.
        boolean removeAdsPurchased = shPref.getBoolean("REMOVE_ADS", false);
        if(removeAdsPurchased){
            // Each view ends up GONE, so it takes no space in the layout.
            View view1 = removeButton;
            view1.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.GONE);
            view1 = findViewById(R.id.remove_line);
            view1.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.GONE);
            view1 = findViewById(R.id.ad_text);
            view1.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.GONE);
        } else {
            bp = new BillingProcessor(this, getString(R.string.app_license_key), this);
            bp.initialize();
        }

        final Button rate5StarsButton = findViewById(R.id.rate_5_stars_button);
        rate5StarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateFiveStars();
            }
        });


    }

    private void removeAds() {
        if(bp != null) {
            bp.purchase(this, getString(R.string.inapp_product_id));
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The billing processor gets the result of the purchase flow launched by removeAds.
        if (bp != null && !bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void rateFiveStars() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.market_url)));
        startActivity(intent);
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

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Any purchase reported by the billing processor sets the flag and hides the purchase
        // controls.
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

    private void postPurchase(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The flag is saved first, so the next onCreate takes the purchased branch and never
        // builds a BillingProcessor.
        sharedPreferences.edit().putBoolean("REMOVE_ADS", true).apply();

        View view = findViewById(R.id.remove_ads_button);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.GONE);

        view = findViewById(R.id.remove_line);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.GONE);

        view = findViewById(R.id.ad_text);
        view.setVisibility(View.INVISIBLE);
        view.setVisibility(View.GONE);
    }
}
