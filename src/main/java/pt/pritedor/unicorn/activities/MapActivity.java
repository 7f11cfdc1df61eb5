/*
 * Map screen for one service. A background task builds the drawer, then on the UI thread adds a
 * MapFragment into R.id.map, but only if the activity has not been destroyed by then. The chart
 * button closes the screen. The list button closes it with result code 456.
 */
package pt.pritedor.unicorn.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.fragments.MapFragment;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.Utils;

public class MapActivity extends NavigationDrawerActivityBase
{
  private ServiceData serviceData;
  /**
   * Cleared in onDestroy. Marked volatile because it is read from the AsyncTask callback, and it
   * stops a fragment transaction being committed after destruction.
   */
  volatile boolean running;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    running=true;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_map);
    // The launching intent must carry a Serializable ServiceData under "servicedata".
    serviceData=(ServiceData)getIntent().getExtras().getSerializable("servicedata");

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        onCreateDrawer(5, serviceData);
        return null;
      }
      @Override
      protected void onPostExecute(Void result) {
        // Skips adding the fragment when the activity was destroyed while the drawer was being
        // built.
        if ( running )
        {
          FragmentManager fragmentManager = getFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          transaction.add(R.id.map, new MapFragment());
          transaction.commit();
        }
      }
    }.execute();

    Utils.setPageImages(this);
    setupScreen();
  }

  private void setupScreen()
  {
    Utils.setImageViewerImage(this, (ImageView) findViewById(R.id.open_chart_button),"status.graph");
    Utils.setImageViewerImage(this, (ImageView) findViewById(R.id.open_list_button),"status.listing");
  }


  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    running=false;
  }

  @Override
  public void onBackPressed()
  {
    finish();
  }

  public void openChartView(View v)
  {
    if ( v.getId() == R.id.open_chart_button )
      finish();
  }

  public void openListView(View v)
  {
    if ( v.getId()==R.id.open_list_button )
    {
      // Result code 456, the same code LogActivity's map button returns, reports that the list was
      // requested.
      setResult(456);
      finish();
    }
  }
}
