/*
 * Shows a list of events fetched from the server, narrowed to the interests the user has selected,
 * with an optional filter to a single calendar day. onCreate reads the ServiceData extra and
 * starts a background task that builds the drawer and loads the interest catalogue. onPostExecute
 * then either closes the screen or calls setupSpinner, which calls resetScreen to request the
 * events through DataComm. The reply arrives in CommCall, which parses it into the events field
 * and, on the main thread, calls updateEntries to fill the ListView. The date dialog and the
 * cancel button switch filteringByDate on and off, and updateEntries reapplies the filter whenever
 * new results arrive.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.Interest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.EventsEntry;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class EventsActivity extends NavigationDrawerActivityBase implements ICommFeedback, View.OnClickListener, DatePickerDialog.OnDateSetListener {

	private String entry = "";
	/**
	 * Rebuilt by setupSpinner: a blank first entry, then one entry per server interest whose id is
	 * among the user's selected interests.
	 */
	List<myEntry> mentry = new ArrayList<myEntry>();
	private Activity act = this;
	/**
	 * Holds the full result of the last "getnews" reply; the date filter builds a separate list,
	 * so clearing the filter can show this one again unchanged.
	 */
	List<EventsEntry> events = new ArrayList<EventsEntry>();
	private EventsListAdapter eventsListAdapter;
	private ServiceData father;
    //Widgets
	private ListView eventsListView;
	ImageButton cancelDateFilter;

    private TextView datePickerTV;
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
    /**
     * Used only to compare calendar days: formatting to day-month-year drops the time of day.
     */
    SimpleDateFormat compareDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    List<InterestEntry> entries;
    /**
     * When true, updateEntries narrows each new result to selectedDateCalendar's day.
     */
    boolean filteringByDate = false;

    DatePickerDialog datePickerDialog;
    /**
     * Starts as a clone of the current time; onDateSet overwrites only year, month and day, so the
     * time of day stays that of creation.
     */
    private Calendar selectedDateCalendar;

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_events);
		
		
		// getExtras() returns null for an intent without extras, so this screen must be started
		// with a serialized "servicedata" extra.
		father =  (ServiceData)getIntent().getExtras().getSerializable("servicedata");
        // The drawer set-up and the interest download run off the UI thread; the views used below
        // are set up at once on the UI thread.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                onCreateDrawer(4, father);
                entries = DataList.getInterests();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A null or empty catalogue ends the screen, so setupSpinner never runs with a
                // null entries list.
                if (entries == null || entries.size() == 0) {

                    UnicornToast.create(EventsActivity.this.getApplicationContext(),
                            "Impossivel comunicar com o servidor em tempo útil. Por favor tente mais tarde",
                            Toast.LENGTH_SHORT).show();
                    EventsActivity.this.finish();
                } else {
                    setupSpinner();
                }
            }
        }.execute();


		//Set Page Background
		Utils.setPageImages(this);
		
		TextView txttitle =(TextView)findViewById(R.id.txtTitle);
		txttitle.setText(father.getTitle());

		ColorUtils.setTitleColor(txttitle, father,"agenda");

        datePickerTV = (TextView) findViewById(R.id.datePicker);
        if (null != datePickerTV) {
            datePickerTV.setOnClickListener(this);
        }

        cancelDateFilter = (ImageButton) findViewById(R.id.cancel_date_filter);
        if (null != cancelDateFilter) {
            cancelDateFilter.setOnClickListener(this);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // A separate copy, so later changes to selectedDateCalendar do not touch the calendar used
        // for the dialog's initial values.
        selectedDateCalendar = (Calendar) calendar.clone();

        datePickerDialog = new DatePickerDialog(this, this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        eventsListView = (ListView) findViewById(R.id.list);
	}
	
	
	
	
	@Override
	protected void onResume() {
    	Globals.setCurrentActivity(this);
        super.onResume();
        
    }
      
    /*
     * Receive the activity result
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10 is both the request code sent by onChooseInterest and the result code this check
        // expects; any other pair leaves the list as it is.
        if (requestCode == 10 && resultCode == 10)
        	setupSpinner();
        super.onActivityResult(requestCode, resultCode, data);
    }

	
	/**
	 * Must run after entries is loaded, since it iterates it without a null check.
	 */
	private void setupSpinner() {
		mentry= new ArrayList<myEntry>();
		//Some visual separation
		mentry.add(new myEntry(null, ""));

        List<Interest> selectedInterests = PreferencesUtil.getInterests(this);
		for(Iterator<InterestEntry> i=entries.iterator(); i.hasNext();) {
			InterestEntry n = i.next();
            boolean found = false;
            for (Interest mi : selectedInterests) {
                // Matching is by numeric id, so a catalogue interest appears only if its id equals
                // the code of one selected interest.
                if (mi.getCodigo() == n.getId().longValue()) {
                    found = true;
                    break;
                }
            }
            if (found) {
                mentry.add(new myEntry(n.getId(),n.getTitle()));
            }
		}
        // The panel stays up until CommCall hides it after a successful reply.
        LoadingPanelUtil.showPanel(act);
        resetScreen("", null);
	}

	/**
	 * The title argument is not read; only areaId affects the request.
	 */
	private void resetScreen(String areaId, String title) {

		//get user settings
    	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Page length comes from the user settings and falls back to 10 items.
    	int len = mPrefs.getInt("key_pagelen", 10);
    	
    	//use the given interests, or the user's filtered interests when none given
        String interests = areaId;
        // "".equals(null) is false, so a null areaId also reaches the filtered-interests fallback.
        if ("".equals(interests)||interests==null) {
            interests = PreferencesUtil.getInterestsFiltered(this);
        }

        // Always asks for the first page (offset 0); the reply comes back asynchronously through
        // CommCall with the command "getnews".
        DataComm.getNews(this, PreferencesUtil.getCustomer(this), interests, 0, len, "A");
	}

	/**
	 * Replaces the adapter on each call rather than updating it; an empty result clears the list
	 * and shows the no-results message.
	 */
	private void updateEntries() {
		// get contents from last resultset
		if (events.size() > 0) {
			//Fill the DataSource
			eventsListAdapter = new EventsListAdapter(this, events);
			eventsListView.setAdapter(eventsListAdapter);
			findViewById(R.id.no_results_message).setVisibility(View.GONE);
			// The full-list adapter set just above is replaced at once by the filtered one, so a
			// new reply keeps the active date filter.
			if (filteringByDate)
				updateEntriesForGivenDate(selectedDateCalendar.getTime());
		}
		else
		{
			eventsListView.setAdapter(null);
			View no_results_view = findViewById(R.id.no_results_message);
			if(no_results_view.getVisibility()== View.GONE)
			{
				no_results_view.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Renders each event row as a title plus day and short month, and opens EventActivity for the
	 * clicked event.
	 */
	private class EventsListAdapter extends ArrayAdapter<EventsEntry> {
		private final Activity context;
		private List<EventsEntry> items = null;

		public EventsListAdapter(Activity context,
				List<EventsEntry> entries) {
			super(context, R.layout.listevents, entries);
			this.context = context;
			this.setItems(entries);
		}

		// Adapter - The default implementation of ListAdapter that manages a
		// ListView
		// Here we add a clickevent
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call; the recycled view passed in is not used.
			View rowView = inflater.inflate(R.layout.listevents, parent, false);
			final EventsEntry entry = items.get(position);

			TextView txttitle = (TextView) rowView.findViewById(R.id.txttitulo);
			TextView txtday = (TextView) rowView.findViewById(R.id.datetxtday);
			TextView txtmonth = (TextView) rowView
					.findViewById(R.id.datetxtmonth);
			txttitle.setText(entry.getTitle());
			ColorUtils.setTitleColorWhiteBack(txtday);
			ColorUtils.setTitleColorWhiteBack(txttitle);
			ColorUtils.setTitleColorWhiteBack(txtmonth);

			// Both formats use the default locale, so the month text is localised.
			SimpleDateFormat sdf_dd = new SimpleDateFormat("dd");
			SimpleDateFormat sdf_mm = new SimpleDateFormat("MMM");
			String date_day = sdf_dd.format(entry.getEventDate());
			String date_month = sdf_mm.format(entry.getEventDate());

			txtday.setText(date_day);
			txtmonth.setText(date_month);

			rowView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The item is read through the adapter attached to the row's parent list,
					// which is the filtered adapter while a date filter is on.
					EventsListAdapter adapter = (EventsListAdapter) ((ListView) view
							.getParent()).getAdapter();
					EventsEntry item = adapter.getItem(position);
					Intent i = new Intent(act,
							EventActivity.class);
					i.putExtra("edition", item);
					startActivity(i);
				}
			});
			return rowView;
		}

		public void refresh() {
			this.notifyDataSetChanged();
		}

		public List<EventsEntry> getItems() {
			return items;
		}

		public void setItems(List<EventsEntry> items) {
			this.items = items;
		}
	}
	
    /**
     * Opens the interest chooser; its result is handled in onActivityResult under request code 10.
     */
    public void onChooseInterest(View btn) {
    	Intent i = new Intent(this, ChooseInterestsActivity.class);
    	startActivityForResult(i, 10);
    }
    
	/**
	 * Pairs an interest id with its title; toString returns the title, so adapters show the title
	 * as the item's text.
	 */
	private class myEntry {

		private Long id;
		private String title;

		public myEntry(Long id, String title) {
			super();
			this.id = id;
			this.title = title;
		}

		public String toString() {
			return getTitle();
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}
	}

    /*
     * Receive the results from server
     */
    public void CommCall(String comando, final boolean isOK, final Object oMsg) {
        // Any other command is ignored. A failed call or unparseable XML closes the screen with an
        // error message.
        if (comando.equals("getnews")) {
        	final Document d = isOK ? ProcessXml.getDocumentFromXmlString((String)oMsg) : null;
        	if (d != null) {
        		Node newsNode = ProcessXml.getNode(d, "/data/news");
        		NodeList nodes = ProcessXml.getNodeList(newsNode, "new");

        		//update contents (add new events)
        		events = new ArrayList<EventsEntry>();
    			// Each "new" child of /data/news becomes one EventsEntry, in document order.
    			for (int i = 0; i < nodes.getLength(); i++)
    				events.add(new EventsEntry(nodes.item(i)));
    			
                // Views may only be touched on the main thread, so hiding the panel and refreshing
                // the list are posted to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
					public void run() {
						LoadingPanelUtil.hidePanel(act);
						updateEntries();
					}
                });
    		} else
    			Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
		}
    }



    @Override
    public void onClick(View view) {
        // Cancelling the filter resets the label and hides the cancel button; updateEntries then
        // rebuilds the full list from events.
        switch (view.getId()) {
            case R.id.datePicker:
                datePickerDialog.show();
                break;

            case R.id.cancel_date_filter:
                filteringByDate = false;
                datePickerTV.setText(getString(R.string.click_to_filter_by_date));
                cancelDateFilter.setVisibility(View.GONE);
                updateEntries();
                break;

        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
       // DatePicker's month is zero-based, the same as Calendar's, so it is passed through
       // unchanged.
       selectedDateCalendar.set(year, month, day);
        datePickerTV.setText(displayDateFormat.format(selectedDateCalendar.getTime()));
        updateEntriesForGivenDate(new Date(selectedDateCalendar.getTimeInMillis()));
        // Set after filtering so that later replies handled by updateEntries keep the same day
        // filter.
        filteringByDate = true;

        cancelDateFilter.setVisibility(View.VISIBLE);
    }

    /**
     * Compares day strings, not instants: an event at 18:30 and a selected time of 09:00 on the
     * same day both format to the same "dd-MM-yyyy" text and match.
     */
    private void updateEntriesForGivenDate(Date selectedDate) {

        List<EventsEntry> tempEvents = new ArrayList<EventsEntry>();
        for (EventsEntry event : events) {
            if (compareDateFormat.format(event.getEventDate())
                    .equals(compareDateFormat.format(selectedDate))) {
                tempEvents.add(event);
            }
        }
        eventsListAdapter = new EventsListAdapter(this, tempEvents);
        eventsListView.setAdapter(eventsListAdapter);
    }
}
