/*
 * Drives the app's request screens end to end under Robolectric, from picking a request kind
 * through filling, saving, uploading and following requests. Clicks only record the intent they
 * start, so each test reads that intent from the activity's shadow and passes it to the next
 * buildActivity or buildService. Results are checked in three places: the DBHelper.get() store,
 * the shadow toast, notification and dialog state, and replies fetched from the server through
 * DataComm. Work that finishes asynchronously is polled with the inherited await before it is
 * asserted. The helpers at the end build saved requests and intents, collect views by type or
 * text, and build a map whose delegate records the markers added to it.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import pt.pritedor.unicorn.activities.DetailActivity;
import pt.pritedor.unicorn.activities.DocumentActivity;
import pt.pritedor.unicorn.activities.LogActivity;
import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.MapActivity;
import pt.pritedor.unicorn.activities.ProcessActivity;
import pt.pritedor.unicorn.activities.ProcessesActivity;
import pt.pritedor.unicorn.activities.StatusActivity;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.fragments.MapFragment;
import pt.pritedor.unicorn.service.DataService;
import pt.pritedor.unicorn.services.FieldValue;
import pt.pritedor.unicorn.services.ProcessData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.Utils;

/** Jobs J10-J16: choose a request kind, fill and save it, upload it, follow it (chart, list, map, detail). */
public class RequestJobsTest extends AppTestBase {

    /**
     * Each click only records a started intent, so the test feeds getNextStartedActivity into the
     * next buildActivity and ends by checking that ProcessActivity receives the chosen kind under
     * the "processdata" extra.
     */
    @Test
    public void j10_aGuichetLabelListsItsKindsAndOpensTheForm() {
        configuredUser("municipe@exemplo.pt");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View grid = main.findViewById(R.id.list);
        // The grid fills after setup returns, so the label is polled before it is clicked; find
        // climbs from the matching TextView to its nearest clickable ancestor.
        await(() -> find(grid, "Reportar ocorrência") != null);
        find(grid, "Reportar ocorrência").performClick();
        ProcessesActivity kinds = Robolectric.buildActivity(ProcessesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View list = kinds.findViewById(R.id.list);
        await(() -> find(list, "Iluminação pública") != null);
        // Both kinds must be listed, but only one is opened.
        assertNotNull(find(list, "Buraco na via"));
        find(list, "Iluminação pública").performClick();
        Intent form = shadowOf(kinds).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Iluminação pública", ((ProcessData) form.getSerializableExtra("processdata")).getTitle());
    }

    /**
     * Runs a kind-102 form from a rejected empty submit to a saved row: text, date, time and two
     * choices are filled, a file pick and two gallery picks go through the permission and result
     * paths, and the row is read back from DBHelper.
     */
    @Test
    public void j11_theFormChecksItsFieldsAndSavesTheRequestWithItsFiles() throws Exception {
        configuredUser("municipe@exemplo.pt");
        // formIntent looks the kind up among DataList's processes, so kind 102 must exist in the
        // configuration configuredUser loads.
        ProcessActivity form = Robolectric.buildActivity(ProcessActivity.class, formIntent(102)).setup().get();
        Utils.createApplicationDirs(form); // cacheDir/images: made by the image preload of the configuration, which configuredUser skips
        // views walks the window depth-first, so the indices follow layout order: 0 is the place,
        // 1 the number, 2 the date and 3 the time, as the saved values show.
        List<EditText> texts = views(form, EditText.class);
        // The check stops at the first empty mandatory field, so the toast names only that field.
        form.findViewById(R.id.ButtonSendFeedback).performClick();
        assertEquals("Por favor, preencha o campo Local da ocorrência", toast());

        texts.get(0).setText("Travessa do Sol");
        texts.get(1).setText("42");
        // Clicking the date field opens a DatePickerDialog, which is taken from ShadowDialog as
        // the latest dialog.
        texts.get(2).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May and the field is saved as
        // 20-05-2025.
        date.updateDate(2025, 4, 20);
        // Calling onClick with BUTTON_POSITIVE stands for pressing OK and hands the picked date to
        // the dialog's listener.
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        texts.get(3).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute 5 comes back zero-padded as "21:05".
        time.updateTime(21, 5);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        find(form.findViewById(R.id.datalayout), "Apagado").performClick();
        find(form.findViewById(R.id.datalayout), "Danificado").performClick();

        // Two files are written in the app's files dir: a 40x30 JPEG for the gallery picks and a
        // short text body named .pdf for the file picker.
        File picked = new File(form.getFilesDir(), "rua.jpg"), doc = new File(form.getFilesDir(), "planta.pdf");
        try (OutputStream o = new FileOutputStream(picked)) { jpeg(o); }
        java.nio.file.Files.write(doc.toPath(), "%PDF-1.4 planta".getBytes());
        Uri media = Uri.parse("content://galeria/imagens/7");
        // The shadow resolver answers every query on this uri with this cursor, which reports
        // column index 0 for any name and returns the JPEG's path for any string, so a path lookup
        // on the gallery uri resolves to the file written above.
        shadowOf(form.getContentResolver()).setCursor(media, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return picked.getPath(); }
            public void close() {}
        });
        form.findViewById(R.id.buttonGrabFromFiles).performClick(); // storage asked first, then the file picker
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED, one per requested permission, so the array has
        // two entries; the grant in the shadow application also makes later permission checks
        // pass.
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, 0 });
        Intent files = shadowOf(form).getNextStartedActivityForResult().intent;
        // The picker is started wrapped in a chooser, and the inner intent with ACTION_GET_CONTENT
        // sits under EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) files.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        form.findViewById(R.id.buttonGrabFromGallery).performClick();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // This first pick returns the content uri, which resolves through the cursor above to the
        // JPEG's path.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(media));
        Uri picker = Uri.parse("content://seletor/imagens/8"); // a picker with no file path: copied through its uri
        // No cursor is set for this uri, so the form can read the image only through
        // openInputStream, which the shadow serves from the JPEG.
        shadowOf(form.getContentResolver()).registerInputStream(picker, new java.io.FileInputStream(picked));
        form.findViewById(R.id.buttonGrabFromGallery).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picker));
        // photofile is read by reflection, and a width of 40 shows it decodes as the 40x30 image
        // that jpeg writes.
        assertEquals(40, android.graphics.BitmapFactory.decodeFile((String) ReflectionHelpers.getField(form, "photofile")).getWidth());
        shadowOf(form).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc))); // the same (only) slot
        form.findViewById(R.id.ButtonSendFeedback).performClick();

        // A successful save shows this toast and finishes the form.
        assertEquals("Dados gravados. A tentar enviar para o servidor", toast());
        assertTrue(form.isFinishing());
        // getRequests(true) lists only unsent rows, and with a single save, index 0 is this
        // request.
        Request saved = DBHelper.get().getRequests(true).get(0);
        assertEquals("Travessa do Sol|Iluminação pública|102", saved.getTitle() + "|" + saved.getStype() + "|" + saved.getType());
        // Six fields in layout order: the two ticked choices share the fifth list, and the sixth
        // is empty because nothing was entered for it.
        assertEquals("[[Travessa do Sol], [42], [20-05-2025], [21:05], [Apagado, Danificado], []]", values(saved));
        // The stored path must end in .pdf and hold the same bytes as the picked document.
        String copy = saved.getFiles().get(0);
        assertTrue(copy, copy.endsWith(".pdf"));
        assertEquals("%PDF-1.4 planta", new String(java.nio.file.Files.readAllBytes(new File(copy).toPath())));
    }

    /**
     * Saves two rows, starts the service twice and checks that one polling thread uploads both and
     * stops after onDestroy. The server's list then holds each title once, and the sent row
     * carries a sent date and a notification.
     */
    @Test
    public void j12_dataServiceUploadsSavedRequestsOnce() throws Exception {
        configuredUser("envio@exemplo.pt");
        File doc = new File(app().getFilesDir(), "planta.pdf");
        java.nio.file.Files.write(doc.toPath(), "%PDF-1.4 planta".getBytes());
        saveRequest("Rua A & B", doc.getPath());
        saveRequest("Largo do Sol", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts DataService during setup; that intent is replayed into buildService,
        // and because only create runs, onStartCommand is called by hand.
        DataService service = Robolectric.buildService(DataService.class, shadowOf(main).getNextStartedService()).create().get();
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(null, 0, 2); // started again, as each home menu starts it: still one polling thread
        // Counts live threads whose stack holds DataService$1.run, the run method of the first
        // anonymous class in DataService.
        java.util.function.LongSupplier pollers = () -> Thread.getAllStackTraces().values().stream()
                .filter(st -> java.util.Arrays.toString(st).contains("DataService$1.run")).count();
        Thread.sleep(10000); // the service waits 10 s before each round
        // After the wait, both starts had time to launch a thread, so exactly one must be running.
        assertEquals(1, pollers.getAsLong());
        // Finished when no unsent rows remain and the service's isExecuting flag is false, so no
        // upload is still in flight.
        await(() -> DBHelper.get().getRequests(true).isEmpty() && !(Boolean) ReflectionHelpers.getField(service, "isExecuting"));
        service.onDestroy(); // its thread ends at its next round

        String list = reply(f -> DataComm.listRequests(f, "MM"));
        // (?s) lets .* cross line breaks, and the greedy leading .* selects the last <rid>
        // directly followed by this title; for "...<rid>7</rid><title>Largo do Sol<..." it yields
        // "7". If the title is absent, replaceAll returns the whole reply unchanged.
        String rid = list.replaceAll("(?s).*<rid>(\\d+)</rid><title>Largo do Sol<.*", "$1");
        // getRequest finds the local row by its server id, and a non-null sent date shows the
        // upload was recorded.
        assertNotNull(DBHelper.get().getRequest(rid).getSentDate());
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Pedido Largo do Sol carregado", shadowOf(shown).getContentTitle());
        assertEquals("Id do pedido: " + rid + "\nTipo: Iluminação pública", shadowOf(shown).getContentText());
        String first = list.replaceAll("(?s).*<rid>(\\d+)</rid><title>Rua A &amp; B<.*", "$1");
        String detail = reply(f -> DataComm.detailRequest(f, "MM", first));
        // The '&' in the field value travels escaped as &amp;, and the attached file is described
        // by MIME type, extension and name.
        assertTrue(detail, detail.contains("<value>Rua A &amp; B</value>") && detail.contains("<mime>application/pdf</mime><extension>pdf</extension><name>planta.pdf</name>"));
        // Splitting on "<request>" gives one more piece than there are requests, so 2 means two
        // requests; a duplicate upload would raise the count.
        assertEquals(2, list.split("<request>").length - 1); // each sent once
        // The thread only leaves at its next round, so the count is polled until it reaches zero.
        await(() -> pollers.getAsLong() == 0);
    }

    /**
     * Charts one unsent local request next to the server's requests by state, saves the chart,
     * follows the three buttons, then repeats with a user who has nothing to show.
     */
    @Test
    public void j13_statusChartsMyRequestsByStateWithTheUnsentOnes() throws Exception {
        configuredUser("municipe@exemplo.pt");
        saveRequest("Sarjeta entupida", null);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, labelIntent(StatusActivity.class)).setup().get();
        PieChart chart = status.findViewById(R.id.piechart);
        // The chart data is set only when the reply is handled, so it is polled.
        await(() -> chart.getData() != null);
        // TreeMap sorts by label, so the string comparison does not depend on the order of the pie
        // entries.
        TreeMap<String, Float> slices = new TreeMap<String, Float>();
        for (PieEntry e : chart.getData().getDataSet().getValues()) slices.put(e.getLabel(), e.getValue());
        // The unsent local row counts as "Sem Estado"; the other two slices match the states of
        // requests 1001 and 1002 that the log test reads from the server.
        assertEquals("{Em análise=1.0, Resolvido=1.0, Sem Estado=1.0}", slices.toString());
        status.findViewById(R.id.save_chart_button).performClick();
        assertEquals("Gráfico guardado nas imagens", toast());
        // The image goes under the public Pictures dir in unicorn/gráficos, and one file there
        // means exactly one save.
        assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "unicorn/gráficos").list().length);
        status.findViewById(R.id.open_list_button).performClick();
        assertEquals(LogActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        status.findViewById(R.id.open_map_button).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        status.findViewById(R.id.open_stats).performClick();
        Intent stats = shadowOf(status).getNextStartedActivity();
        // Class name and "descid" extra are joined so that one assertion checks both.
        assertEquals(DocumentActivity.class.getName() + " GLOBSTAT", stats.getComponent().getClassName() + " " + stats.getStringExtra("descid"));

        // The row saved above is still in DBHelper after the user changes, so it is deleted to
        // leave nothing to chart.
        configuredUser("sem.pedidos@exemplo.pt");
        DBHelper.get().deleteRequest(DBHelper.get().getRequests(true).get(0).getId());
        StatusActivity none = Robolectric.buildActivity(StatusActivity.class, labelIntent(StatusActivity.class)).setup().get();
        // The empty-state message becomes visible once the empty reply is handled.
        await(() -> none.findViewById(R.id.no_results_message).getVisibility() == View.VISIBLE);
        none.findViewById(R.id.open_list_button).performClick();
        // With nothing to list, the list button shows a toast instead of opening the log.
        assertEquals("Sem ocorrências para mostrar", toast());
    }

    /**
     * Reads every row of the log list, the unsent local request first and then the server's, and
     * opens one.
     */
    @Test
    public void j14_logListsMyRequestsAndOpensOne() {
        configuredUser("municipe@exemplo.pt");
        saveRequest("Sarjeta entupida", null);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, labelIntent(LogActivity.class)).setup().get();
        ListView list = log.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        // getView with a null convertView inflates a fresh row at each position, so every row is
        // read without a layout pass.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.txtid) + "|" + text(row, R.id.txttitulo) + "|" + text(row, R.id.txtdata) + "|" + text(row, R.id.txtestado)
                    + "|" + (row.findViewById(R.id.logdetailsicon).getVisibility() == View.VISIBLE));
        }
        // The unsent row comes first with an empty id; substring(0, 18) keeps exactly "|Sarjeta
        // entupida|" (1 + 16 + 1 characters) and drops the date, state and icon flag.
        assertEquals("|Sarjeta entupida|", rows.get(0).substring(0, 18));
        assertEquals("[1001|Buraco na Rua Direita|2025-05-02 10:15|Em análise|true, 1002|Candeeiro apagado|2025-04-20 21:40|Resolvido|true]",
                rows.subList(1, rows.size()).toString());
        // Position 1 skips the local row, so the first server request, 1001, is the one opened.
        list.performItemClick(null, 1, 1);
        assertEquals("1001", shadowOf(log).getNextStartedActivity().getStringExtra("request"));
    }

    /**
     * Covers a map whose server cannot be reached, a map closed right after its list loads, and a
     * map that shows one geolocated request and opens it.
     */
    @Test
    public void j15_mapShowsMyGeoLocatedRequestsAndOpensOne() throws Exception {
        configuredUser("sem.pedidos@exemplo.pt");
        UnicornApplication.setServer("http://127.0.0.1:9/unicorn/service"); // no server: the message, and back
        MapActivity failed = Robolectric.buildActivity(MapActivity.class, labelIntent(MapActivity.class)).setup().get();
        // setup returns before the failed call ends, so the test polls until the activity finishes
        // itself.
        await(failed::isFinishing);
        assertEquals("Não foi possível comununicar com o servidor", toast());
        UnicornApplication.setServer(server.getUrl()); // left before the list arrives: nothing is done on the closed map
        ActivityController<MapActivity> left = Robolectric.buildActivity(MapActivity.class, labelIntent(MapActivity.class)).setup();
        await(() -> left.get().getFragmentManager().findFragmentById(R.id.map) != null);
        Object gone = left.get().getFragmentManager().findFragmentById(R.id.map);
        // Waits at most 500 × 20 ms = 10 s for the fragment's lstreq to be set, then destroys the
        // activity either way.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(gone, "lstreq") == null; i++) Thread.sleep(20);
        left.pause().stop().destroy();
        // Idling runs work still queued for the destroyed map, and an exception from it would fail
        // the test.
        shadowOf(Looper.getMainLooper()).idle();

        configuredUser("municipe@exemplo.pt");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, labelIntent(MapActivity.class)).setup().get();
        await(() -> map.getFragmentManager().findFragmentById(R.id.map) != null);
        MapFragment fragment = (MapFragment) map.getFragmentManager().findFragmentById(R.id.map);
        // lstreq is set when the list arrives; idling then runs the posted UI work before the map
        // is handed to the fragment.
        await(() -> ReflectionHelpers.getField(fragment, "lstreq") != null);
        shadowOf(Looper.getMainLooper()).idle();
        List<MarkerOptions> added = new ArrayList<MarkerOptions>();
        List<zzt> markers = new ArrayList<zzt>();
        fragment.onMapReady(handMap(added, markers)); // Google Maps never calls it without Play services
        assertEquals(1, added.size()); // 1002 has no coordinates
        MarkerOptions one = added.get(0);
        // The descriptor factory installed in handMap wraps its argument, so unwrapping the icon
        // gives back the float hue the fragment passed.
        float hue = (Float) ObjectWrapper.unwrap(one.getIcon().zzb()); // the request's colour #FF9800
        // The int cast truncates, so the hue check holds for any float from 35 up to, but not
        // including, 36.
        assertEquals("Buraco na Rua Direita 38.7223 -9.1393 35", one.getTitle() + " " + one.getPosition().latitude + " " + one.getPosition().longitude + " " + (int) hue);
        // The Marker is built over the first delegate handMap recorded, so the fragment sees the
        // same marker it added.
        fragment.onInfoWindowClick(new Marker(markers.get(0)));
        assertEquals("1001", shadowOf(map).getNextStartedActivity().getStringExtra("request"));
    }

    /**
     * Opens request 1001 once with an unreachable server and once with a working one, then reads
     * its fields, files and history and posts two comments, the second while the server is
     * unreachable.
     */
    @Test
    public void j16_detailShowsFieldsFilesHistoryAndTakesAComment() {
        configuredUser("municipe@exemplo.pt");
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service"); // no detail: the images button shows none
        DetailActivity failed = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("request", "1001")).setup().get();
        failed.findViewById(R.id.btnimagens).performClick();
        assertEquals(View.VISIBLE, failed.findViewById(R.id.imagelayout).getVisibility());
        UnicornApplication.setServer(server.getUrl());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app(), DetailActivity.class).putExtra("request", "1001")).setup().get();
        ListView data = detail.findViewById(R.id.list);
        await(() -> data.getAdapter() != null);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < data.getAdapter().getCount(); i++) {
            View row = data.getAdapter().getView(i, null, data);
            rows.add(text(row, R.id.titledata) + "=" + text(row, R.id.textdata));
        }
        // Each row pairs a title with its value: the fixed id, kind and issue-date rows around the
        // form's own fields.
        assertEquals("[Id=1001, Tipo=Buraco na via, Assunto:=Buraco na Rua Direita, Gravidade:=Alta, Data Emissão=2025-05-02 10:15:00]", rows.toString());
        detail.findViewById(R.id.btnimagens).performClick();
        android.widget.AdapterView<?> files = detail.findViewById(R.id.listimg);
        // Request 1001 has two files, and index 1 is the PDF.
        assertEquals(2, files.getAdapter().getCount());
        File pdf = ((pt.pritedor.unicorn.services.ImageFile) files.getAdapter().getItem(1)).getFile();
        await(() -> pdf.canRead()); // the PDF is downloaded too, and a tap opens it in a viewer
        // Tapping the PDF starts a viewer intent whose type is its MIME type.
        files.performItemClick(null, 1, 1);
        assertEquals("application/pdf", shadowOf(detail).getNextStartedActivity().getType());
        detail.findViewById(R.id.btnhistorico).performClick();
        ListView history = detail.findViewById(R.id.listhistory);
        // The history count is kept before commenting; at least two entries come from the server.
        int before = history.getAdapter().getCount();
        assertTrue(before >= 2);

        detail.findViewById(R.id.btncomment).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("Continua por reparar");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new entry appears only after the server accepts it, and the count grows by exactly
        // one.
        await(() -> history.getAdapter().getCount() == before + 1);
        assertEquals("Comentários Enviados com Sucesso", toast());
        // The comment is appended, so it sits at position before, the old count.
        View last = history.getAdapter().getView(before, null, history);
        assertEquals("Comentário|Continua por reparar", text(last, R.id.txttype) + "|" + text(last, R.id.txtdescription));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.historycontainer).getVisibility());

        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service"); // a comment not delivered: the user is told
        detail.findViewById(R.id.btncomment).performClick();
        prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("Ainda por reparar");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure arrives asynchronously, so the toast text is polled.
        await(() -> "Não foi possível gravar a informação no servidor, por favor, volte a tentar".equals(toast()));
    }

    /** Request.build writes the fields DataService reloads with setData and sends: every value must survive, '&' too. */
    @Test
    public void request_buildAndSetDataKeepEveryValue() {
        Request sent = new Request();
        sent.setFields(Arrays.asList(new FieldValue(1L, "Local:", "local", "Rua A & B <3>"),
                new FieldValue(5L, "Situação:", "situacao", Arrays.asList("Apagado", "Danificado"))));
        Request back = new Request();
        back.setData(sent.build());
        // &, < and > must come back as written, and the two-value field keeps both values in
        // order.
        assertEquals("[[Rua A & B <3>], [Apagado, Danificado]]", values(back));
        // Field titles survive the round trip as well as values.
        assertEquals("Situação:", back.getFields().get(1).getTitle());
    }

    /** A row stays unsent (and is retried) until the server gives it an id; an error reply is notified. */
    @Test
    public void dbHelper_rowsStayUnsentUntilTheServerGivesAnId() {
        configuredUser("envio2@exemplo.pt");
        saveRequest("Tipo inexistente", null);
        saveRequest("Rua Nova", null);
        List<Request> rows = DBHelper.get().getRequests(true);
        // Only the in-memory row gets the unknown kind; the assertions right after send show that
        // it completes before it returns.
        rows.get(0).setType(999L); // a kind the server does not know: it answers an error
        rows.get(0).send(null);
        Notification shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Pedido Tipo inexistente não carregado", shadowOf(shown).getContentTitle());
        rows.get(1).send(null);
        // getRequests(true) holds only unsent rows, so the failed row stays to be retried.
        assertEquals("[Tipo inexistente]", titles(DBHelper.get().getRequests(true)));
        // getRequests(false) lists every row, sent or not.
        assertEquals("[Tipo inexistente, Rua Nova]", titles(DBHelper.get().getRequests(false)));
        // The greedy .* selects the last <rid> in the reply, which must be Rua Nova's.
        String rid = reply(f -> DataComm.listRequests(f, "MM")).replaceAll("(?s).*<rid>(\\d+)</rid>.*", "$1");
        assertEquals("Rua Nova", DBHelper.get().getRequest(rid).getTitle());
    }

    /** A kind with gps=S: location off, waiting for the position, mandatory fields, leaving; then the photo and the position are saved. */
    @Test
    public void processActivity_gpsKindWaitsForThePositionAndSavesIt() throws Exception {
        configuredUser("municipe@exemplo.pt");
        // Both permissions are granted up front, so neither location nor camera triggers a prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        ProcessActivity off = Robolectric.buildActivity(ProcessActivity.class, formIntent(101)).setup().get();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString().startsWith("A localização é necessária"));
        // Declining the location dialog closes the form once the main looper runs.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(off.isFinishing());

        shadowOf(lm).setLocationEnabled(true);
        ProcessActivity form = Robolectric.buildActivity(ProcessActivity.class, formIntent(101)).setup().get();
        // The gallery button is hidden for this kind.
        assertEquals(View.GONE, form.findViewById(R.id.buttonGrabFromGallery).getVisibility());
        List<EditText> texts = views(form, EditText.class);
        texts.get(0).setText("Buraco fundo");
        form.findViewById(R.id.ButtonSendFeedback).performClick();
        // The second text field is still empty, yet the toast asks for coordinates, so the
        // position is checked before the other mandatory fields.
        assertEquals("Por favor, aguarde pelas coordenadas da ocorrência", toast());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7223);
        here.setLongitude(-9.1393);
        shadowOf(lm).simulateLocation(here);
        // Idling for a second delivers the simulated fix to the form's listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("38.7223, -9.1393", ((TextView) form.findViewById(R.id.location)).getText().toString());
        form.findViewById(R.id.ButtonSendFeedback).performClick();
        // With the position known, the next missing field is reported.
        assertEquals("Por favor, preencha o campo Descrição da ocorrência", toast());
        texts.get(1).setText("Na faixa da direita");

        form.findViewById(R.id.buttonTakePicture).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pt.pritedor.unicornmm.fileprovider", out.getAuthority());
        // The photo is written where the camera would put it: the external Pictures dir, under the
        // uri's last path segment.
        File photo = new File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (OutputStream o = new FileOutputStream(photo)) { jpeg(o); }
        // The result carries no data, because the camera's output goes to EXTRA_OUTPUT.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        form.onBackPressed();
        androidx.appcompat.app.AlertDialog leave = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tem a certeza de que quer cancelar a introdução de dados", ((TextView) leave.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the form open with its data.
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!form.isFinishing());
        form.findViewById(R.id.ButtonSendFeedback).performClick();
        Request saved = DBHelper.get().getRequests(true).get(0);
        // The saved row holds the typed title, both coordinates and, as its only file, the photo's
        // path.
        assertEquals("Buraco fundo 38.7223 -9.1393 [" + photo.getPath() + "]", saved.getTitle() + " " + saved.getLatitude() + " " + saved.getLongitude() + " " + saved.getFiles());
    }

    // --- helpers ---

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a kind-102 request with one "local" field that repeats the title; a null file gives
     * an empty file list, and after save(false) the row shows among the unsent ones.
     */
    private static void saveRequest(String local, String file) {
        Request r = new Request();
        r.setType(102L);
        r.setStype("Iluminação pública");
        r.setTitle(local);
        r.setFields(new ArrayList<FieldValue>(Arrays.asList(new FieldValue(1L, "Local:", "local", local))));
        r.setFiles(file == null ? new ArrayList<String>() : Arrays.asList(file));
        r.save(false);
    }

    /**
     * The one-slot array carries the reply out of the lambda; await polls until the callback fills
     * it.
     */
    private static String reply(Consumer<ICommFeedback> call) {
        final String[] r = new String[1];
        // Both parts are joined with a space, so a reply reads "true " or "false " followed by the
        // data.
        call.accept((tag, ok, data) -> r[0] = ok + " " + data);
        await(() -> r[0] != null);
        return r[0];
    }

    /**
     * One inner list per field in field order, so the string reads like "[[a], [b, c]]".
     */
    private static String values(Request r) {
        List<List<String>> out = new ArrayList<List<String>>();
        for (FieldValue f : r.getFields()) out.add(f.getValues());
        return out.toString();
    }

    private static String titles(List<Request> rows) {
        List<String> out = new ArrayList<String>();
        for (Request r : rows) out.add(r.getTitle());
        return out.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The intent StatusActivity (started by the "status" label) builds for its list and map. */
    private static Intent labelIntent(Class<?> screen) {
        // Both LogActivity and MapActivity receive the "status" label under "servicedata".
        return new Intent(app(), screen).putExtra("servicedata", label("status"));
    }

    /** A map whose delegate keeps the markers the fragment adds (icons from a stand-in descriptor factory). */
    private static GoogleMap handMap(List<MarkerOptions> added, List<zzt> markers) {
        // Every marker icon carries its hue unchanged, so the test can read back the value the
        // fragment chose.
        BitmapDescriptorFactory.zza(proxy(zze.class, (p, m, a) -> ObjectWrapper.wrap(a[0]))); // defaultMarker(hue) keeps the hue
        return new GoogleMap(proxy(IGoogleMapDelegate.class, (p, m, a) -> {
            // Every delegate call other than addMarker returns null; addMarker records the options
            // and returns a new marker delegate.
            if (!m.getName().equals("addMarker")) return null;
            added.add((MarkerOptions) a[0]);
            // Each marker delegate answers zzj with whether its argument is that same proxy, and
            // returns null for any other call.
            markers.add(proxy(zzt.class, (p2, m2, a2) -> m2.getName().equals("zzj") ? p2 == a2[0] : null));
            return markers.get(markers.size() - 1);
        }));
    }

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        // The proxy implements just the one interface, and the cast checks the result against it.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h));
    }

    private static ServiceData label(String type) {
        // Returns the first ServiceData with this type and throws an AssertionError naming the
        // type if none matches.
        for (ServiceData s : DataList.get(null))
            if (type.equals(s.getType())) return s;
        throw new AssertionError(type);
    }

    private static Intent formIntent(long kind) {
        // Finds the kind by id among the processes and attaches it with the "guichet" label; an
        // unknown id fails with an AssertionError.
        for (ProcessData p : DataList.getProcesses("id1"))
            if (p.getId() == kind)
                return new Intent(app(), ProcessActivity.class).putExtra("processdata", p).putExtra("servicedata", label("guichet"));
        throw new AssertionError("kind " + kind);
    }

    private static void jpeg(OutputStream o) {
        // A blank 40x30 bitmap saved at JPEG quality 90; j11 checks its width of 40 after the
        // copy.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
    }

    /** The clickable view showing this text (a button's label sits inside the button). */
    static View find(View root, String text) {
        // Buttons and EditTexts extend TextView, so they are matched too; the first view in
        // depth-first order with exactly this text wins, and the result is null when none matches.
        List<TextView> all = new ArrayList<TextView>();
        collect(root, TextView.class, all);
        for (TextView t : all)
            if (text.equals(t.getText().toString())) {
                View v = t;
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                return v;
            }
        return null;
    }

    static <T extends View> List<T> views(Activity a, Class<T> type) {
        List<T> out = new ArrayList<T>();
        // Starting at the decor view takes in every view in the window, in depth-first pre-order.
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // isInstance also accepts subclasses, and each parent is added before its children, which
        // keeps list indices in layout order.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** UnicornToast shows its text in a custom view. */
}
