/*
 * Shows or hides the view with id loadingPanel in the given activity, and does nothing when the
 * current layout has no such view.
 */
package pt.pritedor.unicorn.utils;

import android.app.Activity;
import android.view.View;

import pt.pritedor.unicorn.R;

public class LoadingPanelUtil {
    public static void hidePanel(Activity activity) {
        View loadingPanel = activity.findViewById(R.id.loadingPanel);
        if(loadingPanel != null) {
            // Only a VISIBLE panel is hidden and only a GONE one is shown, so an INVISIBLE panel
            // is left alone by both methods.
            if(loadingPanel.getVisibility() == View.VISIBLE){
                loadingPanel.setVisibility(View.GONE);
            }
        }
    }

    public static void showPanel(Activity activity){
        View loadingPanel = activity.findViewById(R.id.loadingPanel);
        if(loadingPanel!= null) {
            if(loadingPanel.getVisibility() == View.GONE) {
                loadingPanel.setVisibility(View.VISIBLE);
            }
        }
    }
}
