/*
 * Shows the how-to-use screen as a dialog owned by MainActivity. From it the user can open the
 * YouTube app, paste a link that is handed to MainActivity.startLoad, open a tutorial link, or opt
 * out of seeing the dialog again. The opt-out flag lives in the shared preferences file named by
 * SettingsActivity.SHARED_PREF_NAME, under the key DONT_SHOW_HOW_TO_USE. All views are looked up
 * and wired in onCreate, so none of the listeners exist until the dialog has been created.
 */
package zenmevia.life.youtubequickviewer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

class CustomDialog extends Dialog {

    /**
     * Serves as the context for toasts, preferences and startActivity calls, and receives every
     * link the dialog accepts.
     */
    private final MainActivity mainActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);

        Window window = this.getWindow();

        // getWindow can return null, so the navigation bar is only recoloured when a window
        // exists.
        if (window != null) {
            window.setNavigationBarColor(Color.BLACK);
        }

        ImageButton closeDialogImageButton = findViewById(R.id.close_dialog_image_button);
        closeDialogImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowing()) dismiss();
            }
        });

        Button launchYoutubeApp = findViewById(R.id.launch_youtube_button);
        launchYoutubeApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                openURL.setData(Uri.parse("https://www.youtube.com/"));
                // Restricting the intent to the YouTube package sends the view request to that app
                // rather than to any other handler of the URL.
                openURL.setPackage("com.google.android.youtube");
                mainActivity.startActivity(openURL);
                if(isShowing()) dismiss();
            }
        });

        Button enterLinkButton = findViewById(R.id.enter_youtube_link_button);
        enterLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String youtubelink = ((EditText)findViewById(R.id.youtube_link_edittext)).getText().toString();

                if(youtubelink != null && youtubelink.startsWith("http") && (youtubelink.contains("you") || youtubelink.contains("yt"))){
                    mainActivity.startLoad(youtubelink);
                    if(isShowing()) dismiss();
                }else {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.please_enter_link), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView imageView = findViewById(R.id.youtube_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mainActivity.getString(R.string.youtube_tutorial_url)));
                mainActivity.startActivity(intent);
            }
        });

        final CheckBox dontShowDialogCheckBox = findViewById(R.id.don_show_chekbox);
        dontShowDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the checkbox state straight to the shared settings file, so MainActivity
                // can read it the next time it decides whether to show this dialog.
                SharedPreferences mainSharedPreferences = mainActivity.getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                mainSharedPreferences.edit().putBoolean(SettingsActivity.DONT_SHOW_HOW_TO_USE, isChecked).apply();
            }
        });
        // The change listener is attached before the stored value is applied, so restoring a
        // stored true fires it once and writes the same value back.
        boolean dontShowDialog = mainActivity.getSharedPreferences(SettingsActivity.SHARED_PREF_NAME, Context.MODE_PRIVATE).getBoolean(SettingsActivity.DONT_SHOW_HOW_TO_USE, false);
        dontShowDialogCheckBox.setChecked(dontShowDialog);

    }

    public CustomDialog(MainActivity mainActivity) {
        super(mainActivity);
        this.mainActivity = mainActivity;
    }
}
