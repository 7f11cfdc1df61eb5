/*
 * Lists the news of one service, with the side menu from the base class. onCreate loads the drawer
 * and the interest catalogue in the background. It finishes with a toast when the catalogue is
 * empty, and otherwise calls setupSpinner. That step builds the user's checked interests and calls
 * resetScreen, which asks DataComm.getNews for the first page. CommCall parses the reply into the
 * news field and posts updateEntries, which binds the list or shows the no-results view. Tapping a
 * row opens NewActivity with that entry. Coming back from ChooseInterestsActivity with result 10
 * rebuilds everything.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.Interest;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.InterestEntry;
import pt.pritedor.unicorn.services.NewsEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class NewsActivity extends NavigationDrawerActivityBase implements ICommFeedback {

    /**
     * Interest catalogue from DataList, filled in the background task. setupSpinner reads it.
     */
    List<InterestEntry> entries;
    private String entry = "";
    /**
     * The first entry is a blank placeholder (null id, empty title), followed by the catalogue
     * interests the user has checked.
     */
    List<myEntry> mentry = new ArrayList<myEntry>();
    private ServiceData father;
    private myAdapter newsListAdapter;
    private ListView listview;
    /**
     * Lets the inner classes and callbacks reach this activity.
     */
    private Activity act = this;
    /**
     * News type sent to the server. It comes from the "tipo" extra and becomes "N" when blank.
     */
    private String tipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_news);

        Bundle b = getIntent().getExtras();
        tipo = b.getString("tipo");
        father = (ServiceData) b.getSerializable("servicedata");
        // The drawer setup runs off the UI thread, and the base class posts the adapter binding
        // back to it. The title code below runs at once, without waiting for this task.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                onCreateDrawer(4, father);
                entries = DataList.getInterests();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // A null or empty catalogue is treated as a server timeout, and the screen closes.
                if(entries == null || entries.size() == 0){
                    UnicornToast.create(getApplicationContext(), "Impossivel comunicar com o servidor em tempo útil. Por favor tente mais tarde", Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    setupSpinner();
                }
            }
        }.execute();

        Utils.setPageImages(this);

        TextView t = findViewById(R.id.txtTitle);
        t.setText(father.getTitle());
        // Uses the service colour, or white when it cannot be parsed, and then ColorUtils applies
        // the "comunica" title styling.
        t.setTextColor(ColorUtils.getColor(father.getColor(), Color.WHITE));
        ColorUtils.setTitleColor(t, father, "comunica");


        listview = findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        Globals.setCurrentActivity(this);
        super.onResume();
    }

    private void setupSpinner() {

        // Generate Interests
        mentry = new ArrayList<myEntry>();
        mentry.add(new myEntry(null, ""));
        // Get interests choosed on PreferencesUtil
        List<Interest> localInterests = PreferencesUtil.getInterests(this);
        // An interest is kept only if a local preference has the same code and checked == 1. For
        // catalogue ids [1, 2, 3] with local {1 checked, 2 unchecked}, only interest 1 is added
        // after the blank entry.
        for (InterestEntry interestEntry : entries) {
            boolean isValidId = false;
            for (Interest local : localInterests) {
                if (local.getCodigo() == interestEntry.getId() && local.getChecked() == 1) {
                    isValidId = true;
                    break;
                }
            }
            if (isValidId) {
                mentry.add(new myEntry(interestEntry.getId(), interestEntry.getTitle()));
            }
        }
        // An empty filter makes resetScreen use the saved filtered interests and the service
        // title.
        resetScreen("", null);
    }

    /**
     * Shows the loading panel, which CommCall's posted runnable hides again.
     */
    private void resetScreen(String interests, String title) {
        LoadingPanelUtil.showPanel(act);

        TextView t = findViewById(R.id.txtTitle);
        // A non-blank title overrides the service title.
        t.setText(title != null && title.trim().length() > 0 ? title : father.getTitle());
        ColorUtils.setTitleColor(t, father, "comunica");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Page size comes from the "key_pagelen" preference, defaulting to 10. The request always
        // asks for the first page, starting at offset 0.
        int pageSize = sharedPreferences.getInt("key_pagelen", 10);

        if ("".equals(interests) || interests == null) {
            interests = PreferencesUtil.getInterestsFiltered(this);
        }

        // Stored back into the field, so later calls reuse "N".
        if (tipo == null || tipo.trim().length() == 0) {
            tipo = "N";
        }
        DataComm.getNews(this, PreferencesUtil.getCustomer(this), interests, 0, pageSize, tipo);
    }

    /**
     * Must run on the main thread. It rebuilds the adapter over the current news list each time.
     */
    private void updateEntries(){
        // Make visible no results view in case of no results
        View viewNoResults = findViewById(R.id.no_results_message);
        if (news.size() > 0) {
            newsListAdapter = new myAdapter(this, news);
            listview.setAdapter(newsListAdapter);

            // Hide no results message if visible
            if (viewNoResults.getVisibility() == View.VISIBLE) {
                viewNoResults.setVisibility(View.GONE);
            }
        }else {
            listview.setAdapter(null);
            if (viewNoResults.getVisibility() == View.GONE) {
                viewNoResults.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaced by a new list on every "getnew" reply, and read by updateEntries.
     */
    List<NewsEntry> news = new ArrayList<NewsEntry>();

    private class myAdapter extends ArrayAdapter<NewsEntry> {
        private final Activity context;
        private List<NewsEntry> items = null;

        public myAdapter(Activity context, List<NewsEntry> items) {
            super(context, R.layout.listnews, items);
            this.context = context;
            this.setItems(items);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflates a fresh row each time, ignoring the recycled view.
            View rowView = inflater.inflate(R.layout.listnews, null, true);
            final NewsEntry element = items.get(position);
            TextView t;
            t = rowView.findViewById(R.id.txttitulo);
            ColorUtils.setTitleColorWhiteBack(t);
            ImageView i = rowView.findViewById(R.id.imgicon);
            t.setText(element.getTitle());
            if (!"".equals(element.getSinopse())) {
                TextView txtsinopse = rowView.findViewById(R.id.txtsinopse);
                ColorUtils.setLabelColorWhiteBack(txtsinopse);
                txtsinopse.setText(element.getSinopse());
                txtsinopse.setVisibility(View.VISIBLE);
            }
            // Only the first image file is used here, unlike the detail screen, which prefers the
            // second.
            if (element.getImageFiles() != null && element.getImageFiles().get(0) != null) {
                element.getImageFiles().get(0).load(ImageUtils.getImageViewSetter(i));

            }
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is read from the ListView at click time, so the entry comes from
                    // the adapter currently bound.
                    myAdapter arr = (myAdapter) ((ListView) (v.getParent())).getAdapter();
                    Intent intent = new Intent(act, NewActivity.class);
                    intent.putExtra("edition", arr.getItem(position));
                    intent.putExtra("servicedata", father);
                    startActivity(intent);
                }
            });
            return (rowView);
        }
        public void refresh() {
            this.notifyDataSetChanged();
        }

        public List<NewsEntry> getItems() {
            return items;
        }

        public void setItems(List<NewsEntry> items) {
            this.items = items;
        }
    }

    public void onChooseInterest(View view) {
        // Request code 10 is the one onActivityResult checks for.
        Intent in = new Intent(this, ChooseInterestsActivity.class);
        // Request code for choosing interests
        startActivityForResult(in, 10);
    }

    @Override
    public void CommCall(final String type, boolean success, Object data) {
        if (type.equals("getnews")) {
            // Reset before parsing, so a failed call or an unreadable reply ends with an empty
            // list and the no-results message. A parse exception is swallowed, and entries added
            // before it stay in the list.
            news = new ArrayList<NewsEntry>();
            if(success) {
                try {
                    Document doc = ProcessXml.getDocumentFromXmlString((String) data);

                    if (doc != null) {
                        Node node = ProcessXml.getNode(doc, "/data/news");
                        NodeList nl = ProcessXml.getNodeList(node, "new");

                        for (int i = 0; i < nl.getLength(); i++) {
                            // News
                            news.add(new NewsEntry(nl.item(i)));
                        }
                    }
                } catch (Exception e) {
                    //Ignore
                }
            }

            // Execute on main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoadingPanelUtil.hidePanel(act);
                    updateEntries();
                }
            });
        }
        return;
    }

    /**
     * An id and title pair. toString returns the title, which is the text an ArrayAdapter
     * displays.
     */
    private class myEntry {
        private String title;
        private Long id;

        public myEntry(Long id, String title) {
            this.id = id;
            this.title = title;
        }

        public String toString() {
            return getTitle();
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Interests were chosen: reload the list
        if (requestCode == 10) {
            // Only result 10 from the interests screen reloads the list. Every result still goes
            // on to the base class, which finishes this screen on RESULT_OK and restarts the app
            // on 99.
            if (resultCode == 10) {
                setupSpinner();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
