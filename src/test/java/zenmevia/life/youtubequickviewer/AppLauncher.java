/*
 * Runs MainActivity under Robolectric with native graphics as a manual launcher rather than an
 * assertion test. launch() chooses the intent from the link property and sets the activity up,
 * waiting on MainActivityTest.waitForLoad only when a link was given. It then hands the decor
 * view, and any dialog still showing, to printTexts and write.
 */
package zenmevia.life.youtubequickviewer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: `mvn -q test -Dtest=AppLauncher [-Dlink=URL]`. With a link it
 * is shared to MainActivity (ACTION_SEND, text/plain), else MainActivity starts with ACTION_MAIN.
 * The main looper runs until loading ends; then the texts and toasts on screen are printed and
 * the window is written to target/app-window.png (and a shown dialog to target/app-dialog.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // An absent property gives the empty string, which selects the launcher intent.
        String link = System.getProperty("link", "");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Without a link nothing is loading, so the wait of up to 25 s is skipped.
        if (!link.isEmpty()) {
            MainActivityTest.waitForLoad(activity);
        }
        // Only the latest toast is printed, even when several were shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("screen texts:");
        printTexts(window);
        write(window, "target/app-window.png");
        // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog texts:");
            printTexts(dialog.getWindow().getDecorView());
            write(dialog.getWindow().getDecorView(), "target/app-dialog.png");
        }
    }

    /**
     * Walks depth-first in child order. A view that is not VISIBLE is skipped with its whole
     * subtree, so texts under an INVISIBLE or GONE parent never print, and empty TextViews print
     * nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws the view at its laid-out size, so a view of width or height 0 makes createBitmap
     * throw. The target folder must already exist, because FileOutputStream creates no parent
     * directories; the quality 100 has no effect on lossless PNG.
     */
    private static void write(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + path);
    }
}
