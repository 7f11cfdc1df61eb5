/*
 * Shows a fixed menu of four list rows: two poll listings, a hidden separator and an interest
 * chooser. Each time the screen resumes it rebuilds the menu and asks the server for quiz
 * counters. When the reply reaches CommCall, the counters are parsed from the XML into urgent and
 * longrun, and updateEntries applies them on the main thread to the "MR" and "MA" rows. Tapping a
 * row opens either the interest chooser or the question screen, passing the row id as "mode".
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.DrawableUtils;
import pt.pritedor.unicorn.utils.Utils;

/**
 * Implements ICommFeedback so that DataComm can hand the quiz-info reply back through CommCall.
 */
public class ParticipoActivity extends Activity implements ICommFeedback {

	private Activity context;
	private List<myData> entries;
	private ServiceData father;
	/**
	 * Hold the last counters read from the server reply; CommCall writes them and updateEntries
	 * copies them into the matching rows.
	 */
	private int urgent=0, longrun=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		// Set NO TITLE BAR on THIS activity 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set FULL SCREEN on THIS activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_participo);
		// Automatically set the background and colors
		Utils.setPageImages(this);
		// Receive parameters from previous activity
        Bundle extras=this.getIntent().getExtras();
		// The launching intent must carry a ServiceData under "servicedata"; resetScreen uses it
		// for the title text and the colour scheme.
		father = (ServiceData) extras.getSerializable("servicedata");
		
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so coming back from a child screen rebuilds the rows with zero
		// counts and requests fresh counters.
		resetScreen();
		
		Globals.setCurrentActivity(this);
		super.onResume();
	}

	private void resetScreen() {
		// Must run before the adapter is built, because the adapter wraps the new entries list.
		populateEntries();
		myAdapter adapter = new myAdapter(this, entries);
		final ListView lv = (ListView) findViewById(R.id.list);
		TextView txtTitle= (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(father.getTitle());
		
		// Set personalized font colors
		ColorUtils.setTitleColor(txtTitle, father, "participo");
		
		lv.setAdapter(adapter);
		
		// Call quiz info to be able to populate counter
		// Open preferences file
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The customer id saved in the default preferences is sent with the quiz-info request.
		String cid = pref.getString("key_customer", "");
		// Call the service to get the quiz info
		DataComm.getQuizInfo(this, cid);		
	}
	
	/**
	 * Builds the rows in display order; the ids are the keys that updateEntries and the click
	 * handler match on. Counts start at 0, so no count suffix appears until the server replies.
	 */
	private void populateEntries(){
		entries = new ArrayList<myData>();
		String id="",title="",description="";
		id="MR";
		title="Mais Recentes";
		description="Sondagens mais recentes";
		entries.add(new myData(id,title,description,R.drawable.hourglass,0,this));
		id="MA";
		title="Mais Antigas";
		description="Sondagens mais antigas";
		entries.add(new myData(id,title,description,R.drawable.sleep,0,this));
		id="SEP";
		title="";
		description="";
		// The "SEP" row has resID 0, so it gets no icon, and getView hides its button, leaving a
		// blank gap in the list.
		entries.add(new myData(id,title,description,0,0,this));
		id="EA";
		title="Áreas de Interesse";
		description="Escolher as áreas de interesse";
		entries.add(new myData(id,title,description,R.drawable.choose,0,this));
	}
	
	
	// Function to update entries with quiz info
	private void updateEntries()
	{
		// Find the data
		final ListView lv = (ListView) findViewById(R.id.list);
		// The adapter's items are the entries list passed in resetScreen, so setting counts here
		// changes the rows that are shown.
		final myAdapter adapter = (myAdapter) lv.getAdapter();
		
		for(int inx=0; inx < adapter.getItems().size(); inx++)
		{
			myData data = adapter.getItems().get(inx);
			if (data.getId().equals("MR"))
				data.setCount(urgent);
			if (data.getId().equals("MA"))
				data.setCount(longrun);
		}
		
		// Refresh and leave
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Failures and other reply types are ignored. A counter whose text is not a number makes
	 * Integer.parseInt throw before the UI update is posted.
	 */
	@Override
	public void CommCall(String type, boolean sucess, Object result) {
		// Check global result
		if (sucess && type.equals("loadquizinfo"))
		{
			// Get the resulting string
			final String xmlString = (String)result;
	    	final org.w3c.dom.Document doc = ProcessXml.getDocumentFromXmlString(xmlString);
			// Read the counters
			if (doc != null)
			{
				// Retrieve data
				urgent  = Integer.parseInt(ProcessXml.get(doc, "/data/urgent"));
			    longrun = Integer.parseInt(ProcessXml.get(doc, "/data/longrun"));
			    
				// Fill the screen inside the UI Thread
				Handler handler = new Handler(Looper.getMainLooper());
				// The update is posted to the main looper so the list is changed on the UI thread,
				// whatever thread delivers the callback.
				handler.post(new Runnable()
				{
					public void run() 
					{
						// Update entries
						updateEntries();			  
					}
				});
			}
		}
	}
	
	
	// Config data class
	private class myData{

		private String id;
		private String title;
		private String description;
		private Drawable icon;
		/**
		 * Appended to the label in parentheses only when greater than zero.
		 */
		private int count;
		
		public myData() { 
			
		}
		
		/**
		 * When resID is 0, icon stays null and getView leaves the button without a drawable.
		 */
		public myData(String id,String title,String description,int resID,int resOnID,Activity conext){
			this.id = id;
			this.title = title;
			this.description	= description;
			if (resID != 0)
				this.icon		= DrawableUtils.parse(conext, resID,40,40);
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public Drawable getIcon() {
			return icon;
		}
		public void setIcon(Drawable icon) {
			this.icon = icon;
		}
		public int getCount() {
			return count;
		}
		public void setCount(int count) {
			this.count = count;
		}
	}

	// Adapter for list of data
	private class myAdapter extends ArrayAdapter<myData> {
		private final Activity 	context;
		private List<myData>	items			= null;

		public myAdapter(Activity context, List<myData> items) {
			super(context,R.layout.listparticipo, items);
			this.context 	= context;
			setItems(items);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Inflates a fresh row on every call instead of reusing the recycled view, so each row
			// always reflects the item's current state.
			view = context.getLayoutInflater().inflate(R.layout.listparticipo, null, true);
			myData item = items.get(position);
			
			// Template button
			Button btnText = (Button) view.findViewById(R.id.btnText);
			// Make separator invisible
			btnText.setVisibility("SEP".equals(item.getId()) ? View.GONE : View.VISIBLE );
			
			String label = item.getTitle();
			// Example: title "Mais Recentes" with count 3 becomes "Mais Recentes ( 3 )"; a count
			// of 0 leaves the title bare.
			if (item.getCount() > 0)
				label = label+" ( " + item.getCount() + " )";
			btnText.setText(label);
			
			// Set icon if assigned
			if (item.getIcon() != null){
				btnText.setCompoundDrawables(item.getIcon(), null, null, null);
			}
	
			// Set background
			Drawable bg 		= DrawableUtils.get(context,"button");
			if (bg == null)
				bg = DrawableUtils.parse(context, "button", R.drawable.retanguloazul, 0, 0);
			if (bg != null)
				btnText.setBackground(bg);
			
			btnText.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// Check the button
					Button btn = (Button)v;
					// The ListView is reached as the button's grandparent, which relies on the
					// button being a direct child of the inflated row root.
					ListView lv = (ListView)btn.getParent().getParent();
					myAdapter ad = (myAdapter)lv.getAdapter();
					// The position captured in getView selects the item, so each row's listener
					// acts on its own entry.
					if ("EA".equals(ad.getItem(position).getId()))
					{
						Intent intent = new Intent(context, ChooseInterestsActivity.class);
						ParticipoActivity.this.startActivity(intent);
					}
					// The "MR" or "MA" id is passed on as "mode"; the "SEP" row and any other id
					// do nothing.
					if ("MR".equals(ad.getItem(position).getId()) || "MA".equals(ad.getItem(position).getId()))
					{
						Intent intent = new Intent(context, ParticipoQuestionActivity.class);
						intent.putExtra("mode", ad.getItem(position).getId());
						ParticipoActivity.this.startActivity(intent);
					}
				}

			});	
			
			// Set divider color
			Utils.setDividersColor(view, "participo");
			
			return view;
		}
		
		public void refresh(){
			this.notifyDataSetChanged();
		}

		public List<myData> getItems() {
			return items;
		}

		public void setItems(List<myData> items) {
			this.items = items;
		}
	}

}
