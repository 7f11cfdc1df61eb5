/*
 * Shows a list of news highlights for one service, filtered by an interest area chosen from a
 * spinner. On creation a background task fetches the interest catalogue through DataList. Only the
 * interests the user has checked in preferences become spinner entries, after a leading blank
 * entry that stands for the saved filter. Each selection clears the list, shows a loading panel
 * and asks DataComm for news. The reply reaches CommCall as XML, is parsed into HighlightsEntry
 * objects and handed to the main thread, which fills the list or shows a no-results message;
 * tapping a row opens HighlightActivity.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.Interest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.HighlightsEntry;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class HighlightsActivity extends NavigationDrawerActivityBase implements ICommFeedback{
	/**
	 * Spinner entries, rebuilt by setupSpinner and read by position in the selection listener, so
	 * index 0 is the blank entry.
	 */
	List<myEntry> mentry = new ArrayList<myEntry>();
	private myAdapter newsListAdapter;
	private Activity act = this;
	private ListView newsListView;
	private ServiceData father;
	
	/* getted from web service (via global entries) */
	List<InterestEntry> entries;
	/**
	 * Current page of news; it is replaced, not appended to, on each selection and each server
	 * reply, then wrapped in a new adapter.
	 */
	List<HighlightsEntry> news = new ArrayList<HighlightsEntry>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_highlights);

		// The starting intent must carry a ServiceData under "servicedata"; the title, the drawer
		// and row clicks all read it.
		father = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... args1) {
				onCreateDrawer(4, father);			
				entries = DataList.getInterests();				
				return null;
			};
			protected void onPostExecute(Void result) {
				// A missing or empty catalogue ends the activity with a toast, since the spinner
				// would have nothing to list.
				if (entries==null || entries.size()==0) {
					UnicornToast.create(getApplicationContext(), "Impossivel comunicar com o servidor em tempo útil. Por favor tente mais tarde", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				setupSpinner();
			}
		}.execute();
		
		Utils.setPageImages(this);
		
		TextView title = (TextView) findViewById(R.id.txtTitle);
		title.setText(father.getTitle());
		// White is passed to ColorUtils as the default colour for the service title.
		title.setTextColor(ColorUtils.getColor(father.getColor(), Color.WHITE));
		newsListView = (ListView) findViewById(R.id.list);		
	}

	@Override
	protected void onResume() {
		Globals.setCurrentActivity(this);
		super.onResume();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// SETUP UI
	
	private void setupSpinner() {
		// Rebuilt from scratch so that a second call, after the interests screen returns, drops
		// stale entries.
		mentry = new ArrayList<myEntry>();
		// A null id marks the blank first entry; the listener turns it into an empty areaId, which
		// resetScreen treats as "use the saved filter".
		mentry.add(new myEntry(null, ""));
		
		List<Interest> interests = PreferencesUtil.getInterests(this);
				
		for (InterestEntry e : entries) {
			boolean checked = false;
			// An interest is listed only when a preference with the same code exists and its
			// checked flag is 1; e.g. catalogue ids 3 and 5 with only 5 checked give the entries
			// "" and then 5's title.
			for (Interest i : interests)
				if (i.getCodigo()==e.getId() && 1==i.getChecked()) {
					checked = true;
					break;
				}
			if (checked)
				mentry.add(new myEntry(e.getId(), e.getTitle()));
		}
				
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(new ArrayAdapter<myEntry>(this, android.R.layout.simple_spinner_item, mentry));
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// limpar a lista
				news = new ArrayList<HighlightsEntry>();
				// Installs an empty adapter first so the old results disappear while the new
				// request is in flight.
				newsListAdapter = new myAdapter(act, news);                
                newsListView.setAdapter(newsListAdapter);	
                
                LoadingPanelUtil.showPanel(act);
				
                // Builds the area id as text: a null id gives "", an id of 7 gives "7".
                String areaId = "" + (mentry.get(position).getId()==null ? "" : "" + mentry.get(position).getId());
				resetScreen(areaId , mentry.get(position).getTitle());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Refresh the entries list
	 * @param areaId
	 * @param title
	 */
	private void resetScreen(String areaId, String title) {
		TextView tvtitle = (TextView) findViewById(R.id.txtTitle);
		
		// A blank title, as on the first entry, restores the service's own title.
		tvtitle.setText(title==null || title.trim().length()==0 ? father.getTitle() : title);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Page size comes from default preferences, 10 items when unset.
		int pagelen = settings.getInt("key_pagelen", 10);
		
		String interestsStr;
		// An empty area sends every checked interest as a string built by PreferencesUtil;
		// otherwise only the selected area id is sent.
		if ("".equals(areaId) || areaId==null)
			// use filter
			interestsStr = PreferencesUtil.getInterestsFiltered(this);
		else 
			interestsStr = areaId;
		
		// Asks for the first page, offset 0; the reply comes back through CommCall under the
		// method name "getnews".
		DataComm.getNews(this, PreferencesUtil.getCustomer(this), interestsStr, 0, pagelen, "D");
	}	
	
	/**
	 * Update entry list, when getted from server
	 */
	private void updateEntries() {		
		View noresoults = findViewById(R.id.no_results_message);
		
		// Runs on the main thread after CommCall; a non-empty list gets a new adapter and hides
		// the no-results view, an empty one shows it.
		if (news.size()>0) {
			newsListAdapter = new myAdapter(this, news);                
            newsListView.setAdapter(newsListAdapter);
							
			if (noresoults.getVisibility()==View.VISIBLE)
				noresoults.setVisibility(View.GONE);
		}
		else
			if (noresoults.getVisibility()==View.GONE)
				noresoults.setVisibility(View.VISIBLE);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// COMPONENT IMPLEMENTATION
	
	private class myEntry {
		/**
		 * Spinner item pairing an interest id with its title; toString returns the title so the
		 * ArrayAdapter displays it. The id is null only for the blank first entry.
		 */
		private Long id;
		private String title;
		
		public myEntry(Long ident, String title) {
			this.id = ident;
			this.title = title;
		}
		public String toString() { return getTitle(); }
		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }
		public Long getId() { return id; }
		public void setId(Long identifier) { this.id = identifier; }
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// COMPONENTS FOR THE ITEMS
	
	private class myAdapter extends ArrayAdapter<HighlightsEntry> {
		private final Activity context;
		private List<HighlightsEntry> items = null;
		
		/**
		 * Row adapter over a news list; it keeps its own reference to that list and reads rows
		 * from it by position.
		 */
		public myAdapter(Activity context, List<HighlightsEntry> items) {
			super(context, R.layout.listnews, items);
			this.context = context;
			setItems(items);
		}

		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.listhighlights, null, true);
			
			HighlightsEntry item = items.get(position);
			
			TextView lbTitulo = (TextView) rowView.findViewById(R.id.txttitulo);
			TextView lbSinopse = (TextView) rowView.findViewById(R.id.txtsinopse);
			TextView lbArea = (TextView) rowView.findViewById(R.id.txtarea);
			TextView lbAutor = (TextView) rowView.findViewById(R.id.txtauthor);
			
			ImageView img = (ImageView) rowView.findViewById(R.id.imgicon);
			
			lbTitulo.setText(item.getTitle());
			lbSinopse.setText(item.getSinopse());
			lbArea.setText(item.getArea());
			lbAutor.setText(item.getAuthor());
			
			// The icon bytes are decoded to a bitmap only when present; otherwise the layout's
			// image stays.
			if (item.getIcon() != null) {
				img.setImageBitmap(BitmapFactory.decodeByteArray(item.getIcon(), 0, item.getIcon().length));
			}
			
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Finds the item through the parent ListView's adapter, using the position
					// captured when the row was bound.
					ListView l = (ListView) v.getParent();					
					myAdapter a = (myAdapter) l.getAdapter();
					
					Intent intent = new Intent(act, HighlightActivity.class);
					// Passes the tapped entry as "edition" and the service colour as "textcolor"
					// to HighlightActivity.
					intent.putExtra("edition", a.getItem(position));
					intent.putExtra("textcolor", father.getColor());
					
					startActivity(intent);
				}
			});
			
			return rowView;
		}
		
		public void refresh() {
			notifyDataSetChanged();
		}

		public List<HighlightsEntry> getItems() {
			return items;
		}

		public void setItems(List<HighlightsEntry> items) {
			this.items = items;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// BUTTONS HANDLERS
	
	public void onChooseInterest(View v) {
		// Request code 10 is the one onActivityResult matches.
		startActivityForResult(new Intent(this, ChooseInterestsActivity.class), 10);
	}
	
	////////////////////////////////////////////////////////////////////////////
	// WEBINTERFACE INTERFACE
	
	@Override
	public void CommCall(String strMethodName, boolean success, Object result) {
		// Only news replies are handled; other method names are ignored.
		if (!strMethodName.equals("getnews")) return;
	
		// A failed call and unparsable XML both take the same close-with-message path.
		Document document = success ? ProcessXml.getDocumentFromXmlString((String)result) : null;
		if (document == null) {
			Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
			return;
		}
		
		// Each "new" element under /data/news becomes one HighlightsEntry, in document order.
		NodeList listNews = ProcessXml.getNodeList(ProcessXml.getNode(document, "/data/news"), "new");		
		news = new ArrayList<HighlightsEntry>();
		
		for (int i=0; i<listNews.getLength(); i++)
			news.add(new HighlightsEntry(listNews.item(i)));
		
		// View work is posted to the main looper so it runs on the UI thread whatever thread
		// delivers the callback.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {			
			@Override
			public void run() {
				LoadingPanelUtil.hidePanel(act);
				updateEntries();
			}
		});
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Overrides

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 10 from the interests screen rebuilds the spinner, picking up newly
		// checked interests.
		if (requestCode==10 && resultCode==10)
			setupSpinner();
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
