/*
 * Starts the app under Robolectric the way a device would and prints what the user would see. A
 * DeskMan server is started once for the class. Its URL is given to UnicornApplication before the
 * launcher is built. The test then prints the text of each visible view on the launcher's window
 * and, if one is up, the latest dialog's title, message and neutral button label.
 */
package pt.pritedor.unicorn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import deskman.DeskManServer;
import pt.pritedor.unicorn.activities.StartupActivity;
import pt.pritedor.unicorn.application.UnicornApplication;

/**
 * Starts the app as a device would, with Robolectric as the host: the DeskMan replacement, then UnicornApplication and
 * the launcher (StartupActivity); prints what the screen shows. Run: mvn -B -o test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static DeskManServer server;

    @BeforeClass
    public static void startServer() {
        server = DeskManServer.start(0);
        System.out.println("DeskMan: " + server.getUrl());
    }

    @Test
    public void start() {
        // Must come before buildActivity, so the launcher created on the next line already sees
        // this URL.
        UnicornApplication.setServer(server.getUrl());
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Runs the tasks queued on Robolectric's main looper, so work the launcher posted during
        // setup is done before the screen is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Ecrã:");
        print(launcher.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Printed only when a dialog was created and is still showing; with no dialog nothing is
        // printed.
        if (dialog != null && dialog.isShowing())
            System.out.println("Diálogo: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage() + "\n  ["
                    + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");
        server.stop();
    }

    private static void print(View v) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so children of a hidden
        // group are skipped even if they are VISIBLE themselves.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView)
            System.out.println("  " + ((TextView) v).getText());
        // Depth-first, children in index order, so texts come out in the order each group holds
        // its views.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
