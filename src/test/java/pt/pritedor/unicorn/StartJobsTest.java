/*
 * Replays the app's user journeys under Robolectric, one per test. They cover the launcher's
 * hand-over to another package, configuration and its field checks, the pending and inactive user
 * screens, the home menu and drawer, a sub-menu, the directory, documents and statistics,
 * interests, the file explorer, and DataComm's cached answers. Most screens are built from the
 * intent the previous screen started, so the chain launcher, configuration, home, section is
 * walked, not faked. Assertions compare visible text, the next started intent, or the latest toast
 * or dialog. Server, preferences, configuredUser, await and toast are inherited from AppTestBase.
 * Several tests point UnicornApplication at port 1 on the local host to reach the connection-error
 * paths.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import pt.pritedor.unicorn.activities.*;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.DeskManConnector;
import pt.pritedor.unicorn.fileexplorer.FileExplorerActivity;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.service.DataService;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.Utils;

/** Jobs J1-J9: launcher, configuration, inactive user, home menu, sub-menu, directory, documents, interests, file explorer. */
public class StartJobsTest extends AppTestBase {
    /**
     * Package id the launcher looks for; the store link checked in J1 is built from the same id.
     */
    private static final String NEW_APP = "com.niugis.comunidade.mm";
    /**
     * Order matters: compared as an ordered list against the launcher's permission request.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Runs before every test. NetworkInfo has no setter for its type name, so the private field is
     * set by reflection: the WIFI type gets "WIFI", every other type "MOBILE".
     */
    @Before
    public void freshApp() {
        // Robolectric's networks have no type name; ConfigActivity looks for "WIFI" / "MOBILE"
        for (NetworkInfo ni : network().getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    // ---- J1 launcher

    @Test
    public void launcherOpensTheNewAppWhenInstalled() {
        // Both the installed package and a resolve entry for its MAIN/LAUNCHER intent are
        // registered, so the launcher's lookup finds the new app.
        PackageInfo app = new PackageInfo();
        app.packageName = NEW_APP;
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = NEW_APP;
        main.activityInfo.name = "Main";
        shadowOf(context().getPackageManager()).installPackage(app);
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(NEW_APP), main);

        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Success is three things at once: the other package was started, the launcher finished
        // itself, and the "app moved" dialog never appeared.
        assertEquals(NEW_APP, shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(launcher.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void launcherExportsTheSettingsAndOpensTheStore() throws Exception {
        // A stored preference gives the export something to write; its JSON form is checked at the
        // end.
        prefs().edit().putString("key_email", "ana@exemplo.pt").commit();
        // Where the export is expected; it must be absent after a refusal and hold the JSON after
        // a grant.
        File export = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "comunidade_global/prefs_data.txt");
        // Keeps the controller so the same activity can be driven through pause, stop, start and
        // resume later.
        ActivityController<StartupActivity> started = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity launcher = started.get();
        AlertDialog moved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A aplicação mudou", shadowOf(moved).getTitle());

        // storage refused: nothing exported, still off to the store
        press(moved, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button first asks for both storage permissions, not the store.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(launcher).getLastRequestedPermission().requestedPermissions));
        // Cleared so the intent read below is the one caused by the permission result, not
        // anything started earlier.
        shadowOf(launcher).clearNextStartedActivities();
        // Robolectric does not answer permission requests, so the result is delivered by hand with
        // request code 2, both denied.
        launcher.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertFalse(export.exists());
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals("market://details?id=" + NEW_APP, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());

        // back from the store, the dialog again; storage granted: the settings go out as JSON
        shadowOf((Application) context()).grantPermissions(STORAGE);
        // Cycling the lifecycle brings the dialog back, as returning from the store would. With
        // permissions now granted, the neutral button exports instead of asking.
        started.pause().stop().start().resume();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // Only the one preference set above exists, so the file is a single-key JSON object.
        assertEquals("{\"key_email\":\"ana@exemplo.pt\"}", new String(Files.readAllBytes(export.toPath()), "UTF-8"));
        assertEquals("market://details?id=" + NEW_APP, shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    // ---- J2 configuration

    @Test
    public void configurationSavesTheProfileAndOpensTheHomeMenu() {
        // onClickConfig is called directly with a null View instead of a tap.
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        launcher.onClickConfig(null);
        // Started for a result; the same intent is used later to send result code 99 back to the
        // launcher.
        Intent config = shadowOf(launcher).getNextStartedActivityForResult().intent;
        ConfigActivity c = openConfig(config);
        // The labels come from the customer's configinfo: three customer fields are shown, and a
        // membership-number field is absent.
        assertTrue(shown(c.findViewById(R.id.layout)).containsAll(Arrays.asList("N.º de munícipe", "NIF", "Data de nascimento")));
        assertFalse(shown(c.findViewById(R.id.layout)).contains("Número de militante"));

        c.findViewById(R.id.txtLinkPriv).performClick();
        // The privacy link fills its dialog asynchronously, so the wait is on the dialog's title.
        await(() -> "Consentimento Informado".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        WebView consent = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Checks the HTML handed to the WebView through loadData, without rendering it.
        assertTrue(shadowOf(consent).getLastLoadData().data.contains("tratados pelo Município Modelo"));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        type(c, R.id.dfEmail, "ana@exemplo.pt");
        type(c, R.id.dfTelefone, "912345678");
        type(c, R.id.dfNome, "Ana Silva");
        // dfField1 is the field configinfo labels NIF.
        type(c, R.id.dfField1, "123456789");
        ((CheckBox) c.findViewById(R.id.cbAssentimento)).setChecked(true);
        ((CheckBox) c.findViewById(R.id.cbNotificacao)).setChecked(true);
        // Saving finishes the activity with result 99 and stores the profile in preferences.
        // surveys.xml is written later in the background, hence its own wait.
        c.findViewById(R.id.ButtonSendFeedback).performClick();
        await(c::isFinishing);
        assertEquals(99, shadowOf(c).getResultCode());
        assertEquals("Ana Silva", prefs().getString("key_nome", ""));
        assertEquals("123456789", prefs().getString("key_field1", ""));
        assertTrue(Utils.appConfigured());
        await(() -> new File(context().getFilesDir(), "surveys.xml").exists());

        // Result 99 from the configuration makes the launcher go on to MainActivity and finish.
        shadowOf(launcher).receiveResult(config, 99, null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // from the menu's "Configuração" (colour #616161): the labels take the section's label colour
        ConfigActivity fromMenu = openConfig(new Intent(context(), ConfigActivity.class).putExtra("servicedata", DataList.get(null).get(9)));
        // With DataList entry 9 as servicedata, the field label turns white.
        assertEquals(Color.WHITE, ((TextView) fromMenu.findViewById(R.id.lblField1)).getCurrentTextColor());
        // A null colour gives back the default passed in, here black.
        assertEquals(Color.BLACK, ColorUtils.getColor(null, Color.BLACK));
    }

    @Test
    public void configurationChecksEachFieldInTurn() {
        // Opened with no servicedata extra.
        ConfigActivity c = openConfig(new Intent(context(), ConfigActivity.class));
        List<String> said = new ArrayList<>();
        // dfDatan appears twice: a wrongly formatted date first, a valid one later. Each click
        // fails on the first rule still unmet. Trace: after the bad date, the e-mail is missing;
        // then the phone; then the name; then the date itself is rejected; after the good date,
        // NIF; after NIF, the terms box; after ticking it, the notifications box. The date rule is
        // checked after the name, so the bad date only shows up on the fourth click.
        int[] fields = { R.id.dfDatan, R.id.dfEmail, R.id.dfTelefone, R.id.dfNome, R.id.dfDatan, R.id.dfField1 };
        String[] input = { "1990/02/01", "ana@exemplo.pt", "912345678", "Ana", "01-02-1990", "123456789" };
        // Runs fields.length + 1 times. The extra pass ticks the terms box instead of typing,
        // giving seven clicks and seven toasts.
        for (int i = 0; i <= fields.length; i++) {
            if (i == fields.length)
                ((CheckBox) c.findViewById(R.id.cbAssentimento)).setChecked(true);
            else
                type(c, fields[i], input[i]);
            c.findViewById(R.id.ButtonSendFeedback).performClick();
            said.add(toast());
        }
        assertEquals(Arrays.asList("Deve definir qual o seu email para contato", "Deve definir qual o número de telefone de contato",
                "O nome é obrigatório", "Data Inválida, por favor, siga o formato indicado", "O campo NIF é obrigatório",
                "A não aceitação do termo de responsabilidade impede a utilização da aplicação",
                "A não aceitação das notificações impede a utilização da aplicação"), said);

        // all given, but no server: the user is told and stays on the screen
        ((CheckBox) c.findViewById(R.id.cbNotificacao)).setChecked(true);
        // Every field is now valid, so the save reaches the network, sent to an address where the
        // test expects the connection to fail.
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service");
        c.findViewById(R.id.ButtonSendFeedback).performClick();
        await(() -> "Erro na ligação ao servidor, por favor, volte a tentar".equals(toast()));
        assertFalse(c.isFinishing());
        assertTrue(c.findViewById(R.id.ButtonSendFeedback).isClickable()); // free to try again

        // no network at start: the screen is set up once the user comes back connected
        UnicornApplication.setServer(server.getUrl());
        // Every network is marked disconnected before the screen is built, so ConfigActivity opens
        // with its no-network dialog.
        for (NetworkInfo ni : network().getAllNetworkInfo())
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        ActivityController<ConfigActivity> offline = Robolectric.buildActivity(ConfigActivity.class).setup();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // to the settings
        for (NetworkInfo ni : network().getAllNetworkInfo())
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // Coming back with the networks connected is what sets the screen up. The new instance
        // shows the e-mail entered on the earlier screen.
        offline.pause().stop().start().resume();
        assertEquals("ana@exemplo.pt", ((EditText) offline.get().findViewById(R.id.dfEmail)).getText().toString());
    }

    // ---- J3 inactive / pending user, and the choice of the first screen

    @Test
    public void pendingUserGetsTheMailAgainAndCanReconfigure() throws Exception {
        // This address stands for a user the server holds as pending validation.
        configuredUser("pendente@exemplo.pt");
        // The intent the launcher started after the configuration returned 99.
        Intent first = afterConfiguration();
        // the customer's own button image; a header and a toast icon that its config names but the app lacks
        String xml = new String(Files.readAllBytes(new File(context().getFilesDir(), "unicorn.xml").toPath()), "UTF-8");
        // String replace on exact markup, so the edit takes effect only if the saved XML holds
        // these tags verbatim. The edited text is saved back as the app's configuration before the
        // screen opens.
        Globals.saveApplication(xml.replace("<file tag=\"logo\">", "<file tag=\"button\"><id>img2</id><extension>png</extension></file><file tag=\"logo\">")
                .replace("<modules>", "<modules><module id=\"app\"><entry key=\"header\" type=\"R\"><value>drawable.topo</value></entry>"
                        + "<entry key=\"toasticon\" type=\"R\"><value>drawable.aviso</value></entry></module>"));
        InactivoActivity pending = open(InactivoActivity.class, first);
        assertTrue(shown(pending.findViewById(R.id.layout)).containsAll(Arrays.asList("Utilizador Pendente de Validação", "E-mail: pendente@exemplo.pt")));
        // Button images are applied asynchronously; both buttons must end with a bitmap
        // background.
        await(() -> pending.findViewById(R.id.btnSendConfirmationEMail).getBackground() instanceof BitmapDrawable
                && pending.findViewById(R.id.btnReconfigure).getBackground() instanceof BitmapDrawable);

        pending.findViewById(R.id.btnSendConfirmationEMail).performClick();
        // The first send goes to the configured e-mail and succeeds.
        await(() -> "EMail Enviado. Por favor confirme na sua caixa do correio".equals(toast()));
        prefs().edit().putString("key_email", "").commit(); // no e-mail to send to: the server refuses
        pending.findViewById(R.id.btnSendConfirmationEMail).performClick();
        await(() -> "Erro no envio ou dados inválidos".equals(toast()));

        pending.findViewById(R.id.btnReconfigure).performClick();
        // Reconfigure starts ConfigActivity for a result, as the launcher does.
        assertEquals(ConfigActivity.class.getName(), shadowOf(pending).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void configuredOnlyWithAcceptedTermsAndCustomerDataThenFirstScreenByUserState() throws Exception {
        // Unconfigured before configuredUser. Each change below then breaks one condition at a
        // time: terms not accepted, usercanceled set to s in the customer XML, and a customer
        // short code other than MM.
        assertFalse(Utils.appConfigured());
        configuredUser("municipe@exemplo.pt");
        assertTrue(Utils.appConfigured());
        prefs().edit().putString("key_assentimento", "").commit();
        assertFalse(Utils.appConfigured());
        prefs().edit().putString("key_assentimento", "s").commit();
        String xml = new String(Files.readAllBytes(new File(context().getFilesDir(), "unicorn.xml").toPath()), "UTF-8");
        Globals.saveApplication(xml.replace("<p tag=\"usercanceled\">n</p>", "<p tag=\"usercanceled\">s</p>"));
        assertFalse(Utils.appConfigured());
        // Built from the original text again, so usercanceled is back to n and only the short code
        // differs.
        Globals.saveApplication(xml.replace("<short>MM</short>", "<short>XX</short>"));
        assertFalse(Utils.appConfigured());

        List<String> screens = new ArrayList<>();
        // Three users whose state on the server differs.
        for (String user : new String[] { "municipe@exemplo.pt", "inativo@exemplo.pt", "pendente@exemplo.pt" }) {
            configuredUser(user);
            // Called directly, with an empty second argument, so the started intent is read from
            // the application's shadow.
            Utils.startMainActivity(context(), user, "");
            Intent first = shadowOf((Application) context()).getNextStartedActivity();
            // getBooleanExtra defaults to true here, so an absent extra reads as true. The triple
            // is screen, activo, validado.
            screens.add(screen(first) + " " + first.getBooleanExtra("activo", true) + " " + first.getBooleanExtra("validado", true));
            if (user.startsWith("inativo"))
                assertTrue(shown(open(InactivoActivity.class, first).findViewById(R.id.layout)).contains("Utilizador Inativado"));
        }
        // Active user to Main; inactive to Inactivo with activo false; pending to Inactivo with
        // validado false.
        assertEquals(Arrays.asList("Main true true", "Inactivo false true", "Inactivo true false"), screens);
    }

    // ---- J4 home menu and drawer

    @Test
    public void homeMenuAndDrawerOpenEachSection() {
        // home() configures a user who is active, then walks launcher, configuration and
        // MainActivity.
        MainActivity home = home();
        // Opening the home screen starts DataService.
        assertEquals(DataService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        ListView grid = home.findViewById(R.id.list);
        // Five grid rows. A row can hold two sections, and the first row's right button opens
        // Status.
        assertEquals(5, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals(Arrays.asList("Reportar ocorrência", "Os meus pedidos"), shown(first));
        first.findViewById(R.id.btnItemRight).performClick();
        assertEquals("Status", screen(shadowOf(home).getNextStartedActivity()));

        // Clicks each drawer entry in turn. screen() turns each started intent into a short name,
        // or returns the toast when nothing started.
        List<String> screens = new ArrayList<>();
        ListView drawer = home.findViewById(R.id.sidemenu_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            screens.add(screen(drawer(home, i)));
        // "Participo" waits for the surveys, which only the configuration loads
        assertEquals(Arrays.asList("Processes", "Status", "News", "News D", "Events",
                "Aguarde, Listas a serem carregadas. Volte a tentar", "Contest", "LandmarksMap", "Areas",
                "Config"), screens);
    }

    // ---- J5 sub-menu

    @Test
    public void subMenuOpensItsChildSections() {
        // Drawer entry 8 is the Areas sub-menu, as the drawer order asserted in J4 shows.
        AreasActivity areas = open(AreasActivity.class, drawer(home(), 8));
        await(() -> ((RecyclerView) areas.findViewById(R.id.list)).getAdapter() != null);
        assertTrue(shown(areas.findViewById(R.id.layout)).contains("Informações"));
        List<String> screens = new ArrayList<>();
        // Nine children. Documents carries descid DOCUMENTS, the news kinds carry tipo V, F, S and
        // K, and the last starts nothing, so screen() returns its toast.
        for (int i = 0; i < 9; i++)
            screens.add(screen(child(areas, i)));
        // Contactos úteis, Emergência, Documentos, Vídeos, Formação, Seleções, Conhecer o concelho, Pedidos de informação, Mais informações
        assertEquals(Arrays.asList("Lists", "Lists", "Document DOCUMENTS", "News V", "News F",
                "News S", "News K", "Processes", "Ainda não implementado-labels"), screens);
        // The last toast is the one screen() read for the ninth child. The one before it is the
        // sub-list warning, shown earlier in the loop.
        List<Toast> toasts = shadowOf((Application) context()).getShownToasts();
        assertEquals("Ainda não é possível criar sublista fora do nível base. Contacte o suporte por favor.", text(toasts.get(toasts.size() - 2)));
        // a row that showed a section's picture, bound again (recycled) to a section without one: no picture
        RecyclerView list = areas.findViewById(R.id.list);
        // Built with view type 0, given a drawable, then bound to position 1, taken as a section
        // without a picture. The adapter must clear what the earlier binding left.
        RecyclerView.ViewHolder recycled = list.getAdapter().createViewHolder(list, 0);
        Button button = recycled.itemView.findViewById(R.id.btnText);
        button.setCompoundDrawables(new android.graphics.drawable.ColorDrawable(), null, null, null);
        list.getAdapter().bindViewHolder(recycled, 1);
        assertNull(button.getCompoundDrawables()[0]);
    }

    // ---- J6 directory

    @Test
    public void directoryDialsMapsAndLinks() {
        // The first child of the Informações sub-menu opens ListsActivity.
        ListsActivity lists = open(ListsActivity.class, informacoes(0));
        ListView list = lists.findViewById(R.id.list);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount()); // the closed "Antigo mercado" is not listed
        View row = list.getAdapter().getView(0, null, list);
        // The GPS text shows the coordinates padded and spaced. The maps intent below uses the
        // same numbers with the trailing zeros dropped: 38.72230 becomes 38.7223.
        assertEquals(Arrays.asList("Junta de Freguesia do Centro", "Atendimento das 9h às 17h", "Rua Direita, 1", "https://jf-centro.exemplo.pt",
                "geral@jf-centro.exemplo.pt", "210000001", "210000002", "38.72230    -9.13930"), shown(row));
        ViewGroup phones = row.findViewById(R.id.listtelefones);
        // Phone entries dial, GPS opens a maps address, and link and e-mail open their own URIs.
        // tap() follows a URLSpan when the text has one, else it clicks.
        assertEquals(Arrays.asList("DIAL tel:210000001", "DIAL tel:210000002", "VIEW http://maps.google.com/maps?daddr=38.7223,-9.1393",
                "VIEW https://jf-centro.exemplo.pt", "VIEW mailto:geral@jf-centro.exemplo.pt"),
                Arrays.asList(tap(lists, phones.getChildAt(0)), tap(lists, phones.getChildAt(1)), tap(lists, row.findViewById(R.id.txtgps)),
                        tap(lists, row.findViewById(R.id.txtlink)), tap(lists, row.findViewById(R.id.txtmail))));
    }

    // ---- J7 documents and global statistics

    @Test
    public void documentGroupsListAndOpenTheirDocuments() {
        // Child 2 of the sub-menu opens the document groups.
        DocumentActivity docs = open(DocumentActivity.class, informacoes(2));
        await(() -> ((ListView) docs.findViewById(R.id.lvDocuments)).getAdapter() != null);
        RecyclerView groups = docs.findViewById(R.id.toolbarareas);
        // The group toolbar is a RecyclerView, so its rows are bound by hand through row().
        assertEquals(Arrays.asList("Regulamentos"), shown(row(groups, 0)));
        assertEquals(Arrays.asList("Editais"), shown(row(groups, 1)));
        // The default group shows sub-titles where the topic changes, each followed by its
        // documents, flattened in order by documents().
        assertEquals(Arrays.asList("Ambiente", "Regulamento de resíduos urbanos", "Mapa de ecopontos", "Urbanismo", "Regulamento de edificação"), documents(docs));

        // Tapping the second group's image switches the list to that group.
        row(groups, 1).findViewById(R.id.imageview).performClick();
        assertEquals(Arrays.asList("2025", "Edital n.º 1/2025", "Edital n.º 2/2025"), documents(docs));
        // The document's PDF is downloaded in the background to the image storage path; the tap is
        // only tried once the file exists.
        File pdf = new File(Utils.getImageStoragePath(), "doc1.pdf");
        await(pdf::exists);
        ListView list = docs.findViewById(R.id.lvDocuments);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txtdoc).performClick();
        Intent view = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through a FileProvider content URI under cache/images, not as a file
        // path.
        assertEquals("content://pt.pritedor.unicornmm.fileprovider/cache/images/doc1.pdf", view.getDataString());

        // Global statistics use InfoViewActivity, fed from DataList entry 1 with a title extra.
        Intent statistics = new Intent(context(), InfoViewActivity.class).putExtra("titulo", "Estatísticas Globais")
                .putExtra("servicedata", DataList.get(null).get(1));
        InfoViewActivity info = open(InfoViewActivity.class, statistics);
        await(() -> ((ListView) info.findViewById(R.id.lvDocuments)).getAdapter() != null);
        // Toolbar row 1 holds the statistics group checked here.
        assertEquals(Arrays.asList("Pedidos por freguesia"), shown(row(info.findViewById(R.id.toolbarareas), 1)));
        assertEquals(Arrays.asList("2025", "Pedidos por estado"), documents(info));
        assertTrue(shown(info.findViewById(R.id.layout)).contains("Estatísticas Globais"));
        // An empty descripts answer is fed straight into the activity's callback; with nothing to
        // show, the screen closes with a toast.
        info.CommCall("loaddescripts", true, "<data><descripts></descripts></data>"); // no statistics at all
        await(info::isFinishing);
        assertEquals("Informação brevemente disponível", toast());
    }

    // ---- J8 interests

    @Test
    public void chosenInterestsAreKeptAndSentToTheServer() throws Exception {
        // Interests need a configured user before the survey load.
        configuredUser("ana@exemplo.pt");
        // the surveys and their areas, loaded as the configuration loads them
        DataComm.getServerData(Globals.getDataHolder(), "customerquizes", "MM", "s");
        // Waits until first_time_setting_interests, read with a default of true, has been set
        // false.
        await(() -> !prefs().getBoolean("first_time_setting_interests", true));
        ChooseInterestsActivity choose = open(ChooseInterestsActivity.class, new Intent(context(), ChooseInterestsActivity.class));
        // With no choice saved yet, every area starts ticked.
        assertEquals("[Ambiente true, Cultura true, Desporto true, Mobilidade true]", ticks(choose).toString());
        ListView list = choose.findViewById(R.id.list);
        // Children 1 and 3 are the second and fourth areas in the order shown. getChildAt only
        // works here because ticks() laid the list out above.
        list.getChildAt(1).findViewById(R.id.chkSelect).performClick();
        list.getChildAt(3).findViewById(R.id.chkSelect).performClick();
        choose.findViewById(R.id.btnSave).performClick();
        await(choose::isFinishing);
        // Saving the choice finishes the screen with result code 10.
        assertEquals(10, shadowOf(choose).getResultCode());

        ChooseInterestsActivity again = open(ChooseInterestsActivity.class, new Intent(context(), ChooseInterestsActivity.class));
        // A new screen reads back the saved choice: only the two unticked areas are off.
        assertEquals("[Ambiente true, Cultura false, Desporto true, Mobilidade false]", ticks(again).toString());
        // the server filters by the areas it kept: the "Cultura" surveys (not urgent) are gone
        assertEquals("OK <data><urgent>2</urgent><longrun>0</longrun></data>",
                new DeskManConnector(server.getUrl()).LoadQuizInfo("MM", "").getOriginal());
    }

    // ---- J9 file explorer

    @Test
    public void fileExplorerBrowsesFolders() throws Exception {
        // One folder with one empty file on the external storage root. mkdirs and createNewFile
        // both return true only when they make something new, so leftovers would fail the test.
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Documentos").mkdirs() && new File(root, "Documentos/nota.txt").createNewFile());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).create().get();
        config.findViewById(R.id.btnShowExplorer).performClick(); // hidden in this flavour
        // performClick on the hidden button still starts the explorer.
        FileExplorerActivity explorer = open(FileExplorerActivity.class, shadowOf(config).getNextStartedActivity());
        // The explorer's list has no id; it is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) explorer.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(items(list).contains("Documentos/"));
        // The folder's position is found by its label, so the order of the root listing does not
        // matter.
        list.performItemClick(null, items(list).indexOf("Documentos/"), 0);
        // Inside a folder the listing starts with "..", the parent entry.
        assertEquals(Arrays.asList("..", "nota.txt"), items(list));
        list.performItemClick(null, 1, 0); // a file opens in a viewer
        Intent view = shadowOf(explorer).getNextStartedActivity();
        // A .txt file opens with MIME type text/plain.
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        // Position 0, "..", goes back to the root.
        list.performItemClick(null, 0, 0);
        assertTrue(items(list).contains("Documentos/"));
    }

    // ---- DataComm: the offline cache the screens rest on

    @Test
    public void dataCommAnswersFromItsCacheWhenOfflineOrRefused() {
        // call() waits for the callback and returns [ok, data]; online, customerinfo answers true
        // with the customer XML.
        List<Object> online = call(f -> DataComm.getServerData(f, "customerinfo", "MM", "n"));
        assertTrue(online.get(0) == Boolean.TRUE && ((String) online.get(1)).contains("<short>MM</short>"));

        NetworkInfo connected = network().getActiveNetworkInfo();
        // With no active network, customerinfo is answered from the cache filled by the call
        // above, so the lists are equal. configinfo was never fetched, so it fails with the
        // no-internet message.
        shadowOf(network()).setActiveNetworkInfo(null);
        assertEquals(online, call(f -> DataComm.getServerData(f, "customerinfo", "MM", "n")));
        assertEquals(Arrays.asList(false, "Sem Ligação à Internet"), call(f -> DataComm.getServerData(f, "configinfo", "MM", null)));

        shadowOf(network()).setActiveNetworkInfo(connected);
        // Back online, an unknown descript id gives the no-data answer.
        assertEquals(Arrays.asList(false, "Dados não recebidos"), call(f -> DataComm.getDescripts(f, "MM", "NENHUM")));
        // With the server unreachable, the cached customerinfo still comes back unchanged, while
        // configinfo, never cached, fails.
        UnicornApplication.setServer("http://127.0.0.1:1/unicorn/service");
        assertEquals(online, call(f -> DataComm.getServerData(f, "customerinfo", "MM", "n")));
        assertEquals(Arrays.asList(false, "Dados não recebidos"), call(f -> DataComm.getServerData(f, "configinfo", "MM", null)));
    }

    // ---- helpers

    private static Context context() {
        // The application context; shadows of it record started activities and granted permissions
        // across screens.
        return UnicornApplication.getAppContext();
    }

    private static ConnectivityManager network() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start, resume and visible. The await with a
        // condition that holds at once then gives queued work a turn.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        await(() -> true);
        return a;
    }

    /** ConfigActivity once configinfo has set its fields. */
    private static ConfigActivity openConfig(Intent intent) {
        ConfigActivity c = open(ConfigActivity.class, intent);
        // Field 1's label is NIF once configinfo has been applied.
        await(() -> "NIF".equals(((TextView) c.findViewById(R.id.lblField1)).getText().toString()));
        return c;
    }

    /** The screen the launcher opens once the configuration returned 99 (StartupActivity.startMain). */
    private static Intent afterConfiguration() {
        StartupActivity launcher = Robolectric.buildActivity(StartupActivity.class).setup().get();
        launcher.onClickConfig(null);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, 99, null);
        Intent first = shadowOf(launcher).getNextStartedActivity();
        // Drops any further intents the launcher started, so later reads start clean.
        shadowOf(launcher).clearNextStartedActivities();
        return first;
    }

    private static MainActivity home() {
        // A user whose first screen is MainActivity.
        configuredUser("municipe@exemplo.pt");
        MainActivity home = open(MainActivity.class, afterConfiguration());
        // Both adapters are set asynchronously.
        await(() -> ((ListView) home.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) home.findViewById(R.id.sidemenu_list)).getAdapter() != null);
        return home;
    }

    /**
     * Returns the intent the drawer entry started, or null when none did, which screen() reports
     * as the toast.
     */
    private static Intent drawer(Activity a, int position) {
        ((ListView) a.findViewById(R.id.sidemenu_list)).performItemClick(null, position, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    /** A child section of "Informações", as its sub-menu opens it. */
    private static Intent informacoes(int position) {
        // Builds a fresh home and sub-menu on every call, repeating the whole configuration
        // journey.
        AreasActivity areas = open(AreasActivity.class, drawer(home(), 8));
        await(() -> ((RecyclerView) areas.findViewById(R.id.list)).getAdapter() != null);
        return child(areas, position);
    }

    private static Intent child(AreasActivity areas, int position) {
        // The row is a detached, freshly bound view holder, not a row on screen; clicking its text
        // button starts the child.
        row(areas.findViewById(R.id.list), position).findViewById(R.id.btnText).performClick();
        return shadowOf(areas).getNextStartedActivity();
    }

    /** A row of a horizontal or vertical RecyclerView list, bound as the list binds it. */
    private static View row(RecyclerView list, int position) {
        // View type 0 for every position, so this suits only adapters with one row type.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, position);
        return row.itemView;
    }

    /** Screen an intent opens (class name less "Activity"), with its kind extra; the toast shown instead when none. */
    private static String screen(Intent i) {
        if (i == null)
            return toast();
        // descid wins over tipo when both are present. Example: an intent to NewsActivity with
        // tipo D gives "News D"; with no extra, just "News".
        String name = i.getComponent().getClassName(), kind = i.hasExtra("descid") ? i.getStringExtra("descid") : i.getStringExtra("tipo");
        return name.substring(name.lastIndexOf('.') + 1).replace("Activity", "") + (kind == null ? "" : " " + kind);
    }

    /** Taps a view, or the link the text shows: the action and data of the intent started. */
    private static String tap(Activity a, View v) {
        // v must be a TextView. Only the first URLSpan is followed; without a span the view itself
        // is clicked.
        CharSequence text = ((TextView) v).getText();
        if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0)
            ((Spanned) text).getSpans(0, text.length(), URLSpan.class)[0].onClick(v);
        else
            v.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // The action prefix is stripped: android.intent.action.DIAL becomes DIAL.
        return i.getAction().replace("android.intent.action.", "") + " " + i.getDataString();
    }

    /** The document list as shown: sub-titles where they change, then the documents. */
    private static List<String> documents(Activity a) {
        ListView list = a.findViewById(R.id.lvDocuments);
        List<String> out = new ArrayList<>();
        // getView with a null convertView builds a fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.addAll(shown(list.getAdapter().getView(i, null, list)));
        return out;
    }

    private static List<String> ticks(ChooseInterestsActivity a) {
        ListView list = a.findViewById(R.id.list);
        // A ListView has no children until laid out. Measuring and laying it out 1000 by 3000
        // creates rows for the items that fit that height.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.chkSelect);
            out.add(box.getText() + " " + box.isChecked());
        }
        return out;
    }

    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        return out;
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks, then lets queued work run before returning.
        dialog.getButton(button).performClick();
        await(() -> true);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Texts of the visible views, as the user sees them. */
    private static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE)
            return out;
        // Empty texts are skipped, and an invisible view hides its whole subtree.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** UnicornToast draws its text in its own view. */
    private static String text(Toast t) {
        ViewGroup view = (ViewGroup) t.getView();
        // The custom toast keeps its text in the last child of its view.
        return ((TextView) view.getChildAt(view.getChildCount() - 1)).getText().toString();
    }

    /** A DataComm call: [ok, data] of its answer. */
    private static List<Object> call(Consumer<ICommFeedback> request) {
        Object[] answer = new Object[2];
        // The data is stored before ok, because ok becoming non-null is the completion signal the
        // wait below checks.
        request.accept((tag, ok, data) -> {
            answer[1] = data;
            answer[0] = ok;
        });
        await(() -> answer[0] != null);
        return Arrays.asList(answer);
    }
}
