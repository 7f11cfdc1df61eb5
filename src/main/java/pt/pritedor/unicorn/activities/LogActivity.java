/*
 * Shows one list of requests that merges those stored locally with those fetched from the server.
 * onCreate starts a background task that builds the drawer, loads the local requests from DBHelper
 * and then asks DataComm for the customer's server list. The reply comes back through CommCall,
 * which parses the XML into lstreq and posts updateEntries to the main thread. updateEntries joins
 * both lists into SyncedRequest rows, binds myAdapter, opens DetailActivity on a tap and then
 * reveals the list. The map button closes the screen with result code 456, and the chart button
 * closes it with no result.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.data.SyncedRequest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ProcessSinopse;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class LogActivity extends NavigationDrawerActivityBase implements ICommFeedback
{
   /**
    * Local requests from the database. They are assigned on the background thread before the
    * server request is sent, so they are already loaded when updateEntries reads them.
    */
   private List<Request> locreq;
   /**
    * Server request summaries, rebuilt from scratch on each successful "listrequests" reply.
    */
   private List<ProcessSinopse> lstreq;
   /**
    * The merged rows. The same list object is handed to the adapter, so a click position indexes
    * both the same way.
    */
   private List<SyncedRequest> entries;
   private Activity act = this;
   /**
    * Taken from the intent extra "servicedata"; it supplies the title and the "status" colours for
    * the headers and for every row.
    */
   private ServiceData serviceData;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.activity_log);
      // Precondition: the launching intent must carry a Serializable ServiceData under
      // "servicedata".
      serviceData=(ServiceData)getIntent().getExtras().getSerializable("servicedata");
      // The drawer setup, the database read and the server call stay off the UI thread.
      // onPostExecute does nothing because the list is built later, when CommCall receives the
      // reply.
      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... params) {
            onCreateDrawer(5, serviceData);
            // Loaded before getListRequests runs, so locreq is set before any reply can arrive.
            locreq=DBHelper.get().getRequests(true);
            getListRequests();
            return null;
         }
         @Override
         protected void onPostExecute(Void result) {
         }
      }.execute();

      Utils.setPageImages(this);
      TextView t=(TextView)findViewById(R.id.txtTitle);
      t.setText(serviceData.getTitle());
      // The title and the five column headers all use the "status" title colour.
      ColorUtils.setTitleColor(t,serviceData,"status");
      ColorUtils.setTitleColor(findViewById(R.id.title1),serviceData,"status");
      ColorUtils.setTitleColor(findViewById(R.id.title2),serviceData,"status");
      ColorUtils.setTitleColor(findViewById(R.id.title3),serviceData,"status");
      ColorUtils.setTitleColor(findViewById(R.id.title4),serviceData,"status");
      ColorUtils.setTitleColor(findViewById(R.id.title5),serviceData,"status");
      LinearLayout thl=(LinearLayout)findViewById(R.id.topHeaders);
      setupScreen();
   }

   private void setupScreen()
   {
      Utils.setImageViewerImage(act, (ImageView) act.findViewById(R.id.open_map_button),"status.map");
      Utils.setImageViewerImage(act, (ImageView) act.findViewById(R.id.open_chart_button),"status.graph");
   }

   private void getListRequests()
   {
      // Asynchronous: this activity receives the result as an ICommFeedback in CommCall.
      DataComm.listRequests(this, PreferencesUtil.getCustomer(this));
   }

   @Override
   protected void onResume()
   {
      // Registers this activity as the current one before the base class resumes.
      Globals.setCurrentActivity(this);
      super.onResume();
   }

   private void updateEntries()
   {
      // Local requests come first, then server requests, so local entries take the lowest list
      // positions.
      entries=new ArrayList<SyncedRequest>();
      for (Request r : locreq )
         entries.add(new SyncedRequest(r));
      for (ProcessSinopse s : lstreq)
         entries.add(new SyncedRequest(s));

      ListView lv=(ListView)findViewById(R.id.list);
      myAdapter ad=new myAdapter(this, entries);
      lv.setAdapter(ad);
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         /**
          Opens the details of the clicked request.
          */
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The position maps straight into entries, because the adapter was built from this
            // same list.
            SyncedRequest item =entries.get(position);
            Intent newActivity=new Intent(UnicornApplication.getAppContext(), DetailActivity.class);
            // Only the request id goes to DetailActivity, under the "request" extra.
            newActivity.putExtra("request", item.getRid());
            act.startActivity(newActivity);
         }
      });
      // The loading panel is hidden and the second row shown only after both sources have been
      // merged and bound.
      LoadingPanelUtil.hidePanel(this);
      findViewById(R.id.secondRow).setVisibility(View.VISIBLE);
   }


   @Override
   public void CommCall(String command, boolean success, Object data)
   {
      // Failed calls and any other command are ignored, so the list is not built for them.
      if ( success && command.equals("listrequests") )
      {
         // For "listrequests", data is the response body as an XML string.
         Document xml=ProcessXml.getDocumentFromXmlString((String) data);
         // A null document means parsing failed; nothing is updated and no UI work is posted.
         if ( xml != null )
         {
            Node node=ProcessXml.getNode(xml, "/data/requests");
            NodeList xn=ProcessXml.getNodeList(node, "request");
            // One ProcessSinopse is built for each <request> element under /data/requests.
            lstreq=new ArrayList<ProcessSinopse>();
            for (int i = 0; i < xn.getLength(); i++)
               lstreq.add(new ProcessSinopse(xn.item(i)));
            // updateEntries touches views, so it is posted to the main looper whatever thread
            // CommCall runs on.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
               @Override
               public void run() {
                  updateEntries();
               }
            });
         }
      }
   }

   @Override
   public void onBackPressed()
   {
      finish();
   }

   /**
    * Result code 456 tells the caller to open the map. Any other view only shows a short toast.
    */
   public void openMapView(View v)
   {
      if ( v.getId()==R.id.open_map_button)  {
         setResult(456);
         finish();
      }
      else
         UnicornToast.create(getApplicationContext(),"Sem ocorrências para mostrar", Toast.LENGTH_SHORT).show();
   }

   /**
    * Closes the screen with no result code, unlike openMapView.
    */
   public void openChartView(View v)
   {
      if ( v.getId()==R.id.open_chart_button)
         finish();
   }


   /**
    * Renders one SyncedRequest per row from the listlog layout, coloured with the activity's
    * serviceData.
    */
   public class myAdapter extends ArrayAdapter<SyncedRequest>
   {
      private final Activity context;
      private List<SyncedRequest> items=null;

      public myAdapter(final Activity context, List<SyncedRequest> values)
      {
         super(context, R.layout.listlog, values);
         this.context=context;
         setItems(values);
      }

      @Override
      public View getView(int position, View v, ViewGroup parent)
      {
         // A new row is inflated for every position; the recycled view v is not used.
         LayoutInflater inflater=context.getLayoutInflater();
         View rowView=inflater.inflate(R.layout.listlog, null, true);
         SyncedRequest si=items.get(position);

         ImageView imgi=(ImageView)rowView.findViewById(R.id.logdetailsicon);
         TextView tv=(TextView)rowView.findViewById(R.id.txtid);
         tv.setText(si.getRid());
         ColorUtils.setTitleColor(tv,serviceData,"status");
         tv=(TextView)rowView.findViewById(R.id.txttitulo);
         tv.setText(si.getTitle());
         ColorUtils.setLabelColor(tv,serviceData,"status");
         tv=(TextView)rowView.findViewById(R.id.txttipo);
         tv.setText(si.getType());
         ColorUtils.setLabelColor(tv,serviceData,"status");
         tv=(TextView)rowView.findViewById(R.id.txtdata);
         // The creation text is cut to 16 characters, so a 19-character value keeps its first 16.
         // Null or shorter values are shown unchanged.
         String sd=si.getCreation();
         if ( sd != null && sd.length() > 16 )
            sd=sd.substring(0, 16);
         tv.setText(sd);
         ColorUtils.setLabelColor(tv,serviceData,"status");
         TextView txtestado=(TextView)rowView.findViewById(R.id.txtestado);
         txtestado.setText(si.getState());
         Utils.setImageViewerImage(act,(ImageView)rowView.findViewById(R.id.logdetailsicon),"status.detail");

         // The state gets a background colour only when the colour is non-blank. Color.WHITE is
         // passed as the fallback, and any exception leaves the default background.
         if ( si.getColor()!=null && si.getColor().trim().length()>0 )
         {
            try {
               txtestado.setBackgroundColor(ColorUtils.getColor(si.getColor(),Color.WHITE));
            } catch (Exception e) {
            }
         }
         // The details icon is hidden for entries that have not been sent.
         if ( !si.isSent() )
            imgi.setVisibility(View.GONE);
         // A fully transparent background lets the list's own background show through.
         rowView.setBackgroundColor(ColorUtils.getColor("#00000000"));
         return rowView;
      }

      /**
       * Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", so the first 16 characters keep the
       * date and the hours and minutes. A null timestamp returns "".
       */
      private String getDate(Timestamp t)
      {
         if ( t==null )
            return("");
         String timeStr="" + t;
         return(timeStr.substring(0, 16));
      }

      public void refresh()
      {
         notifyDataSetChanged();
      }

      public List<SyncedRequest> getItems()
      {
         return items;
      }

      /**
       * getView reads rows from this list, while the row count comes from the list passed to the
       * ArrayAdapter constructor.
       */
      public void setItems(List<SyncedRequest> items)
      {
         this.items=items;
      }
   }

}
