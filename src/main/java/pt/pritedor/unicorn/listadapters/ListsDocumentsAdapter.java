/*
 * Lists documents grouped under subtitles, building each row from a fresh listdocs layout. A row
 * has a subtitle band, shown only where the subtitle changes from the previous row, the document
 * title and an icon chosen for the file. Tapping the title or the icon opens the document's file
 * through DocumentUtils and reports any IOException in a toast. Colours follow the father
 * ServiceData under the "documento" theme.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.data.ListaDocs;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.DocumentUtils;
import pt.pritedor.unicorn.utils.Utils;

public class ListsDocumentsAdapter extends ArrayAdapter<ListaDocs>
{
	private List<ListaDocs> items=null;
	private final Activity context;
	private ServiceData father;

	public ListsDocumentsAdapter(Activity context, List<ListaDocs> items,ServiceData data) {
		super(context, R.layout.listdocs, items);
		this.context = context;
		this.father = data;
		setItems(items);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listdocs, parent, false);

		ListaDocs d = items.get(position);

		TextView subtitulo = rowView.findViewById(R.id.txtsubtitulo);
		LinearLayout lay=  rowView.findViewById(R.id.laySubTitle);
		// The band shows on the first row and wherever the subtitle differs from the row above;
		// subtitles A, A, B show it on rows 0 and 2 only. Grouping therefore depends on equal
		// subtitles being adjacent in the list.
		boolean show=(position==0) || !d.getSubtitulo().equals(items.get(position-1).getSubtitulo());
		lay.setVisibility(show?View.VISIBLE:View.GONE);
		subtitulo.setText(d.getSubtitulo());

		TextView txt = rowView.findViewById(R.id.txtdoc);
		txt.setText(d.getDoctitle());

		ColorUtils.setTitleColor(subtitulo,this.father,"documento");
		ColorUtils.setLabelColor(txt,father,"documento");

		ImageView img = rowView.findViewById(R.id.imgicon);
		img.setImageResource(Utils.getFileIcon(d.getDoc()));
		d.getDoc().load();

		txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// position is final so each listener opens the document of the row it was created
				// for.
				DocumentClicked(position);
			}
		});

		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DocumentClicked(position);
			}
		});

		return rowView;
	}

	public void DocumentClicked(int position)
	{
		// The file is read from the list when the click happens, so it reflects the list contents
		// at that moment.
		File f=items.get(position).getDoc().getFile();

		try {
			DocumentUtils.openFile(this.context,f);
		} catch (IOException e){
			e.printStackTrace();
			// Errors are reported to the user as a toast with the exception message instead of
			// being rethrown to the click handler.
			UnicornToast.create(this.context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public List<ListaDocs> getItems()
	{
		return items;
	}

	public void setItems(List<ListaDocs> items)
	{
		// getView and DocumentClicked read rows from this field.
		this.items = items;
	}
}
