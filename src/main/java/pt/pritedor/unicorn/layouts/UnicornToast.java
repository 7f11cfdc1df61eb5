/*
 * A Toast whose view is built each time show runs: a horizontal layout with an optional icon
 * followed by the message text, styled from AppStructure configs. The "unicorn.toasticon" config
 * turns the icon on or off, and the icon shows when that config is absent or true. The "toasticon"
 * config supplies the image, either as a file loaded through ImageUtils or as a resource drawable.
 * The toast sits at the bottom, raised by a quarter of the screen height.
 */
package pt.pritedor.unicorn.layouts;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class UnicornToast extends Toast {

    private Context context;
    private String msg;
    private int duration;

    public static UnicornToast create(Context context, String msg, int duration) {
        // Same as the constructor. No view is built until show.
        return new UnicornToast(context, msg, duration);
    }

    public UnicornToast(Context context, String msg, int duration) {
        super(context);

        this.context = context;
        this.msg = msg;
        this.duration = duration;
    }

    @Override
    public void show() {
        // Create the layout to display in the toast
        LinearLayout layout = new LinearLayout(context);

        layout.setBackground(context.getResources().getDrawable(R.drawable.toastbackground));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);

        Config config = null;

        if (Globals.getStructure() != null)
            config = Globals.getStructure().getConfig("unicorn.toasticon");

        TextView tv = new TextView(context);
        // The left padding is 0 when the icon is shown and 30 when it is hidden.
        tv.setPadding(config == null || config.getBooleanValue() ? 0 : 30, 50, 50, 0);

        tv.setTextColor(Color.BLACK);
        tv.setTextSize(16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(msg);

        if (config == null || config.getBooleanValue()) {
            ImageView iv = new ImageView(context);
            iv.setPadding(20, 40, 20, 0);

            // Cleared so that the image lookup below cannot reuse the toggle config.
            config = null;

            if (Globals.getStructure() != null)
                config = Globals.getStructure().getConfig("toasticon");

            if (config != null && config.isFile())
                config.getFile().load(ImageUtils.getImageViewSetter(iv));

            if (config != null && config.isResource())
                iv.setImageDrawable(config.getDrawable(context));

            // The minimum size keeps room for the icon even when no image is set or it is still
            // loading.
            iv.setMinimumWidth(Utils.dpsToPixel(context, 40));
            iv.setMinimumHeight(Utils.dpsToPixel(context, 40));

            layout.addView(iv);
        }
        layout.addView(tv);

        this.setView(layout);
        this.setDuration(duration);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // For example, on a screen 1920px tall the toast sits 480px above the bottom edge.
        this.setGravity(Gravity.BOTTOM, 0, screenHeight / 4);

        super.show();
    }
}
