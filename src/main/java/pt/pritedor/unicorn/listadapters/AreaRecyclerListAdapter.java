/*
 * Shows a list of ServiceData entries in a RecyclerView, one button per row. Each button gets the
 * entry's title, a label colour, a shared image from the global structure's "button" config and
 * the entry's first image file. Tapping the button asks Utils.getNext for an Intent at level 1 and
 * starts it for a result, or shows a toast naming the entry's type when no Intent comes back. A
 * separate ItemClickListener can be registered and is given the adapter position when the row view
 * itself is clicked.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class AreaRecyclerListAdapter extends RecyclerView.Adapter<AreaRecyclerListAdapter.ViewHolder>
{
	/**
	 * Held by reference rather than copied, so changes the caller makes to this list are what
	 * getItemCount and onBindViewHolder see.
	 */
	private List<ServiceData> items=null;
	private final Activity context;
	private LayoutInflater inflater;
	private ItemClickListener mClickListener;
	
	// data is passed into the constructor
	public AreaRecyclerListAdapter(Activity context, List<ServiceData> items)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;

	}

	// inflates the row layout from xml when needed
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = inflater.inflate(R.layout.listarea, parent, false);
		return new ViewHolder(view);
	}

	// binds the data to the button in each row
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ServiceData sd=items.get(position);
		holder.button.setText(sd.getTitle());

		// An explicit label colour on the entry wins and is parsed with white as the fallback; an
		// empty string defers to the themed "pedidos" label colour instead.
		if (!sd.getLabelColor().equals("")) {
			holder.button.setTextColor(ColorUtils.getColor(sd.getLabelColor(),Color.WHITE));
		}else{
			ColorUtils.setLabelColor(holder.button,sd,"pedidos");
		}
		Config btnImage;
		// Until a structure is loaded there is no shared button image, so btnImage stays null and
		// the load below is skipped.
		if (Globals.getStructure()!=null)
			btnImage=Globals.getStructure().getConfig("button");
		else
			btnImage=null;

		if (btnImage!=null && btnImage.isFile()){
			btnImage.getFile().load(ImageUtils.getButtonImageSetter(holder.button,true));
		}
		if (sd.getImageFiles()!=null && sd.getImageFiles().size()>0)
		{
			// Only the first image file is used. An entry with none has its compound drawables
			// cleared, because a recycled holder may still carry the icon of the entry it showed
			// before.
			sd.getImageFiles().get(0).load(ImageUtils.getButtonImageSetter(holder.button));
		}
		else
			holder.button.setCompoundDrawables(null, null, null, null);

		// A new listener is set on every bind so that it captures this position's sd and replaces
		// the one left by the previous binding.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i;
				i=Utils.getNext(context, 1,sd);
				if (i!=null)
					context.startActivityForResult(i,0);
				else
					UnicornToast.create(UnicornApplication.getAppContext(),"Ainda não implementado-" + sd.getType(),Toast.LENGTH_SHORT).show();
			}
		});
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return items.size();
	}

	public ServiceData getItem(int position)
	{
		return items.get(position);
	}

	public int getCount()
	{
		return items.size();
	}

	// stores and recycles views as they are scrolled off screen
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final Button button;

		public ViewHolder(View itemView)
		{
			super(itemView);
			button = itemView.findViewById(R.id.btnText);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is being
			// removed; the listener receives that value unchanged.
			if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
		}
	}

	// allows clicks events to be caught
	public void setClickListener(ItemClickListener itemClickListener) {
		this.mClickListener = itemClickListener;
	}

	// implement this to respond to click events
	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}
}
