/*
 * Shows one highlight item: its title, synopsis, area, author, HTML description and an image. The
 * item either arrives whole as the serialized "edition" extra or, when that is absent, is fetched
 * by the "editionid" extra through DataComm.getNew on a background thread. The reply reaches
 * CommCall, which parses it into a HighlightsEntry and posts resetScreen to the main thread.
 * resetScreen fills the views from the edition field, then hides the loading panel and reveals the
 * content view.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.w3c.dom.Document;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.HighlightsEntry;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class HighlightActivity extends Activity implements ICommFeedback {
    private HighlightsEntry edition;
    /**
     * Holds this activity so the anonymous background task can pass it to DataComm.getNew as the
     * reply callback.
     */
    private ICommFeedback feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_highlight);

        Utils.setPageImages(this);
        feedback = this;

        Bundle b = getIntent().getExtras();
        edition = (HighlightsEntry) b.getSerializable("edition");

        // With neither a usable "edition" nor a non-empty "editionid", no request is made and
        // resetScreen is never called.
        if (edition != null) {
            resetScreen();
        } else {
            final String editionid = (String) b.getSerializable("editionid");
            if (editionid != null && !"".equals(editionid)) {
                new AsyncTask<Void, Void, Void>(){

                    @Override
                    protected Void doInBackground(Void... params) {
                        DataComm.getNew(feedback, editionid);
                        return null;
                    }
                }.execute();
            }
        }
    }

    private void resetScreen() {
        // Title
        TextView txttitle = (TextView) findViewById(R.id.txtTitle);
        // Reads only the edition field, so edition must be set before this runs.
        txttitle.setText(edition.getTitle());

        //Sinopse Display
        if (!"".equals(edition.getSinopse())) {
            // Shown only when the synopsis is not the empty string; a null synopsis also reaches
            // here, since "".equals(null) is false.
            TextView txtSinopse = (TextView) findViewById(R.id.txtsinopse);
            txtSinopse.setText(edition.getSinopse());
            txtSinopse.setVisibility(View.VISIBLE);
        }

        TextView txtarea = (TextView) findViewById(R.id.txtarea);
        TextView txtauthor = (TextView) findViewById(R.id.txtauthor);
        ImageView mImage = (ImageView) findViewById(R.id.imgicon);
        WebView webview = (WebView) findViewById(R.id.webview);

        //Populate Views
        txtarea.setText(edition.getArea());
        txtauthor.setText(edition.getAuthor());

        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Zoom and wide-viewport overview mode let wide HTML content fit the screen at first and
        // still be zoomed.
        webview.getSettings().setJavaScriptEnabled(true);

        // Enable zooming
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // Scale the initial page to fit screen
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setBackgroundColor(ColorUtils.getColor("#00000000"));
        webview.setPadding(0, 0, 0, 0);

        // The description is loaded only when it is neither null nor empty, and the top divider
        // appears only with it; the bottom divider is always shown.
        if (edition.getDescription() != null && !edition.getDescription().equals("")) {
            webview.loadData(HtmlUtils.wrap(edition.getTitle(), edition.getDescription()),
                    "text/html; charset=utf-8", "utf-8");

            View dividerTop = findViewById(R.id.divider_top);
            dividerTop.setVisibility(View.VISIBLE);
        }

        View dividerBottom = findViewById(R.id.divider_bottom);
        dividerBottom.setVisibility(View.VISIBLE);


        // Prefers the second image when the list has more than one and it is non-null: a list of
        // three loads index 1, and a list of one loads index 0.
        ImageFile imf = null;
        if (edition.getImageFiles() != null) {

            if (edition.getImageFiles().size() > 1 && edition.getImageFiles().get(1)!=null) {
                imf = edition.getImageFiles().get(1);
                    imf.load(ImageUtils.getImageViewSetter(mImage));
            }else if(!edition.getImageFiles().isEmpty() && edition.getImageFiles().get(0)!=null){
                imf = edition.getImageFiles().get(0);
                    imf.load(ImageUtils.getImageViewSetter(mImage));
            }
        }
        // The content view is made visible only after every view above is filled.
        LoadingPanelUtil.hidePanel(this);
        View edition_content = findViewById(R.id.edition_content);
        if (edition_content.getVisibility() != View.VISIBLE) {
            edition_content.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    	Globals.setCurrentActivity(this);
    }

    @Override
    public void CommCall(String comando, final boolean isOK, final Object oMsg) {
        // Only "getnew" is handled. A failed call or unparseable XML closes the screen with an
        // error message.
        if (comando.equals("getnew")) {
            final Document d = isOK ? ProcessXml.getDocumentFromXmlString((String)oMsg) : null;
            if (d != null) {
                edition = new HighlightsEntry(ProcessXml.getNode(d, "/data/new"));
                // resetScreen touches views, so it is posted to the main looper whichever thread
                // calls CommCall.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                           @Override
                           public void run() {

                               resetScreen();
                           }
                       }
                );
            } else
                Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
        }
    }
}
