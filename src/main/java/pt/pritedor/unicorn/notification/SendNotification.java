/*
 * Posts local notifications about an uploaded request, one version for success and one for
 * failure. Both attach the same tap action, a back stack of MainActivity with DetailActivity for
 * the request on top, so leaving the detail screen returns to the main screen.
 */
package pt.pritedor.unicorn.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.activities.DetailActivity;
import pt.pritedor.unicorn.activities.MainActivity;

public class SendNotification {
    private static SendNotification _inst = null;
    /**
     * Creates the shared instance on first use; the class holds no other state.
     */
    public static SendNotification get() {
        if (_inst==null) {
            _inst = new SendNotification();
        }
        return _inst;
    }
    public void send(Context context, Long id, String title, String requestId, String type) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.unicorn);
        mBuilder.setContentTitle("Pedido " + title + " carregado");
        mBuilder.setContentText("Id do pedido: " + requestId + "\n" + "Tipo: " + type);
        // The notification is removed once tapped.
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(context, DetailActivity.class);
        resultIntent.putExtra("request", requestId);
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id, truncated to int, is both the request code and the notification id, so calls
        // with equal truncated ids replace each other; for example, 4294967297 becomes 1.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent, and FLAG_ONE_SHOT
        // lets it fire only once. NEW_TASK on the first intent allows starting from a non-activity
        // context.
        PendingIntent resultPendingIntent = PendingIntent.getActivities(context, id.intValue(), new Intent[]{mainIntent, resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id.intValue(), mBuilder.build());
    }
    /**
     * Uses the same tap action and id rules as send but a fixed error text, so a failure replaces
     * a success notification posted under the same id.
     */
    public void senderror(Context context, Long id, String title, String requestId, String type) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.unicorn);
        mBuilder.setContentTitle("Pedido " + title + " não carregado");
        mBuilder.setContentText("Ocorreu um erro no envio do pedido, por favor contacte os serviços");
        mBuilder.setAutoCancel(true);
        Intent resultIntent = new Intent(context, DetailActivity.class);
        resultIntent.putExtra("request", requestId);
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivities(context, id.intValue(), new Intent[]{mainIntent, resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id.intValue(), mBuilder.build());
    }
}
