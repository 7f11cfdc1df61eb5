/*
 * Splits a flat list of process entries into display rows of up to three slots (left, middle,
 * right), so a list can show several processes per row. View 1 skips the middle slot, so its rows
 * hold at most two entries.
 */
package pt.pritedor.unicorn.listadapters;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.services.ProcessData;

public class MainRowProcesses {
    private ProcessData left;
    private ProcessData middle;
    private ProcessData right;
    /**
     * s counts the slots filled in the current row, and rp is null whenever the next entry must
     * open a new row. With view 0 and five entries the rows are [p1,p2,p3] and [p4,p5,null]; with
     * view 1 they are [p1,_,p2], [p3,_,p4] and [p5,_,_]. A null list gives an empty result.
     */
    public static List<MainRowProcesses> build(List<ProcessData> processes, int view) {
        List<MainRowProcesses> l = new ArrayList<>();
        if (processes!=null) {
            int s = 0;
            MainRowProcesses rp = null;
            for (ProcessData p : processes) {
                if (rp==null) {
                    rp = new MainRowProcesses();
                    l.add(rp);
                    s = 0;
                }
                if (s==0) { rp.setLeft(p); s++; }
                else {
                    // view 1 has no middle column
                    if (s == 1 && view == 1) s++;
                    if (s==1) {
                        rp.setMiddle(p);
                    } else {
                        rp.setRight(p);
                        // Filling the right slot ends the row, and nulling rp makes the next entry
                        // create a new one.
                        rp = null;
                    }
                    s++;
                }
            }
        }
        return l;
    }

    public ProcessData getLeft() {
        return left;
    }

    public void setLeft(ProcessData left) {
        this.left = left;
    }

    public ProcessData getRight() {
        return right;
    }

    public void setRight(ProcessData right) {
        this.right = right;
    }

    public ProcessData getMiddle() {
        return middle;
    }

    public void setMiddle(ProcessData middle) {
        this.middle = middle;
    }
}
