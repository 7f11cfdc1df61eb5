/*
 * Displays one request in three switchable panels: field data, images and history. onCreate reads
 * the request id, looks up the local Request through DBHelper and asks the server for the details.
 * CommCall parses the reply into a ServerProcess and posts resetScreen to the main thread, which
 * builds the field list and the history adapter and then shows the panel selected by modo. A
 * comment is sent through the server too; on success modo switches to history and the details are
 * requested again, so the screen reloads with the new entry.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.listadapters.HorizontalListView;
import pt.pritedor.unicorn.listadapters.LogDetailImgListAdapter;
import pt.pritedor.unicorn.listadapters.LogDetailListAdapter;
import pt.pritedor.unicorn.services.FieldValue;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ServerProcess;
import pt.pritedor.unicorn.services.ServerProcessDetail;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.DocumentUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class DetailActivity extends Activity implements ICommFeedback {

	private ServerProcess process;
	private Request req;
	private String rid;
	private Bitmap bmp = null;
	/**
	 * Lets the anonymous listeners and runnables below reach this activity as both Context and
	 * ICommFeedback.
	 */
	private Activity act = this;
	/**
	 * Rows for the data panel, rebuilt from the server response each time resetScreen runs.
	 */
	private List<FieldValue> values = new ArrayList<FieldValue>();

	private int modo = 0;  // 0 - detalhe, 1 - imagens, 2 - histórico

	// -----------------------------------------------
	// Preparar nova Actividade
	// -----------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView is called.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		modo = 0;
		
		setContentView(R.layout.activity_detail);
		Utils.setPageImages(this);

        Bundle extras = getIntent().getExtras();

		((TextView)findViewById(R.id.labtitle)).setText("Dados do Registo");
		ColorUtils.setTitleColor((TextView)findViewById(R.id.labtitle), null, "status");
		
		
		// The request id drives the local lookup, the detail request and any comment that is sent.
		rid = extras.getString("request");

		
		req = DBHelper.get().getRequest(rid);		
		// The answer arrives asynchronously in CommCall under the tag "detailrequest"; until then
		// process stays null.
		DataComm.detailRequest(this, PreferencesUtil.getCustomer(this), rid);
    	
          
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btndados));
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btnimagens));
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btnhistorico));
		ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btncomment));
		
		// A null service data is passed with the "status" key, the same pair this screen uses for
		// all its colours.
		ColorUtils.setTitleColor((findViewById(R.id.btndados)), null, "status");
		ColorUtils.setTitleColor((findViewById(R.id.btnimagens)), null, "status");
		ColorUtils.setTitleColor((findViewById(R.id.btnhistorico)), null, "status");
		ColorUtils.setTitleColor((findViewById(R.id.btncomment)), null, "status");

		
	}

	// -----------------------------------------------
	// Actualizar o Ecrã
	// -----------------------------------------------

	private void resetScreen() {


		// Refresh UI data

		// Preencher lista de dados
		values = new ArrayList<FieldValue>();
		// Rows appear in this order: id, type, every field sent by the server, then the creation
		// date.
		values.add(new FieldValue(0L, "Id", "id", rid));
		values.add(new FieldValue(0L, "Tipo", "tipo", process.getType()));
		values.addAll(process.getFields());
		values.add(new FieldValue(0L, "Data Emiss\u00e3o", "dataemissao", process.getCreation()));

		LogDetailListAdapter adapter = new LogDetailListAdapter(this, values);
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		
		
	    if (req != null) {
	    	if (findViewById(R.id.imagelayout) != null)
	    	findViewById(R.id.imagelayout).setVisibility(View.VISIBLE);
	    } else {
	    	if (findViewById(R.id.imagelayout) != null)
	    	findViewById(R.id.imagelayout).setVisibility(View.GONE);
	    }


	    // The history adapter is attached only when the server returned entries.
	    if (process.getEntries() != null && process.getEntries().size() > 0) {
	    	myAdapter adapterhistory = new myAdapter(this, process.getEntries());
	        ((ListView) findViewById(R.id.listhistory)).setAdapter(adapterhistory);
	    }

	    // Reapplies the current panel, so after a successful comment, where modo is 2, the
	    // reloaded screen opens on the history.
	    setLayouts(modo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}
    
    
	// -----------------------------------------------
	// Obter resposta do servidor
	// -----------------------------------------------
    
	@Override
	public void CommCall(String tag, boolean success, Object extra) {

		// Only a successful detail reply is handled; a failed one leaves the screen as it is.
		if (success && tag.equals("detailrequest")) {
			String xml = (String)extra;
		
            Document doc = ProcessXml.getDocumentFromXmlString(xml);
			if (doc != null) {
		    	// The ServerProcess is built before posting, so resetScreen on the main thread
		    	// reads an already parsed process.
		    	Node node = ProcessXml.getNode(doc , "/data");
		        process=new ServerProcess(node);

			    Handler responseHandler = new Handler(Looper.getMainLooper());
			
			    responseHandler.post(new Runnable() {
		            @Override
		            public void run() 
		            { 
		            	resetScreen();
		            }   
		        });
			}
		}
		
		// On success a toast confirms the comment and the details are fetched again, which runs
		// resetScreen with the history panel selected.
		if (success && tag.equals("commentrequest")) {
		Handler responseHandler = new Handler(Looper.getMainLooper());
		
		    responseHandler.post(new Runnable() {
	            @Override
	            public void run() 
	            { 
	        		modo=2;
					UnicornToast.create(act, "Coment\u00e1rios Enviados com Sucesso", Toast.LENGTH_SHORT).show();
	            	DataComm.detailRequest((ICommFeedback)act, PreferencesUtil.getCustomer(act), rid);
	            }   
	        });
		}

		// A failed comment closes the screen with an error message.
		if (!success && tag.equals("commentrequest"))
			Utils.finishAndClose(this, "Não foi possível gravar a informação no servidor, por favor, volte a tentar", false);
		
		
	}
	
	
	// -----------------------------------------------
	// Mostrar/Esconder os diversos layouts
	// -----------------------------------------------

	private void setLayouts(int mod) {
		// Exactly one panel is visible for modes 0 to 2; any other value hides all three, and the
		// title falls back to the history text.
		View list = findViewById(R.id.list);
		View images = findViewById(R.id.imagelayout);
		View history = findViewById(R.id.historycontainer);
		
		list.setVisibility(mod==0 ? View.VISIBLE : View.GONE);
		images.setVisibility(mod==1 ? View.VISIBLE : View.GONE);
		history.setVisibility(mod==2 ? View.VISIBLE : View.GONE);

		((TextView)findViewById(R.id.labtitle)).setText(mod==0 ? "Dados do Registo" : mod==1 ? "Imagens do Registo" : "Hist\u00f3rico do Registo");
		
		
		// The image adapter is rebuilt each time the images panel is chosen, and only once the
		// process has loaded.
		if (mod==1 && process != null) {
			final HorizontalListView listimg;

			listimg = (HorizontalListView) findViewById(R.id.listimg);
			LogDetailImgListAdapter adapter2 = new LogDetailImgListAdapter(this, this.process.getImages());
			
			listimg.setAdapter(adapter2);

			listimg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
					// The click position indexes the same image list that backs the adapter.
					zoomClick(null, process.getImages().get(position));
				}
			});
		}
		
	}

    // -----------------------------------------------
	// Eventos Botões extra
	// -----------------------------------------------
	
	public void onClickDados(View v) {
		setLayouts(0);
	}

	public void onClickImagens(View v) {
		setLayouts(1);
	}

	public void onClickHistorico(View v) {
		setLayouts(2);
	}
	

	/**
	 * The dialog cannot be cancelled with back or an outside tap; only OK or Cancel closes it.
	 */
	public void onClickComment(View v) {
	
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.prompts, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptsView);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);

		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {

								String comment = userInput.getText().toString();
								
								
								
								// The text is sent exactly as typed, empty included, and the
								// outcome comes back in CommCall under "commentrequest".
								DataComm.commentRequest((ICommFeedback)act, PreferencesUtil.getCustomer(act), rid, comment);
								
								
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});


		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
		
	}
	
	

	// -----------------------------------------------
	// Visualizar dados em fullscreen
	// -----------------------------------------------

	public void zoomClick(View v, ImageFile img) {
		// Any failure while opening the file is logged and shown as a toast rather than
		// propagated; v is not used, and the list click passes null.
		try
		{
			DocumentUtils.openFile(this, img.getFile());
		} catch (Exception e) {
			Log.e("UNI", "Erro na abertura do documento", e);
			UnicornToast.create(this, "Erro na abertura do documento", Toast.LENGTH_SHORT).show();
		}

	}

	// -----------------------------------------------
	// Adapter histórico (pesquisas e estados)
	// -----------------------------------------------
	
	public class myAdapter extends ArrayAdapter<ServerProcessDetail> {

	    /**
	     * History rows, from the entries of the ServerProcess, one per row.
	     */
	    private List<ServerProcessDetail> items=null;
	    private final Activity context;

	    public myAdapter(Activity context, List<ServerProcessDetail> items) {
	        super(context, R.layout.listdetail, items);
	        this.context = context;
	        this.setItems(items);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	// A fresh row is inflated from the layout on every call.
	    	View view = context.getLayoutInflater().inflate(R.layout.listdetail, parent, false);
			
			ServerProcessDetail entry = items.get(position);
		
			TextView txttype = ((TextView)view.findViewById(R.id.txttype));
			txttype.setText(entry.getType());
			ColorUtils.setLabelColor(txttype, null, "status");
			
			TextView txttitle = ((TextView)view.findViewById(R.id.txttitle));
			txttitle.setText(entry.getTitle());
			ColorUtils.setLabelColor(txttitle, null, "status");

			TextView txtdate = ((TextView)view.findViewById(R.id.txtdate));
			ColorUtils.setLabelColor(txtdate, null, "status");
			
			String date = entry.getCreation();
			// Only the first 16 characters are kept, so a value in the form yyyy-MM-dd HH:mm:ss
			// shows as yyyy-MM-dd HH:mm; shorter values and null pass through unchanged.
			if (date != null && date.length()>16) date = date.substring(0,16);
			txtdate.setText(date);

			TextView txtdesc = ((TextView)view.findViewById(R.id.txtdescription));
			txtdesc.setText(entry.getDescription());
			ColorUtils.setLabelColor(txtdesc, null, "status");

			TextView txtuser = ((TextView)view.findViewById(R.id.txtuser));
			txtuser.setText(entry.getUser());
			ColorUtils.setLabelColor(txtuser, null, "status");

			// Rows get a fully transparent background so the list background shows through.
			view.setBackgroundColor(ColorUtils.getColor("#00000000"));
						
			return view;
	    }
	    
	    
	    /**
	     *  Converte timestamp em texto
	     *
	     * @param valor
	     * @return Texto no formato yyyy-MM-dd HH:mm
	     */
	    private String getDate(Timestamp valor) {
	    	// A null timestamp gives an empty string instead of the text "null".
	    	if (valor == null) return "";
	    	return (""+valor).substring(0,16);
	    }
	    
	    
	    
		public void refresh() {
			this.notifyDataSetChanged();
		}

		public List<ServerProcessDetail> getItems() {
			return items;
		}

		public void setItems(List<ServerProcessDetail> items) {
			this.items = items;
		}

	}
	
}
