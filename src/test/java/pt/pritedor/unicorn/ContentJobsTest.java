/*
 * Drives the news, highlights and agenda list screens and their detail screens against the test
 * server. readerWithAreas first loads a configured user together with its interest areas. Each
 * screen is opened with the Intent the menu would build, and the ticked interests are stored in
 * preferences as comma-separated "area=1|0" pairs. The helpers wait for the loading panel to
 * disappear, then compare the titles of the laid-out rows. A reload is simulated by rewriting
 * preferences and handing the activity result 10. A failure is simulated by pointing the app at an
 * unreachable port and expecting the screen to finish with a toast.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pt.pritedor.unicorn.activities.ChooseInterestsActivity;
import pt.pritedor.unicorn.activities.EventActivity;
import pt.pritedor.unicorn.activities.EventsActivity;
import pt.pritedor.unicorn.activities.HighlightActivity;
import pt.pritedor.unicorn.activities.HighlightsActivity;
import pt.pritedor.unicorn.activities.NewActivity;
import pt.pritedor.unicorn.activities.NewsActivity;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.Utils;

/** J17-J22: news by kind, one news item, highlights, one highlight, agenda, one event. */
public class ContentJobsTest extends AppTestBase {

    @Test
    public void newsListOfMyInterestsReloadsAfterChoosingInterests() {
        // Areas 1 and 2 are ticked; the two news items below belong to them.
        NewsActivity news = open(NewsActivity.class, menu("comunica"), "1=1,2=1,3=0,4=0");
        ListView list = news.findViewById(R.id.list);
        shows(list, "Nova recolha de biorresíduos", "Feira do Livro abre sábado");

        // The interests button starts ChooseInterestsActivity for a result, and the test builds
        // that screen from the same Intent.
        news.onChooseInterest(null);
        Intent choose = shadowOf(news).getNextStartedActivityForResult().intent;
        ChooseInterestsActivity interests = Robolectric.buildActivity(ChooseInterestsActivity.class, choose).setup().get();
        for (View row : rows(interests.findViewById(R.id.list))) {
            CheckBox box = row.findViewById(R.id.chkSelect);
            // Ticks Mobilidade on top of the stored ticks, so the saved string's last pair turns
            // from 4=0 to 4=1.
            if ("Mobilidade".equals(box.getText().toString())) box.performClick();
        }
        interests.findViewById(R.id.btnSave).performClick();
        await(interests::isFinishing);
        // 10 is the result code that chosen also hands back to make a list reload.
        assertEquals(10, shadowOf(interests).getResultCode());
        assertEquals("1=1,2=1,3=0,4=1", prefs().getString("key_userinterests", ""));

        // Handing the result back reloads the list, which now includes the Mobilidade item.
        shadowOf(news).receiveResult(choose, 10, null);
        shows(list, "Nova recolha de biorresíduos", "Feira do Livro abre sábado", "Obras na Avenida Central");

        chosen(news, choose, "1=0,2=0,3=1,4=0"); // Desporto only: no news, and none of the old rows
        // With no items, the no-results message shows in place of the list.
        assertEquals(View.VISIBLE, news.findViewById(R.id.no_results_message).getVisibility());
        assertEquals(0, titles(list).size());
    }

    @Test
    public void newsItemFromTheListAndByIdWithBodyImageAndSharing() {
        NewsActivity news = open(NewsActivity.class, menu("comunica"), "1=1,2=1,3=0,4=0");
        // The first row is the first title shown above.
        rows(news.findViewById(R.id.list)).get(0).performClick();
        NewActivity item = Robolectric.buildActivity(NewActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
        assertEquals("Nova recolha de biorresíduos", text(item, R.id.txtTitle));
        assertEquals("Começa em junho em todas as freguesias", text(item, R.id.txtsinopse));
        // body reads the HTML last loaded into the WebView, so the server's paragraph must arrive
        // there as markup.
        assertTrue(body(item).contains("<p>A recolha porta-a-porta de biorresíduos começa a 2 de junho.</p>"));
        // The image comes from a loader thread, so the test waits for it rather than checking at
        // once.
        await(() -> ((ImageView) item.findViewById(R.id.imgicon)).getDrawable() != null);

        ((BottomNavigationView) item.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_share);
        // Sharing wraps an ACTION_SEND in a chooser. The text is the display link built from the
        // server URL without "/service", plus the item id, here 301.
        Intent chooser = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(server.getUrl().replace("/service", "") + "/display?id=301", send.getStringExtra(Intent.EXTRA_TEXT));

        // as a push notification opens it: by its id only
        NewActivity byId = Robolectric.buildActivity(NewActivity.class, new Intent().putExtra("editionid", "303")).setup().get();
        // Opened by id, the screen fetches the item itself, and answered waits for that reply.
        answered(byId);
        assertEquals("Obras na Avenida Central", text(byId, R.id.txtTitle));
        gone(Robolectric.buildActivity(NewActivity.class, new Intent().putExtra("editionid", "399")).setup().get()); // no longer on the server
    }

    /** Nothing in the app starts HighlightsActivity: it gets the Intent the menu builds for a label ("servicedata"). */
    @Test
    public void highlightsOfOneInterestOrOfAllMine() {
        HighlightsActivity highlights = open(HighlightsActivity.class, new Intent().putExtra("servicedata", label("destaques")), "1=1,2=1,3=0,4=0");
        ListView list = highlights.findViewById(R.id.list);
        shows(list, "Festas do Município", "Dia do Ambiente");
        Spinner spinner = highlights.findViewById(R.id.spinner);
        // With two areas ticked the spinner has three entries; entry 2 is Cultura, as the title
        // check below confirms.
        assertEquals(3, spinner.getCount());
        // Selecting an entry reloads the list for that choice.
        spinner.setSelection(2); // Cultura
        shows(list, "Festas do Município");
        assertEquals("Cultura", text(highlights, R.id.txtTitle));
        View row = rows(list).get(0);
        assertEquals("Presidência", ((TextView) row.findViewById(R.id.txtauthor)).getText().toString());
        // A drawable is already on the row's icon as soon as the list shows.
        assertNotNull(((ImageView) row.findViewById(R.id.imgicon)).getDrawable());

        // Every later request fails, so changing the selection must close the screen with the
        // failure toast.
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service"); // no connection
        spinner.setSelection(1);
        gone(highlights);
    }

    @Test
    public void highlightFromTheListAndById() {
        HighlightsActivity highlights = open(HighlightsActivity.class, new Intent().putExtra("servicedata", label("destaques")), "1=1,2=1,3=0,4=0");
        // Row 1 is Dia do Ambiente, second of the titles shown by open.
        rows(highlights.findViewById(R.id.list)).get(1).performClick();
        HighlightActivity item = Robolectric.buildActivity(HighlightActivity.class, shadowOf(highlights).getNextStartedActivity()).setup().get();
        assertEquals("Dia do Ambiente", text(item, R.id.txtTitle));
        // The detail shows the name of the item's area.
        assertEquals("Ambiente", text(item, R.id.txtarea));
        assertTrue(body(item).contains("Parque da Cidade"));

        // 351 is the id of Festas do Município on the test server.
        HighlightActivity byId = Robolectric.buildActivity(HighlightActivity.class, new Intent().putExtra("editionid", "351")).setup().get();
        answered(byId);
        assertEquals("Festas do Município", text(byId, R.id.txtTitle));
        assertEquals("Presidência", text(byId, R.id.txtauthor));
    }

    @Test
    public void agendaOfMyInterestsFilteredByDayAndCleared() {
        EventsActivity agenda = open(EventsActivity.class, menu("agenda"), "1=1,2=1,3=0,4=0");
        ListView list = agenda.findViewById(R.id.list);
        shows(list, "Concerto da Banda Filarmónica", "Limpeza da praia fluvial");
        // The row shows the event's day of month as two digits.
        assertEquals("07", ((TextView) rows(list).get(0).findViewById(R.id.datetxtday)).getText().toString());

        // Clicking the date label opens a DatePickerDialog.
        agenda.findViewById(R.id.datePicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // DatePicker months count from zero, so 5 is the sixth month; the list should keep only
        // the event on that day.
        picker.updateDate(2025, 5, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button posts its work, so idling runs it before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        shows(list, "Limpeza da praia fluvial");
        // A clear button appears while a day filter is active.
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.cancel_date_filter).getVisibility());
        agenda.onChooseInterest(null);
        Intent choose = shadowOf(agenda).getNextStartedActivityForResult().intent;
        chosen(agenda, choose, "1=1,2=1,3=1,4=0"); // Desporto too: the day's filter stays
        shows(list, "Limpeza da praia fluvial");

        // Clearing the day shows all three events of areas 1, 2 and 3.
        agenda.findViewById(R.id.cancel_date_filter).performClick();
        assertEquals(3, titles(list).size());
        // The label returns to its prompt text.
        assertEquals("Toque para filtrar por data", text(agenda, R.id.datePicker));
        assertEquals(View.GONE, agenda.findViewById(R.id.cancel_date_filter).getVisibility());
        chosen(agenda, choose, "1=0,2=0,3=0,4=1"); // Mobilidade only: no events, and none of the old rows
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.no_results_message).getVisibility());
        assertEquals(0, titles(list).size());
        chosen(agenda, choose, "1=0,2=1,3=0,4=0"); // Cultura only: its event, and the message gone
        shows(list, "Concerto da Banda Filarmónica");
        assertEquals(View.GONE, agenda.findViewById(R.id.no_results_message).getVisibility());

        // With the server unreachable, the result 10 below starts a reload that fails and closes
        // the screen.
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service"); // no connection
        prefs().edit().putString("key_userinterests", "1=1,2=0,3=1,4=1").commit();
        shadowOf(agenda).receiveResult(choose, 10, null);
        gone(agenda);
    }

    @Test
    public void eventFromTheAgendaAndById() {
        EventsActivity agenda = open(EventsActivity.class, menu("agenda"), "1=1,2=1,3=0,4=0");
        // The first row is the concert.
        rows(agenda.findViewById(R.id.list)).get(0).performClick();
        EventActivity item = Robolectric.buildActivity(EventActivity.class, shadowOf(agenda).getNextStartedActivity()).setup().get();
        assertEquals("Concerto da Banda Filarmónica", text(item, R.id.txtTitle));
        assertEquals("Praça da República, 21h30", text(item, R.id.txtsinopse));
        assertTrue(body(item).contains("Entrada livre."));

        // 362 is the id of Corrida Solidária on the test server.
        EventActivity byId = Robolectric.buildActivity(EventActivity.class, new Intent().putExtra("editionid", "362")).setup().get();
        answered(byId);
        assertEquals("Corrida Solidária", text(byId, R.id.txtTitle));
        gone(Robolectric.buildActivity(EventActivity.class, new Intent().putExtra("editionid", "399")).setup().get()); // no longer on the server
    }

    /** Each menu kind lists its own kind; the ticked interests go to the server (Desporto/Mobilidade left out). */
    @Test
    public void eachMenuKindListsItsKindForTheInterestsSent() {
        // Each entry is a menu type followed by the titles its list must show, in order.
        String[][] kinds = { { "videos", "Vídeo: concerto de verão", "Vídeo: como separar o lixo" },
                { "formacao", "Oficina de compostagem" }, { "selecoes", "Coro municipal selecionado" },
                { "kpt", "Castelo de Modelo", "Percursos pedestres" }, { "destaques", "Festas do Município", "Dia do Ambiente" } };
        for (String[] kind : kinds) {
            // Every kind is opened with the same interests, so any difference between the lists
            // comes from the kind alone.
            NewsActivity news = open(NewsActivity.class, menu(kind[0]), "1=1,2=1,3=0,4=0");
            shows(news.findViewById(R.id.list), Arrays.copyOfRange(kind, 1, kind.length));
        }
        // Areas 2 and 4: the news item seen only with area 1 ticked drops out, and the Mobilidade
        // item appears.
        NewsActivity news = open(NewsActivity.class, menu("comunica"), "1=0,2=1,3=0,4=1");
        shows(news.findViewById(R.id.list), "Feira do Livro abre sábado", "Obras na Avenida Central");
    }

    @Test
    public void emptyListShowsTheNoResultsMessage() {
        // Only Mobilidade is ticked, and none of these three lists has an item for it.
        Activity[] screens = { open(NewsActivity.class, menu("videos"), "4=1"),
                open(HighlightsActivity.class, new Intent().putExtra("servicedata", label("destaques")), "4=1"),
                open(EventsActivity.class, menu("agenda"), "4=1") };
        for (Activity screen : screens)
            assertEquals(screen.getLocalClassName(), View.VISIBLE, screen.findViewById(R.id.no_results_message).getVisibility());
    }

    @Test
    public void withoutInterestAreasTheListsCloseWithAMessage() {
        // Drops the areas stored by readerWithAreas, so each screen has no areas to ask for and
        // must finish with the toast.
        Globals.dropSurveys();
        Activity[] screens = { Robolectric.buildActivity(NewsActivity.class, menu("comunica")).setup().get(),
                Robolectric.buildActivity(HighlightsActivity.class, new Intent().putExtra("servicedata", label("destaques"))).setup().get(),
                Robolectric.buildActivity(EventsActivity.class, menu("agenda")).setup().get() };
        for (Activity screen : screens) {
            await(screen::isFinishing);
            assertEquals("Impossivel comunicar com o servidor em tempo útil. Por favor tente mais tarde", toast());
        }
        // Exactly one toast per screen.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    // --- helpers ---

    /** A user with customerinfo and the areas (customerquizes) stored as the app stores them. */
    @Before
    public void readerWithAreas() {
        // Stores the user's preferences and customerinfo before the areas are fetched.
        configuredUser("leitor@exemplo.pt");
        final String[] reply = new String[1];
        // A failed call stores "" rather than null, so the await below ends either way.
        DataComm.getServerData((tag, ok, data) -> reply[0] = ok ? (String) data : "", "customerquizes", "MM", "n");
        await(() -> reply[0] != null);
        // Stored the way the app stores them, so the screens read their areas from Globals.
        Globals.saveSurveys(reply[0]);
    }

    /** Opens the screen with these interests ticked ("area=1|0,..." as the app keeps them) and waits for its data. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent, String interests) {
        // commit writes synchronously, so the activity reads these interests when it is created.
        prefs().edit().putString("key_userinterests", interests).commit();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Returns only after the first reply has been handled.
        answered(activity);
        return activity;
    }

    /** The interests screen saved these and closed (result 10): the list reloads. */
    private static void chosen(Activity screen, Intent choose, String interests) {
        prefs().edit().putString("key_userinterests", interests).commit();
        // Replays the result that the interests screen would deliver.
        shadowOf(screen).receiveResult(choose, 10, null);
        answered(screen);
    }

    /** The Intent the menu builds for the label of this type. */
    private static Intent menu(String type) {
        // Utils.getNext chooses the target screen and extras from the label; a bare activity that
        // has not been set up is enough to build the Intent.
        return Utils.getNext(Robolectric.buildActivity(Activity.class).get(), 0, label(type));
    }

    private static ServiceData label(String type) {
        // Top-level labels (null) plus those under "id9", copied into a new list so addAll only
        // changes this copy.
        List<ServiceData> labels = new ArrayList<ServiceData>(DataList.get(null));
        labels.addAll(DataList.get("id9"));
        for (ServiceData label : labels)
            if (type.equals(label.getType())) return label;
        // An unknown type fails the test, with the type as the message.
        throw new AssertionError(type);
    }

    /** A failed server call closes the screen with the app's message. */
    private static void gone(Activity activity) {
        waitFor(activity::isFinishing);
        assertEquals("Não foi possível comununicar com o servidor", toast());
    }

    private static void answered(Activity activity) {
        // The loading panel hiding marks that a reply was handled, whether it succeeded or failed.
        waitFor(() -> activity.findViewById(R.id.loadingPanel).getVisibility() != View.VISIBLE);
    }

    /** Waits until the list shows these titles: a reply can come after a newer request cleared the list. */
    private static void shows(ListView list, String... titles) {
        try {
            // Titles are compared in order.
            waitFor(() -> Arrays.asList(titles).equals(titles(list)));
        } catch (AssertionError e) {
            // On a timeout, assertEquals fails with both lists in its message; if the list matches
            // by then, the original timeout is rethrown.
            assertEquals(Arrays.asList(titles), titles(list));
            throw e;
        }
    }

    /** The base's wait, twice as long: the machine is shared. */
    private static void waitFor(BooleanSupplier done) {
        try {
            // A first timeout gets a second full 20 s wait before the test fails.
            await(done);
        } catch (AssertionError slow) {
            await(done);
        }
    }

    private static List<View> rows(ListView list) {
        View screen = list.getRootView(); // laid out as a whole: the list gets its rows, a spinner its selection
        // Exact 1080x4000 measure specs: ListView only creates children for rows that fit, so the
        // height must hold every row.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<View>();
        // These are the laid-out child views, one per visible row, not adapter items.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Reads the title view of each row.
        for (View row : rows(list)) titles.add(((TextView) row.findViewById(R.id.txttitulo)).getText().toString());
        return titles;
    }

    private static String body(Activity activity) {
        // Robolectric's WebView shadow keeps the arguments of the last loadData call.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
