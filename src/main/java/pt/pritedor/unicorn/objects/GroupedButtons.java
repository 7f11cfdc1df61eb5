/*
 * Pairs interest entries into two-slot rows. build walks the list in order, filling the left slot
 * and then the right slot of each GroupedButtons before it starts a new one.
 */
package pt.pritedor.unicorn.objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.pritedor.unicorn.services.InterestEntry;

public class GroupedButtons {

    private InterestEntry left;
    private InterestEntry right;

    /**
     * A null list returns an empty list. Entries A, B, C give [A|B] and [C|null], so an odd count
     * leaves the right slot of the last pair null.
     */
    public static List<GroupedButtons> build(List<InterestEntry> interestEntryList){
        List<GroupedButtons> buttonsList = new ArrayList<>();
        if(interestEntryList==null){
            return buttonsList;
        }
        GroupedButtons buttons = null;
        // Tells which slot the next entry fills. Setting buttons to null after a right fill makes
        // the next entry open a new pair.
        boolean right=false;
        for (InterestEntry interestEntry : interestEntryList) {

            if(buttons==null){
                buttons = new GroupedButtons();
                buttonsList.add(buttons);
            }

            if(right){
                buttons.setRight(interestEntry);
                //reset
                right=false;
                buttons=null;
            } else {
                buttons.setLeft(interestEntry);
                right = true;
            }
        }
        return buttonsList;
    }

    public GroupedButtons(){

    }

    public InterestEntry getLeft() {
        return left;
    }

    public void setLeft(InterestEntry left) {
        this.left = left;
    }

    public InterestEntry getRight() {
        return right;
    }

    public void setRight(InterestEntry right) {
        this.right = right;
    }
}
