/*
 * Shows a ListView of ListEntry records belonging to one ServiceData passed in the intent. Each
 * row shows only the fields its entry has: icon, title, description, address, link, email, phone
 * numbers and GPS position. The entries are fetched in a background task, whose onPostExecute
 * calls resetScreen to build the adapter and hide the loading panel, so the list stays empty until
 * the fetch ends. Colours come from ColorUtils using the parent colour and the listaicon prefix,
 * and non-default colour entries in the global structure's config override them. Tapping a phone
 * number opens the dialer, and tapping a position opens a maps link.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.connect.DataList;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ListEntry;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.Utils;

public class ListsActivity extends NavigationDrawerActivityBase {
    /**
     * Written on the background thread and read only in resetScreen, which runs after
     * doInBackground has returned.
     */
    private List<ListEntry> entries;
    private ServiceData father;
    /**
     * Lets the inner adapter pass this activity as the Context for cfg.getDrawable.
     */
    private Activity act = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lists);

        Bundle b = getIntent().getExtras();
        // The servicedata extra is required; its id, title and colour drive the fetch, the header
        // and the row styling.
        father = (ServiceData) b.getSerializable("servicedata");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                onCreateDrawer(2, father);

                // The lookup key is the parent id prefixed with "id"; an id of 17 gives "id17".
                entries = DataList.getListEntries("id" + father.getId());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                resetScreen();
            }
        }.execute();

        Utils.setPageImages(this);

        // This part runs at once on the UI thread while the task is still working, so the title
        // appears before the list does.
        TextView txTitle = (TextView) findViewById(R.id.txtTitle);
        txTitle.setText(father.getTitle());
        ColorUtils.setTitleColor(txTitle, father, "listaicon");

        // The title colour is overridden only when the structure exists and the entry is found and
        // not default. A value that Color.parseColor cannot read throws, the exception is
        // swallowed, and the colour from setTitleColor stays.
        Config cfg = null;
        if(Globals.getStructure() != null)
        cfg = Globals.getStructure().getConfig("listaicon.datatitle");
        if(cfg != null && cfg.isDefault() == false) {
            String value = cfg.getColorValue();
            if(value != null) {
                try {
                    txTitle.setTextColor(Color.parseColor(value.trim()));
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Runs on the UI thread once entries is filled. It binds the rows, colours the dividers and
     * removes the loading panel.
     */
    private void resetScreen() {
        ListsListAdapter listsListAdapter = new ListsListAdapter(this, entries, father.getColor());

        ListView list = (ListView) findViewById(R.id.list);
        // The divider colour falls back to "#0099ff" when the parent colour is null or empty;
        // setDividerHeight takes pixels, so dividers are 4 px thick.
        list.setDivider(new ColorDrawable(ColorUtils.getColor((father.getColor() != null && father.getColor().length() > 0) ? father.getColor() : "#0099ff")));
        list.setDividerHeight(4);
        list.setAdapter(listsListAdapter);

        LoadingPanelUtil.hidePanel(this);

    }


    /**
     * Builds one row per ListEntry. It keeps its own reference to the list in items, which is the
     * same list passed to ArrayAdapter's constructor.
     */
    public class ListsListAdapter extends ArrayAdapter<ListEntry> {
        private final Activity context;
        private List<ListEntry> items = null;
        private String themeColor;

        public ListsListAdapter(Activity context, List<ListEntry> items, String themeColor) {
            super(context, R.layout.listlists, items);
            this.context = context;
            this.setItems(items);
            this.themeColor = themeColor;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(R.layout.listlists, parent, false);

            // The label colour is resolved per row with the same rules as the title colour; when
            // it stays null, the ColorUtils colours are kept.
            Config cfg = null;
            if(Globals.getStructure() != null)
                cfg = Globals.getStructure().getConfig("listaicon.datalabel");
            Integer labelColor = null;
            if(cfg != null && cfg.isDefault() == false) {
                String value = cfg.getColorValue();
                if(value != null) {
                    try {
                        labelColor = Color.parseColor(value.trim());
                    }
                    catch(Exception e){}
                }
            }


            // Only the first row shows its top divider, so the list gets a line above its first
            // entry as well as the ListView dividers between rows.
            if(position == 0) {
                View divider = rowView.findViewById(R.id.divider_top);
                divider.setBackgroundColor(ColorUtils.getColor((themeColor != null && themeColor.length() > 0) ? themeColor : "#0099ff", Color.WHITE));
                divider.setVisibility(View.VISIBLE);
            }

            final ListEntry entry = items.get(position);

            // The image area is shown only when the entry has an icon; otherwise it is hidden so
            // the text takes the full width.
            if(entry.getIcon() != null) {
                ImageView list_image = (ImageView) rowView.findViewById(R.id.listImage);
                rowView.findViewById(R.id.layoutImage).setVisibility(View.VISIBLE);
                entry.getIcon().load(ImageUtils.getImageViewSetter(list_image, 0, 120), 0, 120);
            }
            else
                rowView.findViewById(R.id.layoutImage).setVisibility(View.GONE);

            TextView list_title = (TextView) rowView.findViewById(R.id.txttitulo);
            list_title.setText(entry.getTitle());
            ColorUtils.setLabelColor(list_title, father, "listaicon");
            if(labelColor != null)
                list_title.setTextColor(labelColor);

            TextView list_desc = (TextView) rowView.findViewById(R.id.txtdescricao);
            ColorUtils.setLabelColor(list_desc, father, "listaicon");
            if(labelColor != null)
                list_desc.setTextColor(labelColor);
            // A description that is null or only whitespace hides the view, so no empty line is
            // left in the row.
            if(entry.getDescription() == null || entry.getDescription().trim().length() == 0) {
                list_desc.setVisibility(View.GONE);
            }
            else {
                list_desc.setVisibility(View.VISIBLE);
                list_desc.setText(entry.getDescription());
            }

            // The address, link, email, phone and GPS blocks follow the same pattern. Each is
            // shown only when its value has non-whitespace text and takes the row's label colour.
            // Its icon comes from a listaicon.* config entry, either loaded from a file or set
            // from a resource. Without such an entry, the layout's own image stays.
            if(entry.getAddress() != null && entry.getAddress().trim().length() > 0) {
                TextView txttemp = (TextView) rowView.findViewById(R.id.txtmorada);
                ColorUtils.setLabelColor(txttemp, father, "listaicon");
                if(labelColor != null)
                    txttemp.setTextColor(labelColor);
                txttemp.setText(entry.getAddress());

                ImageView imgtemp = (ImageView) rowView.findViewById(R.id.icon_sede);
                cfg = null;
                if(Globals.getStructure() != null)
                    cfg = Globals.getStructure().getConfig("listaicon.sede");
                if(cfg != null && cfg.isFile())
                    cfg.getFile().load(ImageUtils.getImageViewSetter(imgtemp));
                if(cfg != null && cfg.isResource())
                    imgtemp.setImageDrawable(cfg.getDrawable(act));

                rowView.findViewById(R.id.layoutAddress).setVisibility(View.VISIBLE);
            }
            else
                rowView.findViewById(R.id.layoutAddress).setVisibility(View.GONE);


            if(entry.getLink() != null && entry.getLink().trim().length() > 0) {
                TextView txttemp = (TextView) rowView.findViewById(R.id.txtlink);
                ColorUtils.setLabelColor(txttemp, father, "listaicon");
                if(labelColor != null)
                    txttemp.setTextColor(labelColor);
                txttemp.setText(entry.getLink());

                ImageView imgtemp = (ImageView) rowView.findViewById(R.id.icon_website);
                cfg = null;
                if(Globals.getStructure() != null)
                    cfg = Globals.getStructure().getConfig("listaicon.website");
                if(cfg != null && cfg.isFile())
                    cfg.getFile().load(ImageUtils.getImageViewSetter(imgtemp));
                if(cfg != null && cfg.isResource())
                    imgtemp.setImageDrawable(cfg.getDrawable(act));

                rowView.findViewById(R.id.layoutWeb).setVisibility(View.VISIBLE);
            }
            else
                rowView.findViewById(R.id.layoutWeb).setVisibility(View.GONE);

            if(entry.getEmail() != null && entry.getEmail().trim().length() > 0) {
                TextView txttemp = (TextView) rowView.findViewById(R.id.txtmail);
                ColorUtils.setLabelColor(txttemp, father, "listaicon");
                if(labelColor != null)
                    txttemp.setTextColor(labelColor);
                txttemp.setText(entry.getEmail());

                ImageView imgtemp = (ImageView) rowView.findViewById(R.id.icon_email);
                cfg = null;
                if(Globals.getStructure() != null)
                    cfg = Globals.getStructure().getConfig("listaicon.email");
                if(cfg != null && cfg.isFile())
                    cfg.getFile().load(ImageUtils.getImageViewSetter(imgtemp));
                if(cfg != null && cfg.isResource())
                    imgtemp.setImageDrawable(cfg.getDrawable(act));

                rowView.findViewById(R.id.layoutMail).setVisibility(View.VISIBLE);
            }
            else
                rowView.findViewById(R.id.layoutMail).setVisibility(View.GONE);

            if(entry.getPhone() != null && entry.getPhone().trim().length() > 0) {
                LinearLayout llayout = (LinearLayout) rowView.findViewById(R.id.listtelefones);

                ImageView imgtemp = (ImageView) rowView.findViewById(R.id.icon_telefone);
                cfg = null;
                if(Globals.getStructure() != null)
                    cfg = Globals.getStructure().getConfig("listaicon.telefone");
                if(cfg != null && cfg.isFile())
                    cfg.getFile().load(ImageUtils.getImageViewSetter(imgtemp));
                if(cfg != null && cfg.isResource())
                    imgtemp.setImageDrawable(cfg.getDrawable(act));

                String phones = entry.getPhone();
                // Numbers are split on commas without trimming. "21-345,22-678" gives ["21-345",
                // "22-678"], and "1, 2" gives "1" and " 2". The first number goes into txtphone
                // and the rest into new TextViews.
                String[] split = (phones == null || phones.trim().length() == 0)? null : phones.split(",");
                llayout.setVisibility(split != null ? View.VISIBLE : View.GONE);
                if(split != null) {
                    TextView txttel = (TextView) rowView.findViewById(R.id.txtphone);
                    ColorUtils.setLabelColor(txttel, father, "listaicon");
                    if(labelColor != null)
                        txttel.setTextColor(labelColor);
                    txttel.setText(split[0]);
                    txttel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hyphens are stripped before dialing: "21-345" becomes "tel:21345".
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            String telnum = ((TextView) v).getText().toString().replaceAll("-", "");

                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + telnum));
                            context.startActivity(intent);
                        }
                    });

                    // Starts at index 1 because split[0] is already shown in txtphone; each
                    // further number gets its own 16sp TextView with the same dial behaviour.
                    for(int i=1;i<split.length;i++) {
                        TextView tv = new TextView(getContext());
                        tv.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        tv.setText(split[i]);
                        // Unlike the other labels, this one passes null instead of the parent
                        // ServiceData.
                        ColorUtils.setLabelColor(tv, null, "listaicon");
                        if(labelColor != null)
                            tv.setTextColor(labelColor);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        llayout.addView(tv);

                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String telnum = ((TextView) v).getText().toString().replaceAll("-", "");

                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + telnum));
                                context.startActivity(intent);
                            }
                        });
                    }
                }

                rowView.findViewById(R.id.layoutTelefones).setVisibility(View.VISIBLE);
            }
            else
                rowView.findViewById(R.id.layoutTelefones).setVisibility(View.GONE);

            // A latitude or longitude of exactly 0 counts as missing, so a point on the equator or
            // the prime meridian hides the GPS block.
            if(entry.getLatitude() != null && entry.getLatitude() != 0 &&
                entry.getLongitude() != null && entry.getLongitude() != 0) {

                TextView txttemp = (TextView) rowView.findViewById(R.id.txtgps);
                ImageView imgtemp = (ImageView) rowView.findViewById(R.id.imggps);
                cfg = null;
                if(Globals.getStructure() != null)
                    cfg = Globals.getStructure().getConfig("listaicon.localiza");
                if(cfg != null && cfg.isFile())
                    cfg.getFile().load(ImageUtils.getImageViewSetter(imgtemp));
                if(cfg != null && cfg.isResource())
                    imgtemp.setImageDrawable(cfg.getDrawable(act));

                ColorUtils.setLabelColor(txttemp, father, "listaicon");
                if(labelColor != null)
                    txttemp.setTextColor(labelColor);
                // %.5f uses the default locale: 38.7 shows as "38.70000", or as "38,70000" where
                // the comma is the decimal separator.
                txttemp.setText(String.format("%.5f", entry.getLatitude()) + "    " + String.format("%.5f", entry.getLongitude()));
                View.OnClickListener onclk = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link uses each Double's own toString, not the five-decimal text;
                        // 38.7 and -9.14 give daddr=38.7,-9.14.
                        String uri = "http://maps.google.com/maps?daddr=" +
                                entry.getLatitude() + "," + entry.getLongitude();
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                        getContext().startActivity(intent);
                    }
                };
                // The text and the icon share one listener, so tapping either opens the same
                // directions.
                txttemp.setOnClickListener(onclk);
                imgtemp.setOnClickListener(onclk);

                rowView.findViewById(R.id.layoutGps).setVisibility(View.VISIBLE);
            }
            else
                rowView.findViewById(R.id.layoutGps).setVisibility(View.GONE);

            return rowView;
        }

        /**
         * Asks the ListView to redraw all rows from the current data.
         */
        public void refresh() {
            notifyDataSetChanged();
        }

        public List<ListEntry> getItems() {
            return items;
        }

        /**
         * Replaces only this field, which getView reads from.
         */
        public void setItems(List<ListEntry> items) {
            this.items = items;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity in Globals on every resume.
        Globals.setCurrentActivity(this);
    }

}
