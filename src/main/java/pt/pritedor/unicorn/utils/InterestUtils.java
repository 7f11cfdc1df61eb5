/*
 * Reconciles the stored interest list with the interest entries just received. It saves the merged
 * list locally, then sends the codes of the checked interests for the customer through WebHelper.
 */
package pt.pritedor.unicorn.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.activities.helper.WebHelper;
import pt.pritedor.unicorn.data.Interest;
import pt.pritedor.unicorn.services.InterestEntry;

public class InterestUtils {

    /**
     * The entries decide which interests exist. A stored interest keeps its checked state when its
     * code matches an entry id, an entry with no stored match is added as checked (1), and stored
     * interests with no entry are dropped. Example: stored "3=0,7=1" and entries 3 and 5 save
     * "3=0,5=1".
     */
    public static void setupEntrySet(List<InterestEntry> entrys, android.content.Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
        List<Interest> interests = PreferencesUtil.getInterests(context);
        List<Interest> realInteres = new ArrayList<>();
        boolean found;
        for(InterestEntry entry : entrys) {
            found = false;
            for(Interest interest : interests) {
                if(interest.getCodigo() == entry.getId()) {
                    realInteres.add(interest);
                    found = true;
                    break;
                }
            }
            if(!found) {
                realInteres.add(new Interest(entry.getId(), 1));
            }
        }
        PreferencesUtil.saveInterests(context, realInteres);
        String customer = PreferencesUtil.getCustomer(context);
        String key = null;
        for(Interest interest : realInteres) {
            if(interest.getChecked()==0) continue;
            // Builds a comma list of the checked codes, "5" in the example; key stays null when
            // nothing is checked.
            key = key==null ? interest.getCodigo()+"" : key + "," +interest.getCodigo();
        }
        WebHelper.savePreferences(customer, key);
    }
}
