/*
 * Shows the documents of a service: a horizontal strip of descript thumbnails on top and, below
 * it, a list of the image documents of the selected descript. onCreate requests the descripts for
 * the customer and the descid from the intent. CommCall parses the "loaddescripts" XML reply into
 * Descript objects kept in Globals. resetScreen, posted to the main thread, then builds the strip
 * from them and selects the first. Tapping a thumbnail calls setListData, which moves the
 * selection flag in the shared data list and rebuilds the document list, while an empty result or
 * a failed request closes the activity.
 */
package pt.pritedor.unicorn.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.Data;
import pt.pritedor.unicorn.data.ListaDocs;
import pt.pritedor.unicorn.descripts.Descript;
import pt.pritedor.unicorn.descripts.DescriptDetail;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.listadapters.ListsDocumentsAdapter;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class DocumentActivity extends NavigationDrawerActivityBase implements ICommFeedback {

	private ListView listaDocs;
	private int current = 0;
	private String titulo;
	/**
	 * Service passed in by the caller; it is used for the drawer, for the header title after
	 * loading and for the title colours.
	 */
	private ServiceData father;
	/**
	 * Holds one entry per loaded descript, in Globals order, and is shared with HorizontalAdapter,
	 * so selection flags set here show up when the strip is redrawn.
	 */
	private List<Data> data;

	private DescriptDetail docdata;
	private Bitmap bmpImage;
	/**
	 * Rows for the document list; setListData replaces it with a new list on every call.
	 */
	private List<ListaDocs> lstdata = new ArrayList<ListaDocs>();
	HorizontalAdapter horizontalAdapter;

	RecyclerView horizontal_recycler_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_document);

		Bundle extras = getIntent().getExtras();

		father = (ServiceData) extras.getSerializable("servicedata");
		String descid;

		// The panel stays up until resetScreen hides it once the descripts have arrived.
		LoadingPanelUtil.showPanel(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				// Drawer setup runs off the main thread while the descript request is made below.
				onCreateDrawer(4, father);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();

		titulo = extras.getString("titulo");
		descid = extras.getString("descid");
		Utils.setPageImages(this);

		final TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(titulo);
		ColorUtils.setTitleColor(txtTitle, father, "documento");

		// The reply is handled by CommCall under the "loaddescripts" type.
		DataComm.getDescripts(this,
				PreferencesUtil.getCustomer(this), descid);

	}

	/**
	 * Builds the screen from the descripts in Globals; it touches views, so it must run on the
	 * main thread, which is why CommCall posts it there.
	 */
	private void resetScreen() {

		horizontal_recycler_view = (RecyclerView) findViewById(R.id.toolbarareas);

		// Close loading panel
		LoadingPanelUtil.hidePanel(this);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		findViewById(R.id.imgdivider).setVisibility(View.VISIBLE);

		if (txtTitle != null && father != null) {
			// Once data is loaded, the header shows the service title instead of the titulo extra
			// set in onCreate.
			txtTitle.setText(father.getTitle());
		}

		data = fill_with_data();

		// With no descripts there is nothing to select, and setListData(0) would have no entry to
		// read, so the user is told and the activity finishes.
		if (data.size() == 0) {

			UnicornToast
					.create(this, "Informação brevemente disponível",
							Toast.LENGTH_LONG)
					.show();

			this.finish();

			return;
		}

		horizontalAdapter = new HorizontalAdapter(data, getApplication());

		LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(
				DocumentActivity.this, LinearLayoutManager.HORIZONTAL, false);
		horizontal_recycler_view.setLayoutManager(horizontalLayoutManagaer);
		horizontal_recycler_view.setAdapter(horizontalAdapter);

		listaDocs = (ListView) findViewById(R.id.lvDocuments);
		// Opens on the first descript, matching the selection flag that fill_with_data already
		// gave it.
		setListData(0);
	}

	/**
	 * Clears every selection flag, flags the descript at position and redraws the strip so only
	 * that one is darkened, then lists that descript's documents.
	 */
	private void setListData(int position) {

		final Data _data = data.get(position);

		for (Data field : data) {
			field.setSelected(false);
		}

		_data.setSelected(true);
		horizontalAdapter.notifyDataSetChanged();

		lstdata = new ArrayList<ListaDocs>();
		Descript descript = _data.getData();

		// Each detail yields up to three rows, one per non-null image, and all of them carry the
		// descript title and the detail title. For example, a detail with image1 and image3 set
		// followed by one with only image2 set gives three rows, in that order.
		for (DescriptDetail details : descript.getDetails()) {
			if (details.getImage1() != null) {
				ListaDocs doc = new ListaDocs();

				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(details.getTitle());

				doc.setDoctitle(details.getImage1Description());
				doc.setDoc(details.getImage1());
				lstdata.add(doc);
			}
			if (details.getImage2() != null) {
				ListaDocs doc = new ListaDocs();

				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(details.getTitle());

				doc.setDoctitle(details.getImage2Description());
				doc.setDoc(details.getImage2());
				lstdata.add(doc);
			}
			if (details.getImage3() != null) {
				ListaDocs doc = new ListaDocs();

				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(details.getTitle());

				doc.setDoctitle(details.getImage3Description());
				doc.setDoc(details.getImage3());
				lstdata.add(doc);
			}
		}

		ListView _list = (ListView) findViewById(R.id.lvDocuments);
		
		((TextView)findViewById(R.id.txttitulo)).setText(descript.getTitle());
		ColorUtils.setTitleColor((TextView)findViewById(R.id.txttitulo),father,"documento");
		ColorUtils.setTitleColor(findViewById(R.id.separator),father,"documento");
		

		// A new adapter is set on each call, so the list always reflects the current lstdata.
		_list.setAdapter(new ListsDocumentsAdapter(this, lstdata, father));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set current activity into Globals
		Globals.setCurrentActivity(this);
	}

	/**
	 * Adapter for the thumbnail strip; it reads the selection flags that setListData keeps on the
	 * shared list.
	 */
	public class HorizontalAdapter extends
			RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

		Context context;
		List<Data> horizontalList = Collections.emptyList();

		public class MyViewHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			TextView txtview;

			public MyViewHolder(View view) {
				super(view);
				imageView = (ImageView) view.findViewById(R.id.imageview);
				txtview = (TextView) view.findViewById(R.id.txtview);
				ColorUtils.setTitleColor(txtview, father, "documento");
			}
		}

		public HorizontalAdapter(List<Data> horizontalList,
				Context ctx) {
			this.horizontalList = horizontalList;
			this.context = ctx;
		}

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.menu_horizontal_images, parent, false);

			return new MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {

			boolean selected = horizontalList.get(position).isSelected();

			if (horizontalList.get(position).getData().getImage1() != null) {
				horizontalList.get(position).getData().getImage1().load(ImageUtils.getImageViewSetter(holder.imageView));
			}

			// Darken the selected item
			if (selected && holder != null && holder.imageView != null) {
				// Multiplying by grey 175 scales each colour channel to about 69% of its value.
				holder.imageView.setColorFilter(Color.rgb(175, 175, 175), PorterDuff.Mode.MULTIPLY);
			} else {
				if (holder.imageView != null) {
					// Multiplying by white leaves the image unchanged, which undoes the darkening
					// when a recycled holder was last bound to the selected item.
					holder.imageView.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.MULTIPLY);
				}
			}

			holder.txtview.setText(horizontalList.get(position).getTxt());

			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					horizontalList.get(position).getTxt().toString();

					// Uses the position captured when the holder was bound, so the click selects
					// that descript.
					setListData(position);
				}
			});

		}

		@Override
		public int getItemCount() {
			return horizontalList.size();
		}

	}

	/**
	 * Wraps each Globals descript in a Data built from its first image and its title. Only index 0
	 * starts selected, so three descripts give the flags true, false, false.
	 */
	public List<Data> fill_with_data() {

		// Get descripts
		List<Descript> lstdescripts = Globals.getDescripts();

		List<Data> data = new ArrayList<Data>();

		int i = 0;

		for (Descript desc : lstdescripts) {
			Data bean1 = new Data(desc.getImage1(), desc.getTitle(), i == 0);
			bean1.setData(desc);
			data.add(bean1);
			i++;
		}

		return data;
	}

	/**
	 * Keeps each descript node that parses, logging and skipping any whose constructor throws,
	 * then stores the list in Globals and posts resetScreen to the main thread. Replies of other
	 * types are ignored, while a failed call or unparsable XML closes the activity with a message.
	 */
	@Override
	public void CommCall(String type, boolean success, Object response) {

		// Load descripts
		if (type.equals("loaddescripts")) {
			if (success) {
				Document doc = ProcessXml
						.getDocumentFromXmlString((String) response);

				// If we have data
				if (doc != null) {
					Node _node = ProcessXml.getNode(doc, "/data/descripts");

					NodeList nlist = ProcessXml.getNodeList(_node, "descript");

					// Get all descripts
					List<Descript> lstdescript = new ArrayList<Descript>();

					for (int i = 0; i < nlist.getLength(); i++) {
						try {
							lstdescript
									.add(new Descript(nlist.item(i)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Globals.setDescripts(lstdescript);

					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							resetScreen();
						}
					});

				} else
					Utils.finishAndClose(DocumentActivity.this,
							"Não foi possível comununicar com o servidor", true);
			} else {
				Utils.finishAndClose(DocumentActivity.this,
						"Não foi possível comununicar com o servidor", true);
			}
		}
	}

}
