/*
 * Array adapter that shows each process entry as a single button with its title, an optional icon
 * and a themed background. Tapping a button starts ProcessActivity with that entry passed as the
 * "processdata" extra.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.activities.ProcessActivity;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.services.ProcessData;
import pt.pritedor.unicorn.utils.DrawableUtils;
import pt.pritedor.unicorn.utils.Utils;

public class ProcessesListAdapter extends ArrayAdapter<ProcessData> {
    private final Activity context;
    /**
     * getView reads rows from this field, but the click handler reads through the base adapter's
     * getItem. setItems replaces only this field, not the list the superclass was given.
     */
    private List<ProcessData> items = null;

    public ProcessesListAdapter(Activity context, List<ProcessData> items) {
        super(context, R.layout.listprocesses, items);
        this.context = context;
        setItems(items);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view argument is not reused.
        View rowView= inflater.inflate(R.layout.listprocesses, null, true);
        final ProcessData item = items.get(position);
        Button buttontext = (Button) rowView.findViewById(R.id.btnText);
        buttontext.setText(item.getTitle());
        if (item.getIcon() != null) {
            Drawable d = Utils.getDrawable(context, item.getIcon(), R.drawable.unicorn, 50, 50);
            // When the icon lookup returns null, the button is left without a left drawable.
            if (d != null) {
                buttontext.setCompoundDrawables(d, null, null, null);
            }
        }
        // A named "button" drawable takes precedence. Failing that, one is parsed with
        // retanguloazul as the fallback. If both yield null, the layout's own background stays.
        Drawable buttonBg = DrawableUtils.get(context, "button");
        if (buttonBg == null) buttonBg = DrawableUtils.parse(context, "button", R.drawable.retanguloazul, 0, 0);
        if (buttonBg!=null) buttontext.setBackground(buttonBg);
        buttontext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Climbs two parents from the button to reach the ListView, so the button must sit
                // directly inside the row root; other nesting makes the cast fail.
                ProcessesListAdapter p = (ProcessesListAdapter) ((ListView) v.getParent().getParent()).getAdapter();
                Intent i = new Intent(UnicornApplication.getAppContext(), ProcessActivity.class);
                // position is the value captured when this row was built.
                i.putExtra("processdata", p.getItem(position));
                context.startActivity(i);
            }
        });
        return rowView;
    }

    public List<ProcessData> getItems() {
        return items;
    }

    public void setItems(List<ProcessData> items) {
        this.items = items;
    }
}
