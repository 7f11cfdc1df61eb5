/*
 * Gates startup on another installed package: when it is present, the activity launches it and
 * finishes. Otherwise a non-cancelable dialog leads to a storage permission request, an export of
 * the default shared preferences as JSON into a Downloads subfolder, and then either a store
 * listing for that package or a launch of it. A second path, entered through the phone state
 * permission check, requests customer data, waits briefly for a splash image and runs a timed
 * slideshow of PubImage entries held in images. Network replies arrive through CommCall, which
 * fills images and sets the loaded flag that ends the wait. showLoadingApp reschedules itself
 * through handler until no unshown image remains, then starts the main screen, and tapping the
 * layout pauses on the current image and shows a popup with its link.
 */
package pt.pritedor.unicorn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.descripts.Descript;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.objects.PubImage;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.InterestUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class StartupActivity extends AppCompatActivity implements ICommFeedback {

    /**
     * Both alias this activity so anonymous listeners and runnables can reach it as a Context or
     * an Activity.
     */
    private final Context context           = this;
    private final Activity act              = this;

    private boolean configpressed   = false;


    private final int   interval = 5000; // 5 Second
    private Handler handler = new Handler();
    /**
     * Countdown for the splash wait in startApplication; starting at 10, it allows at most nine
     * one-second sleeps before giving up.
     */
    private int waiting = 10;
    /**
     * Set by CommCall once a customersplash reply is handled; it ends the splash wait loop early.
     */
    private boolean loaded = false;
    private Drawable backg = null;

    /**
     * Image now on screen in the slideshow; it stays null until showLoadingApp picks one.
     */
    private PubImage currentImage = null;
    /**
     * Slideshow queue, filled by addImage from the splash and descript replies; showLoadingApp
     * walks it in order.
     */
    List<PubImage> images = new ArrayList<>();
    /**
     * True while the user has paused on the current image by tapping; it stops showLoadingApp from
     * counting the image as shown and opens the info popup.
     */
    private boolean imagemTocada    = false;
    private PopupWindow popupInfo   = null;

    private boolean ciloaded        = false;
    private boolean cfginvalid      = false;

    /**
     * True once doStartup has requested customerinfo, so loadData does not request it a second
     * time.
     */
    private boolean dataloaded      = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why the title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the other package is present the user is sent straight to it; otherwise the notice
        // dialog starts the storage permission path.
        if (isNewAppInstalled())
            startNewApp();
        else {
            changeStoreDialog();
        }
    }

    /**
     * Scans every installed package for an exact name match and returns true only when one is
     * found.
     */
    private boolean isNewAppInstalled() {
        boolean found = false;
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo info : packages) {
            if (info.packageName.equals("com.niugis.comunidade.mm")) {
                found = true;
                break;
            }
        }
        return found;
    }
    private void installNewApp() {
        try {
            // Targets the store app directly; if no activity handles this intent, the catch opens
            // the same listing through the generic web URL instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.niugis.comunidade.mm"));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.niugis.comunidade.mm"));
            startActivity(intent);
        }
    }

    private void startNewApp() {
        PackageManager manager    = getPackageManager();
        try {
            // finish runs only after startActivity returns, so if the launch throws, the exception
            // is logged and this screen stays open.
            Intent i = manager.getLaunchIntentForPackage("com.niugis.comunidade.mm");
            startActivity(i);
            finish();
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Requests customer info only when a non-blank customer email is stored, and records that in
     * dataloaded. It then continues startup with the email as given, which may be null or blank.
     */
    private void doStartup() {

        String email = PreferencesUtil.getCustomer(this);
        if (email != null && email.trim().length() > 0) {
            dataloaded = true;
            DataComm.getServerData(this, "customerinfo", email, "n");
        }
        startApplication(email);
    }

    private void startApplication(String email) {

        // Directories are created before any splash or image work that may read or write files.
        Utils.createApplicationDirs(this);

        String emailaddr = email;
        // Splash and descript entries are requested only for a configured app; the current splash
        // file id is sent along with the splash request.
        if (Utils.appConfigured()) {
            DataComm.getCustomerSplash(this, emailaddr, "" + new ImageFile(Globals.getAppImageFile("splash")).getId());
            DataComm.getDescripts(this, emailaddr, "PUBENTRY");

            // Wait up to a few seconds for the splash to arrive
            do {
                // Pre-decrement: with waiting at 10, the loop sleeps at most nine times, about
                // nine seconds, unless loaded becomes true first. waiting is never reset, so a
                // later call gets no further wait.
                if (--waiting <= 0)
                    break;
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {}
            } while (!loaded);
        }

        DataComm.getCustomerAreas(this, emailaddr);

        final LinearLayout ll = findViewById(R.id.startuplayout);

        // Tapping the background toggles pause on the current image and opens or closes the info
        // popup.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pausing resets the image's shown count and resuming increments it.
                // showLoadingApp picks only images whose count is zero, so these calls decide
                // whether the image comes around again.
                imagemTocada = !imagemTocada;

                if (imagemTocada && currentImage != null)
                    currentImage.resetShown();

                if (currentImage != null && !imagemTocada)
                    currentImage.incShown();

                // Resuming closes any open popup.
                if( popupInfo   != null && !imagemTocada) {
                    popupInfo.dismiss();
                    popupInfo = null;
                }

                // With no current image, a tap only closes a leftover popup and nothing else
                // happens.
                if( currentImage ==  null && popupInfo != null ) {
                    // Case of no image
                    popupInfo.dismiss();
                    popupInfo = null;
                    return;
                }

                if( currentImage == null )
                    return;

                // A popup is built only when pausing with none open, so repeated taps never stack
                // popups.
                if( popupInfo == null && imagemTocada ) {
                    // Create PopUp

                    LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View customView = layoutInflater.inflate(R.layout.startup_popup, null);

                    // create the popup window
                    int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    popupInfo = new PopupWindow(customView, width, height);

                    // Set an elevation value for popup window
                    // Call requires API level 21
                    if(Build.VERSION.SDK_INT>=21){
                        popupInfo.setElevation(5.0f);
                    }

                    TextView link    = customView.findViewById(R.id.link);
                    // A null or blank link hides the link row; otherwise it becomes a clickable
                    // HTML anchor.
                    if( currentImage.getLink() == null || currentImage.getLink().trim().length() <= 0 ) {
                        link.setVisibility(View.GONE);

                    } else {

                        link.setVisibility(View.VISIBLE);
                        link.setClickable(true);
                        link.setMovementMethod(LinkMovementMethod.getInstance());
                        link.setText(Html.fromHtml("<a href='" + currentImage.getLink() + "'>Clique para mais detalhes</a>"));
                    }

                    TextView texto   = customView.findViewById(R.id.texto);

                    texto.setClickable(true);
                    texto.setMovementMethod(LinkMovementMethod.getInstance());

                    // Tapping the popup text acts like tapping the background: it toggles pause,
                    // adjusts the shown count and always closes the popup.
                    texto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imagemTocada = !imagemTocada;

                            if (imagemTocada && currentImage != null)
                                currentImage.resetShown();

                            if (currentImage != null && !imagemTocada)
                                currentImage.incShown();

                            popupInfo.dismiss();
                            popupInfo = null;
                        }
                    });

                    // display the popup window
                    popupInfo.showAtLocation(ll, Gravity.BOTTOM, 0, 0);
                }
            }
        });

        // First run opens configuration with request code 1, and onActivityResult finishes this
        // screen when that request is cancelled.
        if ( !Utils.appConfigured() ) {

            // Not configured yet: open the configuration screen
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivityForResult(intent,1);

        } else {

            // Starts the slideshow first, then fires the customer data requests.
            showLoadingApp();
            loadData();
        }
    }

    private void showLoadingApp() {

        // configpressed is set by onClickConfig; a timer tick that lands after configuration was
        // opened ends this screen instead of showing the next image.
        if( configpressed ) {
            finish();
            return;
        }

        PubImage image  = null;
        // Picks the first queued image that has finished loading and has a shown count of zero;
        // splash entries are inserted at index 0, so they come first.
        for( PubImage img : images ) {
            if( img.getShown() == 0 && img.isLoaded() ) {
                image = img;
                break;
            }
        }

        if( image != null ) {

            LinearLayout ll = findViewById(R.id.startuplayout);
            currentImage = image;
            if( ll != null ) {
                // A drawable logo is set directly as the background; otherwise the image file is
                // loaded into the layout background through the setter ImageUtils supplies.
                if( image.getLogo() == null ) {
                    if( image.getImage() != null)
                        image.getImage().load(ImageUtils.getViewGroupBackgroudSetter(ll));
                } else
                    ll.setBackground(image.getLogo());
            }

            // Schedules the next pass after the image's own duration, e.g. 5 seconds for the
            // splash gives a 5000 ms delay. While paused the count is not raised, so the same
            // image stays eligible.
            handler.postDelayed(runnable, image.getSeconds()*1000);
            if(!imagemTocada)
                image.incShown();

        } else {
            // Queue exhausted: hide the loading panel and go to the main screen.
            LoadingPanelUtil.hidePanel(act);
            startMain(1);
        }
    }

    /**
     * Posted on handler, which was created on the thread that built this activity, so each slide
     * change runs there.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            showLoadingApp();
        }
    };

    /**
     * Synchronized on this activity, so concurrent addImage calls update the list one at a time. A
     * non-null drawable builds a drawable-backed entry and ignores pub and text; otherwise the
     * entry wraps the image file and caption. inspos puts the entry first, which the splash
     * replies use.
     */
    private synchronized void addImage( Drawable resource, ImageFile pub, int seconds, String text, boolean inspos ) {

        PubImage pubImage = null;
        if( resource != null )
            pubImage = new PubImage(resource, seconds );
        else
            pubImage = new PubImage( pub, seconds, text);

        if( inspos )
            images.add(0, pubImage);
        else
            images.add(pubImage);
    }

    /**
     * Does nothing when the app is not configured. Otherwise it opens the main activity with the
     * stored key_email value, runs any pending global notification and finishes this screen.
     */
    private void startMain(int value) {

        if( !Utils.appConfigured() )
            return;

        SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(this);
        String email                = prefs.getString("key_email","");
        String hashstr              = "";

        Utils.startMainActivity( this, email, hashstr );
        Globals.setAppStarted(true);
        if( Globals.getNotitfication() != null )
            Globals.getNotitfication().executeNotification(this);
        finish();
    }

    /**
     * Non-cancelable notice whose only button continues to the storage permission check; the
     * button colour is set after show, since the dialog's buttons exist only once it is shown.
     */
    private void changeStoreDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_store_title);
        builder.setMessage(R.string.change_store_msg);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                verifyStorageStatePermissions();
            }
        });
        final AlertDialog alert = builder.create();

        alert.show();

        final Button aButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        aButton.setTextColor(Color.GRAY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the flag set by onClickConfig once this screen is visible again, so later
        // slideshow ticks continue normally.
        configpressed = false;
    }

    /**
     * Copies every default shared preference into a JSON object keyed by preference name, then
     * writes it to prefs_data.txt in a comunidade_global folder under public Downloads, replacing
     * any earlier file.
     */
    private void prepData() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        JSONObject jsonObj = new JSONObject();

        Map<String, ?> allEntries = prefs.getAll();
        for(String key : allEntries.keySet()) {

            try {

                // Values are stored through toString, so numbers, booleans and string sets all
                // become JSON strings.
                jsonObj.put(key, allEntries.get(key).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String dirPath = sdCard.getAbsolutePath() + "/comunidade_global/";
            File dir = new File(dirPath);
            // mkdirs also returns false when the folder already exists, so this log line can
            // appear on a repeat run without any failure.
            if (!dir.mkdirs()) {
                Log.wtf("OH NO", "Directory not created");
            }
            File fileWithinMyDir = new File(dirPath + "prefs_data.txt");
            if (fileWithinMyDir.exists()) {
                if (!fileWithinMyDir.delete()) {
                    Log.wtf("OH NO", "NOT DELETED");
                }
            }
            fileWithinMyDir.createNewFile();
            String data = jsonObj.toString();

            // try-with-resources closes the stream even when the write fails; IO errors are only
            // logged and startup carries on.
            try (FileOutputStream out = new FileOutputStream(fileWithinMyDir)) {

                out.write(data.getBytes());
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the app as not loaded and asks for customerinfo unless doStartup already did. It
     * always asks for customerquizes, with the global data holder as the reply target rather than
     * this activity.
     */
    public void loadData() {

        String email = PreferencesUtil.getCustomer(this);
        Globals.setAppLoaded(false);
        if (!dataloaded)
            DataComm.getServerData(this, "customerinfo", email, "n");
        DataComm.getServerData(Globals.getDataHolder(), "customerquizes", email, "n");
    }

    /**
     * Opens configuration with request code 0 and sets configpressed, so a pending slideshow tick
     * closes this screen.
     */
    public void onClickConfig(View view) {

        configpressed = true;
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivityForResult(intent,0);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result code 99 from configuration goes to the main screen whatever the request code.
        if( resultCode == 99)
            startMain(2);

        // Only a cancelled first-run request (code 1) finishes here; cancelling a request 0 leaves
        // this screen open.
        if( resultCode == Activity.RESULT_CANCELED && requestCode == 1 ) {

            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void CommCall(String tag, boolean result, Object data) {

        // customerinfo replies set ciloaded even on failure. A successful reply is either the
        // revocation marker, which clears the stored application, or XML that is saved and scanned
        // for images.
        if( "customerinfo".equals(tag) ) {
            String stringData = (String) data;

            if ( result ) {
                if ( "NO ERRNOCONFIG".equals(stringData) ) {
                    // Revoked
                    cfginvalid = true;
                    Globals.clearApplication();

                } else {

                    Globals.saveApplication(stringData);
                    ImageUtils.getAllImagesFromXML(ProcessXml.getDocumentFromXmlString(stringData));
                }
            }
            ciloaded = true;
        }

        if( result ) {

            if ("saveprefs".equals(tag)) {

                Log.w("UNI", "Interests Saved");
            }

            // Builds an InterestEntry from each area node under /data/areas; a parse error stops
            // the loop, but the entries built so far are still passed on.
            if ("loadareas".equals(tag)) {

                Document document = ProcessXml.getDocumentFromXmlString((String) data);
                if (document != null) {

                    Node areasnode = ProcessXml.getNode(document, "/data/areas");
                    NodeList nodelist = ProcessXml.getNodeList(areasnode, "area");

                    List<InterestEntry> areas = new ArrayList<>();

                    try {
                        for (int ii = 0; ii < nodelist.getLength(); ii++) {
                            Node node = nodelist.item(ii);
                            InterestEntry area = new InterestEntry(node);
                            areas.add(area);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    InterestUtils.setupEntrySet(areas, this);
                }
            }

            // An empty data/file/data falls back to the configured splash: with no structure entry
            // it uses the stored splash file, otherwise a file or a resource as the config says.
            // Every branch inserts at the front with 5 seconds.
            if ("customersplash".equals(tag)) {
                // Splash de Entrada, substitui do binario
                String image = ProcessXml.get(ProcessXml.getDocumentFromXmlString(data.toString()), "data/file/data");
                if( image == null || image.trim().length() <= 0 ) {

                    Config splash = null;
                    if( Globals.getStructure() != null )
                        splash     = Globals.getStructure().getConfig("splash");

                    if( splash == null ) {
                        if( Globals.getAppImageFile("splash") != null )
                            addImage(null, new ImageFile(Globals.getAppImageFile("splash")), 5, null, true);

                    } else {
                        if( splash.isFile() )
                            addImage(null, splash.getFile(), 5, null, true);

                        if( splash.isResource() ) {
                            Drawable sp = Utils.getDrawable(this, splash.getValue());

                            if( sp != null )
                                addImage(sp, null, 5, null, true);
                        }
                    }
                    backg = null;
                } else {
                    backg = Utils.getDrawable(this, Utils.getImage(image), 0, 0, 0);

                    addImage(backg, null, 5, null, true);
                }
                // Set after any successful splash reply, even if no image was added, which ends
                // the wait loop in startApplication.
                loaded = true;
            }
        }

        // Descripts with a non-null int1 become slideshow entries appended after the splash, shown
        // for int1 seconds with charField1 as caption; e.g. an int1 of 8 gives an 8000 ms slide.
        if (result && tag.equals("loaddescripts")) {

            Document document = ProcessXml.getDocumentFromXmlString((String) data);
            if (document != null)
            {
                Node descriptsnode = ProcessXml.getNode(document, "/data/descripts");
                NodeList nodelist   = ProcessXml.getNodeList(descriptsnode, "descript");

                List<Descript> descripts = new ArrayList<>();

                try {
                    for(int ii = 0; ii < nodelist.getLength(); ii++){
                        Node node = nodelist.item(ii);
                        Descript descript = new Descript(node);

                        descripts.add(descript);
                    }
                } catch (Exception ex) { ex.printStackTrace(); }

                for( Descript desc : descripts ) {
                    if( desc.getInt1() != null )
                        addImage(null, desc.getImage1(), desc.getInt1(), desc.getCharField1(), false);
                }
            }
        }
    }

    /**
     * When READ_PHONE_STATE is granted, the device id is stored and startup runs at once;
     * otherwise the result comes back through onRequestPermissionsResult with REQUEST_STATE.
     */
    public void verifyPhoneStatePermissions(Activity act) {
        // Check if we have phone state permission
        int permission = ActivityCompat.checkSelfPermission(act, Manifest.permission.READ_PHONE_STATE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user

            ActivityCompat.requestPermissions(
                    act,
                    PERMISSIONS_STATE,
                    REQUEST_STATE
            );

        } else {

            Globals.setImei(Globals.getDeviceIMEI(act));
            doStartup();
        }
    }

    /**
     * Needs both read and write storage. With both granted it exports preferences and then opens
     * the store or launches the other package; otherwise it asks and continues in
     * onRequestPermissionsResult.
     */
    public void verifyStorageStatePermissions() {
        // Check if we have read and write permission

        int permissionRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionRead != PackageManager.PERMISSION_GRANTED || permissionWrite != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user

            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE_STATE,
                    REQUEST_STORAGE_STATE
            );

        } else {
            prepData();
            if(!isNewAppInstalled())
                installNewApp();
            else
                startNewApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // Only the first grant result is checked before exporting; the store or launch step
            // runs whether or not permission was given.
            case REQUEST_STORAGE_STATE: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prepData();
                }

                if(!isNewAppInstalled())
                    installNewApp();
                else
                    startNewApp();

                break;
            }

            case REQUEST_STATE: {

                // On denial a dialog is shown on the UI thread; its only button finishes the
                // activity and exits the process, and touching outside does not dismiss it.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    Thread td= new Thread( new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                builder = new AlertDialog.Builder(context);
                            } else {
                                builder = new AlertDialog.Builder(context);
                            }
                            builder.setTitle("Sem Permissão")
                                    .setMessage("A aplicação precisa da permissão para poder registar o dispositivo e autorizá-lo. Por favor, volte a tentar.")
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            act.finish();
                                            System.exit(0);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                    });
                    // runOnUiThread calls the Thread's run method on the UI thread; the thread
                    // itself is not started.
                    runOnUiThread(td);
                } else {
                    Globals.setImei(Globals.getDeviceIMEI(this));
                    doStartup();
                }

                break;
            }
        }
    }

    /**
     * Request codes that route permission results to the matching case; they must stay distinct
     * from each other.
     */
    private final int REQUEST_STATE = 1;
    private String[] PERMISSIONS_STATE = {Manifest.permission.READ_PHONE_STATE};

    private final int REQUEST_STORAGE_STATE = 2;
    private String[] PERMISSIONS_STORAGE_STATE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
