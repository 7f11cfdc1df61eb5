/*
 * Holds one incoming notification for ReceiveNotification: the message text, the JSON payload
 * whose keys select the action, whether the app was in the foreground when it arrived, and the
 * context later used to start screens. The context may be null here and set afterwards through
 * setActivity.
 */
package pt.pritedor.unicorn.notification;

import android.content.Context;

import org.json.JSONObject;

public class NotificationData {
    private Context activity;
    private String message;
    private JSONObject data;

    /**
     * Has a getter but no setter, so it keeps the value given to the constructor.
     */
    private boolean applicationIsActive;

    public NotificationData(String message, JSONObject data, boolean applicationIsActive, Context activity) {
        this.message = message;
        this.data = data;
        this.applicationIsActive = applicationIsActive;
        this.activity = activity;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isApplicationActive() { return applicationIsActive; }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Context getActivity() {
        return activity;
    }

    public void setActivity(Context activity) {
        this.activity = activity;
    }
}
