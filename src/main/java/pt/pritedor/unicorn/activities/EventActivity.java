/*
 * Shows a single event: its title, synopsis, an icon image and an HTML description in a WebView.
 * The entry either arrives ready in the "edition" extra and is shown at once, or only its id
 * arrives in "editionid" and DataComm.getNew fetches it in the background. In the second case
 * CommCall turns the "getnew" XML reply into an EventsEntry and posts resetScreen to the main
 * thread. A failed request, or a reply that does not parse, closes the activity with a message.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
import pt.pritedor.unicorn.services.EventsEntry;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class EventActivity extends Activity implements ICommFeedback {

    /**
     * The event on display; it comes from the intent or is replaced by CommCall before resetScreen
     * reads it.
     */
    private EventsEntry edition;
    private ICommFeedback feedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_event);
        Utils.setPageImages(this);

        // Kept in a field so the AsyncTask below can pass the activity, because inside the
        // anonymous task this refers to the task itself.
        feedback = this;

        Bundle extras = getIntent().getExtras();
        edition = (EventsEntry) extras.getSerializable("edition");

        if (edition != null) {
            resetScreen();

        } else {

			final String editionId = (String) extras.getSerializable("editionid");

			// With neither an entry nor a non-empty id, nothing is loaded and the layout stays as
			// inflated.
			if (editionId != null && !"".equals(editionId)) {

				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						DataComm.getNew(feedback, editionId);
						return null;
					}
				}.execute();
			}
		}
    }

    /**
     * Fills the views from edition, so edition must already be set and the method must run on the
     * main thread.
     */
    private void resetScreen() {

        // ************************************************
        // Set title
        // ************************************************
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);

        txtTitle.setText(edition.getTitle());
        ColorUtils.setTitleColorWhiteBack(txtTitle);

        // ************************************************
        // Set synopsys
        // ************************************************

        if (!"".equals(edition.getSinopse())) {
            // This block is skipped only when the synopsis is the empty string, so the view stays
            // in its layout state then.
            TextView txtSinopse = (TextView) findViewById(R.id.txtsinopse);
            txtSinopse.setText(edition.getSinopse());
            txtSinopse.setVisibility(TextView.VISIBLE);
        }

        // ************************************************
        // Set icon
        // ************************************************
        ImageView imgIcon = (ImageView) findViewById(R.id.imgicon);
        WebView webview = (WebView) findViewById(R.id.webview);

        // Webview settings
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript, zoom controls and a wide viewport in overview mode let the wrapped
        // description fit the screen and be zoomed.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // Webview color
        webview.setBackgroundColor(ColorUtils.getColor("#00000000"));
        webview.setPadding(0, 0, 0, 0);

        // ************************************************
        // Set description
        // ************************************************

        if (edition.getDescription() != null && !edition.getDescription().equals("")) {
            // HtmlUtils.wrap builds the page from the title and the description, and the divider
            // above it is shown only when there is a description.
            String html = HtmlUtils.wrap(edition.getTitle(), edition.getDescription());

            webview.loadData(html, "text/html; charset=utf-8", "utf-8");
            findViewById(R.id.divider_top).setVisibility(View.VISIBLE);
        }

        // Set images
        if (edition.getImageFiles() != null) {

            // Image Icon
            if (edition.getImageFiles().size() > 1 && edition.getImageFiles().get(1) != null) {
                // Prefers the second image file as the icon and falls back to the first. For
                // example, a list with one image, or with two where the second is null, uses index
                // 0.
                edition.getImageFiles().get(1).load(ImageUtils.getImageViewSetter(imgIcon));
            } else {
                if (!edition.getImageFiles().isEmpty() && edition.getImageFiles().get(0) != null) {
                    edition.getImageFiles().get(0).load(ImageUtils.getImageViewSetter(imgIcon));
                }
            }
        }

        // Close loading panel
        LoadingPanelUtil.hidePanel(this);

        // Show edition content
        View editionContent = findViewById(R.id.edition_content);
        if (editionContent.getVisibility() != View.VISIBLE) {
            editionContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set current activity into Globals
        Globals.setCurrentActivity(this);
    }

    /**
     * An unsuccessful call closes the activity whatever its type. A successful one is handled only
     * for "getnew", whose /data/new node becomes the new edition before resetScreen is posted to
     * the main thread.
     */
    @Override
    public void CommCall(String type, boolean success, Object response) {

        if (success) {

            if (type.equals("getnew")) {
                Document doc = ProcessXml.getDocumentFromXmlString((String) response);

                if (doc != null) {

                    // Get edition
                    edition = new EventsEntry(ProcessXml.getNode(doc, "/data/new"));

                    // Run on UI Thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // Reset screen
                            resetScreen();
                        }
                    });
                } else
                    Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
            }

        } else
            Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
    }

}
