/*
 * Links an ImageFile to the UI object that shows it, so the display can be updated when image
 * bytes arrive. refreshViewHandler posts work to the main looper. Depending on the containerType
 * string, that work either notifies an adapter to redraw or decodes the bytes and applies them to
 * the held Button, LinearLayout, ImageView, RelativeLayout or map Marker. The container is held
 * through a WeakReference, so if it has been collected by the time the bytes arrive, nothing is
 * drawn. contains lets a caller match a handler to an image id.
 */
package pt.pritedor.unicorn.objects;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;

import pt.pritedor.unicorn.services.ImageFile;

public class ImageToViewHandler {

    private ImageFile imageFile;
    /**
     * A weak reference, so this handler does not keep the view or marker alive; get() can return
     * null at any later time.
     */
    private WeakReference<Object> containerReference;
    /**
     * Must be one of the strings tested in refreshViewHandler. Any other value makes a refresh do
     * nothing.
     */
    private String containerType;
    /**
     * Either adapter may be null. For "button" and "imageview", a non-null adapter makes the
     * refresh redraw the list instead of touching the view, and baseAdapter wins when both are
     * set.
     */
    private BaseAdapter baseAdapter;
    private RecyclerView.Adapter recyclerViewAdapter;

    public ImageToViewHandler(ImageFile imageFile, Object container, String containerType, BaseAdapter baseAdapter, RecyclerView.Adapter recyclerViewAdapter) {
        this.baseAdapter = baseAdapter;
        this.recyclerViewAdapter = recyclerViewAdapter;
        this.setImageFile(imageFile);
        this.setContainerReference(new WeakReference<>(container));
        this.setContainerType(containerType);
    }

    /**
     * Requires a non-null id and a set image file, because equals is called on id and
     * getImageFile() is dereferenced.
     */
    public boolean contains(String id){
        return id.equals(getImageFile().getId());
    }

    public ImageFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(ImageFile imageFile) {
        this.imageFile = imageFile;
    }

    public WeakReference<Object> getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WeakReference containerReference) {
        this.containerReference = containerReference;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }


    /**
     * Views may only be changed on the main thread, so the work is posted there. The method
     * returns at once and the update runs later. imageBytes may be null or empty: the direct-view
     * branches then skip the update, and the adapter branches never read the bytes.
     */
    public void refreshViewHandler(final byte[] imageBytes){

        Handler myHandler = new Handler(Looper.getMainLooper());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Calls baseAdapter without a null check, so the "squarebutton" type needs a
                // BaseAdapter to be supplied.
                if("squarebutton".equals(getContainerType())){

                    baseAdapter.notifyDataSetChanged();

                } else if("button".equals(getContainerType()) && (baseAdapter!=null || recyclerViewAdapter!= null)){
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }else{
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else if("button".equals(getContainerType()) && baseAdapter==null && recyclerViewAdapter== null){
                    if (getContainerReference() != null && getContainerReference().get() != null) {
                        // Null or empty bytes leave the button unchanged.
                        if (imageBytes != null && imageBytes.length != 0) {
                            Button btn = (Button) getContainerReference().get();
                            btn.setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                        }
                    }
                }  else if("linearlayout".equals(getContainerType())){
                    if (getContainerReference() != null && getContainerReference().get() != null) {
                        if (imageBytes != null && imageBytes.length != 0) {
                            LinearLayout layout = (LinearLayout) getContainerReference().get();
                            layout.setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                        }
                    }
                }else if("imageview".equals(getContainerType()) && baseAdapter==null && recyclerViewAdapter==null){
                    if (getContainerReference() != null && getContainerReference().get() != null) {
                        if (imageBytes != null && imageBytes.length > 0) {
                            ImageView imageview = (ImageView) getContainerReference().get();
                            imageview.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                            imageview.setVisibility(View.VISIBLE);
                        }
                    }
                }else if("imageview".equals(getContainerType()) && (baseAdapter!=null || recyclerViewAdapter!= null)){
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }else{
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }else if("relativelayout".equals(getContainerType())){
                    if (getContainerReference() != null && getContainerReference().get() != null) {
                        if (imageBytes != null && imageBytes.length != 0) {
                            RelativeLayout layout = (RelativeLayout) getContainerReference().get();
                            layout.setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                        }
                    }
                }else if("marker".equals(getContainerType())){
                    if (getContainerReference() != null && getContainerReference().get() != null) {
                        if (imageBytes != null && imageBytes.length != 0) {
                            Marker marker = (Marker) getContainerReference().get();
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length)));
                        }
                    }
                }
            }
        }); //this is the ui thread
    }
}
