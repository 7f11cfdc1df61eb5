/*
 * Lets the user pick interest areas from a checkbox list, with the ones stored in preferences as
 * checked already ticked. Save stores the ticked ids locally, then sends the customer's filtered
 * interests to the server with this activity as the callback. CommCall handles the reply on the
 * main thread. Failure shows a toast and keeps the screen open, while success returns result code
 * 10 and closes it.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.data.Interest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ChooseInterestsActivity extends Activity implements ICommFeedback {
	private Activity act=this;
	private List<InterestEntry> entries;
	
		 @Override
		    protected void onCreate(Bundle savedInstanceState) {
			    super.onCreate(savedInstanceState);
			    requestWindowFeature(Window.FEATURE_NO_TITLE);
			    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		    
			    setContentView(R.layout.activity_chooseinterests);
			    Utils.setPageImages(this);
			    resetScreen();
		}
		 
	   private void resetScreen(){
		
	    	// Must run before the adapter is built, since it fills entries and sets their starting
	    	// checked state.
	    	populateEntries();
			myAdapter myAdapter = new myAdapter(act,entries);			
			ListView myList=(ListView)findViewById(R.id.list);	
			TextView txtTitle=(TextView)findViewById(R.id.txtTitle);
			txtTitle.setText("Áreas de Interesse");
			ColorUtils.setTitleColor(txtTitle, null,"comunica");
			Button btnSave=(Button)findViewById(R.id.btnSave);
			ImageUtils.setDefaultButtonImage(this, (Button)findViewById(R.id.btnSave));
			btnSave.setOnClickListener(new View.OnClickListener(){			
				@Override
				public void onClick(View view) {
					// Reads the checked flags from the entries themselves, which the row
					// checkboxes keep current, not from the visible rows.
					List<Long> interests = new ArrayList<>();
					for (InterestEntry entry : myAdapter.getItems()){
						if(entry.isChecked()){
							interests.add(entry.getId());
						}					
					}					
					PreferencesUtil.saveInterestsIds(act, interests);
					
					// Runs after the local save, so the server receives the interests read back
					// from preferences. The reply arrives in CommCall.
					DataComm.savePrefs((ICommFeedback) act, PreferencesUtil.getCustomer(act), PreferencesUtil.getInterestsFiltered(act));
				}		
			});		
			myList.setAdapter(myAdapter);	           
		}
	   
	   @Override
	    protected void onResume() {
		    super.onResume();
		    Globals.setCurrentActivity(this);		
		}
	
	@Override
	public void CommCall(String tag,boolean success,Object data){
		// UI work is posted to the main looper, so the toast and finish run on the UI thread
		// whatever thread delivers the callback.
		new Handler(Looper.getMainLooper()).post(new Runnable(){			
			public void run(){
				if (!success){
					UnicornToast.create(act, "Não foi possível gravar a informação no servidor, por favor, volte a tentar",Toast.LENGTH_SHORT).show();
				}else{
					setResult(10);
					finish();
				}
			}		
		});		    	
	}
	
	 /**
     * Adapter for the list of selectable interests
     */
    private class myAdapter extends ArrayAdapter<InterestEntry>{
    /**
     * items is the same list handed to ArrayAdapter, so getItem and getItems return the same
     * entries.
     */
    private final Activity context;
    private List<InterestEntry> items = null;

    public myAdapter(Activity context,List<InterestEntry> items) {
        super(context, R.layout.listchooseinterest, items);
        this.context = context;
        this.setItems(items);
    }          

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	LayoutInflater inflater = context.getLayoutInflater();
    	// A new row is inflated on every call and convertView is not reused, so each row is
    	// rebuilt from its entry's stored state.
    	View rowView= inflater.inflate(R.layout.listchooseinterest, null, true);
    	InterestEntry current=items.get(position);
    	final CheckBox check=(CheckBox)rowView.findViewById(R.id.chkSelect);
    	ImageView iconTxt=(ImageView)rowView.findViewById(R.id.interesticon);
		check.setText(current.getTitle());
		ColorUtils.setLabelColor(check,null,"comunica");
		check.setChecked(current.isChecked());
		// Only the first image file is shown as the icon. With none, the icon keeps its layout
		// default.
		if(current.getImageFiles()!=null&&current.getImageFiles().size()>0){
			current.getImageFiles().get(0).load(ImageUtils.getImageViewSetter(iconTxt));
		}
		check.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// Relies on the checkbox sitting two levels below the ListView in the row
					// layout, so it can reach the adapter and write the new state back into the
					// entry.
					ListView lv=(ListView)view.getParent().getParent();
					myAdapter curAdapter=(myAdapter)lv.getAdapter();
					InterestEntry item=curAdapter.getItem(position);
					item.setChecked(((CheckBox) view).isChecked());
					Log.w("UNI","Clicked-"+item.getTitle() +" - "+item.isChecked());
				}			
			});			
    	return rowView;
        }
    
	public void refresh(){
		notifyDataSetChanged();
		
	}

	public List<InterestEntry> getItems() {
		return items;
	}

	public void setItems(List<InterestEntry> items) {
		this.items = items;
	}
 }
    
    
    /**
     * An entry is marked checked when a stored interest has the same code and a checked value of
     * 1. For example, entry id 5 with stored code 5 and checked 1 becomes checked, while checked 0
     * leaves the entry as DataList returned it.
     */
    private void populateEntries(){
    	entries=DataList.getInterests();
    	List<Interest> interests = PreferencesUtil.getInterests(this);
    	for(InterestEntry entry : entries){
    		for(Interest interest : interests){
    			if(interest.getCodigo() == entry.getId().longValue() && interest.getChecked() == 1 ){
    				entry.setChecked(true);
    				break;
    			}
    		}
    	}
    }


}
