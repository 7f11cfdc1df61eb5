/*
 * Shows one landmark in full screen: its title, an optional synopsis, an image, an HTML body in a
 * WebView and a button that plays or stops its locucao audio. The LandmarkData and parent
 * ServiceData arrive as serializable intent extras and must be present before onCreate reads them.
 * The single MediaPlayer field is the state shared by playsound, its completion listener,
 * toggleMediaButton and onDestroy. It is non-null only while a created player exists, and every
 * path that ends playback releases the player and sets the field back to null.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.LandmarkData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class LandmarkDetailActivity extends Activity {

    private LandmarkData landmark;
    private ServiceData father;
    private MediaPlayer mplocucao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws; together with the
        // fullscreen flag, the page shows neither a title bar nor a status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.fragment_landmark_detail);

        Utils.setPageImages(this);

        Bundle b = getIntent().getExtras();
        // Both extras are required: getExtras returns null when the intent carries no extras, and
        // the next call would then throw.
        landmark = (LandmarkData) b.getSerializable("landmark");
        father = (ServiceData) b.getSerializable("servicedata");

        TextView txttitle = (TextView) findViewById(R.id.txtTitle);
        ColorUtils.setTitleColorWhiteBack(txttitle);
        txttitle.setText(landmark.getTitle());

        // The audio load is requested at creation because playsound refuses to play until isLoaded
        // reports true.
        if(landmark.getLocucao() != null)
        	landmark.getLocucao().load();

        // The synopsis view is only made visible for non-null, non-empty text; otherwise it keeps
        // the visibility set in the layout.
        if(landmark.getSinopse() != null && landmark.getSinopse().equals("") == false) {
        	TextView txtDesc = (TextView) findViewById(R.id.txtsinopse);
            txtDesc.setText(landmark.getSinopse());
            ColorUtils.setLabelColorWhiteBack(txtDesc);
            txtDesc.setVisibility(View.VISIBLE);
        }

        if (landmark.getImageFile() != null)
            landmark.getImageFile().load(ImageUtils.getImageViewSetter((ImageView) findViewById(R.id.imgicon)));

        // Some layouts may lack the button, hence the null check; the text label copies the
        // button's visibility so both hide together when there is no audio.
        final View btn = findViewById(R.id.btnLocucao);
        if(btn != null) {
            btn.setVisibility(landmark.getLocucao() != null ? View.VISIBLE : View.GONE);
            findViewById(R.id.txtLocucao).setVisibility(btn.getVisibility());
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playsound(landmark.getLocucao());
                }
            });
        }

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		// A zero-alpha colour lets whatever is behind the WebView show through.
		webview.setBackgroundColor(ColorUtils.getColor("#00000000"));
		webview.setPadding(0, 0, 0, 0);
		// HtmlUtils wraps the title and description into one page; UTF-8 is given both in the MIME
		// type and as the encoding so non-ASCII text renders correctly.
		webview.loadData(HtmlUtils.wrap(landmark.getTitle(), landmark.getDescription()), "text/html; charset=utf-8", "utf-8");
    }

    /**
     * Works as a toggle. If a player exists, it is stopped, released and cleared, and the method
     * returns without starting a new one. Otherwise a new player is built from the loaded file.
     * The first tap starts the audio and a second tap stops it.
     */
    public void playsound(ImageFile locucao) {
        if (mplocucao != null) {
            if (mplocucao.isPlaying())
                mplocucao.stop();
            mplocucao.release();
            mplocucao = null;
            toggleMediaButton();
            return;
        }

        if (locucao.isLoaded() == false) {
            UnicornToast.create(this, "Locução ainda não carregada, por favor, volte a tentar", Toast.LENGTH_LONG).show();
            return;
        }

        // MediaPlayer.create returns null when the file cannot be prepared, which the next check
        // reports with a toast.
        mplocucao = MediaPlayer.create(this, Uri.fromFile(locucao.getFile()));
        if (mplocucao == null) {
            UnicornToast.create(this, "Não foi possível reproduzir a locução", Toast.LENGTH_LONG).show();
            return;
        }
        mplocucao.start();
        // When the audio ends on its own, the listener frees and clears the player so the next tap
        // starts playback instead of trying to stop it.
        mplocucao.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mplocucao.release();
                mplocucao = null;
                toggleMediaButton();
            }
        });
        toggleMediaButton();
    }

    /**
     * Shows ic_sound_on when no player exists (tap to play) and ic_sound_off while one is active
     * (tap to stop).
     */
    private void toggleMediaButton() {
        ImageView b = (ImageView) findViewById(R.id.btnLocucao);
        if(mplocucao == null)
            b.setImageResource(R.drawable.ic_sound_on);
        else
            b.setImageResource(R.drawable.ic_sound_off);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity in Globals on every resume.
        Globals.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the native player if the activity is destroyed mid-playback, so the audio does
        // not outlive the screen.
        if(mplocucao != null) {
            if (mplocucao.isPlaying())
                mplocucao.stop();
            mplocucao.release();
            mplocucao = null;
        }
        super.onDestroy();
    }

}
