/*
 * Shows the categories that currently have open quizzes as a list of two-button rows, and opens a
 * category's questions when one is tapped. onCreate loads the drawer and the interest categories
 * off the main thread, then sets the title and requests the opened-quiz data. The reply arrives in
 * CommCall, which groups the questions by area into the areas field and posts updateEntries to the
 * main thread. updateEntries keeps only categories whose title matches an area name and hands them
 * to the inner adapter. When the category screen returns RESULT_OK, this screen finishes as well.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.SquareButton;
import pt.pritedor.unicorn.objects.GroupedButtons;
import pt.pritedor.unicorn.objects.QuestionArea;
import pt.pritedor.unicorn.objects.QuestionHeader;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ParticipoByCategoryActivity extends NavigationDrawerActivityBase implements ICommFeedback {

	private Activity context;
	/**
	 * One entry per distinct area id in the opened-quiz reply; it stays null until that reply is
	 * parsed, and updateEntries reads it without a null check.
	 */
	private List<QuestionArea> areas;
	/**
	 * Interest categories loaded in the background task; the order of this list is the order the
	 * buttons appear in.
	 */
	private List<InterestEntry> categories;
	/**
	 * Service record taken from the "servicedata" extra; it supplies the title, the drawer and
	 * label colours, and is passed on unchanged to the category screen.
	 */
	private ServiceData father;
	/**
	 * Values read from /data/urgent and /data/longrun of a "loadquizinfo" reply.
	 */
	private int urgent = 0;
	private int longrun = 0;
   
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_participo_by_category);

		final Bundle extras = getIntent().getExtras(); 
		father = (ServiceData)extras.getSerializable("servicedata");

		// The quiz request is only sent from onPostExecute, so categories is already filled by the
		// time a reply can reach updateEntries.
		new AsyncTask<Void,Void,Void>(){
		    @Override
		    protected Void doInBackground(Void... params) {
		    	onCreateDrawer(1, father);
		    	categories = DataList.getInterests();
		        return null;
		    }
		    @Override
		    protected void onPostExecute(Void result) {
		    	resetScreen();
		    	getQuizOpenedInfo();
		    }
		}.execute();
		// Runs straight after execute(), so it does not wait for the background load to finish.
		Utils.setPageImages(this);
    }

    public void getQuizOpenedInfo(){
		// Passes this activity as the ICommFeedback receiver, so the answer comes back through
		// CommCall.
		DataComm.getQuizOpenedInfo(this, PreferencesUtil.getCustomer(this));
	}

	@Override
	protected void onResume(){
        Globals.setCurrentActivity(this);
        super.onResume();
	}
	
	private void resetScreen(){

		ListView lv = (ListView) findViewById(R.id.list);
		TextView txttitle = (TextView) findViewById(R.id.txtTitle);
		// father must be set from the extras before this runs, which onCreate does before starting
		// the task.
		txttitle.setText(father.getTitle());
		ColorUtils.setTitleColor(txttitle, father, "participo");
	}
	
	private void updateEntries(){

		// An empty area list shows the no-results message instead of a list.
		if(this.areas.size()>0){
			// Prepare data - join questions with categories
			ArrayList<InterestEntry> categoriesFiltered = new ArrayList<InterestEntry>();
			// Keeps the order of categories, not of areas, and the break adds a category at most
			// once. For example, categories [A, B, C] and areas named C and A give [A, C].
			for(InterestEntry iestcat:this.categories){
				// add if justified
				for(int i=0;i<this.areas.size();i++){
					if(this.areas.get(i).getName().equals(iestcat.getTitle())){
						categoriesFiltered.add(iestcat);
						break;
					}
				}
			}
			
			ListView lv = (ListView) findViewById(R.id.list);
			// GroupedButtons.build turns the flat list into the rows the adapter draws, each with
			// a left and a right entry.
			lv.setAdapter(new myGridButtonsAdapter(this, GroupedButtons.build(categoriesFiltered)));
		}else{
			// Show error message
			View nores = findViewById(R.id.no_results_message);
			if(nores.getVisibility()==View.GONE){
				nores.setVisibility(View.VISIBLE);
			}
		}
		
		// Runs on both branches, so the loading panel goes away whether or not anything is listed.
		LoadingPanelUtil.hidePanel(this);
	}

	@Override
	public void CommCall(String callid, boolean success, Object stringXml) {
		if(callid.equals("loadquizinfo")){
			if(success){
				// Transform data to xml (w3c dom)
				String sdata = (String)stringXml;

				// Pick info
				Document doc = ProcessXml.getDocumentFromXmlString(sdata);
				if(doc!=null){
					// Integer.parseInt throws NumberFormatException when the value is not a plain
					// integer.
					urgent = Integer.parseInt(ProcessXml.get(doc, "/data/urgent"));
					longrun = Integer.parseInt(ProcessXml.get(doc, "/data/longrun"));

					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						public void run() {
						}
					});

				}
			}else{
				// A failed call closes this screen with a message instead of leaving an empty
				// list.
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
			}
		}else if(callid.equals("loadquizopenedinfo")){
			if(success){
				// Transform data to xml (w3c dom)
				final List<QuestionHeader> questions = new ArrayList<QuestionHeader>();
				String sdata = (String)stringXml;
	
				// Pick info
				Document doc = ProcessXml.getDocumentFromXmlString(sdata);
				if(doc!=null){
					
					// Populate data
					NodeList nmds = ProcessXml.getNodeList(doc, "/data");
					if(nmds.getLength()>0){
						// Only the children of the first /data node are read, and the instanceof
						// check skips text and whitespace nodes between elements.
						NodeList qnds = nmds.item(0).getChildNodes();
						for(int i=0;i<qnds.getLength();i++){
							Node qnd = qnds.item(i);
							if(qnd instanceof Element){
								questions.add((new QuestionHeader(qnd.getChildNodes())));
							}
						}
					}
					
					// Match areas and questions
					HashMap<Integer,QuestionArea> dataareas = new HashMap<Integer,QuestionArea>();
					// Questions are grouped by area id, and the first question of an area sets its
					// name. For example, headers with area ids 3, 5, 3 give two areas, with area 3
					// holding two questions.
					for(final QuestionHeader qst:questions){
						QuestionArea a = dataareas.get(qst.getAreaid());
						if(a==null){
							a = new QuestionArea();
							a.setId(qst.getAreaid());
							a.setName(qst.getAreaname());
							dataareas.put(qst.getAreaid(),a);
						}
						a.addQuestion(qst);
					}
	
					// Prepare list
					this.areas = new ArrayList<QuestionArea>();
					// HashMap order is not defined, but this does not affect the display, because
					// updateEntries iterates over categories.
					this.areas.addAll(dataareas.values());
					
				
					// Update screen
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable(){
						public void run() {
							updateEntries();
						}
					});
				}else{
					// An unparsable reply shows the no-results message and hides the loader
					// without touching areas.
					View nores = findViewById(R.id.no_results_message);
					if(nores.getVisibility()==View.GONE){
						nores.setVisibility(View.VISIBLE);
					}
					LoadingPanelUtil.hidePanel(this);
				}
			}else{
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
			}
		}
	}

	
	/**
	 * Draws one row per GroupedButtons item, with up to two category buttons in each row.
	 */
	private class myGridButtonsAdapter extends ArrayAdapter<GroupedButtons>{

		private final Activity context;
		private List<GroupedButtons> items = null;		
		
		public myGridButtonsAdapter(Activity context, java.util.List<GroupedButtons> objects) {
			super(context, R.layout.listparticipo, objects);
			this.context = context;
			setItems(objects);
		}

		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call, and convertView is never reused.
			View rowView = inflater.inflate(R.layout.listparticipo, parent, false);

			this.setButton(rowView, this.items.get(position).getLeft(), R.id.btnItemLeft, position);
			this.setButton(rowView, this.items.get(position).getRight(), R.id.btnItemRight, position);

			Utils.setDividersColor(rowView, "participo");
			
			return rowView;
		}
		
		private void setButton(View rowView, InterestEntry e, int resid, int position){
			SquareButton btn = (SquareButton)rowView.findViewById(resid);
			// A missing entry makes its button INVISIBLE rather than GONE, so a lone left button
			// keeps its column width.
			if((e!=null)&&(btn!=null)){

				// Inject values
				btn.setText(e.getTitle());
				btn.setVisibility(View.VISIBLE);
				
				// Inject colors
				ColorUtils.setLabelColor(btn, father, "participo");
				
				btn.setSelected(true);
				
				// Inject image
				if((e.getImageFiles()!=null)&&(e.getImageFiles().get(0)!=null)){
					e.getImageFiles().get(0).load(ImageUtils.getButtonImageSetter(btn));
				}
				// Hides the dividers on the last row. With 3 rows, position 2 satisfies 2 >= 3-1.
				if(position>=items.size()-1){
					rowView.findViewById(R.id.divider_left).setVisibility(View.GONE);
					rowView.findViewById(R.id.divider_right).setVisibility(View.GONE);
				}				
				
				// Action
				btn.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						click(e);
					}
				});
			}else{
				btn.setVisibility(View.INVISIBLE);
			}
		}
		
		private void click(InterestEntry e){
			// The category id and title go to the question screen, together with the same service
			// record.
			Intent newIntent = new Intent(context, ParticipoQuestionByCategoryActivity.class);
			newIntent.putExtra("category", e.getId());
			newIntent.putExtra("title", e.getTitle());

			newIntent.putExtra("servicedata", father);
			// Started for a result so that onActivityResult can react when the question screen
			// closes.
			startActivityForResult(newIntent, 0);			
		}
		
		public List<GroupedButtons> getItems() {
			return this.items;
		}

		public void setItems(List<GroupedButtons> objects) {
			this.items = objects;
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A RESULT_OK from the question screen finishes this screen too; any other result keeps it
	    // open.
	    if (resultCode == RESULT_OK) {
	    	finish();
	    }
	}
	
}
