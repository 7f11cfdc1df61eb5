/*
 * Shows one landmark's details in a panel that stays hidden until setData fills it, and plays its
 * narration on demand. onCreateView must run first, because setData and the button listener look
 * up children of the inflated view; hideData and stopsound check for a null view instead. The
 * MediaPlayer in mplocucao is the only playback state. stopsound releases it and resets the button
 * icon, and setData, hideData, playback completion and onDestroy all go through it, so a newly
 * shown landmark never keeps the previous one's sound.
 */
package pt.pritedor.unicorn.fragments;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.LandmarkData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;

/**
 * The summary panel of the landmark picked on the map: title, sinopse, image, narration and description.
 */
public class LandmarksDetailFragment extends Fragment {

    /**
     * Inflated layout, null until onCreateView runs; hideData and stopsound check for that.
     */
    private View view;
    /**
     * Landmark last passed to setData. playsound reads its narration, so the button relies on
     * setData having run and on being visible only when a narration exists.
     */
    private LandmarkData landmark;
    /**
     * Non-null only from a successful start until stopsound releases it; while it is set, the
     * button acts as a stop button.
     */
    private MediaPlayer mplocucao;

    public LandmarksDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to
        // container.
        view = inflater.inflate(R.layout.fragment_landmark_detail, container, false);
        // Hidden until setData has a landmark to show.
        view.setVisibility(View.GONE);
        view.findViewById(R.id.btnLocucao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playsound();
            }
        });
        ((WebView) view.findViewById(R.id.webview)).setBackgroundColor(ColorUtils.getColor("#00000000"));
        return view;
    }

    public void setData(LandmarkData landmark) {
        // Releases the previous landmark's player and resets the icon before switching.
        stopsound();
        this.landmark = landmark;

        TextView txttitle = (TextView) view.findViewById(R.id.txtTitle);
        ColorUtils.setTitleColorWhiteBack(txttitle);
        txttitle.setText(landmark.getTitle());

        TextView txtDesc = (TextView) view.findViewById(R.id.txtsinopse);
        // A null sinopse and an empty one both count as absent: the view is cleared and hidden.
        boolean sinopse = landmark.getSinopse() != null && !landmark.getSinopse().equals("");
        txtDesc.setText(sinopse ? landmark.getSinopse() : "");
        ColorUtils.setLabelColorWhiteBack(txtDesc);
        txtDesc.setVisibility(sinopse ? View.VISIBLE : View.GONE);

        ImageView img = (ImageView) view.findViewById(R.id.imgicon);
        // Cleared first, so a landmark without an image, or one whose image is still loading,
        // never shows the previous picture.
        img.setImageDrawable(null);
        if (landmark.getImageFile() != null)
            landmark.getImageFile().load(ImageUtils.getImageViewSetter(img));

        // Starts fetching the narration early so it may be ready by the time the button is
        // pressed; playsound checks isLoaded.
        if (landmark.getLocucao() != null)
            landmark.getLocucao().load();
        // The button and its label appear only when there is a narration, which keeps playsound
        // from reading a null one.
        view.findViewById(R.id.btnLocucao).setVisibility(landmark.getLocucao() != null ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.txtLocucao).setVisibility(landmark.getLocucao() != null ? View.VISIBLE : View.GONE);

        ((WebView) view.findViewById(R.id.webview)).loadData(HtmlUtils.wrap(landmark.getTitle(), landmark.getDescription()), "text/html; charset=utf-8", "utf-8");
        // Shown only after every field has been filled.
        view.setVisibility(View.VISIBLE);
    }

    public void hideData() {
        stopsound();
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Works as a toggle: with a player alive a click stops it, otherwise a new player is created
     * from the downloaded file.
     */
    private void playsound() {
        if (mplocucao != null) {
            stopsound();
            return;
        }
        // The narration may still be downloading, so the user gets a retry message instead of a
        // player built from a missing file.
        if (!landmark.getLocucao().isLoaded()) {
            UnicornToast.create(getActivity(), "Locução ainda não carregada, por favor, volte a tentar", Toast.LENGTH_LONG).show();
            return;
        }
        // MediaPlayer.create returns null when the source can't be prepared, handled below.
        mplocucao = MediaPlayer.create(getActivity(), Uri.fromFile(landmark.getLocucao().getFile()));
        if (mplocucao == null) {
            UnicornToast.create(getActivity(), "Não foi possível reproduzir a locução", Toast.LENGTH_LONG).show();
            return;
        }
        // When playback ends on its own, the player is released and the icon reset, so the next
        // click starts again instead of stopping.
        mplocucao.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                stopsound();
            }
        });
        mplocucao.start();
        ((ImageView) view.findViewById(R.id.btnLocucao)).setImageResource(R.drawable.ic_sound_off);
    }

    private void stopsound() {
        if (mplocucao != null) {
            // stop is only valid while playing; release runs either way, and the null marks that
            // no playback is active.
            if (mplocucao.isPlaying())
                mplocucao.stop();
            mplocucao.release();
            mplocucao = null;
        }
        // The icon is reset even with no player, for example after create failed.
        if (view != null)
            ((ImageView) view.findViewById(R.id.btnLocucao)).setImageResource(R.drawable.ic_sound_on);
    }

    @Override
    public void onDestroy() {
        stopsound();
        super.onDestroy();
    }
}
