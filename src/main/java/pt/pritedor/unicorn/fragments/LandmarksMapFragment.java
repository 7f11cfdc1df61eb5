/*
 * Shows landmarks on a Google map, grouped by class and detail line, and lets the user filter them
 * by line. onCreateView reads the service data and starts a background request; CommCall parses
 * the XML reply into landmarkClasses and posts getMapAsync to the main thread, which leads to
 * onMapReady. onMapReady waits for icon files, builds one marker per landmark tagged with its
 * LandmarkData, and records every line id in selectedClasses. The filter dialog and its adapter
 * read and replace selectedClasses, toggle marker visibility, rebuild selectedData and recenter.
 * Marker and map clicks drive the optional detail fragment, and the panel image passes
 * selectedData to a mosaic screen.
 */
package pt.pritedor.unicorn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.activities.LandmarkDetailActivity;
import pt.pritedor.unicorn.activities.MosaicoActivity;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.LandmarkClassificacao;
import pt.pritedor.unicorn.services.LandmarkClassificacaoLn;
import pt.pritedor.unicorn.services.LandmarkData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class LandmarksMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, ICommFeedback, View.OnClickListener , GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener  {
	/**
	 * Filled only by CommCall and holds only classes with at least one detail line, so onMapReady
	 * and the filter dialog never see an empty class.
	 */
	private List<LandmarkClassificacao> landmarkClasses = new ArrayList<>();

	private ServiceData serviceData;
	/**
	 * Data of the markers currently visible; rebuilt by onMapReady and the filter, and handed to
	 * the mosaic screen.
	 */
	private List<LandmarkData> selectedData;

	/**
	 * Every marker ever created, visible or not; the filter hides markers rather than removing
	 * them.
	 */
	private ArrayList<Marker> markers = new ArrayList<>();
	/**
	 * Ids of detail lines currently shown; each marker's LandmarkData.getClasseId() is matched
	 * against these, and CheckedItem reads it to preset the dialog's checkboxes.
	 */
	private Set<Long> selectedClasses = new HashSet<>();
	/**
	 * Optional detail panel injected through setFragDet; marker and map clicks check it for null
	 * before use.
	 */
	private LandmarksDetailFragment fragDet;

	public LandmarksMapFragment()
	{

	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	GoogleMap map;
	MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_landmarks_map, container, false);
		// MapView needs the fragment's lifecycle calls forwarded to it, starting with onCreate
		// here and continuing in onResume, onDestroy and onLowMemory.
		mapView=(MapView)view.findViewById(R.id.mapview);
		mapView.onCreate(savedInstanceState);
		Bundle e = getActivity().getIntent().getExtras();
		serviceData = (ServiceData)e.getSerializable("servicedata");
		ImageView img = (ImageView)getActivity().findViewById(R.id.filter_landmarks_classes);
		if(img!=null)
			img.setOnClickListener(this);

		// The request runs off the main thread; its reply arrives through CommCall.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] params) {
				getListLandmarks();
				return null;
			}
		}.execute();
		return view;
	}
	private void getMap()
	{
		// Leads to onMapReady once the map is ready; it is only called after landmarkClasses is
		// filled.
		mapView.getMapAsync(this);
	}
	private void getListLandmarks()
	{
		// Passes this fragment as the ICommFeedback, so the answer comes back through CommCall
		// with identifier "loadlocais".
		DataComm.getLandmarks(this, PreferencesUtil.getCustomer(getActivity()), serviceData.getLocales());
	}
	/**
	 * Number of 2 s waits already spent in onMapReady for icon files; once it reaches 10 the check
	 * is skipped and markers are built with whatever bitmaps exist.
	 */
	private int iconWaits=0;
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		map = googleMap;

		// wait (up to 10 tries, 2 s apart, the main thread free meanwhile) until the class icons are available on the device
		boolean loaded=false;
		if (iconWaits<10) {
			loaded = true;
			for (LandmarkClassificacao lmtmp : landmarkClasses) {
				if (lmtmp.getIcon() != null && !lmtmp.getIcon().onDevice())
					loaded = false;
				else {
					for (LandmarkClassificacaoLn ln : lmtmp.getDetail()) {
						if (ln.getIcon() != null && !ln.getIcon().onDevice()) {
							loaded = false;
							break;
						}
					}
				}
				if (!loaded)
					break;
			}
			if (!loaded) {
				iconWaits++;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						// The retry may fire after the fragment is detached, when getActivity
						// would return null, so it is skipped then.
						if (isAdded())
							onMapReady(googleMap);
					}
				}, 2000);
				return;
			}
		}
		// Icon precedence per marker: the line's own icon, else the class icon, else this global
		// default; with none of them the marker keeps the standard map pin.
		ImageFile defaultIconFile = Globals.getMarkerIcon();
		map.setOnMarkerClickListener(this);
		map.setOnMapClickListener(this);
		Bitmap defaultIcon = null;
		if(defaultIconFile!=null)
			defaultIcon = defaultIconFile.getBitmap();

		selectedData=new ArrayList<LandmarkData>();

		for (LandmarkClassificacao lmtmp : landmarkClasses) {
			ImageFile classIconFile = lmtmp.getIcon();
			Bitmap classIcon = null;
			if(classIconFile!=null)
				classIcon = classIconFile.getBitmap();
			if (classIcon == null)
				classIcon = defaultIcon;
			for (LandmarkClassificacaoLn lmln : lmtmp.getDetail()) {
				// Every line starts out selected, so the filter dialog opens with all lines
				// checked.
				selectedClasses.add(lmln.getId());
				Bitmap icon = classIcon;
				// A line icon that is set replaces the class icon even if its getBitmap returns
				// null, which leaves that line's markers with the standard pin.
				if (lmln.getIcon() != null)
					icon = lmln.getIcon().getBitmap();

				// Numbering restarts at 1 for each line: a numbered line with three landmarks gets
				// markers 1, 2 and 3.
				int pos = 1;
				for (LandmarkData ld : lmln.getData()) {
					// Coordinates arrive as strings; a non-numeric value makes Double.parseDouble
					// throw NumberFormatException.
					LatLng ll = new LatLng(Double.parseDouble(ld.getLatitude()),
							Double.parseDouble(ld.getLongitude()));
					Bitmap markerIcon = null;
					if (icon != null)
						markerIcon = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(),
								Bitmap.Config.ARGB_8888);
					if (markerIcon != null) {

						Canvas canvas = new Canvas(markerIcon);
						Paint paint = new Paint();
						if ("S".equalsIgnoreCase(lmln.getIconnumbered())) {
							paint.setTextSize(80);
							paint.setTypeface(
									Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
							int color = Color.BLACK;
							// A blank or missing number colour keeps black; otherwise the string
							// is passed to ColorUtils with white as the fallback argument.
							if (lmln.getNumbercolor() != null && lmln.getNumbercolor().trim().length() > 0) {
								color = ColorUtils.getColor(lmln.getNumbercolor(), Color.WHITE);
							}
							paint.setColor(color);
						}
						canvas.drawBitmap(icon, 0, 0, paint);
						if ("S".equalsIgnoreCase(lmln.getIconnumbered())) {
							// Text is centred horizontally and shifted 10 px right, with its
							// baseline at the vertical middle: a 120 px wide icon and a 40 px wide
							// number give x = 60 - 20 + 10 = 50.
							int xPos = (icon.getWidth() / 2);
							int yPos = (icon.getHeight() / 2);
							float txtw = paint.measureText("" + (pos));
							canvas.drawText("" + (pos++), xPos - txtw / 2 + 10, yPos, paint);
						}
					}
					MarkerOptions mk=new MarkerOptions().position(ll).title(ld.getTitle());

					if(markerIcon!=null)
						mk.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(markerIcon, 100, 100, false)));
					Marker mmk = map.addMarker(mk);
					// The tag links the marker back to its data for clicks and filtering.
					mmk.setTag(ld);

					markers.add(mmk);

					selectedData.add(ld);
				}
			}
		}

		recentermap();
		LoadingPanelUtil.hidePanel(getActivity());

		View vl=getActivity().findViewById(R.id.map);
		if(vl.getVisibility()!=View.VISIBLE)
			vl.setVisibility(View.VISIBLE);

		map.setOnInfoWindowClickListener(this);

		ImageView imgView = (ImageView)getActivity().findViewById(R.id.imgViewPanel);
		if(imgView!=null)
		{
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The data goes through the application object rather than the intent, and it
					// is read at click time, so the current filter applies.
					UnicornApplication.setLandmarkData(selectedData);
					Intent intent = new Intent(getActivity(), MosaicoActivity.class);
					Bundle e = new Bundle();
					e.putSerializable("servicedata", serviceData);
					intent.putExtras(e);
					getActivity().startActivity(intent);
				}
			});
			imgView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		LandmarkData lData = (LandmarkData)marker.getTag();
		if(getFragDet()!=null&&lData!=null) {
			getFragDet().setData(lData);
		}
		// Returning false keeps the map's default behaviour of centring on the marker and opening
		// its info window.
		return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		if(getFragDet()!=null)
			getFragDet().hideData();
	}

	private void recentermap()
	{
		// Only visible markers count. LatLngBounds.Builder.build throws if nothing was included,
		// and the filter's count check keeps at least one marker visible before calling this.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker mm:markers)
		{
			if(mm.isVisible())
				builder.include(mm.getPosition());
		}
		LatLngBounds bounds = builder.build();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;

		// Padding is 30% of screen width: a 1080 px wide screen gives 324 px around the bounds.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width*0.3));
		map.moveCamera(cu);
		map.animateCamera(cu);
	}
	/**
	 * Decodes image bytes and halves both sides before making a marker icon: 200x160 becomes
	 * 100x80.
	 */
	public BitmapDescriptor getMarkerIcon(byte[] bi)
	{
		Bitmap imageBitmap = BitmapFactory.decodeByteArray(bi, 0, bi.length);
		Bitmap resizedImage = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth()/2, imageBitmap.getHeight()/2,false);
		return BitmapDescriptorFactory.fromBitmap(resizedImage);
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		// The detail screen gets the marker's LandmarkData as "landmark" plus the same service
		// data this screen received.
		Intent intent = new Intent(getActivity().getApplicationContext(), LandmarkDetailActivity.class);
		LandmarkData detail = (LandmarkData)marker.getTag();
		intent.putExtra("landmark", detail);
		Bundle e = new Bundle();
		e.putSerializable("servicedata", serviceData);
		intent.putExtras(e);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void CommCall(String identifier, boolean success, Object data)
	{
		if(identifier.equals("loadlocais"))
		{
			if(success)
			{
				// Failure ends the activity with a message, an unparseable reply shows the
				// no-results view, and a reply with no usable classes also ends the activity.
				Document doc = ProcessXml.getDocumentFromXmlString((String)data);
				if(doc!=null)
				{
					NodeList nl = ProcessXml.getNodeList(ProcessXml.getNode(doc,"/data/classes"),"classe");

					if(nl!= null && nl.getLength()>0 )
					{
						List<LandmarkClassificacao> parsedClasses = new ArrayList<LandmarkClassificacao>();

						for(int i=0; i< nl.getLength(); i++)
							parsedClasses.add(new LandmarkClassificacao(nl.item(i)));
						// Classes without detail lines are dropped so they produce neither markers
						// nor dialog headers.
						for(LandmarkClassificacao tmplsm:parsedClasses)
							if(tmplsm.getDetail().size()>0)
								landmarkClasses.add(tmplsm);
						if(landmarkClasses.size()==0) {
							Utils.finishAndClose(getActivity(), "Não foram definidos pontos de interesse", true);
						}
						else {
							Handler mainHandler = new Handler(Looper.getMainLooper());
							// Posted to the main looper because getMapAsync must run on the main
							// thread, whichever thread delivers this callback; isAdded skips it if
							// the fragment has gone.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isAdded())
										getMap();
								}
							});
						}
					}
					else {
						Utils.finishAndClose(getActivity(), "Não foram definidos pontos de interesse", true);
					}
				}
				else
					getActivity().findViewById(R.id.no_results_message).setVisibility(View.VISIBLE);
			}
			else
				Utils.finishAndClose(getActivity(),"Não foi possível comununicar com o servidor",true);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.filter_landmarks_classes)
		{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			final View dialogView = inflater.inflate(R.layout.layout_filter_landmarks_classes, null);


			List<myListItem> lmi = new ArrayList<myListItem>();
			for(LandmarkClassificacao lc: landmarkClasses)
			{
				int i=0;
				for (LandmarkClassificacaoLn lci:lc.getDetail())
				{
					if(i==0)
						lmi.add(new myListItem(lc.getTitle(), null, lci.getId(), lc.getId()));
					lmi.add(new myListItem(null, lci.getTitle(), lci.getId(), lc.getId()));

					i++;
				}
			}
			final LandmarksFilterListAdapter ll =new LandmarksFilterListAdapter(getActivity(), lmi);

			ListView lv = (ListView)dialogView.findViewById(R.id.classes_list);
			lv.setAdapter(ll);
			CheckBox cb = (CheckBox)dialogView.findViewById(R.id.cbSelectAll);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
					// Finds the list through the checkbox's grandparent in the dialog layout and
					// checks or unchecks every row, headers included.
					LandmarksFilterListAdapter ll = (LandmarksFilterListAdapter) ((ListView)((View)checkBox.getParent().getParent()).findViewById(R.id.classes_list)).getAdapter();

					ll.reset(isChecked);
				}
			});

			AlertDialog.Builder  d = new AlertDialog.Builder(getActivity());
			d.setView(dialogView);
			d.setTitle("Filtrar Pontos de Interesse");
			d.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getFragDet().hideData();
					Set<Long> selectedids =  ll.getSelectedLandmarkClasses();

					// If the chosen lines match no marker the dialog closes with the previous
					// filter untouched, which also keeps recentermap from getting empty bounds.
					int cnt=0;
					for (Marker mm:markers)
					{
						LandmarkData lm = (LandmarkData)mm.getTag();
						if(selectedids.contains(lm.getClasseId()))
							cnt++;
					}
					if(cnt==0)
					{
						return;
					}
					selectedData=new ArrayList<LandmarkData>();

					// The adapter's set becomes the new filter, read by the next dialog's
					// CheckedItem constructor.
					selectedClasses = selectedids;
					for (Marker mm:markers)
					{
						LandmarkData lm = (LandmarkData)mm.getTag();

						boolean visible = selectedClasses.contains(lm.getClasseId());
						mm.setVisible(visible);

						if(visible)
							selectedData.add(lm);
					}
					recentermap();
				}
			});

			AlertDialog ad = d.create();
			ad.show();
		}
	}

	public LandmarksDetailFragment getFragDet() {
		return fragDet;
	}

	public void setFragDet(LandmarksDetailFragment fragDet) {
		this.fragDet = fragDet;
	}

	/**
	 * Row model for the filter list: grupo is set only on class headers and name only on lines; id
	 * is a line id and classeid the class id.
	 */
	public class myListItem
	{
		private String grupo;
		private String name;
		private long id;
		private long classeid;
		public myListItem(String grupo, String name,long idlandclass, long classeid)
		{
			this.setId(idlandclass);
			this.setGrupo(grupo);
			this.setName(name);
			this.setClasseid(classeid);
		}

		public String getGrupo() {
			return grupo;
		}

		public void setGrupo(String grupo) {
			this.grupo = grupo;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getClasseid() {
			return classeid;
		}

		public void setClasseid(long classeid) {
			this.classeid = classeid;
		}
	}
	/**
	 * Holds the dialog's check state in CheckedItem objects rather than in views, because rows are
	 * re-inflated on every getView.
	 */
	public class LandmarksFilterListAdapter extends BaseAdapter {

		private class CheckedItem
		{

			long landmarkClassId;
			String landmarkClassGrupo;
			String landmarkClassName;
			long idclass;
			boolean checked;

			CheckedItem(long landmarkClassId, String landmarkClassGrupo, String landmarkClassName, long idclass)
			{
				this.landmarkClassId = landmarkClassId;
				this.landmarkClassGrupo = landmarkClassGrupo;
				this.landmarkClassName = landmarkClassName;
				this.idclass=idclass;
				// Headers start unchecked because their name is null; lines start checked when
				// their id is in the current filter.
				checked = landmarkClassName!=null && selectedClasses.contains(landmarkClassId);
			}

			public void show()
			{

				// Writes the item's fields to the log under a fixed tag.
				Log.w("TESTEHB","CI="+landmarkClassId+","+landmarkClassGrupo+","+landmarkClassName+","+idclass+","+checked);
			}

		}
		Context context;
		ArrayList<CheckedItem> items;

		public LandmarksFilterListAdapter(Context context, List<myListItem> lstlmd) {
			this.context = context;
			this.items = new ArrayList<CheckedItem>();
			for(myListItem mli: lstlmd)
				items.add(new CheckedItem(mli.getId(), mli.getGrupo(), mli.getName(), mli.getClasseid()));
		}
		public void reset(boolean selected)
		{
			for(CheckedItem ci:items)
				ci.checked=selected;
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item object; getView reads items directly by position.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each row is built fresh from the CheckedItem state.
			View itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.list_filter_landmarks_classes, parent, false);

			final CheckedTextView lblName = (CheckedTextView)itemView.findViewById(R.id.checked_landmark_class);
			final CheckedTextView lblNameG = (CheckedTextView)itemView.findViewById(R.id.checked_landmark_classtext);
			// If the layout lacks the line view the row comes back blank.
			if(lblName!=null)
			{
				if(items.get(position).landmarkClassGrupo!=null)
				{
					lblNameG.setText(items.get(position).landmarkClassGrupo);
					lblNameG.setVisibility(View.VISIBLE);
					lblNameG.setChecked(items.get(position).checked);

					lblNameG.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View clicked) {
							CheckedTextView ctv = (CheckedTextView)clicked;
							ctv.toggle();

							CheckedItem ci = items.get(position);
							ci.checked = ctv.isChecked();
							for(int i=0; i<items.size(); i++)
							{
								CheckedItem ctmp = items.get(i);
								// Header clicks spread the new state to every item with the same
								// class id, the header included, then redraw so the line rows show
								// it.
								if(ctmp.idclass==ci.idclass)
									ctmp.checked = ci.checked;
							}
							notifyDataSetChanged();
						}
					});
					lblName.setVisibility(View.GONE);
				}
				else
				{
					lblNameG.setVisibility(View.GONE);
					lblName.setText(items.get(position).landmarkClassName);
					lblName.setChecked(items.get(position).checked);
					lblName.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View clicked) {
							CheckedTextView ctv = (CheckedTextView)clicked;
							ctv.toggle();
							// A line click changes only its own item and does not redraw, so the
							// header row's mark is left as it was.
							items.get(position).checked = ctv.isChecked();
						}
					});

					lblName.setVisibility(View.VISIBLE);
				}
			}
			return itemView;
		}

		/**
		 * Headers are skipped via their null name, so the set holds line ids only; an empty set
		 * leads the Ok handler to keep the old filter.
		 */
		public Set<Long> getSelectedLandmarkClasses()
		{
			Set<Long> ret = new HashSet<>();
			for(CheckedItem it:items)
			{
				if(it.checked && it.landmarkClassName!=null)
					ret.add(it.landmarkClassId);
			}
			return ret;
		}
	}
}
