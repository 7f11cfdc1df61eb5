/*
 * Shows a single news entry with its title, synopsis, HTML description, icon, a GPS shortcut and
 * an optional share button. The entry arrives either serialized in the "edition" extra, or as an
 * "editionid" that is fetched in the background through DataComm.getNew. That fetch reports back
 * through CommCall with type "getnew". CommCall parses the XML node /data/new into a NewsEntry and
 * posts resetScreen to the main thread. resetScreen and the click handlers all read the shared
 * edition field, so they need it set first.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.NewsEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.DocumentUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class NewActivity extends Activity implements ICommFeedback {

    private NewsEntry edition;
    /**
     * Holds this activity so the anonymous AsyncTask can hand it to DataComm as the callback.
     */
    private ICommFeedback feedback;
    private ServiceData father;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_new);

        Utils.setPageImages(this);
        feedback = this;
        Bundle b = getIntent().getExtras();
        // The extras bundle must be present, because it is read without a null check.
        edition = (NewsEntry) b.getSerializable("edition");
        father = (ServiceData) b.getSerializable("servicedata");

        // With an entry in hand the screen renders at once. Otherwise it waits for CommCall, and a
        // missing or empty id leaves the layout unfilled.
        if(edition != null){
           resetScreen();
        }else {
            final String editionId = (String) b.getSerializable("editionid");
            if(editionId != null && !"".equals(editionId)){
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        DataComm.getNew(feedback, editionId);
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Touches views, so it must run on the main thread, and edition must be non-null.
     */
    private void resetScreen(){

        TextView t = findViewById(R.id.txtTitle);
        t.setText(edition.getTitle());
        ColorUtils.setTitleColorWhiteBack(t);

        if (!"".equals(edition.getSinopse())) {
            TextView l = findViewById(R.id.txtsinopse);
            l.setText(edition.getSinopse());
            ColorUtils.setLabelColorWhiteBack(l);
            l.setVisibility(View.VISIBLE);
        }

        ImageView i = findViewById(R.id.imgicon);
        WebView w = findViewById(R.id.webview);
        w.getSettings().setDefaultTextEncodingName("utf-8");
        w.setBackgroundColor(Color.TRANSPARENT);
        w.getSettings().setJavaScriptEnabled(true);
        w.getSettings().setSupportZoom(true);
        w.getSettings().setBuiltInZoomControls(true);
        w.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        w.getSettings().setLoadWithOverviewMode(true);
        w.getSettings().setUseWideViewPort(true);
        w.setBackgroundColor(ColorUtils.getColor("#00000000"));
        w.setPadding(0, 0 ,0, 0);
        // The description is wrapped with the title by HtmlUtils.wrap and loaded as UTF-8 HTML.
        // The top divider appears only with a description, while the bottom one is always shown.
        if (edition.getDescription() != null && !edition.getDescription().equals("")) {
            w.loadData(HtmlUtils.wrap(edition.getTitle(), edition.getDescription()), "text/html; charset=utf-8", "utf-8");
            findViewById(R.id.divider_top).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.divider_bottom).setVisibility(View.VISIBLE);

        // The second image is preferred. For a list of size 1 the first image is used instead.
        if (edition.getImageFiles() != null) {
            if (edition.getImageFiles().size() > 1 &&  edition.getImageFiles().get(1) != null) {
                edition.getImageFiles().get(1).load(ImageUtils.getImageViewSetter(i));
            } else if (edition.getImageFiles().get(0) != null) {
                edition.getImageFiles().get(0).load(ImageUtils.getImageViewSetter(i));
            }
        }

        setupToolbar();

        LoadingPanelUtil.hidePanel(this);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Check if sharing is allowed
        Config sharingShow = Globals.getStructure() != null ? Globals.getStructure().getConfig("comunica.sharing") : null;
        String shareValue = (sharingShow != null && sharingShow.getValue() != null) ? sharingShow.getValue() : "n";
        shareValue = shareValue.toLowerCase();
        boolean shareEnabled = shareValue.equals("s") || shareValue.equals("sim") || shareValue.equals("yes") || shareValue.equals("y") || shareValue.equals("mostrar");

        if(navigation != null) {
            navigation.setVisibility(shareEnabled ? View.VISIBLE : View.GONE);
            // Navigation actions
            navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_share:
                            // The shared text is a server link built from the entry id, sent
                            // through a chooser titled "Partilhar".
                            String sharingUrl = UnicornApplication.getServerAddress() + "/display?id=" + edition.getId();
                            Intent waIntent = new Intent(Intent.ACTION_SEND);
                            waIntent.setType("text/plain");
                            waIntent.putExtra(Intent.EXTRA_TEXT, sharingUrl);
                            startActivity(Intent.createChooser(waIntent, "Partilhar"));
                            return true;
                    }
                    return false;
                }
            });
        }

        View row = findViewById(R.id.secondRow);
        if (row.getVisibility()!= View.VISIBLE)
            row.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the GPS icon only for entries flagged GPS, and always hides newToolbar.
     */
    private void setupToolbar() {
        if (edition.isGps()) {
        }
        ImageView image = findViewById(R.id.imgGps);
        if(image != null) {
            image.setVisibility(edition.isGps() ? View.VISIBLE : View.GONE);
        }
        RelativeLayout relativeLayout = findViewById(R.id.newToolbar);
        if(relativeLayout !=  null) {
            relativeLayout.setVisibility(View.GONE);
        }
    }

    public void goToGps(View view) {
        // Opens turn-by-turn navigation to the entry's latitude,longitude, pinned to the Google
        // Maps package.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + edition.getLatitude() + "," + edition.getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Picks the same file as the icon, second before first, and opens it with DocumentUtils.
     */
    public void previewImage(View view) {
        ImageFile file = null;
        if (edition.getImageFiles() != null) {
            if (edition.getImageFiles().size() > 1 && edition.getImageFiles().get(1) != null) {
                file = edition.getImageFiles().get(1);
            } else if (edition.getImageFiles().get(0) != null) {
                file = edition.getImageFiles().get(0);
            }
        }
        if (file != null) {
            try {
                DocumentUtils.openFile(this, file.getFile());
            } catch (IOException e) {
                // An IOException is only printed, and the user sees nothing.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.setCurrentActivity(this);
    }

    @Override
    public void CommCall(String type, boolean success, Object data) {
        if (type.equals("getnew")) {
            Document doc = success ? ProcessXml.getDocumentFromXmlString((String) data) : null;

            if(doc == null) {
                Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
                return;
            }

            Node node = ProcessXml.getNode(doc, "/data/new");
            // Replaced before posting so that resetScreen renders the fetched entry. The UI work
            // is posted because this callback can arrive off the main thread.
            edition = new NewsEntry(node);

            // Execute on main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resetScreen();
                }
            });
        }

        return;
    }
}
