/*
 * Robolectric tests that inflate every app layout under the app theme, check how
 * MaxHeightLinearLayout caps its measured height, and bind an ExpandableListAdapter child row
 * built from server-style label XML. Each test builds its own context and views, so the tests
 * share no state.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.layouts.MaxHeightLinearLayout;
import pt.pritedor.unicorn.listadapters.ExpandableListAdapter;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ExpandableItems;
import pt.pritedor.unicorn.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout of the app inflates in the app theme: a layout that fails is a screen that can't open. */
    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> broken = new ArrayList<String>();
        int inflated = 0;
        for (Field layout : R.layout.class.getFields()) {
            // R.layout also lists layouts merged in from libraries, so only names with an XML file
            // under src/main/res/layout are tried; the relative path is resolved against the
            // test's working directory.
            if (!new File("src/main/res/layout/" + layout.getName() + ".xml").exists())
                continue;
            try {
                // Passing a parent with attachToRoot false gives the root's layout attributes a
                // FrameLayout to resolve against without adding the view to it.
                inflater.inflate(layout.getInt(null), new FrameLayout(context), false);
                inflated++;
            } catch (RuntimeException e) {
                broken.add(layout.getName() + ": " + e);
            }
        }
        // Comparing the list's text against "[]" puts the names and exceptions of the broken
        // layouts into the failure message.
        assertEquals("[]", broken.toString());
        // The lower bound stops the test passing with nothing checked, for example when the path
        // check finds no files and skips every layout.
        assertTrue(inflated >= 68);
    }

    /** MaxHeightLinearLayout (no screen uses it): without a max height, or under a lower parent, the parent's limit holds. */
    @Test
    public void maxHeightLayoutKeepsItsParentsLimit() {
        MaxHeightLinearLayout layout = new MaxHeightLinearLayout(RuntimeEnvironment.getApplication());
        layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(10, 300));
        int width = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        // With no max height set, the 300 px child under an AT_MOST 500 limit measures at 300.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        assertEquals(300, layout.getMeasuredHeight());
        layout.setMaxHeightDp(100);
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
        // The expected value goes through the same dp conversion, so the assertion holds at any
        // screen density.
        assertEquals(Utils.dpsToPixel(layout.getContext(), 100), layout.getMeasuredHeight());
        // The parent's 50 px AT_MOST limit is lower than the max height, and the measured height
        // follows the parent.
        layout.measure(width, View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.AT_MOST));
        assertEquals(50, layout.getMeasuredHeight());
    }

    /** ExpandableListAdapter (no screen uses it): a labels item as the server sends it, with no image bytes. */
    @Test
    public void expandableListShowsALabelWithoutImage() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ServiceData group = label("<label><id>9</id><title>Informações</title><type>labels</type></label>");
        ServiceData child = label("<label><id>91</id><title>Contactos úteis</title><type>listaicon</type></label>");
        ExpandableListAdapter a = new ExpandableListAdapter(context, Arrays.asList(new ExpandableItems(group, Arrays.asList(child))));
        // A null convertView makes the adapter inflate a new row instead of reusing one.
        View row = a.getChildView(0, 0, true, null, new FrameLayout(context));
        assertEquals("Contactos úteis", ((TextView) row.findViewById(R.id.child_item_title)).getText().toString());
    }

    /**
     * Parses the XML string and wraps its root element, in the shape ServiceData takes from server
     * replies.
     */
    private static ServiceData label(String xml) {
        return new ServiceData(ProcessXml.getDocumentFromXmlString(xml).getDocumentElement());
    }
}
