/*
 * Shows ImageFile entries as rows holding a single ImageView. A MIME type is derived from each
 * file's path: images, and files with no detectable type, are loaded straight into the view, while
 * any other file shows a generic file icon and is loaded without a view target.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.utils.FileUtils;
import pt.pritedor.unicorn.utils.ImageUtils;

public class LogDetailImgListAdapter extends ArrayAdapter<ImageFile>
{
	private List<ImageFile> items= null;
	private final Activity context;

	public LogDetailImgListAdapter(Activity context, List<ImageFile> items) {
		super(context, R.layout.listlogdetailimg, items);
		this.context = context;
		Log.w("TESTEHB","Entrou com "+items.size());
		setItems(items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listlogdetailimg, null, true);
		ImageFile file=items.get(position);
		ImageView iv= (ImageView)rowView.findViewById(R.id.photoviewer);
		String mimeType = FileUtils.getMimeType(file.getFilePath());

		// A null MIME type is treated as an image, so the loader still gets the view to fill.
		if (mimeType == null || mimeType.startsWith("image/")) {
			file.load(ImageUtils.getImageViewSetter(iv));
		}else{
			// For example, a path typed "application/pdf" gets the ic_file drawable instead of a
			// preview.
			iv.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file));
			file.load();
		}

		return rowView;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public List<ImageFile> getItems()
	{
		return items;
	}

	public void setItems(List<ImageFile> items)
	{
		this.items = items;
	}
}
