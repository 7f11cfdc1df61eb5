/*
 * Static helpers that forward data requests to DataComm, always passing a non-null feedback
 * callback so callers may supply none. Each method hands its arguments through unchanged;
 * grabCustomerInfo adds the fixed service name "customerinfo" for the generic getServerData call.
 */
package pt.pritedor.unicorn.activities.helper;

import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;

public class WebHelper {

    /**
     * Substitutes a callback whose CommCall does nothing when the caller gives null, so DataComm
     * gets a listener and the result is simply dropped.
     */
    private static ICommFeedback getInterface(ICommFeedback iInterface) {
        return (iInterface != null) ? iInterface : new ICommFeedback()
        {
            @Override
            public void CommCall(String ServiceName, boolean result, Object message) {
            }
        };
    }


    public static void grabSplash(ICommFeedback iCommFeedback, String libraryID, String language) {
        DataComm.getCustomerSplash(getInterface(iCommFeedback), libraryID, language);
    }

    public static void grabCustomerInfo(ICommFeedback iCommFeedback, String libraryID, String language) {
        DataComm.getServerData(getInterface(iCommFeedback), "customerinfo", libraryID, language);
    }

    public static void grabDescripts(ICommFeedback iCommFeedback, String libraryID, String language) {
        DataComm.getDescripts(getInterface(iCommFeedback), libraryID, language);
    }

    public static void grabAreas(ICommFeedback iCommFeedback, String authKey) {
        DataComm.getCustomerAreas(getInterface(iCommFeedback), authKey);
    }

    /**
     * Preferences are saved with no caller feedback; the empty callback discards whatever result
     * DataComm reports.
     */
    public static void savePreferences(String name, String info) {
        DataComm.savePrefs(getInterface(null), name, info);
    }

}
