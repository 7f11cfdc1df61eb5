/*
 * Hosts a map fragment and a detail fragment for the landmarks of one ServiceData taken from the
 * intent. The drawer setup runs in a background task. Only after it finishes are both fragments
 * created, linked and added, on the UI thread.
 */
package pt.pritedor.unicorn.activities;

import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.fragments.LandmarksDetailFragment;
import pt.pritedor.unicorn.fragments.LandmarksMapFragment;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.Utils;
import pt.pritedor.unicorn.xmlstructureobjects.XMLAppStructure;

public class LandmarksMapActivity extends NavigationDrawerActivityBase {
    private ServiceData serviceData;
    private LandmarksMapFragment fragMap;
    private LandmarksDetailFragment fragDet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_landmarks_map);

        serviceData = (ServiceData) getIntent().getSerializableExtra("servicedata");

        // onPostExecute runs on the UI thread after doInBackground returns, so the drawer call
        // always completes before the fragments are built.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                onCreateDrawer(5, serviceData);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                fragDet = new LandmarksDetailFragment();
                fragMap = new LandmarksMapFragment();
                // The map fragment is handed the detail fragment directly so it can reach it. Both
                // fragments get the same Bundle carrying the same ServiceData.
                fragMap.setFragDet(fragDet);

                Bundle bundle = new Bundle();
                bundle.putSerializable("servicedata", serviceData);

                fragDet.setArguments(bundle);
                fragMap.setArguments(bundle);

                ft.add(R.id.mapentry, fragDet);
                ft.add(R.id.map, fragMap);

                // commit throws IllegalStateException if the activity state was already saved, for
                // example when the user leaves while the task runs. The exception is only printed,
                // and the fragments are then not shown.
                try {
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();

        Utils.setPageImages(this);
    }
}
