/*
 * Lists the quizzes ("Sondagens") of a given mode and opens the answer screen for the quiz that is
 * tapped. onCreate reads the mode, binds an adapter to an empty entries list and asks the server
 * for the quiz list of the stored customer. CommCall parses the reply, and on success it posts
 * updateEntries to the main thread, which refills the shared list and refreshes the adapter. A
 * failed, unparsable or unexpected reply shows the no-results message instead.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.connect.XmlUtils;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ParticipoQuestionActivity extends Activity implements ICommFeedback{

	private int urgent = 0;
	private int longrun = 0;
	/**
	 * The same list object is handed to the adapter, so clearing or adding here changes what the
	 * adapter shows once it is notified.
	 */
	private List<myData> entries;
	private Activity context;
	/**
	 * Quiz mode sent with the list request; it is "MA" when the intent does not carry one.
	 */
	private String mode;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_participoquestion);
		
		Utils.setPageImages(this);

		final Bundle extras = getIntent().getExtras(); 

		this.mode = extras.getString("mode", "MA");
		resetScreen();
    }

    private void resetScreen(){

		// Must run before the adapter is built, so the adapter gets a non-null list that
		// updateEntries later fills.
		populateEntries();
		myAdapter adapter = new myAdapter(ParticipoQuestionActivity.this, entries);
		ListView lv = (ListView) findViewById(R.id.list);
		TextView txttitle = (TextView) findViewById(R.id.txtTitle);
		txttitle.setText("Sondagens");
		lv.setAdapter(adapter);
		
		// Populate info
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The customer comes from the default shared preferences, with "" when the key is absent.
		String customer = prefs.getString("key_customer", "");
		// The reply comes back through CommCall with this activity as the receiver.
		DataComm.getQuizList(this, customer, this.mode);
	}
    
	@Override
	protected void onResume(){
		super.onResume();
		Globals.setCurrentActivity(this);
	}
	
	//-----------------------------------------------------------------------------------------
	// Custom adapter
	//-----------------------------------------------------------------------------------------
	
	private void populateEntries(){
		this.entries = new ArrayList<myData>();
	}
	
	private void updateEntries(Document doc){
		ListView lv = (ListView) findViewById(R.id.list);
		myAdapter adapter = (myAdapter)lv.getAdapter();
		
		XPathFactory fctXpath = XPathFactory.newInstance();
		XPath xpath = fctXpath.newXPath();
		// Cleared first, so a second reply replaces the list instead of adding to it.
		this.entries.clear();
		try {
			// Matches every question element under data/questions, at any depth in the document.
			NodeList qdta = (NodeList)xpath.compile("//data/questions/question").evaluate(doc, XPathConstants.NODESET);
			for (int i = 0; i< qdta.getLength(); i++){
				Node node = qdta.item(i);
				String name = node.getNodeName();
					myData d = new myData(node);
					this.entries.add(d);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, which is backed by entries, so the position
				// matches the row that was tapped.
				myData item = (myData)parent.getAdapter().getItem(position);
				// Start new activity for details
				Intent newIntent = new Intent(context, ParticipoAnswerActivity.class);
				newIntent.putExtra("quid", item.getId());
				startActivity(newIntent);
			}
		});
	
		// The list was changed in place, so the adapter must be told to redraw.
		adapter.refresh();		
	}

	@Override
	public void CommCall(String callid, boolean success, Object stringXml) {
		// Only a successful "loadquizlist" reply fills the list; every other call ends in the
		// no-results branch.
		if((success)&&(callid.equals("loadquizlist"))){
			// Transform data to xml (w3c dom)
			final String sdata = (String)stringXml;
			
			// Pick info
			final Document doc = ProcessXml.getDocumentFromXmlString(sdata);
			if(doc!=null){
				
				// Update screen
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable(){
					public void run() {
						LoadingPanelUtil.hidePanel(context);
						updateEntries(doc);
					}
				});
			}else{
				// an unparsable reply is shown as a failed one
				CommCall(callid, false, stringXml);
			}
		}else{
			// runOnUiThread lets this branch be reached from any thread, including the recursive
			// call for an unparsable reply.
			runOnUiThread(new Runnable(){
			public void run() {
				LoadingPanelUtil.hidePanel(context);
				View nores = findViewById(R.id.no_results_message);
				if((nores!=null)&&(nores.getVisibility()!=View.VISIBLE)){
					nores.setVisibility(View.VISIBLE);
				}
				
			}});
		}
	}

	/**
	 * One quiz row read from a question node; the icon and background hold the decoded bytes.
	 */
	private class myData{

		private String id;
		private String title;
		private String area;
		private String sondagem;
		private String description;
		private byte[] icon;
		private byte[] background;
		
		public myData(){
		}
		
		/**
		 * Each field is read from the child of the same name. The image fields are decoded only
		 * when non-blank, so a blank icon leaves getIcon() returning null.
		 */
		public myData(Node nodedata){
			setId(ProcessXml.get(nodedata, "id"));
			setTitle(ProcessXml.get(nodedata, "title"));
			setDescription(ProcessXml.get(nodedata, "description"));
			setArea(ProcessXml.get(nodedata, "area"));
			setSondagem(ProcessXml.get(nodedata, "sondagem"));
			String acon = ProcessXml.get(nodedata, "icon");
			if((acon!=null)&&(acon.trim().length()>0)){
				setIcon(XmlUtils.deserialize(acon));
			}
			String abac = ProcessXml.get(nodedata, "background");
			if((abac!=null)&&(abac.trim().length()>0)){
				setBackground(XmlUtils.deserialize(abac));
			}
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
		public byte[] getIcon() {
			return icon;
		}

		public void setIcon(byte[] icon) {
			this.icon = icon;
		}
		public String getArea() {
			return area;
		}
		public void setArea(String area) {
			this.area = area;
		}
		public String getSondagem() {
			return sondagem;
		}
		public void setSondagem(String sondagem) {
			this.sondagem = sondagem;
		}
		public byte[] getBackground() {
			return background;
		}
		public void setBackground(byte[] background) {
			this.background = background;
		}
	}
	
	private class myAdapter extends ArrayAdapter<myData>{

		private final Activity context;
		private List<myData> items = null;		
		
		public myAdapter(Activity context, List<myData> objects) {
			super(context, R.layout.listparticipoquestion, objects);
			this.context = context;
			setItems(objects);
		}

		public View getView(int position, View convertView, ViewGroup parent){
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call, so a row without an icon keeps the image from
			// the layout.
			View rowView = inflater.inflate(R.layout.listparticipoquestion, null, true);

			myData item = this.items.get(position);
			
			// Inject values
			TextView txtAnswer = (TextView)rowView.findViewById(R.id.txtAnswer);
			TextView txtArea = (TextView)rowView.findViewById(R.id.txtArea);
			TextView txtSondagem = (TextView)rowView.findViewById(R.id.txtQuiz);

			ImageView img = (ImageView)rowView.findViewById(R.id.questionImg);
			
			txtAnswer.setText(item.getTitle());
			txtArea.setText(item.getArea());
			txtSondagem.setText(item.getSondagem());

			// Rows whose icon is null skip decoding entirely.
			if(item.getIcon()!=null){
				Bitmap bm = BitmapFactory.decodeByteArray(item.getIcon(),0,item.getIcon().length);
				Drawable d = new BitmapDrawable(getContext().getResources(), bm);
				img.setImageDrawable(d);
			}
			return rowView;
		}
		
		public void refresh(){
			// Called after entries has been refilled, because the adapter holds that same list.
			notifyDataSetChanged();
		}

		public List<myData> getItems() {
			return this.items;
		}

		public void setItems(List<myData> objects) {
			this.items = objects;
		}
	}	
	
}
