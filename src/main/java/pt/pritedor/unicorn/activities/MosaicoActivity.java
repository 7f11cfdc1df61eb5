/*
 * Shows the landmarks held by UnicornApplication as a two-column mosaic. onCreate reads the
 * landmarks and the parent ServiceData, sets the title, then resetScreen groups the landmarks two
 * per row with LandmarkMosaicData.getRows. ListMosaicoAdapter draws each row with an image, title
 * and synopsis for up to two landmarks and matches their heights. Tapping a square opens
 * LandmarkDetailActivity with that landmark and the parent ServiceData. Titles and labels use the
 * "turismo" colours of the parent.
 */
package pt.pritedor.unicorn.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.LandmarkData;
import pt.pritedor.unicorn.services.LandmarkMosaicData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

public class MosaicoActivity extends NavigationDrawerActivityBase
{
  /**
   * The ServiceData from the intent. It drives the title and the colours and is forwarded to each
   * landmark detail screen.
   */
  private ServiceData father;
  private List<LandmarkData> entries;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_mosaico);

    entries=UnicornApplication.getLandmarkData();
    father=(ServiceData)getIntent().getExtras().getSerializable("servicedata");
    Utils.setPageImages(this);
    TextView t=(TextView)findViewById(R.id.txtTitle);
    t.setText(father.getTitle());
    ColorUtils.setTitleColor(t,father,"turismo");
    resetScreen();
  }

  private void resetScreen()
  {
    // Rows of up to two landmarks. getView also handles a row that holds only one.
    List<LandmarkMosaicData> lmd = LandmarkMosaicData.getRows(entries,2);
    ListMosaicoAdapter ad=new ListMosaicoAdapter(this, lmd);
    ListView lv=(ListView)findViewById(R.id.list);
    lv.setAdapter(ad);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Globals.setCurrentActivity(this);
  }

  public class ListMosaicoAdapter extends ArrayAdapter<LandmarkMosaicData>
  {
    private final Activity context;
    private List<LandmarkMosaicData> items=null;

    public ListMosaicoAdapter(final Activity context, List<LandmarkMosaicData> values)
    {
      super(context, R.layout.listarea, values);
      this.context=context;
      setItems(values);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
      LayoutInflater inflater=context.getLayoutInflater();
      // Each row is inflated fresh from list_mosaic; the view v passed in is not reused.
      View rowView=inflater.inflate(R.layout.list_mosaic, null, true);
      LandmarkMosaicData lmd=items.get(position);
      // The first slot is always read. The second is read only when the row holds more than one
      // landmark.
      LandmarkData ld0=lmd.getRow()[0];
      LandmarkData ld1=null;
      if ( lmd.getRow().length > 1 )
        ld1=lmd.getRow()[1];

      ImageView imgl=(ImageView)rowView.findViewById(R.id.imgLocal);
      TextView txttitle=(TextView)rowView.findViewById(R.id.txtTitle);
      ColorUtils.setTitleColor(txttitle,father,"turismo");
      TextView txtsd=(TextView)rowView.findViewById(R.id.txtShortDesc);
      ColorUtils.setLabelColor(txtsd,father,"turismo");
      TextView txtdist=(TextView)rowView.findViewById(R.id.txtDistances);

      ImageView imgl2=(ImageView)rowView.findViewById(R.id.imgLocal2);
      TextView txttitle2=(TextView)rowView.findViewById(R.id.txtTitle2);
      ColorUtils.setTitleColor(txttitle2,father,"turismo");
      TextView txtsd2=(TextView)rowView.findViewById(R.id.txtShortDesc2);
      ColorUtils.setLabelColor(txtsd2,father,"turismo");
      TextView txtdist2=(TextView)rowView.findViewById(R.id.txtDistances2);

      // With no short image, the image view is hidden rather than left as an empty space.
      ImageFile img0=ld0.getShortimageFile();
      if ( img0==null )
        imgl.setVisibility(View.GONE);
      else
      {
        imgl.setVisibility(View.VISIBLE);
        img0.load(ImageUtils.getImageViewSetter(imgl));
      }
      txttitle.setText(ld0.getTitle());
      txtsd.setText(ld0.getSinopse());
      // The distance text is always set blank.
      txtdist.setText("");
      // With no second landmark, the second square keeps its layout defaults and gets no click
      // listener.
      if ( ld1!=null )
      {
        ImageFile img1=ld1.getShortimageFile();
        if ( img1==null )
          imgl2.setVisibility(View.GONE);
        else
        {
          imgl2.setVisibility(View.VISIBLE);
          img1.load(ImageUtils.getImageViewSetter(imgl2));
        }
        txttitle2.setText(ld1.getTitle());
        txtsd2.setText(ld1.getSinopse());
        txtdist2.setText("");
      }
      // Final copies so the anonymous click listeners can capture them.
      final LandmarkData ld0f=ld0;
      final LandmarkData ld1f=ld1;
      final LinearLayout l1=(LinearLayout)rowView.findViewById(R.id.square1);
      final LinearLayout l2=(LinearLayout)rowView.findViewById(R.id.square2);
      l1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showdata(ld0f);
        }
      });
      if ( ld1f != null )
        l2.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            showdata(ld1f);
          }
        });

      // Give both squares the height of the taller one
      ViewGroup.LayoutParams lp1=l1.getLayoutParams();
      ViewGroup.LayoutParams lp2=l2.getLayoutParams();
      // The comparison uses the raw LayoutParams values. For example, heights of 200 and 150 set
      // the second square to 200. When the heights are equal, the first square is simply given the
      // same value again.
      if ( lp1.height > lp2.height )
      {
        lp2.height=lp1.height;
        l2.setLayoutParams(lp2);
      }
      else
      {
        lp1.height=lp2.height;
        l1.setLayoutParams(lp1);
      }

      return(rowView);
    }

    private void showdata(LandmarkData ld)
    {
      // Guards against a missing landmark, so an empty slot never starts the detail screen.
      if ( ld==null )
        return;
      Intent newActivity=new Intent(context, LandmarkDetailActivity.class);
      // putExtra here requires LandmarkData to be Serializable or Parcelable.
      newActivity.putExtra("landmark", ld);
      newActivity.putExtra("servicedata",father);
      context.startActivity(newActivity);
    }

    public void refresh()
    {
      notifyDataSetChanged();
    }

    public List<LandmarkMosaicData> getItems()
    {
      return items;
    }

    /**
     * getView reads rows from this list, while the row count comes from the list given to the
     * ArrayAdapter constructor.
     */
    public void setItems(List<LandmarkMosaicData> items)
    {
      this.items=items;
    }
  }

}
