package pt.pritedor.unicorn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import deskman.DeskManServer;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.service.ImageLoader;

/** The app under Robolectric, pointed at the DeskMan replacement (one server for the whole run). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * One server for all tests, started at the first test. Its getUrl is what every test points
     * the app at.
     */
    protected static DeskManServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) server = DeskManServer.start(0);
        // the app's crash handler ends the JVM (System.exit): a failing thread should fail only its test
        Thread.setDefaultUncaughtExceptionHandler(null);
        // A test may have pointed the app at a dead address. This resets it before each test.
        UnicornApplication.setServer(server.getUrl());
        // the app keeps its customer data, downloads, database and position in statics: none of an earlier test's
        Globals.setAppdoc(null);
        Globals.setSurveydoc(null);
        ImageLoader.tasks.clear();
        DBHelper.closedb();
        Globals.setGps(null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A reply still on its way answers in this test, not into the next one's start. */
    @After
    public void repliesAnswered() {
        // Waits for every thread whose class name starts with DataComm's, so nested classes are
        // included. Idling then delivers the replies those threads posted to the main looper.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(DataComm.class.getName())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** DataComm answers on its own threads: idles the main looper until the condition holds (20 s at most). */
    protected static void await(BooleanSupplier done) {
        // 20000 ms at most, checked every 20 ms. The sleep gives DataComm's threads time to
        // answer.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // An interrupt ends the wait without the condition holding.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** The text of the latest toast (UnicornToast shows it in its view's last child), or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        ViewGroup view = (ViewGroup) toast.getView();
        // Reads the last child of the toast's view, not the whole view.
        return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(UnicornApplication.getAppContext());
    }

    /** A user saved as ConfigActivity saves one, with customerinfo loaded and stored as the app does. */
    protected static void configuredUser(String email) {
        // commit, not apply, so the preferences are written before the server call below reads
        // them.
        prefs().edit().putString("key_customer", "MM").putString("key_email", email)
                .putString("key_nome", "Ana Teste").putString("key_telefone", "912345678")
                .putString("key_assentimento", "s").commit();
        // The array lets the lambda set the reply. null means not answered yet, and "" means a
        // failed call, so the wait ends either way.
        final String[] reply = new String[1];
        DataComm.getServerData((tag, ok, data) -> reply[0] = ok ? (String) data : "", "customerinfo", "MM", "n");
        await(() -> reply[0] != null);
        Globals.saveApplication(reply[0]);
    }
}
