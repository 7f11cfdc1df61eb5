/*
 * Shows the child areas of a service item passed in the intent extras under the servicedata key.
 * The item and its entries are loaded in a background task. resetScreen then fills the title and a
 * vertical RecyclerView, or reveals the no-results message when the list is empty, and hides the
 * loading panel.
 */
package pt.pritedor.unicorn.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.listadapters.AreaRecyclerListAdapter;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class AreasActivity extends NavigationDrawerActivityBase {
	private ServiceData father;
	private List<ServiceData> entries;
	
		 @Override
		 protected void onCreate(Bundle savedInstanceState) {
				    super.onCreate(savedInstanceState);
				    requestWindowFeature(Window.FEATURE_NO_TITLE);
				    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);		    
				    setContentView(R.layout.activity_areas);
				    Globals.setCurrentActivity(this);
				    final Bundle bundle = getIntent().getExtras();				    
				    // execute returns at once, so setPageImages below runs before the background
				    // load finishes. father and entries are only read in onPostExecute.
				    new AsyncTask<Void, Void, Void>() {
				        protected Void doInBackground(Void... params) {
				        	
				        	if(bundle!=null){
								father = (ServiceData)bundle.getSerializable("servicedata");
								onCreateDrawer(2,father);
									if (father!=null){
									// The lookup key is the parent's id with an id prefix, so id 7
									// gives the key id7.
									entries=DataList.get("id"+father.getId());
								}	
				        		
				        	}
					  
							return null;
				        }
				       protected void onPostExecute(Void param) {					        	   
				   					resetScreen();
				       }
				    }.execute();
				    Utils.setPageImages(this);
			}
		 
	    private void resetScreen(){		   
	    		TextView title=(TextView)findViewById(R.id.txtTitle);
	    		title.setText(father.getTitle());
	    		ColorUtils.setTitleColor(title, father,"unicorn");
				if(entries.size()>0){
					AreaRecyclerListAdapter myAdapter = new AreaRecyclerListAdapter(this, entries);			
					RecyclerView myList=(RecyclerView)findViewById(R.id.list);		
					myList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
					myList.setHasFixedSize(false);					
		            myList.setAdapter(myAdapter);	            		            
				}else{
					View noResMessage = findViewById(R.id.no_results_message);
					// Only a GONE message is switched to VISIBLE, and any other visibility is left
					// as it is.
					if(noResMessage.getVisibility()==View.GONE){
						noResMessage.setVisibility(View.VISIBLE);
					}						
				}				
				// Runs after either branch, so the panel is hidden whether or not entries were
				// found.
				LoadingPanelUtil.hidePanel(this);		
			}
		 
		 @Override
			protected void onResume() {
			    super.onResume();
			    // Re-registered on resume so Globals points at this activity again.
			    Globals.setCurrentActivity(this);		
			}
}
