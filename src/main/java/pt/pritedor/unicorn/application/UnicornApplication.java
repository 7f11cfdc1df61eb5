/*
 * Application subclass that, at process start, stores the application context, starts Crashlytics,
 * OneSignal push handling, Stetho and the DBHelper, and installs a last-chance uncaught exception
 * handler. Its static fields hold process-wide state shared between activities: the server URL,
 * the main activity, a bitmap and photo path passed between screens, landmark data, a dirty flag
 * and an id counter. Accessors that use the context or preferences rely on onCreate having run
 * first.
 */
package pt.pritedor.unicorn.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import org.json.JSONObject;

import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.StartupActivity;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.ServerList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.notification.ReceiveNotification;
import pt.pritedor.unicorn.services.LandmarkData;

public class UnicornApplication extends Application {
    /**
     * Set in onCreate; getServer, getAppContext and the crash toast all depend on it being
     * assigned.
     */
    private static Context context;
    private static int seqid;

    private static Bitmap saveBitmap;
    private static String savePhotoPath;
    /**
     * server caches the resolved service URL, filled lazily by getServer or overwritten by
     * setServer; serverName is kept separately.
     */
    private static String server , serverName;
    private static MainActivity main;

    public static String getServerName() { return serverName;}
    public static void setServerName(String sn) {
        serverName = sn;
    }

    // Save Bitmap between Activities
    public static void save(Bitmap bitmap, String photoPath) { saveBitmap = bitmap; savePhotoPath = photoPath;}
    public static Bitmap getBitmap() {return saveBitmap;}
    public static String getSavePhotoPath() {return savePhotoPath;}

    private static boolean dirty;
    public static boolean isDirty() { return dirty;}
    public static void setDirty(boolean dr) { dirty = dr; }


    private static List<LandmarkData> landmarkData;
    public static List<LandmarkData> getLandmarkData() {return landmarkData;}
    public static void setLandmarkData(List<LandmarkData> lmd) { landmarkData = lmd; }
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Fabric.with(this, new Crashlytics());

        try {
            // Push setup errors are caught and logged so a OneSignal failure still lets Stetho,
            // the database and the crash handler start.
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(new UnicornOpenedHandler(this))
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();

            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId,String registrationId) {
                    // Stores the OneSignal user id under key_userid once OneSignal reports it.
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.putString("key_userid", userId);
                    edit.apply();
                }
            });
        } catch(Exception e) {
            Log.e("UNICORNIO","Erro na inicialização do OneSignal - "+ e.getMessage());
        }

        Stetho.initializeWithDefaults(this);
        DBHelper.get(context);

        // Exception Handler para capturar erros não controlados
        final Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        // Chains to the previous default handler: show a toast, wait four seconds, pass the
        // exception on if a previous handler existed, then end the process with exit code 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Toast.makeText needs a thread with a Looper, so a new thread prepares one and
                // loops to display the message, independent of the crashing thread.
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(context, "Humm, aconteceu um erro inesperado. A equipa de desenvolvimento recebe " +
                                "o erro e tratará dele o mais rápido possível", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }
                }.start();

                try {
                    Thread.sleep(4000); // Let the Toast display before exiting app.
                } catch (InterruptedException ie) { }

                if (reporter != null) reporter.uncaughtException(thread, ex);
                // Ends the process even if the previous handler returns normally.
                System.exit(2);
            }
        });
    }

    public static String getServer() {
        // Resolves lazily from key_server (default Produção) through ServerList; if the stored
        // name maps to no URL, the preference is reset to Produção with a synchronous commit and
        // that URL is used.
        if(server == null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            server = ServerList.getLinkFromName(sharedPreferences.getString("key_server", "Produção"));
            if(server == null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("key_server", "Produção");
                edit.commit();
                server = ServerList.getLinkFromName("Produção");
            }
        }
        return server;
    }

    public static String getServerAddress() {
        String url = getServer();
        // Cuts at the first /service occurrence to give the base address, e.g. host/app/service
        // becomes host/app.
        if(url.endsWith("/service"))
            url = url.substring(0, url.indexOf("/service"));
        return url;
    }

    /**
     * Not written to key_server, so the override lasts only for this process.
     */
    public static void setServer(String server) {
        UnicornApplication.server = server;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DBHelper.closedb();
    }

    /**
     * Pre-increments, so the first id in a process is 1, then 2, 3 and so on.
     */
    public static long nextid() { return ++seqid; }
    public static Context getAppContext() {
        return context;
    }
    public static MainActivity getMain() { return main; }
    public static void setMain(MainActivity main) { UnicornApplication.main = main; }

    private void startApplication() {
        Intent intent = new Intent(context, StartupActivity.class);
        startActivity(intent);
    }


    private class UnicornOpenedHandler implements OneSignal.NotificationOpenedHandler {
        private Context mContext;

        public UnicornOpenedHandler(Context context) { mContext = context; }

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;
            String sData = result.notification.payload.body;

            // The boolean tells ReceiveNotification whether Globals currently holds an activity.
            ReceiveNotification.get().add(sData, data, (Globals.getCurrentActivity() != null), mContext);
        }
    }

    private class UnicornOpenedTesterHandler implements OneSignal.NotificationOpenedHandler {
        private Context mContext;
        public UnicornOpenedTesterHandler(Context context) { mContext = context; }


        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
        }
    }
}
