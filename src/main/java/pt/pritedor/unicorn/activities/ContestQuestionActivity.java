/*
 * Shows one timed contest question with its answer options and records the player's choice.
 * onCreate reads the service data and question id from the intent extras, and resetScreen asks the
 * server for the question. The reply reaches CommCall, which posts updateEntries to the main
 * thread to fill the options list and header views and, when a time limit is set, start the
 * countdown. A click on an option and the countdown running out both set questionAnswered, reveal
 * the correct option and show a next button; its click sets the result (RESULT_OK for a correct
 * answer, 123 otherwise) and finishes. Pressing back asks for confirmation before reporting a
 * give-up to the server.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import pt.pritedor.unicorn.objects.ContestQuestion;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ContestQuestionActivity extends Activity implements
		ICommFeedback, AdapterView.OnItemClickListener {

	private Activity context;
	/**
	 * The adapter holds this same list, so updateEntries can append to it and call refresh without
	 * building a new adapter.
	 */
	private List<myOption> entries;
	private myAdapter adapter;

	private ContestQuestion question;
	private CountDownTimer timer;
	private String quid;
	/**
	 * Set by the first option click or by the countdown ending; onItemClick checks it so only one
	 * answer is ever saved per screen.
	 */
	private boolean questionAnswered = false;
	private ListView optionsListView;
	private ServiceData father;
	/**
	 * Elapsed milliseconds, rewritten on every timer tick as the limit minus the time left: with a
	 * 30 s limit and 25000 ms left it holds 5000.
	 */
	private long timeSpentToAnswer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The title feature has to be requested before setContentView, which is why it comes first
		// here.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle b = this.getIntent().getExtras();
		// The service data only feeds the colour lookups that ColorUtils makes for labels and
		// titles.
		father = (ServiceData) b.getSerializable("servicedata");

		this.setContentView(R.layout.activity_contest_question);
		Utils.setPageImages(this);

		Bundle extras = getIntent().getExtras();
		// The question id sent to the server when the question is requested.
		quid = (String) extras.getSerializable("quid");
		resetScreen();
	}

	/**
	 * Starts from an empty option list and requests the question; the rows only appear later, when
	 * the reply is handled by updateEntries.
	 */
	private void resetScreen() {
		// Refresh UI data

		// Clear options datasource
		entries = new ArrayList<myOption>();

		// Call server for query result
		DataComm.getContestQuestion(this, PreferencesUtil.getCustomer(this),
				quid);

		optionsListView = ((ListView) this.findViewById(R.id.answersList));
		adapter = new myAdapter(this, entries);
		optionsListView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	/**
	 * Parses the question and its options in two separate try blocks, so a failure on the question
	 * leaves question null but still loads the options; every later use checks question for null
	 * and shows a fallback text instead.
	 */
	private void updateEntries(Document doc) {
		myOption item;
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			String expression = "//data/question";
			// Only the first matching question node is used; with no match item(0) is null, the
			// call on it throws, the exception is caught and question stays null.
			Node node = ((NodeList) xpath.compile(expression).evaluate(doc,
					XPathConstants.NODESET)).item(0);
			node.getNodeName();
			question = new ContestQuestion(node);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String expression = "//data/question/options/option";
			NodeList nodes = (NodeList) xpath.compile(expression).evaluate(doc,
					XPathConstants.NODESET);
			// Options are appended in document order, and that order is the order of the rows on
			// screen.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				node.getNodeName();
				item = new myOption(node);
				entries.add(item);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		final ImageView qimg = (ImageView) findViewById(R.id.questionImage);

		// The question image is shown only when an icon exists; otherwise the view is removed from
		// the layout.
		if (question != null && question.getIcon() != null) {

			question.getIcon().load(
					ImageUtils.getImageViewSetter(qimg));
			qimg.setVisibility(View.VISIBLE);
		} else {
			qimg.setVisibility(View.GONE);
		}

		LinearLayout answer = (LinearLayout) findViewById(R.id.answers);

		if (question != null && question.getBackground() != null) {
			question.getBackground().load(
					ImageUtils.getViewGroupBackgroudSetter(answer));
		}

		TextView txtQuestion = (TextView) findViewById(R.id.txtQuestion);
		txtQuestion.setText(question != null ? question.getQuestionname()
				: "Erro no carregamento da quest\u00e3o");
		ColorUtils.setTitleColor(txtQuestion,
				father, "jogos");

		TextView txtDescription = (TextView) findViewById(R.id.txtDescricao);
		txtDescription.setText(question != null ? question.getDescription()
				: "");
		ColorUtils.setLabelColor(
				txtDescription, father, "jogos");

		optionsListView = ((ListView) this.findViewById(R.id.answersList));
		// Notifies the adapter so the list redraws with the options just appended to the shared
		// list.
		adapter.refresh();

		optionsListView.setOnItemClickListener(this);

		// The loading panel is hidden and the question and separator revealed only once content
		// has been set.
		LoadingPanelUtil.hidePanel(this);
		View questionView = findViewById(R.id.question);
		if (questionView.getVisibility() != View.VISIBLE)
			questionView.setVisibility(View.VISIBLE);

		View separator = findViewById(R.id.separator);
		if (separator.getVisibility() != View.VISIBLE)
			separator.setVisibility(View.VISIBLE);

		// A time limit of zero or below means the question is untimed and no countdown starts.
		if (question != null && question.getTimelimit() > 0) 
			initTimer(question.getTimelimit());

	}

	@Override
	public void CommCall(String tag, boolean success, Object extra) {

		if (tag.equals("loadcontestquestion")) {
			// A failed call and XML that does not parse both give a null document, and either one
			// closes the screen with an error message.
			final Document doc = success ? ProcessXml
					.getDocumentFromXmlString((String) extra) : null;

			if (doc != null) {
				// updateEntries changes views, so it is posted to the main looper because this
				// callback may run on another thread.
				Handler responseHandler = new Handler(Looper.getMainLooper());
				responseHandler.post(new Runnable() {
					@Override
					public void run() {
						updateEntries(doc);
					}
				});
			} else
				Utils.finishAndClose(this, "N\u00e3o foi poss\u00edvel comununicar com o servidor", true);
		}

		if (tag.equals("saveanswercontest")) {
		}

		if (tag.equals("giveupanswercontest")) {
		}
	}

	/**
	 * The server receives accepted as "1" for a correct option and "0" for any other.
	 */
	private void saveAnswer(String optionid, String accepted) {
		DataComm.saveAnswerConstest(this, PreferencesUtil.getCustomer(this),
				question.getQuestionid(), optionid, accepted);
	}

	/**
	 * No give-up is sent when the question never loaded, because there is no question id to
	 * report.
	 */
	private void giveUpContest() {
		if (question != null)
			DataComm.giveUpConstest(PreferencesUtil.getCustomer(this),
					question.getQuestionid());

	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	// Click handling
		if (!questionAnswered) {
			// Set before any other work so a quick second click is ignored.
			questionAnswered = true;
			if (timer != null)
				timer.cancel();

			final myOption opt = (myOption) l.getItemAtPosition(position);
			// Only the exact value "S" marks an option as correct.
			saveAnswer(opt.getId(), opt.getAccepted().equals("S") ? "1" : "0");

			if (opt.getAccepted().equals("S")) {
				((ImageView) v.findViewById(R.id.validation_icon))
						.setImageResource(R.drawable.correcto_verde);

				((ImageView) v.findViewById(R.id.indent_icon))
						.setImageResource(R.drawable.indent_correct_verde);

				((TextView) v.findViewById(R.id.answerOptionText))
						.setTextColor(ColorUtils.getColor("#97c000"));
			} else {
				((ImageView) v.findViewById(R.id.validation_icon))
						.setImageResource(R.drawable.incorrecto_vermelho);
				((ImageView) v.findViewById(R.id.indent_icon))
						.setImageResource(R.drawable.indent_incorrect_vermelho);
				((TextView) v.findViewById(R.id.answerOptionText))
						.setTextColor(ColorUtils.getColor("#c50505"));

				// After a wrong answer every correct option is highlighted too, so the player sees
				// the right choice.
				for (int i = 0; i < l.getCount(); i++) {
					if (((myOption) l.getItemAtPosition(i)).getAccepted()
							.equals("S")) {

						// getChildAt returns only rows that are currently laid out; a null means
						// the row has no view, and it is left as it is.
						View child = ((ListView) v.getParent()).getChildAt(i);
						if (child != null) {

							((ImageView) child
									.findViewById(R.id.validation_icon))
									.setImageResource(R.drawable.correcto_verde);

							((ImageView) child
									.findViewById(R.id.indent_icon))
									.setImageResource(R.drawable.indent_correct_verde);
							((TextView) child
									.findViewById(R.id.answerOptionText))
									.setTextColor(ColorUtils
											.getColor("#97c000"));
						}

					}
				}

			}
			ImageView next_button = (ImageView) findViewById(R.id.next_question_button);
			next_button.setVisibility(View.VISIBLE);
			next_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (opt.getAccepted().equals("S")) {
						setResult(RESULT_OK);
					} else {
						// 123 is the result code this screen returns to its caller for a wrong
						// answer or no answer.
						setResult(123);
					}
					finish();
				}
			});

			// The button slides in from the left to its own place: a button at x=100 starts 200 px
			// further left, and fillAfter keeps it at the end position after the 800 ms run.
			TranslateAnimation trans = new TranslateAnimation(
					-2 * next_button.getX(), 0, next_button.getY(), 0);
			trans.setDuration(800);
			trans.setFillAfter(true);
			next_button.startAnimation(trans);

		}

	}

	/**
	 * timelimit is in seconds; the countdown ticks every 100 ms and updates the timer text and the
	 * elapsed time.
	 */
	public void initTimer(int timelimit) {
		final TextView timerTV = (TextView) findViewById(R.id.timer);
		timerTV.setVisibility(View.VISIBLE);

		int delta = 50;
		final int timelimit_ms = timelimit * 1000;

		// The extra 50 ms makes the first tick, which comes right at start, show the full limit:
		// with 30 s it reports about 30050 ms, which reads as 30 rather than 29.
		timer = new CountDownTimer(timelimit_ms + delta, 100) {

			public void onTick(long millisUntilFinished) {
				// Integer division drops the fraction, so 9999 ms left shows 9, and from there on
				// the text is red.
				int rtime = (int) (millisUntilFinished / 1000);
				// Because of the 50 ms padding, the first tick can give a small negative value,
				// such as 30000 - 30050 = -50.
				timeSpentToAnswer = timelimit_ms - millisUntilFinished;

				timerTV.setText("" + rtime);
				if (rtime < 10)
					timerTV.setTextColor(Color.RED);

			}

			// Time out counts as answered: later clicks are ignored, the next button always
			// returns 123, and the correct options are revealed.
			public void onFinish() {
				timerTV.setText("0");
				questionAnswered = true;

				ImageView next_button = (ImageView) findViewById(R.id.next_question_button);
				next_button.setVisibility(View.VISIBLE);
				next_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setResult(123);
						finish();
					}
				});

				for (int i = 0; i < adapter.getCount(); i++) {
					if (adapter.getItem(i).getAccepted().equals(
							"S")) {

						View child = optionsListView.getChildAt(i);
						if (child != null) {
							((ImageView) child.findViewById(R.id.validation_icon))
									.setImageResource(R.drawable.correcto_verde);

							((ImageView) child.findViewById(R.id.indent_icon))
									.setImageResource(R.drawable.indent_correct_verde);
							((TextView) child.findViewById(R.id.answerOptionText))
									.setTextColor(ColorUtils.getColor("#97c000"));
						}
					}
					// Rows on screen are made non-clickable; rows with no view are skipped.
					if (optionsListView != null)
						if (optionsListView.getChildAt(i) != null)
							optionsListView.getChildAt(i).setClickable(false);
				}
			}
		};

		timer.start();

	}

	/**
	 * Back does not close the screen directly; only the give-up choice in the dialog does, through
	 * giveUp.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Tem a certeza que pretende desistir?");
		builder.setMessage("A pontua\u00e7\u00e3o no jogo actual ser\u00e1 descartada.");

		// Give-up button click listener
		builder.setNegativeButton("Desistir", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				giveUp();
			}

		});

		// Continue button click listener
		builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Close dialog
				dialog.dismiss();
			}

		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	protected void onDestroy() {
		// Cancelling here keeps onFinish from touching views after the activity is destroyed.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	/**
	 * Stops the countdown and notifies the server before super.onBackPressed runs the default back
	 * handling that closes the screen.
	 */
	private void giveUp() {
		if (timer != null)
			timer.cancel();
		giveUpContest();
		super.onBackPressed();
	}

	/**
	 * One answer option read from an option node; accepted holds the correctness flag that the
	 * click and timeout code compare with "S".
	 */
	private class myOption {
		private String id;

		private String title;
		private String description;
		private byte[] icon;
		private String accepted;

		private boolean checked = false;

		public myOption() {
			super();
		}

		public myOption(Node node) {
			super();
			setId(ProcessXml.get(node, "id"));
			setTitle(ProcessXml.get(node, "title"));
			setDescription(ProcessXml.get(node, "description"));
			setAccepted(ProcessXml.get(node, "accepted"));

			String icon = ProcessXml.get(node, "icon");
			// A missing or blank icon leaves icon null instead of deserializing an empty value.
			if (icon != null && icon.trim().length() > 0) {
				setIcon(XmlUtils.deserialize(icon));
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

	}

	/**
	 * Keeps its own reference to the same list that it passes to ArrayAdapter, and getView reads
	 * the rows from that reference.
	 */
	private class myAdapter extends ArrayAdapter<myOption> {

		private List<myOption> items;
		private final Activity context;

		public myAdapter(Activity context, List<myOption> items) {
			super(context, R.layout.contest_answer_option_item, items);
			this.items = null;

			this.context = context;
			setItems(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			view = context.getLayoutInflater().inflate(
					R.layout.contest_answer_option_item, parent, false);

			myOption entry = this.items.get(position);

			TextView optiontitle = ((TextView) view
					.findViewById(R.id.answerOptionText));
			optiontitle.setText(entry.getTitle());
			ColorUtils.setLabelColor(optiontitle, father, "jogos");

			// The description row is shown only for a non-empty description; otherwise that view
			// keeps the visibility set in the layout.
			if (entry.getDescription().equals("") != true) {
				TextView optionDescription = ((TextView) view
						.findViewById(R.id.descriptionOptionText));
				ColorUtils
						.setLabelColor(optionDescription, father, "jogos");
				optionDescription.setText(entry.getDescription());
				optionDescription.setVisibility(View.VISIBLE);
			}

			// Stretch the rows so that all options fill the list height
			int height = parent.getHeight() / getCount()
					- ((ListView) parent).getDividerHeight();
			// Each row gets an equal share of the list height less one divider: a 600 px list with
			// 4 options and 2 px dividers gives each row at least 148 px.
			view.setMinimumHeight(height);

			return view;
		}

		public void refresh() {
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
