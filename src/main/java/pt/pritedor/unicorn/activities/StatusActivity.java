/*
 * Shows a pie chart of how many requests are in each state, merging requests stored on the device
 * with those the server lists for the current customer. onCreate loads the local requests on a
 * background thread and only afterwards asks DataComm for the server list, so both lists exist
 * when the reply arrives. The reply comes back through CommCall, which parses the XML into lstreq
 * and posts updateEntries to the main thread. updateEntries tallies every request by state in a
 * myPie, builds the chart data from the tallies and shows either the chart or a no-results
 * message. The buttons open map, list and statistics screens with the same service data, and
 * onActivityResult lets the map and list screens hand control to each other.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.data.SyncedRequest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ProcessSinopse;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class StatusActivity extends NavigationDrawerActivityBase
										implements ICommFeedback {

	/**
	 * Requests listed by the server, rebuilt on each successful listrequests reply.
	 */
	private List<ProcessSinopse> lstreq;
	/**
	 * Requests read from the local database in onCreate's background task; updateEntries reads it,
	 * so it must be set first.
	 */
	private List<Request> locreq;
	/**
	 * Local and server requests merged by updateEntries; stays null until the first reply is
	 * shown, which the map and list buttons check.
	 */
	private List<SyncedRequest> entries;
	/**
	 * Alias of this activity, used where a plain Activity reference is needed.
	 */
	private Activity act=this;
	private ServiceData serviceData;
	private PieChart mChart;
	private com.androidplot.pie.PieChart pie;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_status);
		Bundle extras = getIntent().getExtras();
		// The activity must be started with a Serializable "servicedata" extra; without extras
		// this line throws.
		serviceData = (ServiceData) extras.getSerializable("servicedata");
		// Local loading runs off the main thread; the server call is made only in onPostExecute,
		// so locreq is filled before CommCall can trigger updateEntries.
		new AsyncTask<Void, Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				StatusActivity.this.onCreateDrawer(5, serviceData);
				locreq = DBHelper.get().getRequests(true);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				//pede ao servidor a lista de pedidos
				getListRequests();
			} 

		}.execute();
		Utils.setPageImages(this);
		
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(serviceData.getTitle());
		// An empty colour string keeps the title's layout colour; otherwise an unparseable colour
		// falls back to white.
		if (!serviceData.getColor().equals(""))
			txtTitle.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
		
		setupScreen();

	}

	/**
	 * Loads the configurable images for the save, map, list and statistics buttons by their image
	 * keys.
	 */
	private void setupScreen(){
		ImageView iv;
		iv = (ImageView) act.findViewById(R.id.save_chart_button);
		Utils.setImageViewerImage(act, iv, "status.save");
		iv = (ImageView) act.findViewById(R.id.open_map_button);
		Utils.setImageViewerImage(act, iv, "status.map");
		iv = (ImageView) act.findViewById(R.id.open_list_button);
		Utils.setImageViewerImage(act, iv, "status.listing");
		iv = (ImageView) act.findViewById(R.id.open_stats);
		Utils.setImageViewerImage(act, iv, "status.statistics");

	}
	/**
	 * Requests the list of requests in the server. 
	 */
	private void getListRequests(){
		// Asynchronous; the result arrives in CommCall under the id "listrequests".
		DataComm.listRequests(this, PreferencesUtil.getCustomer(this));
	}

	
	@Override
	protected void onResume() {
		// Registers this screen as the current activity before the base class resumes.
		Globals.setCurrentActivity(this);
		super.onResume();
	}
	
	/**
	 * Must run on the main thread because it touches views; CommCall posts it there. Local
	 * requests come first in entries, then server ones.
	 */
	private void updateEntries(){
		entries = new ArrayList<SyncedRequest>();
		//adds the local requests
		for (Request req: locreq){
			entries.add(new SyncedRequest(req));
		}
		//adds the server requests  
		for (ProcessSinopse proc: lstreq)
			entries.add(new SyncedRequest(proc));
		myPie pie = new myPie ();
		// With no requests at all the chart is skipped and only the no-results message is shown.
		if (entries.size() > 0) {
			for (SyncedRequest elem : entries){
				pie.add(elem.getState(), elem.getColor());
			}
			
			mChart = (PieChart) findViewById(R.id.piechart);
			//there is no description in this chart
			mChart.getDescription().setEnabled(false);
			
			mChart.setExtraOffsets(5, 10, 5, 5);

			mChart.setDragDecelerationFrictionCoef(0.95f);

			mChart.setDrawHoleEnabled(true);
			mChart.setHoleColor(Color.TRANSPARENT);

			mChart.setTransparentCircleColor(Color.WHITE);
			mChart.setDrawingCacheBackgroundColor(Color.WHITE);
			
			mChart.setTransparentCircleAlpha(110);

			// The transparent ring spans from 58% to 61% of the radius, just outside the hole.
			mChart.setHoleRadius(58f);
			mChart.setTransparentCircleRadius(61f);

			mChart.setRotationAngle(0);
			// enable / disable rotation of the chart by touch
			mChart.setRotationEnabled(false);
			mChart.setHighlightPerTapEnabled(true);

			// Shows slice values as whole counts, e.g. 3.0 becomes "3", since
			// setUsePercentValues(false) keeps raw tallies.
			IValueFormatter vf = new IValueFormatter() {
				@Override
				public String getFormattedValue(float value, Entry entry,
												int dataSetIndex, ViewPortHandler viewPortHandler) {
					return ""+(int)value;
				}
			};
			PieDataSet ds = createDataSet(pie); //dados para a fatia do pie
			ds.setValueFormatter(vf);
			mChart.setUsePercentValues(false);
			PieData data = new PieData(ds);
			data.setValueTextSize(11f);
			data.setValueTextColor(Color.BLACK);

			mChart.setData(data);

			// undo all highlights
			mChart.highlightValues(null);

			// Slices grow in over 1400 ms with an ease-in-out curve.
			mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
			
			//hides legends
			Legend legend = mChart.getLegend();
			legend.setEnabled(false);
			
			//show labels in pie
			mChart.setEntryLabelColor(Color.BLACK);
			mChart.setEntryLabelTextSize(12f);

			mChart.invalidate();

			// The save button appears only in this branch, because saveChart uses mChart, which is
			// set only here.
			LoadingPanelUtil.hidePanel(this);
			mChart.setVisibility(View.VISIBLE);
			findViewById(R.id.save_chart_button).setVisibility(View.VISIBLE);
		} else {
			View mainView= findViewById(R.id.no_results_message);
			if(mainView.getVisibility()==View.GONE)
				mainView.setVisibility(View.VISIBLE);
			
			LoadingPanelUtil.hidePanel(this);
			// Same colour rule as the title: empty keeps the layout colour, otherwise white is the
			// fallback.
			if (!serviceData.getColor().equals("")){
				if (findViewById(R.id.txtNoResultsMsg) != null)
					((TextView)findViewById(R.id.txtNoResultsMsg)).setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
			}
		}
		
		// Runs in both branches, so the navigation buttons take clicks once a server reply has
		// been shown.
		findViewById(R.id.open_map_button).setClickable(true);
		findViewById(R.id.open_list_button).setClickable(true);
		findViewById(R.id.open_stats).setClickable(true);
		
	}

	/**
	 * Tally for one state: its label, the colour of the first request seen with it, and how many
	 * requests have it.
	 */
	public class myData {
		private String state;
		private String color;
		private int count= 0;
		
		public void inc(){
			count++;
		}
		public String getState() {
			return state;
		}
		public void setState(String state) {
			this.state = state;
		}
		public String getColor() {
			return color;
		}
		public void setColor(String color) {
			this.color = color;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
	}
	
	/**
	 * Groups requests by state in first-seen order; each distinct state becomes one slice.
	 */
	public class myPie {
		List<myData> lst = new ArrayList<StatusActivity.myData>();
		public List<myData> getEntries (){ 
			return lst;
		}
		/**
		 * A null state is counted under "Sem Estado" in white. States are matched by exact string
		 * equality with a linear scan; a later request with the same state but another colour
		 * keeps the first colour. Example: states A, B, A give A with count 2 then B with count 1.
		 */
		public void add (String state, String color){
			if (state == null) {
				state = "Sem Estado";
				color="#ffffff";
			}
			myData data = null;
			for (myData ft: lst ){
				if (ft.getState().equals(state)){
					data=ft;
					break;
				}
			}
			if (data == null) {
				data = new myData();
				data.setState(state);
				data.setColor(color);
				lst.add(data);
			}
			data.inc();
		}
	}
	
	/**
	 * Builds one PieEntry per tallied state, value being its count and label its state, with
	 * colours in the same order so slice i gets colour i.
	 */
	private PieDataSet createDataSet (myPie pie){
		//obtem as entries.. a organiza em listas de states
		//depois junta num data set 
		ArrayList<PieEntry> lst = new ArrayList<PieEntry>();
		ArrayList<myData> lstColor = new ArrayList<StatusActivity.myData>();
		List<myData> entries = pie.getEntries();
		//create now a list of colors
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int i = 0 ; i< entries.size(); i++) {
			// An unparseable or missing state colour becomes white.
			colors.add(ColorUtils.getColor(entries.get(i).getColor(),Color.WHITE));
			lst.add(new PieEntry( entries.get(i).getCount(), entries.get(i).getState()));
		}
		PieDataSet pds = new PieDataSet (lst,"Ocorrências");
		pds.setSliceSpace(3f);
		pds.setSelectionShift(5f);
		// Added after all state colours, so it sits past the last state's colour.
		colors.add(ColorTemplate.getHoloBlue());
		pds.setColors(colors);
		return pds; 
	
	}
	
	@Override
	public void CommCall(String id, boolean success, Object ret) {
		// Replies with any other id are ignored.
		if (id.equals("listrequests")) {
			if (success) {
				// A reply whose text does not parse to a document closes the screen with the same
				// message as a failed call.
				Document doc = ProcessXml.getDocumentFromXmlString((String) ret);
				if (doc != null) {
					// Each request element under /data/requests becomes one ProcessSinopse, in
					// document order.
					NodeList reqreqs = ProcessXml.getNodeList(ProcessXml
							.getNode(doc, "/data/requests"), "request");
					int num = reqreqs.getLength();
					lstreq = new ArrayList<ProcessSinopse>();
					for (int idx = 0; idx < num; idx++) {
						ProcessSinopse proc = new ProcessSinopse(reqreqs
								.item(idx));
						lstreq.add(proc);
					}
					// now updates the local display in the main tread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							StatusActivity.this.updateEntries();
						}

					});
				} else
					Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);

			} else {
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
			}
		}
	}
	
	/**
	 * Request code 0 marks the map screen for onActivityResult; with no requests loaded yet or
	 * none at all, only a toast is shown.
	 */
	public void openMapView (View v) {
		if (v.getId() == R.id.open_map_button)
			if (entries == null || entries.size() <= 0) 
				UnicornToast.create(getApplicationContext(), "Sem ocorrências para mostrar", Toast.LENGTH_SHORT).show();
			else {
				Intent intent= new Intent(this,MapActivity.class );
				intent.putExtra("servicedata", serviceData);
				startActivityForResult(intent, 0);
			}
	}
	
	/**
	 * Request code 1 marks the list screen; the same empty check as the map applies.
	 */
	public void openListView (View v) {
		if (v.getId() == R.id.open_list_button)
			if (entries == null || entries.size() <= 0) 
				UnicornToast.create(getApplicationContext(), "Sem ocorrências para mostrar", Toast.LENGTH_SHORT).show();
			else {
				Intent intent= new Intent(this,LogActivity.class );
				intent.putExtra("servicedata", serviceData);
				startActivityForResult(intent, 1);
			}
	}
	
	/**
	 * Opens the document screen in its global-statistics mode; no requests are needed for this.
	 */
	public void openStatistics (View v) {
		Intent intent = new Intent(act, DocumentActivity.class); 
		intent.putExtra("servicedata", serviceData);
		intent.putExtra("info", "GLOBSTATS");
		
		intent.putExtra("titulo", "Estatísticas Globais");
		intent.putExtra("descid", "GLOBSTAT");
			
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from a child closes this screen as well. Result 456 swaps screens: from the
		// map (0) it opens the list, from the list (1) it opens the map, each again for result so
		// the swap can repeat.
		if (resultCode == RESULT_OK)
			finish();
		else if (resultCode ==456){
			if (requestCode == 0) {
				Intent intent= new Intent(this,LogActivity.class );
				intent.putExtra("servicedata", serviceData);
				startActivityForResult(intent, 1);
				
			} else if (requestCode == 1) {
				Intent intent= new Intent(this,MapActivity.class );
				intent.putExtra("servicedata", serviceData);
				startActivityForResult(intent, 0);
			}
		}
	}
	
	/**
	 * Writes the current chart image as a JPEG at quality 95 into a "gráficos" folder under the
	 * public Pictures directory, named from the current time to the second.
	 */
	public void saveChart(View v){
		 if (v.getId() == R.id.save_chart_button){
			// The drawing cache is turned on only for the capture and turned off again at the end.
			mChart.setDrawingCacheEnabled(true);
			Bitmap bp = mChart.getDrawingCache();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			String uImagesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/unicorn/";
			File sdImageMainDirectory = new File(uImagesFolder +"/"+"gráficos");
			sdImageMainDirectory.mkdirs();
			String fname = "unicorn_"+sdf.format(new Date())+".jpg";
			File fnew = new File(sdImageMainDirectory, fname);
			// A file with the same name, saved within the same second, is replaced.
			if (fnew.exists()) 
				fnew.delete();
			
			FileOutputStream ostream = null;
			try {
				ostream = new FileOutputStream(fnew);
				bp.compress(Bitmap.CompressFormat.JPEG, 95, ostream);
				ostream.flush();
				ostream.close();
				UnicornToast.create(getApplicationContext(), "Gráfico guardado nas imagens", Toast.LENGTH_LONG).show();
			} catch (Exception e){
				e.printStackTrace();
				UnicornToast.create(getApplicationContext(), "Não foi possível guardar a imagem", Toast.LENGTH_LONG).show();
			} finally {
				try {
					if (ostream != null)
						ostream.close();
					
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			mChart.setDrawingCacheEnabled(false);
			
		 }
	}
	
	/**
	 * Row adapter over SyncedRequest items using the listlog layout.
	 */
	public class myAdapter extends ArrayAdapter<SyncedRequest> {
		private final Activity context;
		private List<SyncedRequest> items = null;

		public myAdapter(Activity context, List<SyncedRequest> items) {
			super(context, R.layout.listlog, items);
			this.context = context;
			setItems(items);
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A fresh row is inflated on every call; the recycled view argument is not reused.
			View rowView = inflater.inflate(R.layout.listlog, null, true);
			SyncedRequest item = items.get(position);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.logdetailsicon);
			TextView txtRid = (TextView) rowView.findViewById(R.id.txtid);
			txtRid.setText(item.getRid());
			TextView txtName = (TextView) rowView.findViewById(R.id.txttitulo);
			txtName.setText(item.getTitle());
			TextView txtType = (TextView) rowView.findViewById(R.id.txttipo);
			txtType.setText(item.getType());
			TextView txtCreation = (TextView) rowView.findViewById(R.id.txtdata);
			String cstr = item.getCreation();
			// Only the first 16 characters of the creation text are shown; shorter or null values
			// pass through unchanged.
			txtCreation.setText(cstr != null && cstr.length() > 16 ? cstr.substring(0, 16) : cstr);
			TextView txtState = (TextView) rowView.findViewById(R.id.txtestado);
			txtState.setText(item.getState());
			// A blank colour leaves the state's default background, and any exception from setting
			// the colour is swallowed.
			if (item.getColor()!= null && item.getColor().trim().length ()>0) {
				try {
					txtState.setBackgroundColor(ColorUtils.getColor(item.getColor(), Color.WHITE));
				} catch (Exception e){

				}
			}

			// The icon is hidden for requests not yet sent, so it marks sent ones.
			if (!item.isSent())
				imageView.setVisibility(View.GONE);

			return rowView;
		}

		private String getDate(Timestamp creation) {
			if (creation == null)
				return "";
			String cstr = ("" + creation);
			// returns only the date
			return cstr.substring(0, 16);
		}

		public void refresh() {
			this.notifyDataSetChanged();
		}

		public List<SyncedRequest> getItems() {
			return items;
		}

		public void setItems(List<SyncedRequest> items) {
			this.items = items;
		}
	}
}
