/*
 * Keeps the user's interests in the default shared preferences as one string of "code=checked"
 * pairs joined by commas, and converts between that string and Interest lists. Reads parse the
 * string again on every call. Writes replace the whole string and commit synchronously.
 */
package pt.pritedor.unicorn.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.data.Interest;

public class PreferencesUtil {

    private static final String INTERESTS = "key_userinterests";
    /**
     * Returns the raw stored string, or an empty string when nothing is saved.
     */
    public static String getFullInterests(Context context) {
        SharedPreferences sharedPrefers = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefers.getString(INTERESTS, "");
    }

    public static List<Interest> getInterests(Context context) {
        List<Interest> interests = new ArrayList<>();
        SharedPreferences sharedPrefers = PreferenceManager.getDefaultSharedPreferences(context);
        String interestsC = sharedPrefers.getString(INTERESTS, "");
        if(interestsC==null) interestsC="";
        // stored as "code=checked" pairs separated by commas
        String[] interestsString = interestsC.split(",");
        String[] interest = null;
        for(String s : interestsString) {
            interest = s.split("=");
            if(interest != null && interest.length >= 2){
                interests.add(new Interest(Long.parseLong(interest[0]), Integer.parseInt(interest[1])));
            }
        }
        return interests;
    }

    public static String getInterestsFiltered(Context context) {
        String interestsString = null;
        List<Interest> interests = getInterests(context);
        for(Interest i : interests) {
            if(i.getChecked()==0) continue;
            // Joins the codes of the checked interests, so "3=0,5=1,7=1" gives "5,7"; the result
            // is null, not "", when none is checked.
            interestsString = interestsString==null ? "": interestsString + ",";
            interestsString = interestsString + i.getCodigo();
        }
        return interestsString;
    }

    public static void saveInterests(Context context, String interests) {
        SharedPreferences sharedPrefers = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPrefers.edit();
        preferencesEditor.putString(INTERESTS, interests);
        preferencesEditor.commit();
    }
    /**
     * An empty list leaves interestsS null, and putString with null removes the key, so later
     * reads get the empty default.
     */
    public static void saveInterests(Context context, List<Interest> interests) {
        String interestsS = null;
        for(Interest interest : interests) {
            interestsS = interestsS==null ? "" : interestsS + ",";
            interestsS += interest.getCodigo() + "=" + interest.getChecked();
        }
        SharedPreferences sharedPrefers = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferencesEditor = sharedPrefers.edit();
        preferencesEditor.putString(INTERESTS, interestsS);
        preferencesEditor.commit();
    }
    /**
     * Sets checked to 1 exactly for stored interests whose code is in the id list and to 0 for the
     * rest; ids with no stored interest are ignored, not added.
     */
    public static void saveInterestsIds(Context context, List<Long> interests) {
        List<Interest> allInterest = getInterests(context);
        for(Interest inter : allInterest) {
            boolean found = false;
            for(Long id : interests) {
                if(id == inter.getCodigo()) {
                    found = true;
                    break;
                }
            }
            inter.setChecked(found?1:0);
        }
        saveInterests(context, allInterest);
    }
    /**
     * Returns the same fixed value whatever context is passed.
     */
    public static String getCustomer(Context context) {
        return "MM";
    }
}
