/*
 * Builds and runs a data-entry form for one request process. onCreate reads a ProcessData and a
 * ServiceData from the intent extras, and setupScreen adds a label and an input widget for each
 * field: text, number, date, hour, single or multiple options, or a shared row of picture slots.
 * Picture slots are filled through the camera, gallery or file pickers. onActivityResult copies
 * the chosen media into a local file, downsizes images, and binds the result to the slot held in
 * currentPhoto, counted by picturesTaken. For processes flagged GPS, location permission must be
 * granted before the form is built, and a Handler loop started in onResume and stopped through
 * stoploop refreshes the location readout every second. sendFeedback checks mandatory text fields,
 * packs field data and attached file paths into a Request, saves it and closes the screen.
 */
package pt.pritedor.unicorn.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.geo.GpsData;
import pt.pritedor.unicorn.geo.GpsUtils;
import pt.pritedor.unicorn.globals.AppStructure;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ProcessData;
import pt.pritedor.unicorn.services.ProcessDataFields;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.DocumentUtils;
import pt.pritedor.unicorn.utils.DrawableUtils;
import pt.pritedor.unicorn.utils.FileUtils;
import pt.pritedor.unicorn.utils.Utils;

public class ProcessActivity extends Activity {

    //  model of a photo
    public class myPhoto {
        private Button btn;
        /**
         * Thumbnail shown in the picture row. setCurrentPhoto and zoomClick compare it by
         * reference to find the slot that was clicked or is about to be filled.
         */
        private ImageView view;
        /**
         * Absolute path of the local copy attached to this slot. It stays null until a camera,
         * gallery or file result is bound, and sendFeedback only submits non-blank values.
         */
        private String filename;
        /**
         * Title of the image field that created this slot, taken from the field definition in
         * createImage.
         */
        private String field;

        public Button getBtn() {
            return btn;
        }

        public void setBtn(Button btn) {
            this.btn = btn;
        }

        public ImageView getView() {
            return view;
        }

        public void setView(ImageView view) {
            this.view = view;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }
    }

    //  auxiliary vars
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Permission request codes passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult. The storage and files codes ask for the same permissions but
     * resume into different pickers, so they must stay distinct.
     */
    private static final int MY_STORAGE_REQUEST_CODE = 101;
    private static final int MY_GPS_REQUEST_CODE = 102;
    private static final int MY_FILES_REQUEST_CODE = 103;

    /**
     * Process definition from the intent. Its field list drives setupScreen and sendFeedback, and
     * its GPS flag gates location handling throughout.
     */
    private ProcessData process;
    /**
     * Service record from the intent. Only used as the colour source handed to ColorUtils for the
     * title, labels and option buttons.
     */
    private ServiceData father;

    private int REQUEST_IMAGE_CAPTURE = 1888;

    private byte[] photo = null;
    /**
     * Codes passed to startActivityForResult (0 camera, 1 gallery, 2 files). onActivityResult uses
     * them to pick the branch, so they must not collide with each other.
     */
    private int TAKE_PHOTO_CODE = 0;
    private int GETFROMGALLERY = 1;
    private int GETFROMFILES = 2;
    /**
     * Destination path of the pending attachment. The camera and gallery paths set it before
     * launching, the files path sets it when the result arrives, and onActivityResult reads and
     * overwrites the file at this path.
     */
    private String photofile = null;
    /**
     * Reset to false whenever the screen is built, and set to true each time an attachment result
     * is accepted.
     */
    private boolean phototaken = false;
    /**
     * Single horizontal row holding every image slot. The first createImage call creates it and
     * later calls reuse it, so once it is non-null setupScreen skips the label for later image
     * fields.
     */
    private LinearLayout picturesLayout;
    /**
     * Last decoded bitmap. The bounds-only decode leaves it null, and the second decode sets it to
     * the downsampled image shown in the slot.
     */
    private Bitmap bmp = null;
    /**
     * Drawable id of the location state applied last; it is 0 before the first refresh. The status
     * background is rebuilt only when the state flips between located and not located.
     */
    private int lastdrb=0;
    /**
     * Cached status background built by DrawableUtils.parse at 30 by 30. It is reapplied on every
     * refresh, even when unchanged.
     */
    private Drawable drbstat=null;

    //  a list of all the flows added by the user
    private List<myPhoto> photos;
    /**
     * Slot that the next attachment result is bound to. It is chosen just before a picker or the
     * camera is launched, and onActivityResult assumes it is set.
     */
    private myPhoto currentPhoto=null;


    /**
     * Target pixel count for downsized images. onActivityResult splits it into a width and height
     * with the photo's aspect ratio.
     */
    final int IMAGE_MAX_SIZE = 1200000; // 1.2MP

    // access for setGPSparameters()
    private Activity act;
    private boolean leave;

    //  for the date input
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    //  auxiliary vars to set the location values periodically
    private final int interval = 1000;
    /**
     * Created while the Activity is constructed on the main thread, so its delayed posts of the
     * runnable run on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Loop guard. onPause, sendFeedback and the back-confirm dialog set it to true; onResume sets
     * it back to false before starting the loop again.
     */
    private boolean stoploop=false;
    /**
     * Self-rescheduling refresh of the location readout. Each run posts setGpsParameters and
     * schedules itself again after interval ms, until stoploop is seen true.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Once stoploop is true the runnable neither refreshes nor reschedules, so the chain
            // ends at the next tick.
            if (!stoploop)
            {
                // setGpsParameters touches views, so it is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        setGpsParameters();
                    }
                });

                // The next tick is queued only after a run, so one chain produces one refresh per
                // second.
                handler.postDelayed(runnable, interval);
            }
        }
    };

    //  number of pictures already assigned to the picture slots
    private int picturesTaken = 0;

    //  icon shown for the current location status
    private int statusDrawable = 0;

    //  initialize the UI, with all the flows possible
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Kept so inner listeners and setGpsParameters can reach the Activity as act.
        act=this;

        setContentView(R.layout.activity_process);

        TextView txtTitle=(TextView)findViewById(R.id.txtTitle);

        Utils.setPageImages(this);

        Intent it = getIntent();
        Bundle extras = it.getExtras();

        // Both extras are expected under these keys. Without a "processdata" entry, process is
        // null and every later use of it fails.
        process=(ProcessData)extras.getSerializable("processdata");
        father=(ServiceData)extras.getSerializable("servicedata");

        txtTitle.setText(process.getTitle());

        // ColorUtils sets the title colour first. The configured "pedidos.datatitle" colour below,
        // when present, overrides it.
        ColorUtils.setTitleColor(txtTitle,father,"pedidos");

        //  apply the configured title color, if any
        if ((Globals.getStructure() == null?null:Globals.getStructure().getConfig("pedidos.datatitle"))!=null && !Globals.getStructure().getConfig("pedidos.datatitle").isDefault())
        {
            // Only a non-default config with a colour string is applied. Color.parseColor throws
            // on unrecognised strings; the exception is swallowed and the earlier colour remains.
            String color = Globals.getStructure().getConfig("pedidos.datatitle").getColorValue();

            if (color != null) {
                try {
                    txtTitle.setTextColor(Color.parseColor(color.trim()));
                } catch (Exception ignored) {
                }
            }
        }

        //  if gps info should be processed then the location permission is needed first
        if (process.isGps())
        {
            // Either fine or coarse location already granted is enough. If neither is granted,
            // only fine is requested, and the answer resumes the flow in
            // onRequestPermissionsResult under MY_GPS_REQUEST_CODE.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The form is built first, so the dialog that activateGps may show opens over a
                // finished screen.
                startprocess();
                activateGps();
            }
            else ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_GPS_REQUEST_CODE);
        }
        else startprocess();

    }

    //  call the layout placer utility and finish up some configurations
    private void startprocess()
    {
        //  config the UI widgets
        setupScreen();

        //  set up the UI for when the user touches in predifined places, e.g. hide keyboard
        setupUI(findViewById(R.id.layout));

        //  recover the app's cache directory
        File dir=act.getCacheDir();

        //  flag for in case the user creates a picture flow
        phototaken=false;
    }

    //  check if gps services are on
    private void activateGps()
    {
        //  if gps is demanded by the process check if its on
        if (process.isGps() && !Utils.isLocationEnabled(this))
        {
            // Shown only when the process needs GPS and device location is off. It cannot be
            // dismissed, so the user either opens the location settings or leaves the screen.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("A localização é necessária para poder submeter o presente pedido, e não está activa. Por favor ligue os serviços de localização.");
            alert.setPositiveButton("Ligar Localização", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the system location settings. Nothing here checks again on return, but
                    // onResume restarts the GPS helper and the refresh loop.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            alert.setNegativeButton("Voltar atrás", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining closes the form without saving anything.
                    finish();
                }
            });
            alert.setCancelable(false);
            alert.show();
        }
    }

    //  set-up all the widgets to perform their actions
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Every non-EditText view in the tree gets this listener, so a touch anywhere outside
            // a text box calls hideSoftKeyboard.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();

                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still get their normal click handling.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup)
        {
            // Depth-first recursion over children, so nested layouts built by setupScreen are
            // covered when called on the root layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /*****************************************************************************************************************
     *  show important information about the geo-location signal from the satellites to the user
     *****************************************************************************************************************/
    private void setGpsParameters() {

        // The refresh loop runs for every process, so non-GPS processes return here and their
        // location views are never touched.
        if (!process.isGps()) {
            return;
        }

        // Shared location state kept in Globals, presumably filled by the service that
        // GpsUtils.startGpsIf starts.
        GpsData l = Globals.getGps();

        TextView numSats = (TextView) act.findViewById(R.id.numSats);
        TextView location = (TextView) act.findViewById(R.id.location);

        TextView tv_location = (TextView) act.findViewById(R.id.locationstatus);
        ImageView imgStatus = (ImageView) act.findViewById(R.id.location_status);
        // The status icon is made visible on the first refresh and stays visible afterwards.
        imgStatus.setVisibility(View.VISIBLE);

        String strDesc;

        // Shows the fix value and the satellite count separated by a dash, for example a fix of 3
        // with 7 satellites reads "3 - 7".
        numSats.setText(l.getFix() + " - " + l.getSattelites());
        if (l.getLocation() == null) {
            strDesc = "";
            location.setText(strDesc);
            // The lastdrb check means the parse below runs only when the state changes. The
            // initial 0 guarantees the first refresh always builds a drawable.
            if (lastdrb != R.drawable.nok) {
                lastdrb = R.drawable.nok;
                statusDrawable = R.drawable.ic_location_inactive;
                drbstat = DrawableUtils.parse(this, R.drawable.nok, 30, 30);

            }
        } else {
            // Coordinates are shown with four decimals each, latitude first. String.format uses
            // the default locale for the decimal separator.
            strDesc = String.format("%.4f, %.4f", l.getLocation().getLatitude(), l.getLocation().getLongitude());
            location.setText(strDesc);
            if (lastdrb != R.drawable.ok) {
                lastdrb = R.drawable.ok;
                statusDrawable = R.drawable.ic_location_active;
                drbstat = DrawableUtils.parse(this, R.drawable.ok, 30, 30);

            }
        }

        // Applied on every tick from the cached values, even when the state did not change.
        tv_location.setBackground(drbstat);
        imgStatus.setImageResource(statusDrawable);

    }

    /*************************************************************************************************
    *   display all the flow legend and specific widgets for each accepted input
    *************************************************************************************************/
    private void setupScreen() {

        View view;
        // Container from the layout that receives one label and one widget per field, in field
        // order.
        LinearLayout ln = (LinearLayout) this.findViewById(R.id.datalayout);
        TextView tv;
        LinearLayout.LayoutParams datalayout;

        // Recreated on each build, so slots from an earlier build are dropped before createImage
        // adds new ones.
        photos=new ArrayList<>();

        for (ProcessDataFields fld : process.getFields()) {
            view = null;

            //  the first time that a picture is processed, the layout of the component is created, in local memory,
            //  and then used in all consecutive picturing flows
            if (!(fld.getType().equals("I") && picturesLayout != null)) {
                // Every field gets a bold 12sp single-line label, except image fields after the
                // first, which share the first image field's label and row.
                tv = new TextView(this);
                tv.setText(fld.getTitle());

                ColorUtils.setLabelColor(tv, father, "pedidos");

                AppStructure structure = Globals.getStructure();

                // The configured "pedidos.datalabel" colour overrides the one set by ColorUtils
                // only when it is non-default and parses. Parse errors keep the ColorUtils colour.
                if ((structure == null ? null : Globals.getStructure().getConfig("pedidos.datalabel")) != null) {
                    if (!Globals.getStructure().getConfig("pedidos.datalabel").isDefault()) {
                        String color = Globals.getStructure().getConfig("pedidos.datalabel").getColorValue();

                        if (color != null) {
                            try {
                                tv.setTextColor(Color.parseColor(color.trim()));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                tv.setSingleLine(true);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // Keeps the current typeface and applies the bold style taken from
                // Typeface.DEFAULT_BOLD.
                tv.setTypeface(tv.getTypeface(), Typeface.DEFAULT_BOLD.getStyle());
                tv.setGravity(Gravity.LEFT);

                datalayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins are raw pixels, not dp: 20 above and 10 below each label.
                datalayout.setMargins(0, 20, 0, 10);
                tv.setLayoutParams(datalayout);

                ln.addView(tv, datalayout);
            }

            //  check for designated flow type
            if ("S".equals(fld.getType()) || "T".equals(fld.getType()) || "N".equals(fld.getType()) || "D".equals(fld.getType()) || "H".equals(fld.getType())) {
                // Text-like types share one builder, which adds per-type behaviour such as pickers
                // for D and H.
                view = createTextField(fld);
            }

            //  picture flow
            if ("I".equals(fld.getType())) {
                // Each call adds a slot to the shared row and returns that same row object every
                // time.
                view = createImage(fld);
            }

            //  options flow
            if ("O".equals(fld.getType())) {
                view = createOptions(fld);
            }

            //  multiple options selection
            if ("M".equals(fld.getType())) {
                // M reuses the O builder, which switches to checkboxes whenever the type is not O.
                view = createOptions(fld);
            }

            // The getParent check stops the shared picture row from being added a second time for
            // later image fields, which would throw because a view can have only one parent.
            if (view != null && view.getParent() == null) ln.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Records this screen as the current activity in Globals each time it comes back to the
        // foreground.
        Globals.setCurrentActivity(this);
    }

    //  create the widgets for a options flow
    private LinearLayout createOptions(final ProcessDataFields fld) {

        // Outer vertical container. In horizontal mode it holds rows of up to three options;
        // otherwise it holds the options directly.
        LinearLayout ln = new LinearLayout(this, null);
        ln.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ln2;

        AppStructure structure = Globals.getStructure();
        // The label colour is resolved once per field and applied to every option, again only for
        // a non-default config whose string parses.
        Config cfg = (structure == null ? null : Globals.getStructure().getConfig("pedidos.datalabel"));
        Integer color = null;

        if (cfg != null && !cfg.isDefault()) {
            String c = cfg.getColorValue();

            if (c != null) {
                try {
                    color = Color.parseColor(c.trim());
                } catch (Exception ignored) {
                }
            }
        }

        //  if the orientation is set to disposition side by side
        if ("H".equals(fld.getOrientation())) {
            // The first row wraps its content and is left-aligned. Rows added later match the
            // parent width and keep the default gravity.
            ln2 = new LinearLayout(this, null);
            ln2.setOrientation(LinearLayout.HORIZONTAL);
            ln2.setGravity(Gravity.LEFT);
            ln.addView(ln2, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Counts options in the current row, so a new row starts after every third option.
            int i=0;

            for (int opt = 0; opt < fld.getOptions().size(); opt++) {
                final Button btn;
                // Option text is trimmed. The trimmed value is shown and also passed to checkView,
                // so stored values carry no surrounding spaces.
                final String optvalue = fld.getOptions().get(opt).trim();
                View btnView;

                //   if the type of the component is a radiobutton version the logic is different
                if ("O".equals(fld.getType())) {
                    // O builds radio buttons and anything else builds checkboxes. Here they use
                    // the default style; the vertical branch uses the light styles.
                    btnView = new AppCompatRadioButton(this, null);
                    AppCompatRadioButton ch = (AppCompatRadioButton) btnView;
                    ch.setButtonDrawable(R.drawable.radio);
                    // Adds 10dp of left padding so the text sits clear of the custom button
                    // drawable.
                    btnView.setPadding(btnView.getPaddingLeft() + Utils.dpsToPixel(this, 10), 0, 0, 0);
                    btn = ch;
                    ch.setText(optvalue);
                    ColorUtils.setLabelColor(btn, father, "pedidos");

                    if (color != null) ch.setTextColor(color);
                } else {
                    btnView = new AppCompatCheckBox(this, null);
                    AppCompatCheckBox ch = (AppCompatCheckBox) btnView;
                    ch.setButtonDrawable(R.drawable.checkbox);
                    btnView.setPadding(btnView.getPaddingLeft() + Utils.dpsToPixel(this, 10), 0, 0, 0);
                    btn = ch;
                    ch.setText(optvalue);
                    ColorUtils.setLabelColor(btn, father, "pedidos");
                    if (color != null) ch.setTextColor(color);
                }


                // May replace the radio or checkbox drawable just set with configured images.
                setBtnButton(btn);
                // The field keeps its option views in order. Selection state is reported through
                // checkView, not read back from the widgets.
                fld.addView(btnView);

                // Each option reports its own state and value. The last argument tells checkView
                // whether this is a single choice, so it can handle exclusivity.
                btnView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The clicked view is cast by the field type: a RadioButton for O, a
                        // CheckBox otherwise. Both AppCompat widgets match those casts.
                        boolean check=("O".equals(fld.getType()) ? ((RadioButton)v).isChecked() : ((CheckBox)v).isChecked());
                        fld.checkView(v,optvalue, check,"O".equals(fld.getType()));
                    }
                });


                // Each option is fixed at 100dp wide, so three options make a 300dp row.
                ln2.addView(btnView, Utils.dpsToPixel(this, 100), LinearLayout.LayoutParams.WRAP_CONTENT);

                i++;
                // Worked case with five options: the first row fills at the third option, a new
                // row follows and the counter resets; the last two options go in the second row.
                if (i>=3) {

                    // No new row is added after the last option, so exactly three, six and so on
                    // options leave no empty trailing row.
                    if (opt < fld.getOptions().size() - 1) {
                        ln2 = new LinearLayout(this, null);
                        ln2.setOrientation(LinearLayout.HORIZONTAL);
                        ln.addView(ln2, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    i=0;
                }

            }

            //  if orientation is default of vertical then, for each component, create the widget and add it to the layout
        } else for (int opt = 0; opt < fld.getOptions().size(); opt++) {
            final Button btn;
            final String optvalue = fld.getOptions().get(opt).trim();
            View btnView;

            if ("O".equals(fld.getType())) {
                // Vertical mode uses the light radio style from the theme attribute; each option
                // spans the full width.
                btnView = new AppCompatRadioButton(this, null, R.attr.lightRadioButtonStyle);
                AppCompatRadioButton ch = (AppCompatRadioButton) btnView;
                ch.setButtonDrawable(R.drawable.radio);
                btnView.setPadding(btnView.getPaddingLeft() + Utils.dpsToPixel(this, 10), 0, 0, 0);
                btn = ch;
                ch.setText(optvalue);
                ColorUtils.setLabelColor(btn, father, "pedidos");

                if (color != null) ch.setTextColor(color);
            } else {
                btnView = new AppCompatCheckBox(this, null, R.attr.lightCheckboxStyle);
                AppCompatCheckBox ch = (AppCompatCheckBox) btnView;
                ch.setButtonDrawable(R.drawable.checkbox);
                btnView.setPadding(btnView.getPaddingLeft() + Utils.dpsToPixel(this, 10), 0, 0, 0);
                btn = ch;
                ch.setText(optvalue);
                ColorUtils.setLabelColor(btn, father, "pedidos");

                if (color != null) ch.setTextColor(color);
            }

            setBtnButton(btn);
            fld.addView(btnView);

             btnView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean check=("O".equals(fld.getType()) ? ((RadioButton)v).isChecked() : ((CheckBox)v).isChecked());
                    fld.checkView(v,optvalue, check,"O".equals(fld.getType()));
                }
            });


            // Vertical options match the parent width, one per line.
            ln.addView(btnView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }


        // The caller adds the returned layout to the form unless it already has a parent.
        return ln;
    }

    //  set a particular drawable to the options buttons
    private void setBtnButton(View v)
    {
        Drawable drCh=null;
        // Config keys depend on the widget kind: radio buttons read pedidos.radioch and
        // pedidos.radioun, checkboxes read pedidos.checkch and pedidos.checkun.
        Config cfgch=  (Globals.getStructure() == null?null:Globals.getStructure().getConfig(v instanceof AppCompatRadioButton?"pedidos.radioch":"pedidos.checkch"));
        Config cfgun=  (Globals.getStructure() == null?null:Globals.getStructure().getConfig(v instanceof AppCompatRadioButton?"pedidos.radioun":"pedidos.checkun"));

        //  only when both the checked and unchecked images are configured
        if (cfgch!=null && cfgch.getFile()!=null && !cfgch.isDefault() ) {
            // Both images must be configured, have a file and be non-default. Otherwise the
            // drawable set by createOptions stays.
            if (cfgun != null && cfgun.getFile() != null && !cfgun.isDefault()) {

                Drawable drun;

                drCh = cfgch.getFile().getDrawable(15,15);
                drun = cfgun.getFile().getDrawable(15,15);

                // Images are rendered at 15 by 15 and combined so the widget swaps them with its
                // checked state.
                StateListDrawable state = new StateListDrawable();

                // The checked state goes first because a StateListDrawable uses the first matching
                // entry. The wildcard below matches every state and would hide it if added
                // earlier.
                state.addState(new int[]{android.R.attr.state_checked},
                        drCh);

                // When button is not checked
                state.addState(
                        StateSet.WILD_CARD,
                        drun);

                // Any view here that is not a radio button is cast to AppCompatCheckBox, matching
                // what createOptions builds.
                if (v instanceof AppCompatRadioButton) {
                    ((AppCompatRadioButton) v).setButtonDrawable(state);
                }
                else ((AppCompatCheckBox) v).setButtonDrawable(state);

            }
        }
    }

    //  support for numeric, date, hour and text input fields
    private LinearLayout createTextField(ProcessDataFields fld) {
        // Wrapper row around the single EditText, which is what the caller adds to the form.
        LinearLayout ln=new LinearLayout(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ln.setLayoutParams(params);
        ln.setOrientation(LinearLayout.HORIZONTAL);
        ln.setGravity(Gravity.TOP);

        // The EditText is registered with the field below. sendFeedback reads its text back
        // through fld.getView, so it relies on the field keeping this view.
        EditText et=new EditText(this);
        et.setBackgroundResource(R.drawable.backtext);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,0);
        et.setLayoutParams(params);
        et.setPadding(0,0,0,0);
        fld.addView(et);

        //  set default max length
        if (fld.getLength()!=null && fld.getLength()>0) {
            // Length cap applies only for a positive configured length; for example 50 limits
            // input to 50 characters. A null or zero length leaves input unlimited.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(fld.getLength()>0?fld.getLength():255)});
        }

        // T fields show four lines with text anchored at the top. A field marked as the request
        // title is kept on a single line.
        if ("T".equals(fld.getType())) {

            //  if this data is marked as title
            if (fld.iseTitle())
            {
                et.setSingleLine(true);
            }
            else
            {
                et.setSingleLine(false);
            }
            et.setGravity(Gravity.TOP);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            et.setLines(4);

        }

        if ("N".equals(fld.getType()))
        {
            // N accepts digits only through the numeric keyboard class; signs and decimals are not
            // enabled.
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        //  if the data should be a date then open up a date time picker when the user clicks on the text field
        if ("D".equals(fld.getType())) {
            // TYPE_NULL keeps the soft keyboard from opening, so the date is entered only through
            // the picker opened on click.
            et.setInputType(InputType.TYPE_NULL);
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The picker starts from the field's current text parsed as dd-MM-yyyy. Empty
                    // or unparseable text falls back to today.
                    EditText et = (EditText) v;
                    String sdate=et.getText().toString();

                    Calendar newCalendar=Calendar.getInstance();

                    if (sdate!=null && sdate.trim().length()>0)
                    {
                        try
                        {
                            // Parse failures are caught below and leave the calendar at the
                            // current date.
                            newCalendar.setTime(dateFormatter.parse(sdate));
                        }
                        catch (Exception e)
                        {
                            //  keep the current date when the text cannot be parsed
                        }
                    }

                    int year = newCalendar.get(Calendar.YEAR);
                    int month = newCalendar.get(Calendar.MONTH);
                    int day = newCalendar.get(Calendar.DAY_OF_MONTH);

                        // Calendar months are zero-based, as DatePickerDialog expects, so the
                        // values pass through unchanged.
                        DatePickerDialog datePickerDialog=new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                Calendar newDate = Calendar.getInstance();
                                // The chosen date is written back in the same dd-MM-yyyy format,
                                // so reopening the picker starts from it.
                                newDate.set(year, monthOfYear, dayOfMonth);
                                ((EditText)v).setText(dateFormatter.format(newDate.getTime()));
                            }
                        },year,month,day);

                        datePickerDialog.show();
                    }


            });
        }

        //  if it should be an hour then open a hours picking dialogue
        if ("H".equals(fld.getType())) {
            // Same keyboard suppression as for dates; the hour comes only from the time picker.
            et.setInputType(InputType.TYPE_NULL);
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Calendar newCalendar=Calendar.getInstance();
                    EditText et = (EditText) v;
                    String shora=et.getText().toString();

                    if (shora!=null && shora.trim().length()>0)
                    {
                        try
                        {
                            // Only hour and minute are read from the parsed time, so the date part
                            // of the calendar does not matter. Empty or bad text leaves the
                            // current time.
                            newCalendar.setTime(new SimpleDateFormat("HH:mm").parse(shora));
                        }
                        catch (Exception e)
                        {
                            //  keep the current time when the text cannot be parsed
                        }
                    }

                    // HOUR_OF_DAY gives 0 to 23, matching the 24-hour picker opened below.
                    int hora = newCalendar.get(Calendar.HOUR_OF_DAY);
                    int min = newCalendar.get(Calendar.MINUTE);

                    TimePickerDialog mTimePicker;
                    // The selection is written zero-padded, for example hour 9 and minute 5 become
                    // "09:05", which the HH:mm parse above reads back.
                    mTimePicker = new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            ((EditText)v).setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                        }
                    }, hora, min, true);//Yes 24 hour time
                    mTimePicker.setTitle("Select Time");
                    mTimePicker.show();

                }
            });
        }

        // The field already holds this EditText through addView, before it is placed in the row.
        ln.addView(et);
        return ln;
    }

    //  creates or recovers the image component from other invocations
    private LinearLayout createImage(ProcessDataFields fld) {

        //  the camera button is always shown; the gallery and files buttons only if the gps flag on the process is off
        findViewById(R.id.buttonTakePicture).setVisibility(View.VISIBLE);
        // Every image field sets the same visibilities, so repeated calls are harmless.
        findViewById(R.id.sep1).setVisibility(View.VISIBLE);
        // For GPS processes only the camera can fill slots; gallery and file pickers and their
        // separators are hidden.
        findViewById(R.id.buttonGrabFromGallery).setVisibility(process.isGps()?View.GONE:View.VISIBLE);
        findViewById(R.id.buttonGrabFromFiles).setVisibility(process.isGps()?View.GONE:View.VISIBLE);
        findViewById(R.id.sep1_5).setVisibility(process.isGps()?View.GONE:View.VISIBLE);
        findViewById(R.id.sep2).setVisibility(process.isGps()?View.GONE:View.VISIBLE);

        //  if the picture flow layout is null then create a layout for horizontal display of them inside
        if (picturesLayout==null) {
            // Created only once, on the first image field, and then shared by all image slots.
            picturesLayout = new LinearLayout(this);
            picturesLayout.setOrientation(LinearLayout.HORIZONTAL);
            picturesLayout.setGravity(Gravity.CENTER_VERTICAL);
        }

        //  create the representation for the image
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.TRANSPARENT);

        // Each slot is 50dp wide and 100dp tall with a 30dp left margin inside the shared row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpsToPixel(this,50), Utils.dpsToPixel(this,100));
        params.setMargins(Utils.dpsToPixel(this,30),0,0,0);
        // Tapping a slot opens the attached file, if any, through zoomClick.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomClick(v);
            }
        });

        //  add the image to the list of images handled by the ui
        myPhoto img=new myPhoto();
        // The ImageView is the slot's identity. Pickers choose a slot by taking a child of
        // picturesLayout and looking it up here.
        img.setView(imageView);
        img.setField(fld.getTitle());
        // photos and the children of picturesLayout are appended in the same order, so child index
        // n is slot n.
        photos.add(img);

        // Slots are added left to right in field order.
        picturesLayout.addView(imageView,params);

        // The same row object is returned for every image field; setupScreen adds it only the
        // first time.
        return picturesLayout;
    }

    //  set the current picture being edited
    private void setCurrentPhoto(ImageView v)
    {
        // Reference lookup over the slots. If nothing matches, currentPhoto keeps its previous
        // value.
        for(myPhoto img : photos)
        {
            // Compared by identity, since the ImageView itself is the key.
            if (v == img.getView())
            {
                currentPhoto=img;
                break;
            }

        }
    }

    // called by the images of the picture layout, in order to open the attached document
    public void zoomClick(View v){

        //  set the current photo as the important one for when other operations are performed
        currentPhoto=null;

        // Unlike setCurrentPhoto, currentPhoto is cleared first, so a tap on an unknown view
        // leaves no slot selected.
        for(myPhoto img : photos)
        {
            if (v == img.getView())
            {
                currentPhoto=img;
                break;
            }

        }
        // Empty slots do nothing when tapped.
        if (currentPhoto==null || currentPhoto.getFilename()==null) return;

        // Also makes the tapped slot current, which the next picker result will fill unless a
        // picker first picks its own slot.
        File file = new File(currentPhoto.getFilename());

        try {

            // open the file using default OS application
            DocumentUtils.openFile(this, file);

        } catch (Exception e) {
            Log.e("UNI", "Erro na abertura do documento", e);
            UnicornToast.create(this, "Erro na abertura do documento", Toast.LENGTH_SHORT).show();

        }



    }

    //  after confirming the user has permission to use the camera, launches a normal picture activity
    public void takePicture(View v) throws Exception{

        // Without camera permission it is requested, and reallyTakePicture runs later from
        // onRequestPermissionsResult if granted.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {

            ActivityCompat.requestPermissions(act, new String[] {Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }
        else
        {
            reallyTakePicture(v);
        }



    }

    //  if user has given permission create a file to store it and launch the camera normal activity
    public void reallyTakePicture(View v) throws Exception
    {

        // The timestamp only makes the temp file name readable; createTempFile adds its own unique
        // part between prefix and suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Created in the app's external pictures directory. createTempFile throws IOException if
        // the file cannot be made, which propagates out of this method.
        File outputFile = File.createTempFile("JPEG_"+timeStamp+"_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        //  make a picture the default "working" one for future alterations and additions
        if (picturesTaken>=picturesLayout.getChildCount()) setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesLayout.getChildCount()-1));
        else setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesTaken));

        // Slot choice: with three slots and picturesTaken at 1, child 1 is used. Once
        // picturesTaken reaches 3, every new picture goes to the last slot, index 2.
        photofile=outputFile.getAbsolutePath();

        // The camera app writes through this content URI. The authority must match the
        // FileProvider declared for the app, or getUriForFile throws.
        Uri fileUri = FileProvider.getUriForFile(
                this,
                "pt.pritedor.unicornmm.fileprovider",
                outputFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // set the image file name
        // With EXTRA_OUTPUT the camera writes the full image to photofile, and onActivityResult
        // reads it from there rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        // start the image capture Intent
        startActivityForResult(intent, TAKE_PHOTO_CODE);
    }

    //  called with the user's answer to a permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // In every case only the first grant result is checked, which is the first permission in
        // the request array.
        switch (requestCode) {
            case MY_CAMERA_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try
                    {
                        // The clicked view is not needed to take the picture, so null is passed.
                        reallyTakePicture(null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                return;
            }
            case MY_STORAGE_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try
                    {
                        // For storage requests the first result is READ_EXTERNAL_STORAGE; write
                        // permission is not checked before continuing.
                        reallyTakePictureFromGallery(null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

                return;
            }
            case MY_FILES_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    reallyTakePictureFromFiles(null);
                return;
            }
            case MY_GPS_REQUEST_CODE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try
                    {
                        // Same order as in onCreate: build the form, then check whether device
                        // location is on.
                        startprocess();
                        activateGps();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                else {
                    // A process that needs location cannot continue without the permission, so the
                    // screen closes.
                    finish();
                }

                return;
            }
        }

    }

    //  grab a picture from the media gallery
    public void takePictureFromGallery(View v)
    {

        // Only read permission is checked, while read and write are both requested. The gallery
        // opens directly when read is already granted.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(act, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_STORAGE_REQUEST_CODE);
        }
        else reallyTakePictureFromGallery(v);
    }


    //  grab the pic from media gallery
    public void reallyTakePictureFromGallery(View v)
    {

        // Same slot choice as for the camera: the next empty slot, or the last slot once all are
        // used.
        if (picturesTaken>=picturesLayout.getChildCount()) setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesLayout.getChildCount()-1));
        else setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesTaken));

        // Destination in the cache directory's images folder, named with the current time in
        // milliseconds, so each pick gets a new file.
        photofile=act.getCacheDir().getAbsolutePath()+"/images/"+ Calendar.getInstance().getTimeInMillis()+".jpg";

        File f=new File(photofile);
        try {
            // An empty file is created up front, and any IOException is ignored; savefile later
            // truncates or creates it when copying.
            f.createNewFile();
        }
        catch (IOException e)
        {
        }

        Uri outputFileUri = Uri.fromFile(f);

        // ACTION_PICK limited to images. The selected URI is copied into photofile in
        // onActivityResult.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, GETFROMGALLERY);

    }

    //  grab a picture from the file system
    public void takePictureFromFiles(View v)
    {
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(act, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_FILES_REQUEST_CODE);
        }
        else reallyTakePictureFromFiles(v);
    }

    //  show the file system active app
    public void reallyTakePictureFromFiles(View v)
    {

        // Same slot choice as the camera and gallery paths. The destination name is built only
        // when the result arrives, since it needs the chosen file's extension.
        if (picturesTaken>=picturesLayout.getChildCount()) setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesLayout.getChildCount()-1));
        else setCurrentPhoto((ImageView)picturesLayout.getChildAt(picturesTaken));

        Intent intent;

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Selecionar Ficheiro"), GETFROMFILES);

    }

    //  after some interaction with media capturing to obtain a media source file, process it so that a copy is made
    //  and attached to the current picture slot
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.w("TESTEHB", "Entrou");
        //  picture was taken with the camera
        if (requestCode == TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {

            // Camera branch. resultCode must be RESULT_OK, so a cancelled capture leaves the slot
            // and counter unchanged.
            phototaken=true;
            // bitmap factory
            BitmapFactory.Options options = new BitmapFactory.Options();

            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds only the dimensions are read into options; no pixels are
            // allocated and the returned bitmap is null.
            bmp=BitmapFactory.decodeFile(photofile, options);

            ExifInterface ei = null;

            try {
                // EXIF data is read before saveBitmap overwrites the file, so the original
                // metadata can be handed over. On failure ei stays null.
                ei = new ExifInterface(photofile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Worked case for a 4000 by 3000 photo: the ratio is 1.3333, 1200000 divided by it is
            // 900000, the square root is 948.68, giving a height of 948 and a width of 1264.
            double foto_ratio = (double)options.outWidth / (double)options.outHeight;

            // Square root of the pixel budget over the ratio is the height that keeps the aspect
            // ratio at about 1.2 million pixels.
            double photo_total_size = Math.sqrt(IMAGE_MAX_SIZE / foto_ratio);

            int new_height = (int)photo_total_size;
            int new_width = (int) (foto_ratio * photo_total_size);


            // For the 4000 by 3000 case the sample size comes out as 2, so the decode yields 2000
            // by 1500.
            options.inSampleSize = calculateInSampleSize(options, new_width, new_height);

            options.inJustDecodeBounds = false;

            // Real decode, now subsampled by inSampleSize to save memory.
            bmp = BitmapFactory.decodeFile(photofile, options);

            // The downsampled image replaces the camera's file at photofile, so the stored
            // attachment is the smaller version.
            Utils.saveBitmap(bmp, photofile, ei);

            try {
                // The bitmap is oriented only for display; a failure is logged and the unrotated
                // bitmap is shown.
                bmp = Utils.getCorrectlyOrientedImage(bmp, photofile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // If no slot is current, the exception is caught and logged, and neither the
                // filename nor picturesTaken changes.
                currentPhoto.getView().setImageBitmap(bmp);
                currentPhoto.setFilename(photofile);
                picturesTaken++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        //  picture was taken from the media gallery
        if (requestCode == GETFROMGALLERY && resultCode == Activity.RESULT_OK) {
            phototaken=true;
            // Gallery branch. The picked image's URI comes from the returned intent.
            Uri selectedImage = data.getData();

            String[] filePath = { MediaStore.Images.Media.DATA };
            // Asks the provider for a file path through the DATA column. It may be missing or
            // inaccessible, so picturePath can stay null.
            Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
            String picturePath = null;
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(filePath[0]);
                // A negative index means the column is absent, so the path stays null and the URI
                // copy is used.
                if (columnIndex >= 0) picturePath = c.getString(columnIndex);
            }
            if (c != null) c.close();

            //  no file path from the picker: copy the image through its uri
            boolean copied = picturePath != null ? savefile(picturePath, photofile) : savefile(selectedImage, photofile);
            // If copying fails, nothing is decoded or bound and the slot stays as it was.
            if (!copied)
                return;

            // bitmap factory
            BitmapFactory.Options options = new BitmapFactory.Options();

            // downsizing image as it throws OutOfMemory Exception for larger
            // images
            options.inJustDecodeBounds = true;

            // From here the gallery image gets the same downsizing as a camera photo, applied to
            // the copy in the cache directory.
            bmp=BitmapFactory.decodeFile(photofile, options);

            ExifInterface ei = null;

            try {
                ei = new ExifInterface(photofile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Same ratio and pixel-budget maths as the camera branch, with the same 1.2 million
            // pixel target.
            double foto_ratio = (double)options.outWidth / (double)options.outHeight;

            double photo_total_size = Math.sqrt(IMAGE_MAX_SIZE / foto_ratio);

            int new_height = (int)photo_total_size;
            int new_width = (int) (foto_ratio * photo_total_size);


            options.inSampleSize = calculateInSampleSize(options, new_width, new_height);

            options.inJustDecodeBounds = false;

            bmp = BitmapFactory.decodeFile(photofile, options);

            // The downsampled copy overwrites the cached file; the picked original is not
            // modified.
            Utils.saveBitmap(bmp, photofile, ei);


            try {
                bmp = Utils.getCorrectlyOrientedImage(bmp, photofile);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try


            {
                // Same binding as the camera branch; an exception leaves the filename and counter
                // unchanged.
                currentPhoto.getView().setImageBitmap(bmp);
                currentPhoto.setFilename(photofile);
                picturesTaken++;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        //  picture was taken from the phones file system
        if (requestCode == GETFROMFILES && resultCode == Activity.RESULT_OK) {

            // The files branch runs only when the result carries an intent.
            if (data != null) {

                phototaken = true;

                Uri selectedImage = data.getData();
                String fn=FileUtils.getFileName(this,selectedImage);

                String ext=FileUtils.getExtension(fn);
                // Cache path named "hb" plus the time in milliseconds plus the extension of the
                // chosen file's name, so the attachment keeps its type.
                photofile=act.getCacheDir().getAbsolutePath()+"/images/hb"+ Calendar.getInstance().getTimeInMillis()+ext;

                // The content is copied through the URI. On failure the slot is left unchanged.
                if (!savefile(data.getData(), photofile))
                    return;

                //  the attached file is represented by a generic file icon
                try {
                    // Non-image files are not decoded or resized; the slot shows a generic file
                    // icon and the copied file is attached as is.
                    Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_file);
                    currentPhoto.getView().setImageBitmap(icon);
                    currentPhoto.setFilename(photofile);
                    picturesTaken++;
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }

    }

    //  save a file using a uri location
    boolean savefile(Uri sourceuri, String destinationPath) {

        // Copies a content URI into a local file. Returns false when opening or copying throws
        // IOException, and true otherwise, even if closing the streams fails.
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;


        try {
            bis = new BufferedInputStream(getContentResolver().openInputStream(sourceuri));
            // Opened with append false, so an existing destination, such as the empty file created
            // before a gallery pick, is truncated.
            bos = new BufferedOutputStream(new FileOutputStream(destinationPath, false));
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KiB chunks until read returns -1 at end of stream.
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The input is closed before the output. An IOException from the input close is
            // caught, so the output is then left open.
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after a copy without IOException, or after an IOException while closing.
        return true;
    }

    //  what is says: save a file, by its physical path
    boolean savefile(String sourceFilename, String destinationPath) {

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;


        try {
            // Same copy as the URI version, but reads from a file path, as given by the gallery's
            // DATA column.
            bis = new BufferedInputStream(new FileInputStream(sourceFilename));
            bos = new BufferedOutputStream(new FileOutputStream(destinationPath, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    //  calculates the power of two sample size to decode the image close to the requested dimensions
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 1, meaning no subsampling, and is returned as is when the image already fits
        // the requested size.
        int inSampleSize = 1;

        // The loop runs only if either side is larger than requested.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both half height and half width at least the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // Doubles while both halved sides divided by the current value still reach the
                // target. For 3000 by 4000 against 948 by 1264: at 1, 1500 and 2000 pass; at 2,
                // 750 fails, so 2 is returned.
                inSampleSize *= 2;
            }
        }

        // Always a power of two, which is what BitmapFactory handles most directly for
        // inSampleSize.
        return inSampleSize;
    }

    //  send the feedback to the process, which is the report itself and all the info
    //  inserted in the fields for it. The info is then serialized in the internals for further communication
    public void sendFeedback(View v) {

        ProcessDataFields fld;
        String title =  "";
        String value;

        // A GPS process cannot be submitted until a location fix exists; the user is asked to wait
        // and the form stays open.
        if (process.isGps() && Globals.getGps().getLocation() == null) {
            UnicornToast.create(this, "Por favor, aguarde pelas coordenadas da ocorrência", Toast.LENGTH_SHORT).show();
            return;
        }

        // Fields are checked in order and the first empty mandatory one stops submission, so only
        // that field is reported.
        Iterator<ProcessDataFields> itfields = process.getFields().iterator();

        while (itfields.hasNext()) {
            fld = itfields.next();

            //  hold the data title and verify if it is mandatory, in case the user did not insert data for it. If so
            //  cancel submission
            value = "";
            if ("S".equals(fld.getType()) || "T".equals(fld.getType()) || "N".equals(fld.getType()) || "D".equals(fld.getType()) ||  "H".equals(fld.getType())) {
                // Text-like fields hold the EditText registered in createTextField; its text
                // becomes the field value. Option and image fields are not read here.
                value = ((EditText) fld.getView()).getText().toString();
                fld.setValue(value);

                // Whitespace-only input counts as empty for mandatory fields.
                if ((fld.getValue() == null || fld.getValue().trim().length()==0) && fld.isMandatory()) {
                    title = fld.getTitle();
                    if (title == null) title = "";
                    title = title.trim();
                    // The label's trailing colon is dropped for the message; for example "Nome:"
                    // becomes "Nome".
                    if (title.endsWith(":")) title = title.substring(0, title.length() - 1).trim();
                    UnicornToast.create(this, "Por favor, preencha o campo " + title + " da ocorrência", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The value of a field marked as title becomes the request title. If several are
                // marked, the last one wins.
                if (fld.iseTitle()) {
                    title = fld.getValue();
                }
            }

        }

        //  without a title field value, the process title is used
        if (title.length() == 0) title = process.getTitle();
        else title = title + "";

        // The Request carries the process id as its type, the process title as stype, the chosen
        // title, the field list and the attachment paths.
        Request requestItem = new Request();

        requestItem.setType(process.getId());
        requestItem.setStype(process.getTitle());
        requestItem.setTitle(title);
        // The field objects are passed as they are, carrying the text values set above and the
        // option choices recorded through checkView.
        requestItem.setFieldData(process.getFields());
        List<String> files = new ArrayList<>();

        //  iterate over all the files and put them on a collection to serialize them later on
        for (myPhoto fd : photos) {
            // Only slots with a filename are submitted, so empty picture slots are skipped.
            if (fd.getFilename() != null && fd.getFilename().trim().length() > 0) {
                files.add(fd.getFilename());
            }
        }

        requestItem.setFiles(files);
        // The GPS flag is passed so the save can take location into account when the process needs
        // it.
        requestItem.save(process.isGps());

        // The application context is used because this Activity finishes right after.
        UnicornToast.create(UnicornApplication.getAppContext(), "Dados gravados. A tentar enviar para o servidor", Toast.LENGTH_SHORT).show();

        // Stops the refresh loop before leaving; onPause also stops the GPS helper.
        stoploop=true;

        // Stops the GPS helper only for processes that started it in onResume.
        if (process.isGps()) GpsUtils.stopGpsIf(UnicornApplication.getAppContext());

        finish();

    }

    //  no-op: the keyboard is left as is
    private void hideSoftKeyboard() {
    }

    //  if the user clicks 'back', asks if wants to finish editing
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmação");
        builder.setMessage("Tem a certeza de que quer cancelar a introdução de dados")
                .setCancelable(false)
                .setPositiveButton("Sim",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                // Confirming closes the screen without saving, stops the refresh
                                // loop and stops GPS for GPS processes.
                                act.finish();
                                stoploop=true;
                                if (process.isGps()) GpsUtils.stopGpsIf(UnicornApplication.getAppContext());
                            }
                        })
                .setNegativeButton("Não",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        builder.create().show();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here pairs with the start in onResume, so GPS and the refresh loop run only
        // while the screen is in the foreground.
        stoploop=true;
        if (process.isGps()) GpsUtils.stopGpsIf(UnicornApplication.getAppContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stop flag first; otherwise the runnable posted below would exit at once.
        stoploop=false;
        if (process.isGps()) GpsUtils.startGpsIf(UnicornApplication.getAppContext());
        // Starts a refresh chain after one interval. It runs for every process, and
        // setGpsParameters returns early when the process does not use GPS.
        handler.postDelayed(runnable, interval);
    }


}
