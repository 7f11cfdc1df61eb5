/*
 * Shows one poll question and its answer options, fetched from the server by the "quid" extra.
 * onCreate installs an adapter over an empty list and sends the request. CommCall receives the
 * XML, and updateEntries, on the main thread, builds the question, appends the options to the list
 * the adapter already holds, fills in the texts and images, and reveals the buttons. Questions of
 * type "S" show radio buttons for a single choice; any other type shows checkboxes, with the
 * checked state kept in each option object. Submit sends save requests and finishes with
 * RESULT_OK, and each save result is shown as a toast through CommCall.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

/**
 * DataComm reports the "loadquestion" and "saveanswer" results back through CommCall.
 */
public class ParticipoAnswerActivity extends Activity implements ICommFeedback {

	private Activity context;
	private List<myOption> entries;
	private ServiceData father;
	/**
	 * Stays null until updateEntries parses the reply; getView and the submit handler read its
	 * type.
	 */
	private myQuestion question;
	/**
	 * Identifies the question to fetch; it is sent with the customer id in getQuestion.
	 */
	private String quid;
	private int urgent=0, longrun=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		// Set NO TITLE BAR on THIS activity 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set FULL SCREEN on THIS activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_participoanswer);
		// Automatically set the background and colors
		Utils.setPageImages(this);
		// Receive parameters from previous activity
        Bundle extras=this.getIntent().getExtras();
        quid = (String) extras.getSerializable("quid");
		father = (ServiceData) extras.getSerializable("servicedata");
		// Reset all info
		this.resetScreen();
	}

	private void resetScreen() {
		// The list must exist before the adapter is created below. The reply's screen update is
		// posted to the main thread, so it runs only after this method has installed the adapter.
		populateEntries();
		
		// Call REST Service to fill screen
		String cid = PreferencesUtil.getCustomer(this);
		DataComm.getQuestion(this, cid, quid);
		
		// Fill with options
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(new myAdapter(this, entries));
		
		// Activate buttons
		Button btn = (Button)findViewById(R.id.submit_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) { 
				// Obtain all the options
	    		// Find the data
	    		final ListView lv = (ListView) findViewById(R.id.list);
	    		final myAdapter adapter = (myAdapter) lv.getAdapter();
	    		// This is the same list object as entries, holding the checked flags set by the
	    		// row listeners.
	    		List<myOption> opts = adapter.getItems();

	    		// Check that at least one option is selected
	    		boolean cheked = false;
	    		// The first pass only tests whether any option is checked; cheked stays true once
	    		// it is set.
	    		Iterator<myOption> iter = opts.iterator();
	    		while(iter.hasNext()) {
	    			myOption opt = iter.next();
	    			if (cheked || opt.isChecked()){
	    				cheked = true;
	    			}
	    		}

	    		if (!cheked) {
	    			// With nothing selected, a toast is shown and the screen stays open.
	    			UnicornToast.create(context, "Por favor seleccione a sua resposta antes de a submeter.", Toast.LENGTH_SHORT).show();
	    		} else if (cheked){
	    			// Loop through all options
	    			iter = opts.iterator();
	    			while(iter.hasNext()) {
	    				myOption opt = iter.next();
	    				// For type "S", only the checked option is saved, with "on". Any other
	    				// type saves every option as "on" or "off". Example: three checkboxes with
	    				// only the second ticked send off, on, off.
	    				if (question.getType().equals("S")){
	    					if (opt.isChecked())
	    						saveAnswer(opt.getId(), "on");
	    				} else
	    					saveAnswer(opt.getId(), opt.isChecked() ? "on" : "off");
		    		}
	    			// Finishes right after queuing the saves; their results arrive later through
	    			// CommCall.
	    			setResult(Activity.RESULT_OK);
	    			finish();
	    		}  
			}
		});
		
		btn = (Button)findViewById(R.id.cancel_button);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	/**
	 * Starts empty; updateEntries appends the parsed options to this same list.
	 */
	private void populateEntries(){
		entries = new ArrayList<myOption>();
	}


	/**
	 *  Method to update the data coming from the REST service
	 */
	private void updateEntries(org.w3c.dom.Document doc)
	{
		// Runs on the main thread, posted from CommCall, so it can touch the views directly.
		XPath xpath = XPathFactory.newInstance().newXPath();

		try {
	    	XPathExpression expr = xpath.compile("//data/question");
		    NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			    
			// Take the first question node
			org.w3c.dom.Node nd = nodes.item(0);
			nd.getNodeName();
			question = new myQuestion(nd);
		} catch (Exception ex) { ex.printStackTrace(); }
		
		try {
	    	// Options are appended to entries, which the adapter holds. An exception on any node
	    	// stops the loop but keeps the options already added.
	    	XPathExpression expr = xpath.compile("//data/question/options/option");
		    NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			    
			// Process all nodes
			for (int inx=0; inx < nodes.getLength(); inx++)
			{
				org.w3c.dom.Node nd = nodes.item(inx);
				nd.getNodeName();
				myOption option = new myOption(nd);
				Log.w("UNI", "Opt=" + option.getTitle());
				entries.add(option);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
			
		if (question != null && question.getIcon() != null){
			ImageView iv = (ImageView) findViewById(R.id.questionImage);
			question.getIcon().load(ImageUtils.getImageViewSetter(iv));
		}
		
		if (question != null && question.getBackground() != null){
			LinearLayout bg = (LinearLayout)findViewById(R.id.answerBack);
			question.getBackground().load(ImageUtils.getViewGroupBackgroudSetter(bg));
		}
		
		// Update text
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		// Falls back to fixed texts when no question could be parsed.
		txtTitle.setText(question!=null?question.getSondagem():"Sondagem");
		// Set personalized font colors
		ColorUtils.setTitleColor(txtTitle, father, "participo");
		
		TextView txtQuestion = (TextView)findViewById(R.id.txtQuestion);
		txtQuestion.setText(question!=null?question.getTitle():"Erro no carregamento da questão");
		// Set personalized font colors
		ColorUtils.setLabelColor(txtQuestion, father, "participo");
		
		TextView txtDescription = (TextView)findViewById(R.id.txtDescricao);
		// The description is shown only when it is non-blank; otherwise the view keeps its layout
		// visibility.
		if (question != null && question.getDescription() != null && !question.getDescription().trim().equals("")){
			txtDescription.setText(question!=null?question.getDescription():"");
			txtDescription.setVisibility(View.VISIBLE);
			txtDescription.setMovementMethod(new ScrollingMovementMethod());
			// Set personalized font colors
			ColorUtils.setLabelColor(txtDescription, father, "participo");
		}
		// Reset the ListView
		final ListView lv = (ListView) findViewById(R.id.list);
		final myAdapter adapter = (myAdapter) lv.getAdapter();
		// The options were added to the adapter's own list, so notifying the adapter is enough to
		// draw them.
		adapter.refresh();
		
		// Hide load panel
		LoadingPanelUtil.hidePanel(this);
		
		// Show buttons
		View btn = findViewById(R.id.submit_button);
		// The submit and cancel buttons are revealed only once the loaded content has been placed
		// on screen.
		if (btn.getVisibility() != View.VISIBLE) {
			btn.setVisibility(View.VISIBLE);
		}
		btn = findViewById(R.id.cancel_button);
		if (btn.getVisibility() != View.VISIBLE) {
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void CommCall(String type, boolean sucess, Object result) { 
		// Check result
		if (type.equals("loadquestion"))
		{
			// Get the resulting string
			final String xmlString = (String)result;
	    	// A failed call gives a null document, and the screen is closed with an error message
	    	// through Utils.finishAndClose.
	    	final org.w3c.dom.Document doc = sucess ? ProcessXml.getDocumentFromXmlString(xmlString) : null;
			
			// Recover the question
			if (doc != null)
			{
				// Fill the screen inside the UI Thread
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable()
				{ public void run() { updateEntries(doc); } });
			}
			else
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
		}
		
		if (type.equals("saveanswer"))
		{
			// Show confirmation
			Handler handler = new Handler(Looper.getMainLooper());
			// Posted to the main thread for the toast. A non-"S" submit with N options sends N
			// saves and so shows N toasts.
			handler.post(new Runnable()
			{
				public void run() 
				{
					String text = sucess ? "Opção gravada no Servidor" : "Erro de gravação. Tente mais tarde";
		 			UnicornToast.create(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	// Function to save an answer
	private void saveAnswer(String optId, String flag)
	{
		// Relies on question having been parsed; it is reached only from the submit handler.
		String cid = PreferencesUtil.getCustomer(this);
		DataComm.saveAnswer(this, cid, question.getId(), optId, flag);
	}
	
	// Question Data class
	private class myQuestion{
		
		private String id;
		private String title;
		private String description;
		private ImageFile icon;
		private String area;
		private String sondagem;
		private String type;
		private ImageFile background;
		
		public myQuestion() { }
		
		/**
		 * Reads the child elements of the question node. Icon and background take only the first
		 * file and stay null when none is listed.
		 */
		public myQuestion(org.w3c.dom.Node node)
		{
			// Set fields
			this.setId(ProcessXml.get(node, "id"));
			this.setTitle(ProcessXml.get(node, "title"));
			this.setDescription(ProcessXml.get(node, "description"));
			this.setArea(ProcessXml.get(node, "area"));
			this.setType(ProcessXml.get(node, "type"));
			this.setSondagem(ProcessXml.get(node, "sondagem"));
			
			// Load the Icon
			NodeList files = ProcessXml.getNodeList(node, "icon/file");
			if (files != null && files.getLength() > 0)
			{
				this.icon = new ImageFile(files.item(0));
			}
			
			// Load the Background
			files = ProcessXml.getNodeList(node, "background/file");
			if (files != null && files.getLength() > 0)
			{
				this.background = new ImageFile(files.item(0));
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
		public ImageFile getIcon() {
			return icon;
		}
		public void setIcon(ImageFile icon) {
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
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public ImageFile getBackground() {
			return background;
		}
		public void setBackground(ImageFile background) {
			this.background = background;
		}
	}
	
	// Option Data class
	private class myOption{
		
		private String id;
		private String title;
		private String description;
		private byte[] icon;
		private String accepted;
		/**
		 * UI selection state, set by the row listeners and read by the submit handler.
		 */
		private boolean checked = false;
		private ArrayList<ImageFile> imageFiles;
		
		public myOption() { }
		
		/**
		 * Each "file" child becomes an ImageFile; imageFiles stays null when there are none, which
		 * getView tests for.
		 */
		public myOption(org.w3c.dom.Node node)
		{
			// Set fields
			this.setId(ProcessXml.get(node, "id"));
			this.setTitle(ProcessXml.get(node, "title"));
			this.setDescription(ProcessXml.get(node, "description"));
			this.setAccepted(ProcessXml.get(node, "accepted"));
			// Load the Image
			NodeList files = ProcessXml.getNodeList(node, "file");
			if (files != null && files.getLength() > 0)
			{
				if (imageFiles == null)
					imageFiles = new ArrayList<ImageFile>();
					
				for(int inx=0; inx < files.getLength(); inx++)
				{				
					imageFiles.add(new ImageFile(files.item(inx)));
				}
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
		public String getAccepted() {
			return accepted;
		}
		public void setAccepted(String accepted) {
			this.accepted = accepted;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		public ArrayList<ImageFile> getImageFiles() {
			return imageFiles;
		}
	}

	// Adapter for list of data
	private class myAdapter extends ArrayAdapter<myOption> {
		private final Activity 	context;
		private List<myOption>	items			= null;

		public myAdapter(Activity context, List<myOption> items) {
			super(context,R.layout.listparticipoanswer, items);
			this.context 	= context;
			setItems(items);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// A fresh row is inflated on every call, so each row shows the item's current checked
			// flag.
			view = context.getLayoutInflater().inflate(R.layout.listparticipoanswer, null, true);
			final myOption item = items.get(position);
			
			// Check boxes
			CheckBox btn1 = (CheckBox) view.findViewById(R.id.chkBtn); 
			RadioButton btn2 = (RadioButton) view.findViewById(R.id.radBtn);
			btn1.setOnClickListener(new View.OnClickListener() { @SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// toggle the checked
					CheckBox chk = (CheckBox)v;
					ListView lv = (ListView)chk.getParent().getParent();
					myAdapter ad = (myAdapter)lv.getAdapter();
					// Writes the checkbox state into the option at this row's position; other
					// options are untouched.
					ad.getItems().get(position).setChecked(chk.isChecked());
				}
			});	
			
			btn2.setOnClickListener(new View.OnClickListener() { @SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					// toggle the checked
					RadioButton chk = (RadioButton)v;
					ListView lv = (ListView)chk.getParent().getParent();
					myAdapter ad = (myAdapter)lv.getAdapter();
					
					for(int inx=0; inx < ad.getItems().size(); inx++){
						// Checks only the clicked position and clears all others. Example:
						// clicking position 2 of 4 gives false, false, true, false. The refresh
						// redraws every row so the other radio buttons appear unchecked.
						ad.getItems().get(inx).setChecked(inx == position );
					}
					ad.refresh();
				}
			});	
			
			// Only the control that matches the question type is synced from the item; the other
			// is hidden just below.
			if (!"S".equals(question.getType()))
				btn1.setChecked(item.isChecked());
			if ("S".equals(question.getType()))
				btn2.setChecked(item.isChecked());
			
			btn1.setVisibility("S".equals(question.getType()) ? View.GONE: View.VISIBLE);
			btn2.setVisibility("S".equals(question.getType()) ? View.VISIBLE: View.GONE);
			
			// Load the image
			ImageView iv = (ImageView)view.findViewById(R.id.icon);
			// Text Answer
			TextView txtAns = (TextView)view.findViewById(R.id.txtAnswer);
			
			// Set personalized font colors
			ColorUtils.setLabelColor(txtAns, father, "participo");
			
			// When the option has images, the first one is shown and the title is used unchanged.
			if (item.getImageFiles() != null && item.getImageFiles().size() > 0)
			{
				ImageFile file = item.getImageFiles().get(0);
				file.load(ImageUtils.getImageViewSetter(iv));
				iv.setVisibility(View.VISIBLE);
				txtAns.setText(item.getTitle());
			} else {
				// Check items to be changed into emoji's
				if (item.getTitle().contains(":))"))
				{
					iv.setImageResource(R.drawable.emoji_very_happy);
					iv.setVisibility(View.VISIBLE);
					// Remove the emoji marker from the label
					txtAns.setText(item.getTitle().replace(":))", "").trim());
				}
				else if (item.getTitle().contains(":)"))
				{
					iv.setImageResource(R.drawable.emoji_happy);
					iv.setVisibility(View.VISIBLE);
					// Remove the emoji marker from the label
					txtAns.setText(item.getTitle().replace(":)", "").trim());
				}
				else if (item.getTitle().contains(":|"))
				{
					iv.setImageResource(R.drawable.emoji_neutral);
					iv.setVisibility(View.VISIBLE);
					// Remove the emoji marker from the label
					txtAns.setText(item.getTitle().replace(":|", "").trim());
				}
				else if (item.getTitle().contains(":(("))
				{
					iv.setImageResource(R.drawable.emoji_very_sad);
					iv.setVisibility(View.VISIBLE);
					// Remove the emoji marker from the label
					txtAns.setText(item.getTitle().replace(":((", "").trim());
				}
				else if (item.getTitle().contains(":("))
				{
					iv.setImageResource(R.drawable.emoji_sad);
					iv.setVisibility(View.VISIBLE);
					// Remove the emoji marker from the label
					txtAns.setText(item.getTitle().replace(":(", "").trim());
				} else 
					txtAns.setText(item.getTitle());
			}
				
				
			// The option description row is revealed only for a non-empty description.
			if (!item.getDescription().equals("")){
				TextView txtDescription = (TextView)view.findViewById(R.id.txtDescricao);
				txtDescription.setText(item.getDescription());
				txtDescription.setVisibility(View.VISIBLE);
			}

			
			return view;
		}
		
		public void refresh(){
			this.notifyDataSetChanged();
		}

		public List<myOption> getItems() {
			return items;
		}

		public void setItems(List<myOption> items) {
			this.items = items;
		}
	}

}
