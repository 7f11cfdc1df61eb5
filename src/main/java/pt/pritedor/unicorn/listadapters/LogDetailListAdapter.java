/*
 * Renders FieldValue entries as title and value rows for a log detail screen. Each row is freshly
 * inflated and both texts are coloured with the "status" label theme, with no father ServiceData.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.services.FieldValue;
import pt.pritedor.unicorn.utils.ColorUtils;

public class LogDetailListAdapter extends ArrayAdapter<FieldValue>
{
	private List<FieldValue> items= null;
	private final Activity context;

	public LogDetailListAdapter(Activity context, List<FieldValue> items) {
		super(context, R.layout.listlogdetail, items);
		this.context = context;
		setItems(items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listlogdetail, null, true);
		FieldValue item= items.get(position);

		TextView title = (TextView)rowView.findViewById(R.id.titledata);
		ColorUtils.setLabelColor(title,null,"status");
		title.setText(item.getTitle() );

		TextView data = (TextView)rowView.findViewById(R.id.textdata);
		// Only the first value is shown; with an empty value list the text keeps whatever the
		// layout defines, and extra values are not displayed.
		if (item.getValues().size()>0)
			data.setText(item.getValues().get(0));
		ColorUtils.setLabelColor(data,null,"status");

		return rowView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public List<FieldValue> getItems()
	{
		return items;
	}

	public void setItems(List<FieldValue> items)
	{
		this.items = items;
	}
}
