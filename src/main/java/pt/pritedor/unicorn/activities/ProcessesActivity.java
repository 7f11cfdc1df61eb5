/*
 * Shows the process types of one service as rows of left and right buttons, each of which opens
 * that process. onCreate needs a servicedata extra. A background task builds the drawer and
 * fetches the service's processes, and then resetScreen on the main thread either shows a toast
 * and closes the screen when nothing came back, or fills the list through ProcessesGridAdapter. A
 * slot with no process has its button hidden.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.SquareButton;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.listadapters.MainRowProcesses;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ProcessData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ProcessesActivity extends NavigationDrawerActivityBase {
	private String entry = "";
	private ServiceData father;
	List<ProcessData> entries;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_processes);
		
		Bundle extras = getIntent().getExtras();
		father = (ServiceData) extras.getSerializable("servicedata");
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// father is used here with no null check, so this screen requires the servicedata
				// extra.
				onCreateDrawer(2, father);
				
				// Processes are requested by the service id with an "id" prefix.
				entries = DataList.getProcesses("id" + father.getId());
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				resetScreen();
			}
		};
		task.execute();
		
		Utils.setPageImages(this);

		// The loading text names the service while the fetch runs; resetScreen hides the loading
		// panel only when processes arrive.
		TextView textMessage = (TextView) findViewById(R.id.loading_message);
		if (textMessage != null) {
			textMessage.setText("A carregar os tipos de "
					+ father.getTitle() + "...");
		}
	}

	private void resetScreen() {

		// A null or empty list counts as a communication failure: the screen shows its message,
		// toasts and closes.
		if (entries == null || entries.size() == 0) {
			View errormessage = findViewById(R.id.no_results_message);
			if (errormessage.getVisibility() == View.GONE) {
				errormessage.setVisibility(View.VISIBLE);
			}

			UnicornToast.create(
					this,
					"Impossivel comunicar com o servidor em tempo útil. Por favor tente mais tarde",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The rows come from MainRowProcesses.build; getView reads a left and a right process
			// from each.
			ProcessesGridAdapter adapter = new ProcessesGridAdapter(this,
					MainRowProcesses.build(entries, 1));
			ListView list = (ListView) findViewById(R.id.list);
			TextView textViewTitle = (TextView) findViewById(R.id.txtTitle);
			textViewTitle.setText(father.getTitle());
			ColorUtils.setTitleColor(textViewTitle, father, "pedidos");
			list.setDividerHeight(0);
			list.setAdapter(adapter);

			LoadingPanelUtil.hidePanel(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	public class ProcessesGridAdapter extends ArrayAdapter<MainRowProcesses> {

		private List<MainRowProcesses> items = null;
		private final Activity context;

		public ProcessesGridAdapter(Activity context,
				List<MainRowProcesses> items) {
			super(context, R.layout.listprocesses, items);
			this.items = items;
			this.context = context;
		}

		/**
		 * Inflates a new row for each position, tints its dividers in the "pedidos" style and
		 * fills both slots.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			View rowView = context.getLayoutInflater().inflate(
					R.layout.listmain, parent, false);

			Utils.setDividersColor(rowView, "pedidos");

			setButton(rowView, items.get(position).getLeft(), R.id.btnItemLeft,
					0, position);
			setButton(rowView, items.get(position).getRight(),
					R.id.btnItemRight, 0, position);

			return rowView;
		}

		private void setButton(View rowView, final ProcessData processData,
				int viewId, int dividerId, int position) {
			final SquareButton btn = (SquareButton) rowView
					.findViewById(viewId);

			// A null process marks an empty slot, whose button is hidden in the else branch.
			if (processData != null) {
				btn.setText(processData.getTitle());
				
				// A process with its own colour uses it, with white passed to ColorUtils.getColor
				// as the fallback; an empty colour takes the service's label colour instead.
				if (!processData.getColor().equals("")) {
					btn.setTextColor(ColorUtils.getColor(processData.getColor(),
							Color.WHITE));
				} else {
					ColorUtils.setLabelColor(btn, father, "pedidos");
				}

				if (dividerId != 0) {
					rowView.findViewById(dividerId).setVisibility(View.VISIBLE);
				}
				btn.setVisibility(View.VISIBLE);
				
				// Only the first image file is loaded, through a setter bound to this button.
				if (processData.getImageFiles() != null && processData.getImageFiles().size() > 0) {
					ImageFile imageFile = processData.getImageFiles().get(0);
					imageFile.load(ImageUtils.getButtonImageSetter(btn));
				}
				
				// The last row hides both dividers, since no row follows it.
				if (position >= items.size() - 1) {
					rowView.findViewById(R.id.divider_left).setVisibility(
							View.GONE);

					rowView.findViewById(R.id.divider_right).setVisibility(
							View.GONE);
				}

				// The click opens ProcessActivity with both the process and its service as extras.
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(context,
								ProcessActivity.class);

						myIntent.putExtra("processdata", processData);
						myIntent.putExtra("servicedata", father);
						context.startActivity(myIntent);

					}

				});
			} else {
				if (dividerId != 0) {
					rowView.findViewById(dividerId).setVisibility(View.GONE);
				}
				btn.setVisibility(View.GONE);
			}
		}
	}

}
