/*
 * Shows the questions of one category grouped under survey headers, and walks the user through
 * answering them. onCreate reads the service, title, category and notification flag from the
 * intent extras. It builds the drawer off the main thread and then requests the quiz list. The
 * reply arrives through CommCall, is parsed as XML and passed to updateEntries on the main thread.
 * Each answer comes back through onActivityResult, which keeps a per-survey list of unanswered ids
 * and opens the next one until the survey is complete.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.ParticipoQuestionsItem;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.listadapters.ListWithSeparatorsAdapter;
import pt.pritedor.unicorn.objects.ParticipoQuestionEntry;
import pt.pritedor.unicorn.objects.ParticipoQuestionHeader;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ParticipoQuestionByCategoryActivity extends NavigationDrawerActivityBase implements ICommFeedback {
	private Activity context;
	private ServiceData father;
	private List<ParticipoQuestionsItem> entries;
	private ListWithSeparatorsAdapter adapter;
	/**
	 * Maps each survey name to the list index just after its last question, which is where the
	 * next question of that survey is inserted.
	 */
	HashMap<String, Integer> entryPoints;
	/**
	 * Survey names in the order their first question appeared; updateEntryPoints uses this order
	 * to find which insertion points lie after a given survey.
	 */
	ArrayList<String> sondagens;
	/**
	 * Unanswered question ids keyed by survey id, in document order; onActivityResult removes ids
	 * as answers come back and opens the first one left.
	 */
	HashMap<String, ArrayList<String>> questionsNotAnsweredYet;
	private boolean appLaunchedFromNotification;
	/**
	 * questionId comes from the "quid" extra and is passed into every parsed entry; Bundle.getLong
	 * gives 0 when that extra is absent.
	 */
	private Long questionId = null, category;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_participo_question_by_category);
		
		Bundle extras = getIntent().getExtras();
		// father may be null; later code then hides the drawer and leaves the service colour and
		// data out of the answer intents.
		father = (ServiceData) extras.getSerializable("servicedata");
		String title = extras.getString("title");
		appLaunchedFromNotification = extras.getBoolean("from_notification", false);
		questionId = extras.getLong("quid");
		category = (Long) extras.getSerializable("category");
		
		// The drawer is built in the background only when a service is present, and the quiz list
		// is requested only afterwards, from onPostExecute on the main thread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				if (father != null) {
					onCreateDrawer(1, father);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getQuizList();
			}
		};
		task.execute();
		
		Utils.setPageImages(this);
		
		TextView textViewTitle = (TextView) findViewById(R.id.txtTitle);
		textViewTitle.setText(title);
		ColorUtils.setTitleColor(textViewTitle, father, "participo");
		
		// Without a service there is nothing to fill the drawer with, so its open button is hidden
		// and the drawer stays locked closed.
		if (father == null) {
			findViewById(R.id.open_drawer).setVisibility(View.INVISIBLE);
			((DrawerLayout) findViewById(R.id.drawer_layout))
					.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		
	}
	
	private void getQuizList() {
		// The reply comes back through CommCall under the "loadquizlist" command.
		DataComm.getQuizListByCategory(this, PreferencesUtil.getCustomer(this), category);
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	/**
	 * Rebuilds all list state from a parsed reply, so each call discards the previous entries,
	 * insertion points and unanswered lists; it touches views and so runs on the main thread.
	 */
	private void updateEntries(Document doc) {

		entries = new ArrayList<ParticipoQuestionsItem>();
		entryPoints = new HashMap<String, Integer>();
		sondagens = new ArrayList<String>();
		questionsNotAnsweredYet = new HashMap<String, ArrayList<String>>();
		ListView listview = (ListView) findViewById(R.id.list);
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		try {
			XPathExpression xpathExp = xpath.compile("//data/questions/question");
			NodeList nodeList = (NodeList) xpathExp.evaluate(doc, XPathConstants.NODESET);
			for (int loop = 0; loop < nodeList.getLength(); loop++) {

				Node node = nodeList.item(loop);
				ParticipoQuestionEntry entry = new ParticipoQuestionEntry(node, questionId);
				// The first question of a survey appends its header and itself, while later
				// questions of that survey go to the end of its group, so each group keeps
				// document order even when surveys are interleaved.
				if(entryPoints.get(entry.getSondagem()) == null) {
					entries.add(new ParticipoQuestionHeader(entry.getSondagem()));
					sondagens.add(entry.getSondagem());
					entries.add(entry);
					// The stored point is the index right after this question: with the header at
					// 0 and the question at 1, it stores 2.
					entryPoints.put(entry.getSondagem(), entries.size());
					if(!entry.isAnswered()) {
						ArrayList<String> notAnswered = new ArrayList<>();
						notAnswered.add(entry.getId());
						questionsNotAnsweredYet.put(entry.getSondagemId(), notAnswered);
					}
				} else {
					// Example: A1 gives [HA, A1] with A at 2 and B1 gives [HA, A1, HB, B1] with B
					// at 4; A2 then goes in at 2, and updateEntryPoints(0) moves A to 3 and B to
					// 5.
					int pos = entryPoints.get(entry.getSondagem());
					entries.add(pos, entry);
					updateEntryPoints(sondagens.indexOf(entry.getSondagem()));
					if(!entry.isAnswered()) {
						ArrayList<String> notAnswered = questionsNotAnsweredYet.get(entry.getSondagemId());
						// A survey whose first question was already answered has no list yet, so
						// one is created here.
						if(notAnswered == null) { notAnswered = new ArrayList<>(); }
						notAnswered.add(entry.getId());
						questionsNotAnsweredYet.put(entry.getSondagemId(), notAnswered);
					}
				}
			}
		} catch (Exception e) {
			// A parse failure ends the loop, but the entries built before it are still shown
			// below.
			e.printStackTrace();
		}
		
		// An empty result, including a reply with no question nodes, shows the no-results message
		// with its own text instead of a list.
		if(entries.size() > 0) {
			adapter = new ListWithSeparatorsAdapter(context, entries, father);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

					ParticipoQuestionEntry pqi = (ParticipoQuestionEntry) parent.getAdapter().getItem(position);
					
					Intent intent = new Intent(context, ParticipoAnswerActivity.class);
					intent.putExtra("quid", pqi.getId());
					if (father != null) {
						intent.putExtra("textcolor", father.getColor());
						intent.putExtra("servicedata", father);
					}
					
					// The question id doubles as the request code, so onActivityResult can find
					// the question again through adapter.getQuestionById; the id must therefore
					// parse as an int.
					startActivityForResult(intent, Integer.parseInt(pqi.getId()));
					overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
				}
			});
			
			TextView textViewTitle = (TextView) findViewById(R.id.txtTitle);
			ColorUtils.setTitleColor(textViewTitle, father, "participo");
			// Index 1 holds the first question because index 0 is always the first survey's
			// header, so a generic "Sondagens" title is replaced with that question's area.
			if (entries.size() > 1 && textViewTitle.getText().equals("Sondagens")) {
				textViewTitle.setText(((ParticipoQuestionEntry) entries.get(1)).getArea());
			}
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LoadingPanelUtil.hidePanel(context);
					View errormessage = findViewById(R.id.no_results_message);
					if(  (errormessage!= null) && (errormessage.getVisibility() != View.VISIBLE) ) {
						((TextView) errormessage).setText("Sem perguntas para mostrar de momento.");
						errormessage.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && adapter != null) {
			ParticipoQuestionEntry pqi = adapter.getQuestionById(requestCode);
			// notAnswered is null when every question of this survey was already answered on load,
			// and then both branches below are skipped.
			ArrayList<String> notAnswered = questionsNotAnsweredYet.get(pqi.getSondagemId());
			if(!pqi.isAnswered()) {
				// The id is removed only the first time a question comes back answered; a repeat
				// answer removes nothing.
				notAnswered.remove(notAnswered.indexOf(pqi.getId()));
				adapter.setQuestionAsAnswered(pqi);
				adapter.notifyDataSetChanged();
				questionsNotAnsweredYet.put(pqi.getSondagemId(), notAnswered);
			}
			// Removing the survey's last unanswered id brings up the thank-you dialog; otherwise
			// the first remaining unanswered question opens at once, with its id as request code,
			// so the user is led through the whole survey.
			if(notAnswered != null && notAnswered.size() == 0) {
				adapter.notifyDataSetChanged();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Respondeu a todas as perguntas do questionário \""+ pqi.getSondagem() +"\".\nObrigado pela sua colaboração.");
				builder.setPositiveButton("Ok", null);
				builder.show();
			} else if (notAnswered != null && notAnswered.size() > 0) {
				Intent intent = new Intent(context, ParticipoAnswerActivity.class);
				intent.putExtra("quid", notAnswered.get(0));
				if (father != null) {
					intent.putExtra("textcolor", father.getColor());
					intent.putExtra("servicedata", father);
				}
				startActivityForResult(intent, Integer.parseInt(notAnswered.get(0)));
				overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
			}
		} else if (resultCode == Activity.RESULT_CANCELED && adapter != null) {
			// A cancelled answer screen only refreshes the list.
			adapter.notifyDataSetChanged();
		}
	}
	
	// Shifts the insertion points of the given survey and of every later one by one position
	private void updateEntryPoints(int pos) {
		List<String> affectedSondagens = sondagens.subList(pos, sondagens.size());
		for (String sondagem : affectedSondagens) {
			entryPoints.put(sondagem, entryPoints.get(sondagem) + 1);
		}
	}

	@Override
	public void CommCall(String cmd, boolean result, Object data) {
		// Only a successful "loadquizlist" reply is parsed; a failure or any other command shows
		// the no-results message.
		if (result && cmd.equals("loadquizlist")) {
			final String textData = (String) data;
			final Document doc = ProcessXml.getDocumentFromXmlString(textData);
			if (doc != null) {
				// The list update is posted to the main looper because it changes views, whatever
				// thread delivers this callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateEntries(doc);
						LoadingPanelUtil.hidePanel(context);
					}
				});
			} else {
				// an unparsable reply is shown as a failed one
				CommCall(cmd, false, data);
			}

		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LoadingPanelUtil.hidePanel(context);
					View errormessage = findViewById(R.id.no_results_message);
					if(  (errormessage!= null) && (errormessage.getVisibility() != View.VISIBLE) ) {
						// Here the message keeps the text from its layout, unlike the empty-list
						// case.
						errormessage.setVisibility(View.VISIBLE);
					}
				}
			});
			
		}
	}

	@Override
	public void onBackPressed() {
		// When the screen was opened from a notification, back starts MainActivity in a new task
		// placed over the home screen and closes this screen, instead of the default back step.
		if (appLaunchedFromNotification) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
