/*
 * Base screen for pages with a left side menu. It keeps Globals' current activity pointing at the
 * visible screen through create, pause, resume and destroy. Subclasses call onCreateDrawer after
 * their layout is set. That call wires the open/close button, fills the side list from
 * DataList.get(null) and stores the index of the entry whose title matches this screen's service,
 * so the inner adapter can highlight it. A menu tap checks the "uservalid" flag, then opens the
 * next screen through Utils.getNext. onActivityResult collapses the chain of screens on RESULT_OK
 * and schedules an app restart on result 99.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class NavigationDrawerActivityBase extends Activity implements AdapterView.OnItemClickListener {

    public DrawerLayout drawerLayout;
    /**
     * Index in the side list of the entry that matches currentActivity by title. It is set by
     * onCreateDrawer and read by the adapter's getView, and it stays -1 (no highlight) when
     * nothing matches.
     */
    private int currentOptionId = -1;
    /**
     * Service this screen shows. When null, a menu tap opens the next screen without finishing
     * this one.
     */
    private ServiceData currentActivity;
    Drawable drw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the next screen may already be the current one
        if (Globals.getCurrentActivity() == this)
            Globals.setCurrentActivity(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set again in onResume, so a paused screen is never left registered.
        Globals.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.setCurrentActivity(this);
    }

    /**
     * Needs the layout with drawer_layout, open_drawer and sidemenu_list already set. The first
     * argument is not read. NewsActivity calls this from a background thread, which is why setting
     * the adapter is posted to the UI thread.
     */
    protected void onCreateDrawer(int opção, ServiceData currentActivity) {
        this.currentActivity = currentActivity;

        drawerLayout = findViewById(R.id.drawer_layout);

        ImageView openDrawerButton = findViewById(R.id.open_drawer);
        openDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        ImageView headerimage = findViewById(R.id.sidemenu_header_image);

        // The same list backs the adapter and the title search below, so positions in both agree.
        List<ServiceData> l = DataList.get(null);

        myAdapterList adapterList = new myAdapterList(this, l);
        final ListView sidemenu_list = findViewById(R.id.sidemenu_list);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sidemenu_list.setAdapter(adapterList);
            }
        });
        Globals.setCurrentActivity(this);

        sidemenu_list.setOnItemClickListener(this);

        // Set selected item in menu
        if(this.currentActivity != null) {
            // Stops at the first title match and returns from the method. For menu titles [A, B,
            // C] and a current title B, currentOptionId becomes 1.
            for (int i=0; i<l.size(); i++) {
                if (l.get(i).getTitle().equals(this.currentActivity.getTitle())) {
                    currentOptionId = i;
                    return;
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Close drawer if open
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are ServiceData because the adapter is built over the DataList list.
        final ServiceData element = (ServiceData) parent.getItemAtPosition(position);
        //Check if user is valid
        if("n".equalsIgnoreCase(Globals.getAppString("uservalid"))) {
            // Call must be made in main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UnicornToast.create(UnicornApplication.getAppContext(), "EMail/Dispositivo ainda não ativado", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // Switching to a different service sets RESULT_OK and finishes this screen. A parent
        // drawer screen that started this one with startActivityForResult then finishes as well in
        // onActivityResult, so only the new screen remains. Tapping the current service starts
        // nothing.
        if (currentActivity != null && !element.getTitle().equals(currentActivity.getTitle())) {
            Intent i = Utils.getNext(this, 0, element);
            if (i != null) {
                startActivityForResult(i, 0);
                setResult(RESULT_OK);
                finish();
            }
        }else if (currentActivity == null) {
            Intent i = Utils.getNext(this, 0, element);
            if (i != null) {
                startActivityForResult(i, 0);
            }
        }

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from a child, as set in onItemClick, finishes this screen too, whatever the
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            this.finish();
        } else if (resultCode == 99) {
            // Schedule a restart of the app and exit
            Intent mStartActivity = new Intent(this, StartupActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)getSystemService(ALARM_SERVICE);
            // The alarm fires StartupActivity about 500 ms later in a cleared, new task, after
            // System.exit has ended this process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
            finish();
            System.exit(0);
        }
    }

    /**
     * Side-menu row adapter. It inflates a fresh row on every call, ignoring convertView.
     */
    public class myAdapterList extends ArrayAdapter<ServiceData> {

        List<ServiceData> items;
        Activity context;
        private int activeOption;

        public myAdapterList(Activity context, List<ServiceData> items) {
            super(context, R.layout.sidemenu_list_item, items);
            this.context = context;
        }

        /* (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View item = context.getLayoutInflater().inflate(R.layout.sidemenu_list_item, parent, false);
            TextView t = item.findViewById(R.id.title);
            t.setTextColor(Color.BLACK);
            ImageView img = item.findViewById(R.id.icon);
            if (t != null) {
                t.setText(getItem(position).getTitle());
            }

            // Uses the second image file as the icon when one exists, and otherwise the bundled
            // unicorn drawable.
            if (img != null && getItem(position).getImageFiles() != null && getItem(position).getImageFiles().size() > 1 &&  getItem(position).getImageFiles().get(1) != null) {
                getItem(position).getImageFiles().get(1).load(ImageUtils.getImageViewSetter(img));
            }else{
                img.setImageResource(R.drawable.unicorn);
            }
            // Highlights the row at currentOptionId with the selected background and text colours,
            // only when a current service is set.
            if(currentActivity != null && position == currentOptionId) {
                item.findViewById(R.id.item_background).setBackgroundColor(ResourcesCompat.getColor(item.getResources(),R.color.sidemenu_item_selected_background,null));
                t.setTextColor(ResourcesCompat.getColor(item.getResources(),R.color.sidemenu_item_selected_text,null));
            }
            return (item);
        }
    }
}
