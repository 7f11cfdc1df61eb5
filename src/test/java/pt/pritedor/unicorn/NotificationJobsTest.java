/*
 * Drives ReceiveNotification the way the push handler does, then reads the resulting dialogs,
 * toasts and activity intents from Robolectric shadows; it also checks the notification
 * SendNotification posts after a request upload. Globals is reset before each test, so every test
 * starts with no app running. started() pops one intent from the shadow application's queue, so
 * assertions must consume started activities in the order they were launched. asked() stores each
 * dialog's text in lastMessage before clicking a button.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import pt.pritedor.unicorn.activities.ConfigActivity;
import pt.pritedor.unicorn.activities.DetailActivity;
import pt.pritedor.unicorn.activities.EventActivity;
import pt.pritedor.unicorn.activities.HighlightActivity;
import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.NewActivity;
import pt.pritedor.unicorn.activities.ParticipoQuestionByCategoryActivity;
import pt.pritedor.unicorn.activities.StartupActivity;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.notification.ReceiveNotification;
import pt.pritedor.unicorn.notification.SendNotification;

/** J33: an opened push notification leads to its screen; the upload notification opens the request. */
public class NotificationJobsTest extends AppTestBase {

    @Before
    public void appNotStarted() {
        // Also called inside a loop further down, to put the app back in its not-started state
        // between pushes.
        Globals.setAppStarted(false);
        Globals.setCurrentActivity(null);
        Globals.setNotitfication(null);
    }

    @Test
    public void pushedRequestUpdateOpensTheRequest() throws Exception {
        // After startApp a screen is current, so pushes take the in-app path and ask in a dialog
        // first.
        startApp();
        push("O seu pedido foi actualizado", "{\"rid\":\"1001\"}");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Existe uma nova actualização relativamente à Ocorrência que reportou. Quer vê-la agora?",
                message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks posted by the click, so the activity start is queued before
        // started() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = started();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1001", detail.getStringExtra("request"));
    }

    @Test
    public void eachKindWhileTheAppRuns() throws Exception {
        startApp();
        // With an areaid the category extra is the area as a Long, 2, and quid travels as a long,
        // 501.
        Intent question = asked("{\"quid\":\"501\",\"areaid\":\"2\"}", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Existe uma nova pergunta à qual pode responder. Quer vê-la agora?", lastMessage);
        assertEquals(ParticipoQuestionByCategoryActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(2L, question.getSerializableExtra("category"));
        assertEquals(501L, question.getLongExtra("quid", 0));
        String[] areas = new String[1]; // the areas, stored as the configuration stores them
        // The callback stores the raw reply, and the wait below blocks until it arrives.
        DataComm.getServerData((tag, ok, data) -> areas[0] = (String) data, "customerquizes", "MM", "s");
        await(() -> areas[0] != null);
        Globals.saveSurveys(areas[0]);
        Intent byQuestion = asked("{\"quid\":\"601\"}", AlertDialog.BUTTON_POSITIVE); // no area id: the question's own area
        if (byQuestion == null) { // the question's reply can come while the click is handled
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            byQuestion = started();
        }
        assertEquals(2L, byQuestion.getSerializableExtra("category"));
        // Passing false with no context asks nothing and starts nothing, which is the path for a
        // push that arrives while no screen is running.
        ReceiveNotification.get().add("Novidade", new JSONObject("{\"quid\":\"601\",\"areaid\":\"2\"}"), false, null);
        ReceiveNotification.get().executePendingNotifications(Globals.getCurrentActivity()); // kept until a screen runs it
        assertEquals(2L, started().getSerializableExtra("category"));
        // Each row holds a type letter, the id sent as newid and the screen expected; the id
        // returns in the editionid extra.
        String[][] news = { { "N", "302", NewActivity.class.getName() }, { "A", "361", EventActivity.class.getName() },
                { "D", "351", HighlightActivity.class.getName() }, { "X", "302", null } }; // a kind it does not know
        for (String[] k : news) {
            Intent i = asked("{\"newid\":\"" + k[1] + "\",\"type\":\"" + k[0] + "\"}", AlertDialog.BUTTON_POSITIVE);
            assertEquals("Existe uma nova Comunicação. Quer vê-la agora?", lastMessage);
            // A null intent stands for no screen started, which is the expectation for the unknown
            // kind X.
            assertEquals(k[2], i == null ? null : i.getComponent().getClassName());
            assertEquals(k[2] == null ? null : k[1], i == null ? null : i.getStringExtra("editionid"));
        }
        // The negative button starts nothing; the string is only the assertion's failure message.
        assertNull("Ver mais tarde", asked("{\"rid\":\"1001\"}", AlertDialog.BUTTON_NEGATIVE));

        // a plain message is shown in a dialog; a message without data does nothing
        push("Recolha de monos adiada para terça", "{\"nottype\":\"simple\"}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog simple = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recolha de monos adiada para terça", message(simple));
        assertEquals("Notificação", shadowOf(simple).getTitle().toString());
        push("Olá", "{}");
        // Empty data shows no new dialog: the latest dialog is still the plain message.
        assertEquals(simple, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started());

        // an account change reloads the customer data and reopens the home menu
        push("Conta activada", "{\"nottype\":\"actchange\"}");
        // The toast is posted to the main looper, so the looper is idled before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ativação em curso. Dentro de instantes poderá iniciar a utilização aplicacional", toast());
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void pushBeforeTheAppStartsOpensItsScreenOnceStarted() throws Exception {
        // Each row gives the push data, the expected screen, an extra key and that extra's
        // expected value; String.valueOf lets string and boolean extras be compared alike.
        String[][] kinds = {
                { "{\"rid\":\"1001\"}", DetailActivity.class.getName(), "request", "1001" },
                { "{\"quid\":\"501\",\"areaid\":\"2\"}", ParticipoQuestionByCategoryActivity.class.getName(), "from_notification", "true" },
                { "{\"newid\":\"351\",\"type\":\"D\"}", HighlightActivity.class.getName(), "editionid", "351" } };
        configuredUser("municipe@exemplo.pt");
        for (String[] k : kinds) {
            appNotStarted(); // the push starts the app
            // With no current activity the push passes false, and the app is launched through
            // StartupActivity.
            push("Novidade", k[0]);
            Intent startup = started();
            assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
            StartupActivity s = Robolectric.buildActivity(StartupActivity.class, startup).setup().get();
            // Nothing else starts until configuration closes, so the notification's screen waits
            // for startup to finish.
            assertNull(started());
            configured(s);
            Intent screen = started(); // newest first: the notification's screen over the home menu
            assertEquals(k[1], screen.getComponent().getClassName());
            assertEquals(k[3], String.valueOf(screen.getExtras().get(k[2])));
            // Below the notification's screen sits the home menu, popped second.
            assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        }
    }

    @Test
    public void uploadNotificationOpensTheRequest() {
        configuredUser("notificado@exemplo.pt");
        for (String title : new String[] { "Sarjeta entupida", "Candeeiro apagado" }) { // each tap opens its own request
            Request r = new Request();
            r.setType(101L);
            r.setStype("Buraco na via");
            r.setTitle(title);
            r.setDescription("Rua Direita, 12");
            r.send(RuntimeEnvironment.getApplication());
        }
        // Both uploads are read from notification id 0, and it shows the second title, so the
        // second upload replaced the first.
        Notification n = notification();
        // Takes the digits after "Id do pedido: " and drops the rest, newlines included through
        // (?s): "Id do pedido: 57\nTipo: X" gives "57".
        String rid = text(n, Notification.EXTRA_TEXT).replaceAll("(?s)Id do pedido: (\\d+)\n.*", "$1");
        assertEquals("Pedido Candeeiro apagado carregado", text(n, Notification.EXTRA_TITLE));
        assertEquals("Id do pedido: " + rid + "\nTipo: Buraco na via", text(n, Notification.EXTRA_TEXT));
        // The saved intents form the stack one tap starts: the home menu first, with the request
        // detail above it.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(DetailActivity.class.getName(), opens[1].getComponent().getClassName());
        assertEquals(rid, opens[1].getStringExtra("request"));
        SendNotification.get().send(RuntimeEnvironment.getApplication(), 1L, "MM", "901", "Buraco na via"); // two shown at once
        SendNotification.get().send(RuntimeEnvironment.getApplication(), 2L, "MM", "902", "Buraco na via");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 1 is the DetailActivity intent; notification 1 still carries 901, so the later
        // send under id 2 did not overwrite it.
        assertEquals("901", shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntents()[1].getStringExtra("request"));
    }

    // --- helpers ---

    private String lastMessage;

    /** The launcher, its configuration closed with result 99: the home menu, the app started. */
    private static void startApp() {
        configuredUser("municipe@exemplo.pt");
        // Clicking config and returning result 99 finishes startup, which queues the home menu's
        // intent.
        configured(Robolectric.buildActivity(StartupActivity.class).setup().get());
        // The popped intent is the home menu launch, and building it makes MainActivity the
        // current activity.
        Robolectric.buildActivity(MainActivity.class, started()).setup();
        assertTrue(Globals.getCurrentActivity() instanceof MainActivity);
    }

    private static void configured(StartupActivity s) {
        s.onClickConfig(null);
        Intent config = started();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        // Delivers result code 99 for the config intent, as if ConfigActivity had closed with it.
        shadowOf(s).receiveResult(config, 99, null);
    }

    /** What UnicornApplication's OneSignal handler does with an opened notification. */
    private static void push(String body, String data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The third argument is true only when a screen is current, which picks the dialog path
        // over launching the app.
        ReceiveNotification.get().add(body, new JSONObject(data), Globals.getCurrentActivity() != null, app);
    }

    /** A push while the app runs: it asks first, the button answers. */
    private Intent asked(String data, int button) throws Exception {
        push("Novidade", data);
        // The newest dialog is the one this push just showed, since earlier dialogs remain
        // recorded by the shadow.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        lastMessage = message(d);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started nothing, or when a reply the click waits on has not arrived
        // yet.
        return started();
    }

    private static Intent started() {
        // Each call removes the intent it returns and gives null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }
}
