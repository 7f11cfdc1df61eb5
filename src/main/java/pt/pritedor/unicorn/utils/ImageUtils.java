/*
 * Loads images and applies them to Android views. Button images come from the loaded structure's
 * "button" config or from the app image file "button", and every "file" node under /data of an XML
 * document is preloaded. The factory methods return ImageSetter callbacks that the image loaders
 * call with a Drawable. Each setter builds a Handler on the main looper and posts its work there,
 * so the view is changed on the UI thread whatever thread calls setImage, and any exception in
 * that work is replaced by a bundled error drawable. getResizeDrawable scales a bitmap drawable to
 * dp sizes for the sized ImageView setter.
 */
package pt.pritedor.unicorn.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.SquareButton;
import pt.pritedor.unicorn.pools.setter.ImageSetter;
import pt.pritedor.unicorn.services.ImageFile;

public class ImageUtils {

    public static void setDefaultButtonImage(final Activity activity, final Button btn) {
        setDefaultButtonImage(activity, btn, null, null, true);
    }
    /**
     * Prefers the "button" config of the loaded structure; only when there is no structure or no
     * such config does it fall back to the app image file named "button". The file and resource
     * checks are separate ifs, so a config reporting both starts the file load and also sets the
     * resource as the background straight away.
     */
    public static void setDefaultButtonImage(final Activity activity, final Button btn, BaseAdapter adapter, RecyclerView.Adapter recyclerAdapter, boolean isBackground) {
        Config config = null;
        if(Globals.getStructure()!=null)  config = Globals.getStructure().getConfig("button");

        if(config==null) {

            if(Globals.getAppImageFile("button")!=null){
                new ImageFile(Globals.getAppImageFile("button")).load(getButtonImageSetter(btn, isBackground));
            }

        } else {

            if(config.isFile()){
                config.getFile().load(getButtonImageSetter(btn, isBackground));
            }

            if(config.isResource()) {
                Drawable drawable = Utils.getDrawable(activity, config.getValue());

                if (drawable != null) {
                    btn.setBackground(drawable);
                }
            }
        }


    }
    /**
     * Walks the whole tree under the /data node and starts a load for each file element found; a
     * null document does nothing.
     */
    public static void getAllImagesFromXML(Document document) {
        Node root = null;
        if(document!=null) {
            root = ProcessXml.getNode(document, "/data");
            getFiles(root);
        }
    }

    /**
     * Depth-first recursion: a node named "file" becomes an ImageFile and is loaded with no setter
     * attached, and its children are not visited; any other node recurses into each child in
     * document order.
     */
    private static void getFiles(Node node)
    {
        if(node.getNodeName().equals("file")) {
            ImageFile file = new ImageFile(node);
            file.load(9, null);
        } else {
            NodeList nodes = node.getChildNodes();
            for(int i=0; i<nodes.getLength(); i++) {
                getFiles(nodes.item(i));
            }
        }
    }

    /**
     * Puts the loaded drawable on top of the square button without setting its bounds, so it
     * relies on bounds the drawable already has; on any exception it shows the error icon at 40 dp
     * square instead.
     */
    public static ImageSetter getButtonImageSetter(final SquareButton btn) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            btn.setCompoundDrawables(null,
                                    image,
                                    null,
                                    null);
                        } catch(Exception e){
                            int pixelSize = Utils.dpsToPixel(Globals.getCurrentActivity(), 40);
                            Drawable drawable = UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror);
                            drawable.setBounds(0, 0, pixelSize, pixelSize);
                            if(btn!=null) btn.setCompoundDrawables(null, drawable, null, null);
                        }

                    }};
                mainHandler.post(myRunnable);
            }
        };
    }

    /**
     * With isBackground the drawable replaces the button background; otherwise it is bounded to 40
     * dp square and placed above the text, because setCompoundDrawables draws nothing without
     * bounds. The fallback chooses the error background or the 40 dp error icon by the same flag.
     */
    public static ImageSetter getButtonImageSetter(final Button btn, final boolean isBackground) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        try{
                            if(isBackground) {
                                if(btn!=null) btn.setBackground(image);
                            } else {
                                // The dp conversion uses whatever activity Globals reports as
                                // current at the moment the runnable runs.
                                int pixelSize = Utils.dpsToPixel(Globals.getCurrentActivity(), 40);
                                image.setBounds(0,0,pixelSize, pixelSize);
                                if(btn!=null) btn.setCompoundDrawables(null,
                                        image,
                                        null,
                                        null);
                            }
                        } catch(Exception e){
                            if(btn!=null) {
                                if(isBackground) {
                                    btn.setBackground(UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.buttonerror));
                                }else {
                                    int pixelSize = Utils.dpsToPixel(Globals.getCurrentActivity(), 40);
                                    Drawable drawable = UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror);
                                    drawable.setBounds(0, 0, pixelSize, pixelSize);
                                    btn.setCompoundDrawables(null, drawable, null, null);
                                }
                            }
                        }

                    }};
                mainHandler.post(myRunnable);
            }
        };
    }

    /**
     * Places the image left of the button text at 30 dp square, while the fallback puts the 40 dp
     * error icon on top instead.
     */
    public static ImageSetter getButtonImageSetter(final Button btn) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try{

                            int pixelSize = Utils.dpsToPixel(Globals.getCurrentActivity(), 30);
                            image.setBounds(0,0,pixelSize, pixelSize);
                            btn.setCompoundDrawables(image,
                                    null,
                                    null,
                                    null);
                        } catch(Exception e){
                                int pixelSize = Utils.dpsToPixel(Globals.getCurrentActivity(), 40);
                                Drawable drawable = UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror);
                                drawable.setBounds(0, 0, pixelSize, pixelSize);
                                if(btn!=null) btn.setCompoundDrawables(null, drawable, null, null);
                        }

                    }};
                mainHandler.post(myRunnable);
            }
        };
    }
    /**
     * Shorthand that also makes the view visible once the image arrives.
     */
    public static ImageSetter getImageViewSetter(final ImageView viewer){
        return (getImageViewSetter(viewer, true));
    }

    /**
     * A width or height of 0 lets the resize keep the aspect ratio; both 0 keeps the original
     * size.
     */
    public static ImageSetter getImageViewSetter(final ImageView viewer, int width, int height){
        return (getImageViewSetter(viewer, true, width, height));
    }

    /**
     * Sets the drawable unscaled; with setVisible, a view hidden until loading finishes is shown
     * only when an image arrives. A failure sets the error icon as the view's background and
     * leaves the image slot as it was.
     */
    public static ImageSetter getImageViewSetter(final ImageView viewer, final boolean setVisible) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            viewer.setImageDrawable(image);
                            if(setVisible) viewer.setVisibility(View.VISIBLE);
                        } catch(Exception e){
                            viewer.setBackground(UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror));
                        }
                    }};
                mainHandler.post(myRunnable);
            }
        };
    }

    /**
     * Same as the unsized setter but resizes first through getResizeDrawable, so a drawable that
     * is not a BitmapDrawable throws there and ends in the error background.
     */
    public static ImageSetter getImageViewSetter(final ImageView viewer, final boolean setVisible, final int dpsWidth, final int dpsHeight) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            viewer.setImageDrawable(getResizeDrawable(image, dpsWidth, dpsHeight));

                            if(setVisible) viewer.setVisibility(View.VISIBLE);
                        } catch(Exception e){
                            viewer.setBackground(UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror));
                        }
                    }};
                mainHandler.post(myRunnable);
            }
        };
    }

    /**
     * Returns the input untouched when both sizes are 0. Otherwise it reads the bitmap out of the
     * drawable, so only BitmapDrawable input works. It scales that bitmap without filtering to the
     * dp sizes converted to pixels and wraps the result in a new BitmapDrawable using the app's
     * resources.
     */
    public static Drawable getResizeDrawable(Drawable drawable, int dpsWidth, int dpsHeight) {
        if(dpsHeight != 0 || dpsWidth != 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

            // a zero dimension is derived from the other one, keeping the aspect ratio
            if(dpsHeight==0){
                // Example: dpsWidth 100 on a 400x200 bitmap gives dpsHeight 100*200/400 = 50;
                // integer division truncates, so 100 on a 300x200 bitmap gives 66.
                dpsHeight = dpsWidth * bitmap.getHeight() / bitmap.getWidth();
            } else if(dpsWidth==0) {
                dpsWidth = dpsHeight * bitmap.getWidth() / bitmap.getHeight();
            }

            Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, Utils.dpsToPixel(UnicornApplication.getAppContext(), dpsWidth), Utils.dpsToPixel(UnicornApplication.getAppContext(), dpsHeight), false);

            return  new BitmapDrawable(UnicornApplication.getAppContext().getResources(), bitmapResized);
        }

        return drawable;
    }

    /**
     * Sets the drawable as the group's background, falling back to the bundled background error
     * drawable.
     */
    public static ImageSetter getViewGroupBackgroudSetter(final ViewGroup viewer) {
        return new ImageSetter() {

            @Override
            public void setImage(final Drawable image) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            viewer.setBackground(image);
                        } catch(Exception e){
                            viewer.setBackground(UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.backerror));
                        }
                    }};
                mainHandler.post(myRunnable);
            }
        };
    }
}
