/*
 * Keeps process-wide static state: the parsed application and survey XML documents, the
 * AppStructure built from the application document, and assorted session and UI values. Both
 * documents live as files in the app's private files directory. getAppdoc and getSurveydoc parse
 * their file on first access and cache the result; a failed parse caches nothing, so the next call
 * tries again. Saving the application document drops the cache and rebuilds the structure, which
 * re-reads the new file through getAppdoc. Customer strings, data and images are read by XPath
 * under /data/customer, and the colour getters fall back to fixed colours while no structure
 * exists.
 */
package pt.pritedor.unicorn.globals;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.provider.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataHolder;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.connect.XmlUtils;
import pt.pritedor.unicorn.descripts.Descript;
import pt.pritedor.unicorn.geo.GpsData;
import pt.pritedor.unicorn.notification.ReceiveNotification;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.utils.PreferencesUtil;

public class Globals {

    /**
     * Cached parse of the application file. Null means it has not been read yet or the last parse
     * failed, and in both cases getAppdoc parses again.
     */
    private static Document appdoc = null;
    private static Document surveydoc = null;

    private static boolean appLoaded = false;
    private static boolean appStarted = false;
    private static Activity currentActivity = null;

    /**
     * Filled by the first getMarkerIcon call that finds an icon, then reused until setMarkerIcon
     * replaces it.
     */
    private static ImageFile markerIcon = null;
    private static List<Descript> descripts = null;

    private static DataHolder data = null;

    private static String imei = null;

    private static final String APPFILE = "unicorn.xml";
    private static final String SURVEYFILE = "surveys.xml";

    private static Integer titleColor = null;
    private static Integer labelColor = null;
    private static Integer titleColorWb = null;
    private static Integer labelColorWb = null;

    private static AppStructure structure = null;

    /**
     * Set by resetConfig and cleared only through setReconfigured.
     */
    private static boolean reconfigured = false;

    private static ReceiveNotification notitfication = null;

    private static Location location = null; // TODO Deprecated

    private static GpsData gps = null;

    public Globals() {
    }

    /**
     * Clears the four cached colour fields and raises the reconfigured flag for whoever polls
     * isReconfigured.
     */
    public static void resetConfig() {
        titleColor = null;
        labelColor = null;

        titleColorWb = null;
        labelColorWb = null;

        reconfigured = true;
    }

    @Deprecated
    public static Location getLocation() {
        return location;
    }

    @Deprecated
    public static void setLocation(Location location) {
        Globals.location = location;
    }

    // region save files
    public static void saveApplication(String xml) {
        // Dropping the cache before writing makes the getAppdoc call inside
        // resetApplicationStructure parse the file just saved, so the structure matches the new
        // xml.
        appdoc = null;
        saveFile(APPFILE, xml);
        resetApplicationStructure();
    }

    public static void clearApplication() {
        appdoc = null;
        structure = null;
        // An empty file fails to parse, so openXmlFile returns null, appdoc stays null and
        // resetApplicationStructure leaves the structure null.
        saveFile(APPFILE, "");
        resetApplicationStructure();
    }

    public static void saveSurveys(String xml) {
        saveFile(SURVEYFILE, xml);
    }

    /**
     * Overwrites the named file in the files directory. IOExceptions are printed and swallowed, so
     * callers cannot tell whether the write worked. The finally block closes the writer even when
     * write throws.
     */
    private static void saveFile(String file, String xml) {

        File out = new File(UnicornApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + file);
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new FileWriter(out));
            bw.write(xml);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    // endregion

    // region drop files
    public static void dropApplication() {
        dropFile(APPFILE);
    }

    public static void dropSurveys() {
        dropFile(SURVEYFILE);
    }

    private static void dropFile(String file) {
        File out = new File(UnicornApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + file);
        // The result of delete is ignored, and the cached document is kept, so getAppdoc keeps
        // returning the old parse until the cache is cleared.
        out.delete();
    }
    // endregion

    public static void resetApplicationStructure() {
        // getAppdoc may trigger a parse. When nothing parses, the previous structure is left in
        // place.
        if (getAppdoc() != null)
            setStructure(new AppStructure(getAppdoc()));
    }

    // region consistency check
    public static boolean isCustomerUpdated() {
        String shortName = PreferencesUtil.getCustomer(UnicornApplication.getAppContext());
        if (getAppdoc() == null) {
            return false;
        }

        // Compares the customer short name stored in preferences with the /data/customer/short
        // value of the application document.
        return shortName.equals(ProcessXml.get(getAppdoc(), "/data/customer/short"));
    }

    public static boolean isSurveysUpdated() {
        String shortName = PreferencesUtil.getCustomer(UnicornApplication.getAppContext());
        if (getAppdoc() == null) {
            return false;
        }

        if (!shortName.equals(ProcessXml.get(getAppdoc(), "/data/customer/short"))) {
            return false;
        }

        // Reached only when the customers match. getSurveydoc may parse surveys.xml here, so a
        // missing or bad file gives false.
        return getSurveydoc() != null;
    }
    // endregion

    // region open files
    public static Document openApplication() {
        Document out = openXmlFile(APPFILE);
        setAppdoc(out);
        return out;
    }

    public static Document openSurveys() {
        Document out = openXmlFile(SURVEYFILE);
        setSurveydoc(out);
        return out;
    }

    /**
     * Any exception, whether a missing file, a malformed document or a builder setup error, gives
     * null instead of an exception.
     */
    public static Document openXmlFile(String file) {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        File xml = new File(UnicornApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + file);

        Document doc = null;

        try {
            DocumentBuilder builder = fact.newDocumentBuilder();
            doc = builder.parse(xml);
        } catch (Exception e) {
            return null;
        }

        return doc;
    }
    // endregion

    // region get application string/data/image
    public static String getAppString(String tag) {
        if (getAppdoc() == null) {
            return "";
        } else {
            // The tag goes straight into the XPath predicate. For example, tag "title" selects any
            // child of customer whose tag attribute is 'title'.
            return ProcessXml.get(getAppdoc(), "/data/customer/*[@tag='" + tag + "']");
        }
    }

    public static String getAppString(String tag, String def) {
        if (getAppdoc() == null) {
            return "";
        } else {
            return ProcessXml.get(getAppdoc(), "/data/customer/*[@tag='" + tag + "']", def);
        }
    }

    public static String getAppData(String path) {
        if (getAppdoc() == null) {
            return "";
        } else {
            return ProcessXml.get(getAppdoc(), "/data/customer/" + path);
        }
    }

    /**
     * Returns null both when there is no document and when the element text is empty, because
     * getAppString returns "" in both cases. Non-empty text is handed to XmlUtils.deserialize.
     */
    public static byte[] getAppBytes(String tag) {
        String image = getAppString(tag);
        if (image == null || image.length() <= 0) {
            return null;
        }

        return XmlUtils.deserialize(image);
    }

    public static Node getAppImageFile(String tag) {
        // Returns the element itself rather than its text, so ImageFile can be built from the
        // node.
        return ProcessXml.getNode(getAppdoc(), "/data/customer/*[@tag='" + tag + "']");
    }
    // endregion

    // region getters and setters
    public static Document getAppdoc() {
        // Lazy load: each call while the cache is null tries to parse the file again.
        if (appdoc == null)
            openApplication();
        return appdoc;
    }

    public static DataHolder getDataHolder() {
        // Created on first use and never reset in this class.
        if (data == null)
            data = new DataHolder();
        return data;
    }

    public static void setAppdoc(Document appdoc) {
        Globals.appdoc = appdoc;
    }

    public static Document getSurveydoc() {
        if (surveydoc == null)
            openSurveys();
        return surveydoc;
    }

    public static void setSurveydoc(Document surveydoc) {
        Globals.surveydoc = surveydoc;
    }

    public static boolean isAppLoaded() {
        return appLoaded;
    }

    public static void setAppLoaded(boolean appLoaded) {
        Globals.appLoaded = appLoaded;
    }

    public static GpsData getGps() {
        // Created on first use. setGps can replace it, and setting null makes the next call create
        // a fresh one.
        if (gps == null)
            gps = new GpsData();
        return gps;
    }

    public static void setGps(GpsData gps) {
        Globals.gps = gps;
    }

    public Config getConfig(String key) {
        if (structure == null)
            return null;

        return structure.getConfig(key);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        Globals.currentActivity = currentActivity;
        // Each activity change also delivers the notifications queued on the
        // ReceiveNotification.get() instance to the new activity.
        ReceiveNotification.get().executePendingNotifications(currentActivity);
    }

    /**
     * A "marker" config in the structure takes priority, and only when there is none is the
     * customer element tagged marker used. A config that is not a file leaves the icon null. A
     * null result is not cached, so the lookup repeats on the next call.
     */
    public static ImageFile getMarkerIcon() {
        if (markerIcon == null) {
            Config config = null;

            if (getStructure() != null)
                config = getStructure().getConfig("marker");

            if (config == null) {
                if (getAppImageFile("marker") != null)
                    markerIcon = new ImageFile(getAppImageFile("marker"));
            } else if (config.isFile())
                markerIcon = config.getFile();
        }
        return markerIcon;
    }

    public static void setMarkerIcon(ImageFile markerIcon) {
        Globals.markerIcon = markerIcon;
    }

    public static List<Descript> getDescripts() {
        return descripts;
    }

    public static void setDescripts(List<Descript> descripts) {
        Globals.descripts = descripts;
    }

    public static boolean isReconfigured() {
        return reconfigured;
    }

    public static void setReconfigured(boolean reconfigured) {
        Globals.reconfigured = reconfigured;
    }

    public static Integer getLabelColor() {
        // Without a structure, the title and label colours default to white and the Wb variants to
        // black.
        return getStructure() == null ? Color.WHITE : getStructure().getLabelColor();
    }

    public static Integer getTitleColor() {
        return getStructure() == null ? Color.WHITE : getStructure().getTitleColor();
    }

    public static Integer getLabelColorWb() {
        return getStructure() == null ? Color.BLACK : getStructure().getLabelColorWb();
    }

    public static Integer getTitleColorWb() {
        return getStructure() == null ? Color.BLACK : getStructure().getTitleColorWb();
    }

    public static void setTitleColorWb(Integer value) {
        titleColorWb = value;
    }

    public static String getImei() {
        // Never returns null: an unset value reads as "".
        return imei != null ? imei : "";
    }

    public static void setImei(String value) {
        imei = value;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static boolean isAppStarted() {
        return appStarted;
    }

    public static void setAppStarted(boolean appStarted) {
        Globals.appStarted = appStarted;
    }

    public static ReceiveNotification getNotitfication() {
        return notitfication;
    }

    public static void setNotitfication(ReceiveNotification notitfication) {
        Globals.notitfication = notitfication;
    }

    public static AppStructure getStructure() {
        return structure;
    }

    public static void setStructure(AppStructure structure) {
        Globals.structure = structure;
    }
    // endregion
}
