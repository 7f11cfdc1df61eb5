/*
 * Home screen that lists the available services. onCreate starts DataService, then a background
 * task builds the drawer and loads the service list with DataList.get(null). onPostExecute then
 * calls startMain on the UI thread to turn that list into rows and bind them. If Globals reports
 * the customer as not updated, the activity finishes right after starting that work.
 */
package pt.pritedor.unicorn.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.listadapters.MainListAdapter;
import pt.pritedor.unicorn.listadapters.MainRow;
import pt.pritedor.unicorn.notification.ReceiveNotification;
import pt.pritedor.unicorn.service.DataService;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class MainActivity extends NavigationDrawerActivityBase
{
   private List<MainRow> entries;
   /**
    * Filled on the background thread and read only in startMain, which runs after that work
    * completes.
    */
   List<ServiceData> lstd;
   private Intent mainIntent;
   /**
    * Captured once in onCreate and passed to MainRow.build to shape the rows.
    */
   int myOrientation;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.activity_main);
      mainIntent=getIntent();
      // The View overload is called with null; it ignores the view and just starts DataService.
      startService((View) null);

      new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... params) {
            onCreateDrawer(0, null);
            lstd=DataList.get(null);
            return null;
         }
         @Override
         protected void onPostExecute(Void result) {
            startMain();
         }
      }.execute();
      myOrientation=getResources().getConfiguration().orientation;
      // The background task has already been started when this finish happens.
      if ( !Globals.isCustomerUpdated() )
      {
         finish();
      }
      Utils.setPageImages(this);
   }


   /**
    * Relaunches this screen with the intent that originally started it.
    */
   public void reset()
   {
      finish();
      startActivity(mainIntent);
   }

   public void startMain()
   {
      entries=MainRow.build(lstd,myOrientation);
      MainListAdapter ad=new MainListAdapter(this, entries, null);
      ListView lv=(ListView)findViewById(R.id.list);
      lv.setAdapter(ad);
      LoadingPanelUtil.hidePanel(this);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      Globals.setCurrentActivity(this);
      // Pending notifications run on every resume, after this activity is registered as current so
      // they can target it.
      ReceiveNotification.get().executePendingNotifications(this);
   }


   public void startService(View view)
   {
      startService(new Intent(getBaseContext(), DataService.class));
   }

   public void stopService(View view)
   {
      stopService(new Intent(getBaseContext(), DataService.class));
   }
}
