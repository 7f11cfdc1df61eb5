/*
 * Edits and saves the user's contact profile, which is stored in the default SharedPreferences.
 * When a network is available, it fills the form from saved preferences and asks the server for
 * "configinfo". The answer arrives through CommCall, which shows or hides the optional fields,
 * renames them and decides which are mandatory. saveConfig checks the form against those flags,
 * stores it, and requests "customerinfo". A successful answer to that request saves the
 * application XML and closes the activity with result 99. Server answers may come in on another
 * thread, so CommCall posts most of its view work to the main looper.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Document;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.fileexplorer.FileExplorerActivity;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.HtmlUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

/**
 * Implements ICommFeedback so DataComm can report every server answer back through CommCall. The
 * uses* and manda* flags are the state shared between the configinfo handler and saveConfig.
 */
public class ConfigActivity extends NavigationDrawerActivityBase implements ICommFeedback {
	private static long millisInFuture = 1000;
	private static long countDownInterval = 1000;
	private CountDownTimer countDownTimer;
	
	private EditText dfCustomer;
	private String customer;
	private SharedPreferences prefs;
	/**
	 * Lets the anonymous Runnables and the date picker listener reach the activity without
	 * qualifying this.
	 */
	private Activity act = this;
	/**
	 * Set only when a validateinfo answer succeeds.
	 */
	private boolean validated = false;
	/**
	 * Customer code sent again with configinfo after a validateinfo answer; onCreate sets it to
	 * the fixed customer.
	 */
	private String cust_validated = "";
	private String servername;
	private String customername;
	/**
	 * Comes from the "servicedata" intent extra. It stays null when the activity starts without
	 * extras, and then the drawer is hidden and locked closed.
	 */
	private ServiceData father = null;

	/**
	 * Defaults used until configinfo arrives: the address and birth date fields count as used, the
	 * other optional fields do not.
	 */
	private boolean usesaddress = true;
	private boolean usesdatan = true;
	private boolean usessocio = false;
	private boolean usesmilitante = false;
	private boolean usesestrutura = false;
	private boolean usesfield1 = false;
	private boolean usesfield2 = false;
	private boolean usesfield3 = false;
	private boolean usesfield4 = false;
	
	/**
	 * None of these is set until configinfo is parsed, so before that saveConfig requires only
	 * email and phone.
	 */
	private boolean mandaname = false;
	private boolean mandadatan = false;
	private boolean mandaaddress = false;
	private boolean mandasocio = false;
	private boolean mandamilitante = false;
	private boolean mandaestrutura = false;
	private boolean mandafield1 = false;
	private boolean mandafield2 = false;
	private boolean mandafield3 = false;
	private boolean mandafield4 = false;
	
	/**
	 * Server-supplied captions, also used in the "field is mandatory" toasts; each is filled only
	 * when its field is in use.
	 */
	private String labelsocio = "";
	private String labelmilitante = "";
	private String labelestrutura = "";
	private String labelfield1 = "";
	private String labelfield2 = "";
	private String labelfield3 = "";
	private String labelfield4 = "";

	/**
	 * Used both to parse and to format in the date picker, with the pattern saveConfig checks, so
	 * a picked date always passes validation.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Marks that setupScreen has run, so onResume fills the form only once after connectivity
	 * appears.
	 */
	private boolean screenset = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_config);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The customer code is fixed here, so the check below always passes and configinfo is
		// requested on every create.
		customer = "MM";

		// The customer and server choosers stay hidden because both values are fixed; saveConfig
		// also writes them as constants.
		findViewById(R.id.customer_section).setVisibility(View.GONE);
		findViewById(R.id.server_section).setVisibility(View.GONE);

		cust_validated = customer;
		if(customer != null && customer.trim().length() > 0){
			// Asynchronous; the answer arrives in CommCall under the "configinfo" operation.
			DataComm.getServerData(this, "configinfo", customer, null);
		}

		// The two literals differ, so the condition is always true and the file explorer button is
		// always hidden.
		if(!"pt.pritedor.unicornmm".equals("pt.pritedor.unicornneutral")){
			findViewById(R.id.btnShowExplorer).setVisibility(View.GONE);
		}

		Utils.setPageImages(this);

		TextView title = (TextView) findViewById(R.id.txtTitle);
		title.setText("Configuração");
		if(getIntent().getExtras() != null){
			// A present extras Bundle without this key leaves father null.
			father = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
		}
		ColorUtils.setTitleColor(title, father, "settings");

		// The drawer is built only when a ServiceData was passed in.
		if(father != null) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					onCreateDrawer(6, father);
					return null;
				}
			}.execute();
		}else{
			// Without a ServiceData there is no menu to show, so the open button is hidden and a
			// swipe cannot open the drawer.
			findViewById(R.id.open_drawer).setVisibility(View.GONE);
			((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}

		ImageUtils.setDefaultButtonImage(this, (Button) findViewById(R.id.ButtonSendFeedback));

		// With no WiFi or mobile connection, the form is left empty and a blocking dialog is
		// shown. onResume finishes the setup when the user comes back connected.
		if(haveNetworkConnection()){
			setupScreen();
			LoadingPanelUtil.hidePanel(this);
		}
		else
			showDialog();
	}

	/**
	 * Fills the form from the preference keys that saveConfig writes, makes the birth date
	 * pick-only, and styles the two consent checkboxes. It also installs the hide-keyboard touch
	 * handling. It sets screenset first so onResume does not repeat it.
	 */
	private void setupScreen(){
		screenset = true;
		setField(R.id.dfEmail, prefs.getString("key_email", ""));
		// The name is stored without line breaks removed, so they are removed here before display.
		setField(R.id.dfNome, stripNewLine(prefs.getString("key_nome", "")));
		setField(R.id.dfMorada, prefs.getString("key_morada", ""));
		setField(R.id.dfTelefone, prefs.getString("key_telefone", ""));
		setField(R.id.dfCodPostal, prefs.getString("key_codpostal", ""));
		setField(R.id.dfLocPostal, prefs.getString("key_locpostal", ""));
		setField(R.id.dfDatan, prefs.getString("key_datan", ""));
		setField(R.id.dfNumSocio, prefs.getString("key_socio", ""));
		setField(R.id.dfNumMilitante, prefs.getString("key_militante", ""));
		setField(R.id.dfEstrutura, prefs.getString("key_estrutura", ""));
		setField(R.id.dfField1, prefs.getString("key_field1", ""));
		setField(R.id.dfField2, prefs.getString("key_field2", ""));
		setField(R.id.dfField3, prefs.getString("key_field3", ""));
		setField(R.id.dfField4, prefs.getString("key_field4", ""));


		EditText dfDatan = ((EditText) findViewById(R.id.dfDatan));

		// TYPE_NULL stops the soft keyboard from opening, so the date can only be entered through
		// the ClickFieldDate picker.
		dfDatan.setInputType(InputType.TYPE_NULL);
		dfDatan.setOnClickListener(new ConfigActivity.ClickFieldDate());


		TextView txtLinkPriv = (TextView) findViewById(R.id.txtLinkPriv);

		// The whole caption is underlined so the text reads as a link.
		SpannableString spannableString = new SpannableString("Consentimento Informado");
		UnderlineSpan underlineSpan = new UnderlineSpan();
		spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);

		txtLinkPriv.setText(spannableString);

		CheckBox assentimento = (CheckBox) findViewById(R.id.cbAssentimento);
		CheckBox notificacao = (CheckBox) findViewById(R.id.cbNotificacao);

		Config config = null;
		// The global structure may not be loaded yet; then both configs stay null and the built-in
		// checkbox icons are used.
		if(Globals.getStructure() != null){
			config = Globals.getStructure().getConfig("settings.checked");
		}
		Config unconfig = null;
		if(Globals.getStructure() != null) {
			unconfig = Globals.getStructure().getConfig("settings.unchecked");
		}

		// Each checkbox gets its own Drawable objects rather than one instance shared by two
		// views.
		Drawable cbChecked = getResources().getDrawable(R.drawable.ic_checked);
		Drawable cb1Checked = getResources().getDrawable(R.drawable.ic_checked);
		Drawable cbUnChecked = getResources().getDrawable(R.drawable.ic_unchecked);
		Drawable cb1UnChecked = getResources().getDrawable(R.drawable.ic_unchecked);

		// A custom image replaces the built-in one only if the config exists, has a file, and is
		// not marked default; it is scaled to 15 by 15.
		if (config != null && config.getFile() != null && !config.isDefault()) {
			cbChecked = config.getFile().getDrawable(15, 15);
			cb1Checked = config.getFile().getDrawable(15, 15);
		}
		if(unconfig != null && unconfig.getFile() != null && !unconfig.isDefault()){
			cbUnChecked = unconfig.getFile().getDrawable(15,15);
			cb1UnChecked = unconfig.getFile().getDrawable(15,15);
		}
		//Criar um novo seletor de estados
		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first state that matches. The wildcard matches every state,
		// so it must be added after the checked entry or the checked icon would never show.
		stateListDrawable.addState(new int[] { android.R.attr.state_checked }, cbChecked);
		stateListDrawable.addState(StateSet.WILD_CARD, cbUnChecked);

		StateListDrawable stateListDrawable1 = new StateListDrawable();
		stateListDrawable1.addState(new int[]{android.R.attr.state_checked}, cb1Checked);
		stateListDrawable1.addState(StateSet.WILD_CARD, cb1UnChecked);


		assentimento.setButtonDrawable(stateListDrawable);
		notificacao.setButtonDrawable(stateListDrawable1);


		EditText dataline = (EditText) findViewById(R.id.dfDatan);


		// Walks the whole view tree from the root layout so that tapping outside a text box closes
		// the keyboard.
		setupUI(findViewById(R.id.layout));

		TextView version = (TextView) findViewById(R.id.txtVersao);
		version.setText("Versão: 1.5.52");
		ColorUtils.setLabelColorDeep(findViewById(R.id.layout), father, "settings");
		ColorUtils.setTitleColor(((TextView)findViewById(R.id.txtTitle)), father, "settings");

	}
	/**
	 * Removes every LF and CR; for example "Ana\r\nSilva" becomes "AnaSilva". A null input is
	 * returned as null.
	 */
	private String stripNewLine(String str){
		if(str != null)
			return str.replaceAll("\n","").replaceAll("\r","");
		else
			return str;
	}

	/**
	 * Public with a View parameter so it can serve as a layout click handler. It asks for the
	 * policy of the customer stored in preferences.
	 */
	public void ShowPolitica(View view){

		DataComm.getPolicy(this, PreferencesUtil.getCustomer(this));
	}

	/**
	 * Opens the file explorer screen; its button is hidden in onCreate.
	 */
	public void ShowExplorer_Click(View v){

		Intent i = new Intent(this, FileExplorerActivity.class);
		startActivity(i);
	}

	/**
	 * Runs recursively: every view that is not an EditText gets a listener that hides the
	 * keyboard, and each ViewGroup passes the call on to its children. This replaces any touch
	 * listener those views already had.
	 */
	public void setupUI(View view) {

		//Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {

			view.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					// Returning false leaves the event unconsumed, so clicks and scrolling still
					// reach the view's normal handling.
					return false;
				}

			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * Returns true when at least one network whose type name is WIFI or MOBILE reports connected;
	 * other network types are ignored.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}


	/**
	 * Cannot be cancelled, so the user must either open system settings or leave. Returning from
	 * settings triggers onResume, which checks the connection again.
	 */
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("A aplicação precisa de ligação à internet para funcionar correctamente.")
				.setCancelable(false)
				.setPositiveButton("Ir para as definições", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					}
				})
				.setNegativeButton("Sair", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
		// no network at start: set the screen up once the user comes back connected
		if(!screenset && haveNetworkConnection()){
			DataComm.getServerData(this, "configinfo", customer, null);
			setupScreen();
			LoadingPanelUtil.hidePanel(this);
		}
	}

	/**
	 * Does nothing when the id is not in the current layout.
	 */
	private void setField(int id, String value){
		EditText dfField = (EditText) findViewById(id);
		if(dfField != null){
			dfField.setText(value);
		}
	}
	/**
	 * Returns the field's text, or alternate when the field is missing or the text is blank. For
	 * example "   " with alternate "" gives "". A null alternate is treated as "".
	 */
	private String getValue(int id, String alternate){
		if(alternate == null)
			alternate = "";
		EditText dfField = (EditText) findViewById(id);
		if(dfField == null)
			return alternate;
		String value = dfField.getText().toString();
		if(value == null || value.trim().length() == 0)
			value = alternate;
		return value;
	}

	/**
	 * Checks run in a fixed order: email, phone, name, address, birth date, then the optional
	 * fields and both consents. The first failure shows a toast, focuses the field and returns
	 * before anything is written.
	 */
	public void saveConfig(View view){
		String email = getValue(R.id.dfEmail, "");
		String telefone = getValue(R.id.dfTelefone, "");
		String nome = getValue(R.id.dfNome, "");
		String morada = getValue(R.id.dfMorada, "");
		String codpostal = getValue(R.id.dfCodPostal, "");
		String locpostal = getValue(R.id.dfLocPostal, "");
		String datan = getValue(R.id.dfDatan, "");
		String socio = getValue(R.id.dfNumSocio, "");
		String militante = getValue(R.id.dfNumMilitante, "");
		String estrutura = getValue(R.id.dfEstrutura, "");
		String field1 = getValue(R.id.dfField1, "");
		String field2 = getValue(R.id.dfField2, "");
		String field3 = getValue(R.id.dfField3, "");
		String field4 = getValue(R.id.dfField4, "");


		TextView txtCustomerName = (TextView)findViewById(R.id.txtCustomerName);
		CheckBox cbAssentimento = (CheckBox) findViewById(R.id.cbAssentimento);
		CheckBox cbNotificacao = (CheckBox) findViewById(R.id.cbNotificacao);

		String customername = txtCustomerName.getText().toString();

		// Email and phone are required whatever the server configuration says.
		if(email.trim().length() == 0){
			UnicornToast.create(this, "Deve definir qual o seu email para contato", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfEmail).requestFocus();
			return;
		}if(telefone.trim().length() == 0){
			UnicornToast.create(this, "Deve definir qual o número de telefone de contato", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfTelefone).requestFocus();
			return;
		}if(mandaname && nome.trim().length() == 0){
			UnicornToast.create(this, "O nome é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfNome).requestFocus();
			return;
		}if(mandaaddress && morada.trim().length() == 0){
			UnicornToast.create(this, "A morada é obrigatória", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfMorada).requestFocus();
			return;
		}if( mandaaddress && codpostal.trim().length() == 0){
			UnicornToast.create(this, "O código postal é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfCodPostal).requestFocus();
			return;
		}if( mandaaddress && locpostal.trim().length() == 0){
			UnicornToast.create(this, "A localidade postal é obrigatória", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfLocPostal).requestFocus();
			return;
		}if(usesdatan){
			if(datan != null && datan.trim().length() > 0){
				try{
					SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
					java.util.Date pdate = df.parse(datan);
				}catch(Exception e){
					UnicornToast.create(this, "Data Inválida, por favor, siga o formato indicado", Toast.LENGTH_LONG).show();
					findViewById(R.id.dfDatan).requestFocus();
					return;
				}
			}else if(mandadatan){
				UnicornToast.create(this, "A Data de Nascimento É obrigatória", Toast.LENGTH_LONG).show();
				findViewById(R.id.dfDatan).requestFocus();
				return;
			}
		}if(mandasocio && socio.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelsocio+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfNumSocio).requestFocus();
			return;
		}if(mandamilitante && militante.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelmilitante+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfNumMilitante).requestFocus();
			return;
		}if(mandaestrutura && estrutura.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelestrutura+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfEstrutura).requestFocus();
			return;
		}if(mandafield1 && field1.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelfield1+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfField1).requestFocus();
			return;
		}if(mandafield2 && field2.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelfield2+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfField2).requestFocus();
			return;
		}if(mandafield3 && field3.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelfield3+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfField3).requestFocus();
			return;
		}if(mandafield4 && field4.trim().length() == 0){
			UnicornToast.create(this, "O campo "+labelfield4+" é obrigatório", Toast.LENGTH_SHORT).show();
			findViewById(R.id.dfField4).requestFocus();
			return;
		}

		// Both consent checkboxes must be ticked before saving.
		if(!cbAssentimento.isChecked()){
			findViewById(R.id.cbAssentimento).requestFocus();
			UnicornToast.create(this, "A não aceitação do termo de responsabilidade impede a utilização da aplicação", Toast.LENGTH_SHORT).show();
			return;
		}

		if(!cbNotificacao.isChecked()){
			findViewById(R.id.cbNotificacao).requestFocus();
			UnicornToast.create(this, "A não aceitação das notificações impede a utilização da aplicação", Toast.LENGTH_SHORT).show();
			return;
		}

		// commit writes synchronously, so the new values are on disk before the reload requests
		// below go out. The customer and server entries are always the fixed constants.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("key_customer","MM");
		editor.putString("key_server", "Produção");
		editor.putString("key_customername", customername);
		editor.putString("key_email", email);
		editor.putString("key_nome", nome);
		editor.putString("key_morada", morada);
		editor.putString("key_telefone", telefone);
		editor.putString("key_codpostal", codpostal);
		editor.putString("key_locpostal", locpostal);
		editor.putString("key_datan", datan);
		editor.putString("key_socio", socio);
		editor.putString("key_militante", militante);
		editor.putString("key_estrutura", estrutura);
		editor.putString("key_field1", field1);
		editor.putString("key_field2", field2);
		editor.putString("key_field3", field3);
		editor.putString("key_field4", field4);
		editor.putString("key_assentimento", "s");
		editor.commit();

		if(customer == null) customer = "";

		// Prevents a second save while the request is running; the customerinfo failure branch
		// makes the button clickable again.
		findViewById(R.id.ButtonSendFeedback).setClickable(false);

		// Drops the cached application and surveys and flags a reconfiguration, so the newly
		// requested data replaces them.
		Globals.dropApplication();
		Globals.dropSurveys();
		Globals.setReconfigured(true);

		// The customerinfo answer comes back to this activity, while the quiz list goes to the
		// global data holder.
		DataComm.getServerData(this, "customerinfo", "MM", "s");
		DataComm.getServerData(Globals.getDataHolder(), "customerquizes", "MM", "s");
		UnicornToast.create(UnicornApplication.getAppContext(), "Configuração Gravada. A carregar novas definições", Toast.LENGTH_LONG).show();
	}

	@Override
	public void CommCall(String operation, boolean success, final Object result) {
		// Shows the customer name, or a "not found" message on failure, and then asks again for
		// configinfo. validated is set at once, before the posted Runnable runs.
		if("validateinfo".equals(operation)){
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					TextView txtCustomerName = (TextView) act.findViewById(R.id.txtCustomerName);
					if(txtCustomerName != null)
						txtCustomerName.setText(success?(String)result:"ENTIDADE NÃO ENCONTRADA.");
					DataComm.getServerData((ConfigActivity)act, "configinfo", cust_validated, null);
				}
			});
			if(success){
				validated = true;
			}
		}
		// A failed configinfo answer changes nothing, so the defaults set when the fields were
		// declared remain in force.
		if(success && "configinfo".equals(operation)){
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
						Document doc = ProcessXml.getDocumentFromXmlString((String)result);
						// A flag is true only when the node text is exactly "s"; any other value,
						// or a missing node, counts as false.
						usesaddress = "s".equals(ProcessXml.get(doc, "/data/customer/usesaddress"));
						usesdatan = "s".equals(ProcessXml.get(doc, "/data/customer/usesdatan"));
						usessocio = "s".equals(ProcessXml.get(doc, "/data/customer/usessocio"));
						usesmilitante = "s".equals(ProcessXml.get(doc, "/data/customer/usesmilitante"));
						usesestrutura = "s".equals(ProcessXml.get(doc, "/data/customer/usesestrutura"));
						usesfield1 = "s".equals(ProcessXml.get(doc, "/data/customer/usesfield1"));
						usesfield2 = "s".equals(ProcessXml.get(doc, "/data/customer/usesfield2"));
						usesfield3 = "s".equals(ProcessXml.get(doc, "/data/customer/usesfield3"));
						usesfield4 = "s".equals(ProcessXml.get(doc, "/data/customer/usesfield4"));
						// Each label and its field are shown or hidden together, using GONE so
						// hidden rows take no space.
						act.findViewById(R.id.lblMorada).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfMorada).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblCodPostal).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfCodPostal).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblLocPostal).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfLocPostal).setVisibility(usesaddress?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblDatan).setVisibility(usesdatan?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfDatan).setVisibility(usesdatan?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblNumSocio).setVisibility(usessocio?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfNumSocio).setVisibility(usessocio?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblNumMilitante).setVisibility(usesmilitante?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfNumMilitante).setVisibility(usesmilitante?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblEstrutura).setVisibility(usesestrutura?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfEstrutura).setVisibility(usesestrutura?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblField1).setVisibility(usesfield1?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfField1).setVisibility(usesfield1?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblField2).setVisibility(usesfield2?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfField2).setVisibility(usesfield2?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblField3).setVisibility(usesfield3?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfField3).setVisibility(usesfield3?View.VISIBLE:View.GONE);
						act.findViewById(R.id.lblField4).setVisibility(usesfield4?View.VISIBLE:View.GONE);
						act.findViewById(R.id.dfField4).setVisibility(usesfield4?View.VISIBLE:View.GONE);
						// A custom caption is read only for the fields in use, so a label keeps
						// its old text while its field is hidden.
						if(usessocio){
							labelsocio = ProcessXml.get(doc, "/data/customer/socio");
							((TextView)act.findViewById(R.id.lblNumSocio)).setText(labelsocio);
						}
						if(usesmilitante){
							labelmilitante = ProcessXml.get(doc, "/data/customer/militante");
							((TextView)act.findViewById(R.id.lblNumMilitante)).setText(labelmilitante);
						}
						if(usesestrutura){
							labelestrutura = ProcessXml.get(doc, "/data/customer/estrutura");
							((TextView)act.findViewById(R.id.lblEstrutura)).setText(labelestrutura);
						}
						if(usesfield1){
							labelfield1 = ProcessXml.get(doc, "/data/customer/field1");
							((TextView)act.findViewById(R.id.lblField1)).setText(labelfield1);
						}
						if(usesfield2){
							labelfield2 = ProcessXml.get(doc, "/data/customer/field2");
							((TextView)act.findViewById(R.id.lblField2)).setText(labelfield2);
						}
						if(usesfield3){
							labelfield3 = ProcessXml.get(doc, "/data/customer/field3");
							((TextView)act.findViewById(R.id.lblField3)).setText(labelfield3);
						}
						if(usesfield4){
							labelfield4 = ProcessXml.get(doc, "/data/customer/field4");
							((TextView)act.findViewById(R.id.lblField4)).setText(labelfield4);
						}
						// Mandatory flags are read first and then cleared for unused fields, so
						// saveConfig never demands a hidden field. The name has no uses flag and
						// is never cleared.
						mandaname = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryname"));
						mandaaddress = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryaddress"));
						mandadatan = "s".equals(ProcessXml.get(doc, "/data/customer/mandatorydatan"));
						mandasocio = "s".equals(ProcessXml.get(doc, "/data/customer/mandatorysocio"));
						mandamilitante = "s".equals(ProcessXml.get(doc, "/data/customer/mandatorymilitante"));
						mandaestrutura = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryestrutura"));
						mandafield1 = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryfield1"));
						mandafield2 = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryfield2"));
						mandafield3 = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryfield3"));
						mandafield4 = "s".equals(ProcessXml.get(doc, "/data/customer/mandatoryfield4"));
						if(!usesaddress) mandaaddress = false;
						if(!usesdatan) mandadatan = false;
						if(!usessocio) mandasocio = false;
						if(!usesmilitante) mandamilitante = false;
						if(!usesestrutura) mandaestrutura = false;
						if(!usesfield1) mandafield1 = false;
						if(!usesfield2) mandafield2 = false;
						if(!usesfield3) mandafield3 = false;
						if(!usesfield4) mandafield4 = false;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
		// Shows a dialog with the server's title and an HTML body in a WebView, closed by a single
		// button.
		if("getconsent".equals(operation)){
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Document doc = ProcessXml.getDocumentFromXmlString((String)result);
						String title = ProcessXml.get(doc, "/data/title");
						String description = ProcessXml.get(doc, "/data/description");

						AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.this);

						builder.setTitle(title);

						WebView wv = new WebView(ConfigActivity.this);

						String summary = HtmlUtils.wrap(title, description);
						// The charset in the MIME type lets WebView read the UTF-8 text correctly.
						wv.loadData(summary, "text/html; charset=utf-8", "utf-8");

						// Loads clicked links inside the same WebView and returns true, so no
						// external browser opens.
						wv.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								view.loadUrl(url);

								return true;
							}
						});

						builder.setView(wv);

						builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.show();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
		// On success the application XML is saved and its images are fetched. The interest-setup
		// flag is set, result 99 is returned to the caller, and the activity finishes.
		if("customerinfo".equals(operation)){
			if(success){
				String xml = (String)result;
				Globals.saveApplication(xml);
				Document doc = ProcessXml.getDocumentFromXmlString(xml);
				ImageUtils.getAllImagesFromXML(doc);
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UnicornApplication.getAppContext()).edit();
				editor.putBoolean("first_time_setting_interests", true);
				editor.commit();
				setResult(99);
				finish();
			}else{
				// On failure an error toast is shown and the save button is made clickable again,
				// so the user can retry.
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						UnicornToast.create(UnicornApplication.getAppContext(), "Erro na ligação ao servidor, por favor, volte a tentar", Toast.LENGTH_LONG).show();
						findViewById(R.id.ButtonSendFeedback).setClickable(true);
					}
				});
			}
		}
	}

	/**
	 * Closes the keyboard only when some view has focus, since the call needs that view's window
	 * token.
	 */
	private void hideSoftKeyboard(){
		InputMethodManager inputMethodManager =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(inputMethodManager != null && this.getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}


	/**
	 * Opens a date picker starting on the field's current date, and writes the chosen date back in
	 * dd-MM-yyyy.
	 */
	private class ClickFieldDate implements View.OnClickListener{
		@Override
		public void onClick(final View v) {
			String current = ((EditText)v).getText().toString();

			Calendar newCalendar = Calendar.getInstance();
			// An empty field, or text that does not parse, leaves the calendar on today's date.
			if(current != null && current.trim().length() > 0){
				try{
					newCalendar.setTime(dateFormatter.parse(current));
				}catch(Exception e){
					// unparseable text: start the picker on today's date
				}
			}
			int cr_year = newCalendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, which is what DatePickerDialog expects; for example
			// "15-03-1990" gives month 2.
			int cr_month = newCalendar.get(Calendar.MONTH);
			int cr_day = newCalendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog fromDatePickerDialog = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar newDate = Calendar.getInstance();
					// Only the date part matters here: year 1990, month 2, day 15 is formatted
					// back as "15-03-1990".
					newDate.set(year, monthOfYear, dayOfMonth);
					((EditText) v).setText(dateFormatter.format(newDate.getTime()));
				}
			}, cr_year, cr_month, cr_day);

			fromDatePickerDialog.show();
		}
	}
}
