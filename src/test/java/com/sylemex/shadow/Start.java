/*
 * Finds the app's launcher activity through the package manager and starts it with Robolectric. It
 * then prints the screen's class, each visible TextView that has text and, when an alert dialog is
 * showing, its message and both buttons. It asserts nothing; the printed lines are its result.
 */
package com.sylemex.shadow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its Android host, as a launcher does, and prints what the
 * screen shows. Run it with the start command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws ClassNotFoundException {
        // setPackage limits resolution to this app's own launcher entry.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity gives null when the manifest has no launcher activity, and the next line
        // would then fail.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by the name the manifest gives, and setup takes it to resume, so a
        // dialog it shows on start is already up.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        // The latest dialog may since have been dismissed, hence the isShowing check; it is null
        // if none was ever shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    // Prints the text of every shown text view and button, in layout order
    private static void print(View view) {
        // A hidden or gone view is skipped together with all its children, since none of them is
        // on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews, so their text prints here too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
