/*
 * Loads the customer's contests from a server XML reply, lists them, and runs a chosen contest as
 * a chain of question screens that ends in a score dialog with a pie chart. onCreate sets up the
 * drawer in a background task and then asks for the contest list. CommCall receives the reply and
 * posts updateEntries to the main thread, which groups the question nodes into contests. A click
 * launches the first question with request code 0. onActivityResult records each answer in score
 * and launches the next question, and it shows the results after the last one. activeContest and
 * score carry the state between the click handler and these result callbacks.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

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
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.objects.Contest;
import pt.pritedor.unicorn.objects.ContestQuestion;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

/**
 * Implements ICommFeedback so that DataComm requests report back through CommCall.
 */
public class ContestActivity extends NavigationDrawerActivityBase implements ICommFeedback {

	private Activity context;
	private List<Contest> entries;
	private myAdapter adapter;

	/**
	 * Maps contest id to its Contest while question nodes are grouped; it is rebuilt on every
	 * updateEntries call.
	 */
	HashMap<String, Contest> listOfContests;
	ArrayList<String> sondagens;
	HashMap<String, ArrayList<String>> questionsToDisplay;

	private ServiceData father;

	/**
	 * Both are set when a contest is clicked and read by onActivityResult; score holds one slot
	 * per question, indexed by the request code.
	 */
	Contest activeContest = null;
	boolean[] score = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_contest);

		Bundle extraInfo = getIntent().getExtras();
		// father is null when the extra is absent, and the code below then leaves the title unset
		// and locks the drawer.
		father = (ServiceData) extraInfo.getSerializable("servicedata");

		// The list request is made in onPostExecute, so it only starts once the drawer setup has
		// run in the background.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground( final Void ... params )
			{
				if (father != null)
				{
					onCreateDrawer(1, father);
				}
				return null;
			}

			@Override
			protected void onPostExecute( final Void result )
			{
				getQuizList();
			}

		}.execute();

		Utils.setPageImages(this);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		if (father != null)
		{
			txtTitle.setText(father.getTitle());
		}
		ColorUtils.setTitleColor(txtTitle, father, "jogos");

		// Without service data there is nothing to build a drawer from, so the button is hidden
		// and the drawer stays closed.
		if (father == null)
		{
			findViewById(R.id.open_drawer).setVisibility(View.INVISIBLE);
			((DrawerLayout)findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

	}

	private void getQuizList()
	{
		// The request is asynchronous; its reply arrives in CommCall under "loadcontestlist".
		DataComm.getContestList(this, PreferencesUtil.getCustomer(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	/**
	 * Rebuilds the list from the reply by grouping every //data/questions/question node under its
	 * contest id. For example, nodes with contest ids A, B, A give two contests, with A holding
	 * two questions in document order.
	 */
	private void updateEntries(Document doc) 
	{
		entries = new ArrayList<Contest>();
		listOfContests = new HashMap<String, Contest>();
		sondagens = new ArrayList<String>();
		questionsToDisplay = new HashMap<String, ArrayList<String>>();
		ListView listView = (ListView) findViewById(R.id.list);

		XPathFactory  xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();
		XPathExpression expr;

		try 
		{
			expr = xpath.compile("//data/questions/question");
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			for(int i = 0; i < nodes.getLength(); ++i)
			{
				Node thisNode = nodes.item(i);
				ContestQuestion question = new ContestQuestion(thisNode);
				Contest thisContest = null;
				// A contest is only created when its first question appears, so every contest has
				// at least one question, which the click handler relies on with get(0).
				if(listOfContests.get(question.getContestid()) == null)
				{
					thisContest = new Contest(question.getContestid(), question.getContestname());
				}
				else
				{
					thisContest = listOfContests.get(question.getContestid());
				}
				thisContest.addQuestion(question);
				listOfContests.put(question.getContestid(), thisContest);
			}
			// Entries follow HashMap iteration order, not the order of contests in the XML.
			entries.addAll(listOfContests.values());
		} catch (Exception ex) {

			// On a parse failure nothing has been added to entries yet, so the empty list and the
			// no-results message are shown.
			ex.printStackTrace();
		}


		adapter = new myAdapter(context, entries);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Start the selected contest with its first question
				activeContest = (Contest) parent.getAdapter().getItem(position);
				int totalQuestions = activeContest.getQuestionsCount();
				// A fresh score array is allocated on each click, so earlier runs never leak into
				// the new result.
				score = new boolean[totalQuestions];

				// This uses the same condition as the adapter's blue icon: a contest can be played
				// if it is unanswered or repeatable.
				if(!activeContest.isAnswered() || activeContest.isRepeatable())
				{
					// show details
					Intent i = new Intent(context, ContestQuestionActivity.class);
					i.putExtra("quid", activeContest.getQuestions().get(0).getQuestionid());
					if (father != null)
						i.putExtra("textcolor", father.getColor());
					i.putExtra("servicedata", father);
					// Request code 0 is the index of the first question, and onActivityResult uses
					// it to place the answer.
					startActivityForResult(i, 0);

					overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
				}
				else
				{
					UnicornToast.create(UnicornApplication.getAppContext(), "Pergunta já respondida", Toast.LENGTH_LONG).show();
				}
			}

		});

		View noResultsMessage = findViewById(R.id.no_results_message);
		if (entries.size() > 0)
		{
			if (noResultsMessage.getVisibility()==View.VISIBLE)
			{
				noResultsMessage.setVisibility(View.GONE);
			}
		}
		else
		{
			if (noResultsMessage.getVisibility()==View.GONE)
			{
				noResultsMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling any question abandons the chain and just refreshes the list; the partial
		// score is never shown.
		if(resultCode != RESULT_CANCELED)
		{
			if(score != null)
			{
				// Any result code other than RESULT_OK and RESULT_CANCELED counts as a wrong
				// answer.
				score[requestCode] = (resultCode == RESULT_OK ? true : false);

				// With 3 questions the codes run 0, 1, 2; after the result for code 2, requestCode
				// becomes 3, which is not below 3, so the results are shown.
				requestCode++;
				if(requestCode < activeContest.getQuestionsCount())
				{
					// show next question
					Intent i = new Intent(context, ContestQuestionActivity.class);
					i.putExtra("quid", activeContest.getQuestions().get(requestCode).getQuestionid());
					if (father != null)
						i.putExtra("textcolor", father.getColor());
					i.putExtra("servicedata", father);
					startActivityForResult(i, requestCode);

					overridePendingTransition(R.anim.move_right_in_activity, R.anim.move_left_out_activity);
				}
				else
				{

					int totalCorrectQuestions = 0;
					for(boolean b : score)
						if(b)
							totalCorrectQuestions++;

					// no more questions
					showResultsDialog(totalCorrectQuestions, score);
					// The list is reloaded so that answered and repeatable states and icons
					// reflect the finished contest.
					getQuizList();

				}
			}
		}
		else
			getQuizList();
	}

	private void showResultsDialog(int totalCorrectQuestions, boolean[] score) 
	{
		// Inflate the results layout with the contents
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.layout_contest_results_dialog, null);

		TextView txtMessage = (TextView) view.findViewById(R.id.results_message);
		PieChart chart = (PieChart) view.findViewById(R.id.chart);

		// Integer division truncates the percentage: 2 correct out of 3 gives 200 / 3 = 66%.
		txtMessage.setText("Respondeu correctamente a " + ((totalCorrectQuestions * 100) / score.length) + "% das perguntas do concurso \"" + activeContest.getName() + "\".");

		setChart(chart, totalCorrectQuestions, score);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setTitle("Resultados");
		alertDialogBuilder
		.setPositiveButton("Ok",null);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void setChart(PieChart chart, int totalCorrectQuestions, boolean[] score) 
	{
		chart.getDescription().setEnabled(false);
		chart.setExtraOffsets(5, 10, 5, 5);

		chart.setDragDecelerationFrictionCoef(0.95f);

		chart.setDrawHoleEnabled(true);
		chart.setHoleColor(Color.TRANSPARENT);

		chart.setTransparentCircleColor(Color.WHITE);
		chart.setDrawingCacheBackgroundColor(Color.WHITE);
		chart.setTransparentCircleAlpha(110);

		chart.setHoleRadius(58f);
		chart.setTransparentCircleRadius(61f);

		chart.setRotationAngle(0);
		// disable rotation of the chart by touch
		chart.setRotationEnabled(false);
		chart.setHighlightPerTapEnabled(true);

		// Slice values are raw question counts, not percentages, so they are printed as whole
		// numbers.
		IValueFormatter formatter = new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				return ""+(int)value;
			}
		};
		// createDataSet builds the two slices from the counts and the score array.
		PieDataSet set = createDataSet(totalCorrectQuestions, score);
		set.setValueFormatter(formatter);

		chart.setUsePercentValues(false);
		PieData data = new PieData(set);
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.BLACK);
		chart.setData(data);

		// undo all highlights
		chart.highlightValues(null);

		chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

		chart.getLegend().setEnabled(false);
		chart.setEntryLabelColor(Color.BLACK);
		chart.setEntryLabelTextSize(12f);

		chart.invalidate();


	}

	/**
	 * Builds two slices, wrong answers first in red and correct answers second in green; colours
	 * are applied to the entries in list order. For example, 2 correct out of 3 gives slices of 1
	 * and 2.
	 */
	private PieDataSet createDataSet(int totalCorrectQuestions, boolean[] score) 
	{
		ArrayList<PieEntry> yValues = new ArrayList<PieEntry>();
		ArrayList<Integer> colors = new ArrayList<Integer>();

		colors.add(Color.RED);
		colors.add(Color.GREEN);

		yValues.add(new PieEntry(score.length - totalCorrectQuestions, "Erradas"));
		yValues.add(new PieEntry(totalCorrectQuestions, "Correctas"));

		PieDataSet dataSet = new PieDataSet(yValues, "Respostas dadas");
		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);
		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);

		return dataSet;
	}

	@Override
	public void CommCall(final String commTo,final boolean execResult,final Object execValues) {
		if(commTo.equals("loadcontestlist"))
		{
			// if fail, display some clue!!
			if(execResult)
			{
				final Document doc = ProcessXml.getDocumentFromXmlString((String) execValues);
				if (doc != null)
				{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							updateEntries(doc);
							LoadingPanelUtil.hidePanel(context);
						}
					});
				}
				else
				{
					Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
				}
			}
			else
			{
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
			}
		}
	}

	/**
	 * Inflates a new row on every call without reusing convertView, and colours each label from
	 * the activity's father service data.
	 */
	private class myAdapter extends ArrayAdapter<Contest> {

		public myAdapter(Context context, List<Contest> entries) {
			super(context, R.layout.participo_questions_entry, entries);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			View row = context.getLayoutInflater().inflate(R.layout.participo_questions_entry, parent, false);

			ImageView imgItem = (ImageView) row.findViewById(R.id.imgQuestionIcon);
			Contest item = getItem(pos);

			// A blue icon marks a contest that can still be played; a red one marks an answered
			// contest that cannot be repeated.
			imgItem.setImageResource(item.isRepeatable() || !item.isAnswered() ? R.drawable.indent_azul : R.drawable.indent_incorrect_vermelho);

			TextView txtAnswer = (TextView) row.findViewById(R.id.txtAnswer);
			if (txtAnswer != null)
			{
				txtAnswer.setText(getItem(pos).getName());
				ColorUtils.setLabelColor(txtAnswer, father, "jogos");
			}

			return row;
		}
	}
}
