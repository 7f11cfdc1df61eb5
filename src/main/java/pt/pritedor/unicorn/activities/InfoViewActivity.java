/*
 * Shows statistical documents grouped by descript: a horizontal strip of descript images on top
 * and, below it, the documents of the selected one. On creation it requests descripts from the
 * server with the code "GLOBSTAT". CommCall parses the XML reply, stores the list in Globals and
 * schedules resetScreen on the main thread. resetScreen wraps each global descript in a Data item,
 * closes with a toast when there are none, and otherwise selects the first. setListData marks one
 * item as selected, refreshes the strip and fills the list from that descript's detail images;
 * tapping a strip image calls it again with the new position.
 */
package pt.pritedor.unicorn.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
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
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class InfoViewActivity extends NavigationDrawerActivityBase implements ICommFeedback {

	private Bitmap bmpImage;
	private DescriptDetail docdata;
	private String titulo;
	private ListView listaDocs;
	private int current = 0;

	private List<ListaDocs> lstdata = new ArrayList<ListaDocs>();

	private ServiceData father;
	private List<Data> data;
	HorizontalAdapter horizontalAdapter;
	RecyclerView horizontal_recycler_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_document);

		Bundle b = getIntent().getExtras();
		// Requires the "servicedata" and "titulo" extras; father supplies the title colour and is
		// passed to the document adapter.
		this.father = (ServiceData) b.getSerializable("servicedata");
		this.titulo = b.getString("titulo");

		Utils.setPageImages(this);

		TextView title = (TextView) findViewById(R.id.txtTitle);
		title.setText(this.titulo);

		// An empty colour string leaves the layout's title colour.
		if (!"".equals(father.getColor()))
			title.setTextColor(ColorUtils.getColor(father.getColor(), Color.WHITE));

		// The reply arrives in CommCall as "loaddescripts".
		DataComm.getDescripts(this, PreferencesUtil.getCustomer(this), "GLOBSTAT");
	}

	private void resetScreen() {
		horizontal_recycler_view = (RecyclerView) findViewById(R.id.toolbarareas);

		// Built from Globals, so this must run only after CommCall has stored the descripts.
		data = fill_with_data();

		// With no descripts it shows a toast and closes instead of showing an empty strip.
		if (data.size() == 0) {
			UnicornToast.create(this, "Informação brevemente disponível", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		horizontalAdapter = new HorizontalAdapter(data, getApplication());

		LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		horizontal_recycler_view.setLayoutManager(horizontalLayoutManagaer);
		horizontal_recycler_view.setAdapter(horizontalAdapter);

		listaDocs  = (ListView) findViewById(R.id.lvDocuments);
		// Starts with the first descript, matching the selected flag set in fill_with_data.
		setListData(0);
	}

	/**
	 * Selects the i-th strip item and rebuilds the document list from it; i must be a valid index
	 * into data.
	 */
	private void setListData(int i) {
		Data d = data.get(i);

		// Clears every flag first so exactly one item is highlighted.
		for (Data u : data)
			u.setSelected(false);
		d.setSelected(true);

		horizontalAdapter.notifyDataSetChanged();

		lstdata = new ArrayList<ListaDocs>();

		Descript descript = d.getData();

		// Each detail yields up to three rows, one per non-null image, titled by the descript and
		// subtitled by the detail; e.g. two details, the first with images 1 and 3 and the second
		// with image 2, give three rows in that order.
		for (DescriptDetail detail : d.getData().getDetails()) {
			if (detail.getImage1() != null) {
				ListaDocs doc = new ListaDocs();
				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(detail.getTitle());
				doc.setDoctitle(detail.getImage1Description());
				doc.setDoc(detail.getImage1());

				lstdata.add(doc);
			}

			if (detail.getImage2() != null) {
				ListaDocs doc = new ListaDocs();
				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(detail.getTitle());
				doc.setDoctitle(detail.getImage2Description());
				doc.setDoc(detail.getImage2());

				lstdata.add(doc);
			}

			if (detail.getImage3() != null) {
				ListaDocs doc = new ListaDocs();
				doc.setTitulo(descript.getTitle());
				doc.setSubtitulo(detail.getTitle());
				doc.setDoctitle(detail.getImage3Description());
				doc.setDoc(detail.getImage3());

				lstdata.add(doc);
			}
		}

		ListView lst = (ListView) findViewById(R.id.lvDocuments);
		TextView txttitulo = (TextView) findViewById(R.id.txttitulo);
		txttitulo.setText(descript.getTitle());
		ColorUtils.setTitleColor(findViewById(R.id.separator), father, "status");

		// A new adapter over the fresh list replaces the previous one on every selection.
		ListsDocumentsAdapter a = new ListsDocumentsAdapter(this, lstdata, father);
		lst.setAdapter(a);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.setCurrentActivity(this);
	}

	public List<Data> fill_with_data() {

		List<Data> data = new ArrayList<Data>();

		// Counter used only so that the item at index 0 starts selected.
		int first = 0;
		for (Descript d : Globals.getDescripts()) {
			Data dt = new Data(d.getImage1(), d.getTitle(), first == 0);
			dt.setData(d);
			data.add(dt);
			first++;
		}

		return data;
	}

	@Override
	public void CommCall(String strMethodName, boolean success, Object result) {
		if (strMethodName.equals("loaddescripts")) {
			if (!success) {
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
				return;
			}

			Document document = ProcessXml.getDocumentFromXmlString((String)result);
			if (document == null) {
				Utils.finishAndClose(this, "Não foi possível comununicar com o servidor", true);
				return;
			}

			NodeList lstElems = ProcessXml.getNodeList(ProcessXml.getNode(document, "/data/descripts"), "descript");
			List<Descript> lstDescripts = new ArrayList<>();

			// A descript element that throws while parsing is logged and skipped, so the rest
			// still load.
			for (int i=0; i<lstElems.getLength(); i++)
				try{
					lstDescripts.add(new Descript(lstElems.item(i)));
				} catch(Exception e) {
					e.printStackTrace();
				}

			// Stored globally before resetScreen reads it back through fill_with_data.
			Globals.setDescripts(lstDescripts);			
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {			
				@Override
				public void run() {
					resetScreen();
				}
			});
		}
	}

	public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder>{

		/**
		 * Replaced by the constructor's list, the same object the activity holds, so setListData's
		 * flag changes show after notifyDataSetChanged.
		 */
		List<Data> horizontalList = Collections.emptyList();
		Context context;

		public HorizontalAdapter(List<Data> horizontalList, Context context) {
			this.horizontalList = horizontalList;
			this.context = context;
		}

		@NonNull
		@Override
		public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.menu_horizontal_images, parent, false);
			MyViewHolder myViewHolder = new MyViewHolder(itemView);
			return myViewHolder;
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, final int position) {

			boolean selected =  horizontalList.get(position).isSelected();

			// Loading is handed to the descript's image object, with a setter aimed at this
			// holder's ImageView.
			horizontalList.get(position).getData().getImage1().load(ImageUtils.getImageViewSetter(holder.imageView));

			// The selected item is darkened by a multiply filter with grey 175; white 255 leaves
			// other images unchanged and also clears a filter left on a recycled view.
			if (selected && holder != null && holder.imageView != null)
				holder.imageView.setColorFilter(Color.rgb(175, 175, 175), PorterDuff.Mode.MULTIPLY);
			else
				if (holder.imageView != null)
					holder.imageView.setColorFilter(Color.rgb(255, 255, 255), PorterDuff.Mode.MULTIPLY);

			holder.txtview.setText(horizontalList.get(position).getTxt());

			// A tap selects this position and rebuilds the document list below.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String desc= horizontalList.get(position).getTxt().toString();
					setListData(position);
				}
			});
		}

		@Override
		public int getItemCount() {
			return horizontalList.size();
		}

		public class MyViewHolder extends RecyclerView.ViewHolder {
			ImageView imageView;
			TextView txtview;

			public MyViewHolder(View view) {
				super(view);
				imageView = (ImageView) view.findViewById(R.id.imageview);
				txtview = (TextView) view.findViewById(R.id.txtview);
			}
		}
	}

}
