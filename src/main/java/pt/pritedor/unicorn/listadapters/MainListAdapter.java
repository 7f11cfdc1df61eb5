/*
 * Shows the main menu as rows of up to three SquareButtons built from MainRow entries, one per
 * left, middle and right slot. A slot holding a ServiceData gets its title, "principal" label
 * colour and first image; an empty slot is hidden. Tapping a button checks the global "uservalid"
 * string, then either starts the Intent from Utils.getNext at level 0 or posts a not-yet-activated
 * toast on the main looper.
 */
package pt.pritedor.unicorn.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.SquareButton;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class MainListAdapter extends ArrayAdapter<MainRow>
{
	private List<MainRow> items= null;
	private final Activity context;
	private ServiceData father;

	public MainListAdapter(Activity context, List<MainRow> items,ServiceData data) {
		super(context, R.layout.listmain, items);
		this.context = context;
		setItems(items);
		this.father =data;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.listmain, parent, false);

		// Every call passes dividerId 0, so setButton never toggles dividers by id; only the
		// last-row rule in setButton touches them.
		setButton(rowView,items.get(position).getLeft(),R.id.btnItemLeft,0,position);
		setButton(rowView,items.get(position).getMiddle(),R.id.btnItemMiddle,0,position);
		setButton(rowView,items.get(position).getRight(),R.id.btnItemRight,0,position);

		Utils.setDividersColor(rowView,"principal");

		return rowView;
	}

	private void setButton(View rowView, final ServiceData sd, int btn, int dividerId, final int position)
	{
		final SquareButton b=rowView.findViewById(btn);
		if (sd!=null) {

			b.setText(sd.getTitle());
			ColorUtils.setLabelColor(b,father,"principal");

			if (dividerId!=0)
				rowView.findViewById(dividerId).setVisibility(View.VISIBLE);

			b.setVisibility(View.VISIBLE);

			if (sd.getImageFiles()!= null && sd.getImageFiles().size()>0 && sd.getImageFiles().get(0)!=null) {
				sd.getImageFiles().get(0).load(ImageUtils.getButtonImageSetter(b));
			}

			// On the last row the side dividers are hidden, e.g. with 4 rows only position 3
			// qualifies. The check runs once per filled slot, so it is repeated but harmless.
			if (position>=items.size()-1)
			{
				rowView.findViewById(R.id.divider_left).setVisibility(View.GONE);
				rowView.findViewById(R.id.divider_right).setVisibility(View.GONE);
			}

			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					click(sd);
				}
			});
		}
		else
		{
			if (dividerId!=0)
				rowView.findViewById(dividerId).setVisibility(View.GONE);
			// GONE rather than INVISIBLE, so an empty slot takes no room in the row.
			b.setVisibility(View.GONE);
		}
	}

	private void click(ServiceData sd)
	{
		// The literal is the receiver, so a null setting counts as valid too; only "n" in any case
		// blocks navigation.
		if (!"n".equalsIgnoreCase(Globals.getAppString("uservalid")))
		{
			Intent i;
			i= Utils.getNext(context, 0,sd);
			// When getNext returns null the click does nothing, with no message to the user.
			if (i!=null)
				context.startActivity(i);
		}
		else
		{
			// Posting to the main looper queues the toast on the UI thread, where it runs after
			// the current click has been handled.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {

				@Override
				public void run() {
					UnicornToast.create(UnicornApplication.getAppContext(),"EMail/Dispositivo ainda não ativado",Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public List<MainRow> getItems()
	{
		return items;
	}

	public void setItems(List<MainRow> items)
	{
		this.items = items;
	}
}
