/*
 * Tells the user why the account cannot proceed: it has been deactivated or it is still waiting
 * for e-mail validation. Two flags from the starting intent decide which text block resetScreen
 * shows, and the screen is rebuilt on every resume. One button asks DataComm to resend the
 * confirmation e-mail; its result arrives in CommCall and is reported with a toast on the main
 * thread. The other opens ConfigActivity.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class InactivoActivity extends Activity  implements ICommFeedback {

	private List<ServiceData> entries;
	/**
	 * Both flags default to true, so without extras resetScreen switches on neither message block.
	 */
	private boolean activo = true;
	private boolean validado = true;
	private String param1;
	private String param2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_inactivo);
		
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// With extras present, a missing key reads as false, so that message is shown.
			activo = b.getBoolean("activo");
			validado = b.getBoolean("validado");
			param1 = b.getString("param1");
			param2 = b.getString("param2");
		}

		Globals.setCurrentActivity(this);
		resetScreen();
		Utils.setPageImages(this, true);
	}

	private void resetScreen() {
		TextView title = (TextView) findViewById(R.id.txtTitle);
		
		if (!activo) {
			title.setText("Utilizador Inativado");
			View ll = findViewById(R.id.idTextInativo);
			ll.setVisibility(View.VISIBLE);
			ll = findViewById(R.id.idTextValidado);
			ll.setVisibility(View.GONE);
		}
		
		// Checked after the inactive case, so when both flags are false the pending-validation
		// title and text win.
		if (!validado) {
			title.setText("Utilizador Pendente de Validação");
			View ll = findViewById(R.id.idTextInativo);
			ll.setVisibility(View.GONE);
			ll = findViewById(R.id.idTextValidado);
			ll.setVisibility(View.VISIBLE);
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Shows the e-mail saved in default preferences, or only the label when none is
			// stored.
			String stremail = sharedPrefs.getString("key_email", "");
			TextView email = (TextView) findViewById(R.id.txtEmail);
			email.setText("E-mail: " + stremail);
		}
		
		ColorUtils.setTitleColor(title, null, "invalid");
		ColorUtils.setLabelColorDeep(findViewById(R.id.idTextInativo), null, "invalid");
		ColorUtils.setLabelColorDeep(findViewById(R.id.idTextValidado), null, "invalid");
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btnSendConfirmationEMail));
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btnReconfigure));
		
		LoadingPanelUtil.hidePanel(this);
		
		// The global structure may not be loaded; without it the font sizes stay as laid out.
		Config config = null; 
		if (Globals.getStructure()!=null)
			config = Globals.getStructure().getConfig("invalid.fontsize");
		
		if (config != null) {
			// An unparsable config value keeps the 16 sp default; e.g. "20" gives 20 sp on the
			// four text lines and the e-mail line.
			int size = 16;
			try {
				size = Integer.parseInt(config.getValue());
			} catch (Exception e) {
			}
			
			TextView txt = (TextView) findViewById(R.id.txt1);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			txt = (TextView) findViewById(R.id.txt2);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			txt = (TextView) findViewById(R.id.txt3);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			txt = (TextView) findViewById(R.id.txt4);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			txt = (TextView) findViewById(R.id.txtEmail);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
		resetScreen();
	}
	
	public void resendEmail(View v) {
		DataComm.resendConfirmationEMail(this, PreferencesUtil.getCustomer(this));		
	}
	
	public void reconfigureEmail(View v) {
		Intent i = new Intent(InactivoActivity.this, ConfigActivity.class);
		// Opens configuration with request code 0.
		startActivityForResult(i, 0);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen only for a cancelled result with request code 1.
		if (resultCode==Activity.RESULT_CANCELED && requestCode == 1) {
			finish();
		}
	}

	@Override
	public void CommCall(String strMethodName, final boolean ok, Object result) {
		// Other callbacks are ignored; the toast is posted to the main looper and uses the
		// application context.
		if ("resendconfirmationmail".equals(strMethodName)) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {			
				@Override
				public void run() {
					if (ok) { 
						UnicornToast.create(UnicornApplication.getAppContext(), "EMail Enviado. Por favor confirme na sua caixa do correio", Toast.LENGTH_LONG).show();
					}
					else {
						UnicornToast.create(UnicornApplication.getAppContext(), "Erro no envio ou dados inválidos", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
