/*
 * Static helpers shared by the app's screens: unit conversion, image orientation and storage,
 * drawable lookup, page theming, navigation and setup checks. Several methods read themed images
 * and colours from the Config entries of Globals.getStructure(), and fall back to app-level image
 * files when no structure or entry exists. Stored images all live under the single directory
 * returned by getImageStoragePath, which saveImage creates on demand, so the save, exists, load
 * and decode helpers agree on the same path. getNext turns a ServiceData type into the Intent of
 * the screen that shows it. appConfigured and startMainActivity use stored preferences and Globals
 * flags to decide whether the user may enter the main screen.
 */
package pt.pritedor.unicorn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.activities.AreasActivity;
import pt.pritedor.unicorn.activities.ConfigActivity;
import pt.pritedor.unicorn.activities.ContestActivity;
import pt.pritedor.unicorn.activities.DocumentActivity;
import pt.pritedor.unicorn.activities.EventsActivity;
import pt.pritedor.unicorn.activities.InactivoActivity;
import pt.pritedor.unicorn.activities.LandmarksMapActivity;
import pt.pritedor.unicorn.activities.ListsActivity;
import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.NewsActivity;
import pt.pritedor.unicorn.activities.ParticipoByCategoryActivity;
import pt.pritedor.unicorn.activities.ProcessesActivity;
import pt.pritedor.unicorn.activities.StatusActivity;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.XmlUtils;
import pt.pritedor.unicorn.globals.Config;
import pt.pritedor.unicorn.globals.Globals;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.services.ServiceData;

/**
 * Holds no instance state: every method is static and works only on its arguments, Globals and the
 * application context.
 */
public class Utils {

	private static int MAX_IMAGE_DIMENSION = 512;
	
	/**
	 * Returns a uniform value in the closed range [min, max]; for min 3 and max 5, nextInt(3)
	 * yields 0 to 2, and adding 3 gives 3 to 5. Requires max >= min: otherwise, or if max - min +
	 * 1 overflows, the bound is not positive and nextInt throws IllegalArgumentException.
	 */
	public static int randInt(int min, int max) {

        Random rand = new Random();

        // nextInt is exclusive of the top value, so add 1 to make it inclusive
        
        return rand.nextInt((max - min)+1) + min;
    
	}
	
	public static int getDrawable(String name, Context context) {
	    // getIdentifier looks the name up among this package's drawables and returns 0 when no
	    // such resource exists, so callers must treat 0 as not found.
	    return context.getResources().getIdentifier(name,"drawable",context.getPackageName());
	}
	
	/**
	 * Converts dp to pixels by multiplying by the display density, and adds 0.5 so a later int
	 * cast rounds to nearest. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so the cast
	 * gives 5.
	 */
	public static float dpsToPixel(Context c, float dp) {

        if (c == null || c.getResources() == null) {
            // With no context or resources the density is taken as 1, so 10 dp becomes 10.5 and
            // casts to 10.
            return dp * 1 + 0.5f;
        }
        
        final float scale = (c != null)?c.getResources().getDisplayMetrics().density:1;

        return dp * scale + 0.5f;

   	}
   	
 	public static int dpsToPixel(Context c, int dp) {

 		// The int overload truncates the float result; the 0.5 added above turns that truncation
 		// into rounding.
 		return (int) dpsToPixel(c, (float) dp);
		
  	}
  	
  	/**
  	 * Returns the window's size in dp, pixels divided by density; 'H' selects the height and any
  	 * other character the width. A 1080 x 1920 pixel display at density 3 gives 360 x 640 dp.
  	 */
  	private static float screenSize(Activity act, char orientacao) {
  	
 		// The pixel size comes from the window manager's default display, while the density comes
 		// from the activity's resources.
 		Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = act.getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;
        
        return (orientacao == 'H' ? dpHeight : dpWidth);
	
	}
	
  	public static float screenHeight(Activity act) {
  	
 		return screenSize(act, 'H');
	
	}
  	  
  	public static float screenWidth(Activity act) {
  	
 		return screenSize(act, 'W');
	
	}
	  	  
    /**
     * Reads the EXIF orientation tag of the file at photoPath and lets rotateBitmap apply it. If
     * EXIF cannot be read, the bitmap is returned untouched. A missing tag yields 0, which
     * rotateBitmap also leaves untouched. When a turn is applied, the input bitmap is recycled,
     * and on out-of-memory the result is null.
     */
    public static Bitmap getCorrectlyOrientedImage(Bitmap bitmap, String photoPath) throws IOException {
    
    	ExifInterface exif = null;  
    	try {
    		exif = new ExifInterface(photoPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (exif == null) return bitmap;
		  
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

        return rotateBitmap(bitmap, orientation);
  	
    }
    
    /**
     * Overwrites photoPath with the bitmap as a JPEG at quality 100 and then writes the given EXIF
     * attributes. Returns false if the stream cannot be opened, compression fails or the EXIF
     * write fails. The exif argument must be non-null.
     */
    public static boolean saveBitmap(Bitmap bitmap, String photoPath, ExifInterface exif) {
    
    	FileOutputStream out = null;
        try {
        	out = new FileOutputStream(photoPath);

            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
               // The finally block closes the stream on both success and failure. An error while
               // closing is only logged and does not change the result.
               try {
            	   if (out != null) {
                       out.close();
            	   }
               } catch (IOException e) {
                   e.printStackTrace();
               }
        }
        
        // EXIF data is only written back once the bitmap was saved
        try {
			exif.saveAttributes();
        } catch (IOException e) {
			e.printStackTrace();
			return false;
        }
        
        return true;
    
    }
  	  
    /**
     * Builds a Matrix from an EXIF orientation constant. ORIENTATION_NORMAL and any unlisted value
     * return the same bitmap object without copying. Otherwise a transformed copy is made and the
     * source is recycled, so callers must use only the returned bitmap. If the copy runs out of
     * memory, null is returned and the source stays usable, because recycle is never reached.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
     	
        Matrix matrix = new Matrix();
        
        Bitmap newBitmap = null;
        
        switch (orientation) {
	        case ExifInterface.ORIENTATION_NORMAL:
        		return bitmap;
	        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
	            // A horizontal mirror is a scale of -1 on x.
	            matrix.setScale(-1,1);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            matrix.setRotate(180);
	            break;
	        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
	            // A 180 turn followed by a horizontal mirror leaves only the vertical flip.
	            matrix.setRotate(180);
	            matrix.postScale(-1,1);
	            break;
	        case ExifInterface.ORIENTATION_TRANSPOSE:
	            // Transpose is a 90 turn followed by a horizontal mirror.
	            matrix.setRotate(90);
	            matrix.postScale(-1,1);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            matrix.setRotate(90);
	            break;
	        case ExifInterface.ORIENTATION_TRANSVERSE:
	            // Transverse is a -90 turn followed by a horizontal mirror.
	            matrix.setRotate(-90);
	            matrix.postScale(-1,1);
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            // A -90 turn is the same as turning 270 degrees clockwise.
	            matrix.setRotate(-90);
	            break;
	        default:
	        	return bitmap;
        }
		try {
	        // createBitmap works out the output size from the matrix, so a 90 turn of a 400 x 300
	        // bitmap yields 300 x 400. Filtering is turned on for the resample.
	        Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        bitmap.recycle();
	        newBitmap = bmRotated;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            newBitmap = null;
        }
        return newBitmap; 
        
    }
	
	//Font to be used to the company name
	public static Typeface getTypeface(Context context){
		 return Typeface.createFromAsset(context.getAssets(), "fonts/AlexBrush-Regular.ttf");
	}
	
	//Font to buttons
	public static Typeface getTypefaceBtn(Context context){
		 return Typeface.createFromAsset(context.getAssets(), "fonts/Damion.ttf");
	}

	/**
	 * Reads a stream to its end into a byte array. The stream is not closed, so the caller still
	 * owns it.
	 */
	public static byte[] getBytes(InputStream inputStream) throws IOException {
		byte[] bytes = null;
	 
		if (!(inputStream instanceof ByteArrayInputStream)) {
			// read the inputStream into an output ByteArrayOutputStream
			ByteArrayOutputStream output = new ByteArrayOutputStream();  
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks; a 2500-byte stream takes reads of 1024, 1024 and 452
			// bytes before read returns -1.
			while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, len);
			}
	 
			// make it into a usable byte[]
			bytes = output.toByteArray();
			
		} else {
			// a ByteArrayInputStream knows its size, so it is read in a single call
			ByteArrayInputStream input = (ByteArrayInputStream)inputStream;
			// For a ByteArrayInputStream, available() is the count of unread bytes, so only the
			// data after the current position is copied.
			bytes = new byte[input.available()];
			input.read(bytes, 0, bytes.length );
		}
	 
		return bytes;
	 
	}
	
	public static byte[] getImage(String serialized) {
		// Null or blank input yields null without calling XmlUtils.deserialize.
		return (serialized != null && serialized.trim().length() > 0 ? XmlUtils.deserialize(serialized) : null);
	}
	
	/**
	 * The given bytes win over the default resource. With no bytes and a defaultImageId of 0, the
	 * result is null. Bounds are set in pixels only when width is non-zero; height is not checked,
	 * so height 0 gives zero-height bounds. Width and height 48 at density 2 give 96 x 96 pixel
	 * bounds.
	 */
	public static Drawable getDrawable(Activity activity, byte[] imageBytes, int defaultImageId, int width, int height) {
		Drawable drawable = null;
		if (imageBytes != null) {
			drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
		} else
		if (defaultImageId != 0) {
			drawable = activity.getResources().getDrawable(defaultImageId);
		}
		if (drawable != null && width != 0) {
			drawable.setBounds(0, 0, Utils.dpsToPixel(activity, width), Utils.dpsToPixel(activity, height));
		}
		return drawable;
	}
	
	public static void setPageImages(Activity activity) {
		setPageImages(activity, false);
	}
	
	/**
	 * Themes up to four optional views of the current layout: the header image, the footer image,
	 * the main layout background and the drawer button. Each view found looks up its own Config
	 * key. With no structure or no entry, the header, footer and background fall back to a Globals
	 * app image file of the same name; the drawer has no fallback. isFile and isResource are
	 * checked separately, so one entry could apply both.
	 */
	public static void setPageImages(final Activity activity, boolean hide) {
	
        ImageView headerImage = (ImageView) activity.findViewById(R.id.imageheader);

        if (headerImage != null) {

        	// When no structure is loaded yet, the lookup yields null and the app-level image file
        	// is used instead.
        	Config headerConfig = (Globals.getStructure() != null ? Globals.getStructure().getConfig("header") : null);
        	if (headerConfig == null) {
        		if (Globals.getAppImageFile("header") != null) {
        			new ImageFile(Globals.getAppImageFile("header")).load(ImageUtils.getImageViewSetter(headerImage));
        		}
        	} else {
        		if (headerConfig.isFile()) {
        			headerConfig.getFile().load(ImageUtils.getImageViewSetter(headerImage));
        		}
        		if (headerConfig.isResource()) {
        			// Resource values must look like "drawable.name". Any other value resolves to
        			// null, and the existing background is kept.
        			Drawable background = getDrawable(activity, headerConfig.getValue());
            		if (background != null)
            			headerImage.setBackground(background);
        		}
        	}

	        final String webAddress = Globals.getAppString("webaddress");
	
	        // The click handler is attached only for a non-blank address; otherwise the header
	        // keeps whatever click behaviour it already had.
	        if (webAddress != null && webAddress.trim().length() > 0) {
		    	headerImage.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View view) {
			            // Open webAddress in the browser
			    	    try {
			                Intent i = new Intent();
			                i.setAction(Intent.ACTION_VIEW);
			                i.addCategory(Intent.CATEGORY_BROWSABLE);
			                i.setData(Uri.parse(webAddress));
			                activity.startActivity(i);
			            } catch (Exception e) {
			        		Log.w("UNICORN", "Endereço http errado: " + webAddress);
			            }					  
			        }
			    });
		    }
        }

        ImageView footerImage = (ImageView) activity.findViewById(R.id.imagefooter);

        if (footerImage != null) {
        	Config footerConfig = (Globals.getStructure() != null ? Globals.getStructure().getConfig("logo") : null);
        	if (footerConfig == null) {
        		if (Globals.getAppImageFile("logo") != null) {
        			new ImageFile(Globals.getAppImageFile("logo")).load(ImageUtils.getImageViewSetter(footerImage));
        		}
        	} else {
        		if (footerConfig.isFile()) {
        			footerConfig.getFile().load(ImageUtils.getImageViewSetter(footerImage));
        		}
        		if (footerConfig.isResource()) {
        			Drawable background = getDrawable(activity, footerConfig.getValue());
            		if (background != null)
    	        		footerImage.setBackground(background);
        		}
        	}
        }
        
        RelativeLayout mainLayout = (RelativeLayout) activity.findViewById(R.id.layout);
        
        if (mainLayout != null) {
        	Config backgroundConfig = (Globals.getStructure() != null ? Globals.getStructure().getConfig("background") : null);
        	if (backgroundConfig == null) {
        		if (Globals.getAppImageFile("background") != null) {
        			// The layout's background uses the ViewGroup setter from ImageUtils, while the
        			// image views use the ImageView setter.
        			new ImageFile(Globals.getAppImageFile("background")).load(ImageUtils.getViewGroupBackgroudSetter(mainLayout));
        		}
        	} else {
        		if (backgroundConfig.isFile()) {
        			backgroundConfig.getFile().load(ImageUtils.getViewGroupBackgroudSetter(mainLayout));
        		}
        		if (backgroundConfig.isResource()) {
        			Drawable background = getDrawable(activity, backgroundConfig.getValue());
            		if (background != null)
    	        		mainLayout.setBackground(background);
        		}
        	}
        }
        
        ImageView drawerImage = (ImageView) activity.findViewById(R.id.open_drawer);

        if (drawerImage != null) {
		    
		    // INVISIBLE keeps the button's layout space, and no image is loaded for it.
		    if (hide) {
		    	drawerImage.setVisibility(View.INVISIBLE);
	        } else {
		    	drawerImage.setVisibility(View.VISIBLE);
		    	Config drawerConfig = (Globals.getStructure() != null ? Globals.getStructure().getConfig("hamburguer") : null);
		    	if (drawerConfig != null) {
		    		
		    		if (drawerConfig.isFile()) {
	        			drawerConfig.getFile().load(ImageUtils.getImageViewSetter(drawerImage, false));
	        		}
	        		if (drawerConfig.isResource()) {
	        			Drawable background = getDrawable(activity, drawerConfig.getValue());
	            		if (background != null)
	    	    			drawerImage.setImageDrawable(background);
	        		}
		    	}
		    }
		}
        
	}
	
	/**
	 * Applies the Config entry named imageName to the viewer as its image rather than its
	 * background. Nothing happens when there is no structure or no entry; unlike setPageImages,
	 * there is no file fallback.
	 */
	public static void setImageViewerImage(Activity act, ImageView viewer, String imageName) {
	    
        if (viewer != null) {

	       	Config backConfig = (Globals.getStructure() != null ? Globals.getStructure().getConfig(imageName) : null);
	       	if (backConfig != null) {
        	
	       		if (backConfig.isFile()) {
	       			backConfig.getFile().load(ImageUtils.getImageViewSetter(viewer, false));
	       		}
	       		if (backConfig.isResource()) {
	       			Drawable background = getDrawable(act, backConfig.getValue());
	       			if (background != null)
	       				viewer.setImageDrawable(background);
	       		}
	       	}
      	}
        
	}
	
	/**
	 * Resolves "drawable.<name>" strings to packaged drawables. Everything up to the first dot is
	 * dropped, so "drawable.ic_menu" looks up ic_menu and "drawable.a.b" looks up a.b. Returns
	 * null for null input, any other prefix, or an unknown name.
	 */
	public static Drawable getDrawable(Context c, String drawableStr) {
	
		if (drawableStr == null) return null;

		if (!drawableStr.startsWith("drawable.")) return null;
			
		drawableStr = drawableStr.substring(drawableStr.indexOf(".") + 1);
		
	    int drawableId = c.getResources().getIdentifier(drawableStr, "drawable",c.getPackageName());
	    if (drawableId == 0) return null;
	    
	    return c.getResources().getDrawable(drawableId);
		
	}	
	
	/**
	 * Maps sdata's type to the intent of the screen that shows it, using independent checks. An
	 * unknown or null type gives null, so the caller must check before starting the activity.
	 * sdata itself must be non-null. Every intent built carries sdata under "servicedata".
	 */
	public static Intent getNext(Activity activity, int level, ServiceData sdata) {
		
		String msg = null;
		
		Intent intent = null;
		
		if (level > 0 && "labels".equals(sdata.getType())) {
			// Labels below level 0 get only a message and no intent; the level 0 case is handled
			// next.
			msg = "Ainda não é possível criar sublista fora do nível base. Contacte o suporte por favor.";
		}

		if (level == 0 && "labels".equals(sdata.getType())) {
			intent = new Intent(activity, AreasActivity.class);
		}
		
		if ("guichet".equals(sdata.getType())) {
			intent = new Intent(activity, ProcessesActivity.class);
		}

		if ("comunica".equals(sdata.getType())) {
			intent = new Intent(activity, NewsActivity.class);
		}
		
		if ("videos".equals(sdata.getType())) {
			intent = new Intent(activity, NewsActivity.class);
			// Several types share NewsActivity and are told apart by the "tipo" extra; videos use
			// "V".
			intent.putExtra("tipo", "V");
		}
		
		if ("formacao".equals(sdata.getType()) || "selecoes".equals(sdata.getType()) || "kpt".equals(sdata.getType())) {
			intent = new Intent(activity, NewsActivity.class);
			// The nested choice gives kpt "K", selecoes "S" and formacao "F".
			intent.putExtra("tipo", "kpt".equals(sdata.getType()) ? "K" : ("selecoes".equals(sdata.getType()) ? "S" : "F"));
		}
	
		if ("pedidos".equals(sdata.getType())) {
			intent = new Intent(activity, ProcessesActivity.class);
		}
	
		if ("listaicon".equals(sdata.getType()) || "listasimples".equals(sdata.getType())) {
			intent = new Intent(activity, ListsActivity.class);
		}

		if ("settings".equals(sdata.getType())) {
			intent = new Intent(activity, ConfigActivity.class);
		}
	
		if ("jogos".equals(sdata.getType())) {
			intent = new Intent(activity, ContestActivity.class);
		}
	
		if ("agenda".equals(sdata.getType())) {
			intent = new Intent(activity, EventsActivity.class);
		}
	
		if ("turismo".equals(sdata.getType())) {
			intent = new Intent(activity, LandmarksMapActivity.class);
		}

		if ("destaques".equals(sdata.getType())) {
			intent = new Intent(activity, NewsActivity.class);
			intent.putExtra("tipo", "D");
		}

		if ("documentos".equals(sdata.getType())) {
			intent = new Intent(activity, DocumentActivity.class);
			intent.putExtra("descid", "DOCUMENTS");
		}
		
		if ("participo".equals(sdata.getType())) {
			// Until Globals reports the surveys updated, the user only gets a toast and the result
			// stays null. This toast uses the application context, not the activity.
			if (!Globals.isSurveysUpdated()) {
				UnicornToast.create(UnicornApplication.getAppContext(), "Aguarde, Listas a serem carregadas. Volte a tentar", Toast.LENGTH_SHORT).show();
			} else {
				intent = new Intent(activity, ParticipoByCategoryActivity.class);
			}
		}
		
		if ("status".equals(sdata.getType())) {
			intent = new Intent(activity, StatusActivity.class);
		}
	
		if (intent != null) {
			intent.putExtra("servicedata", sdata);
		}
		
		if (msg != null) {
			// The toast is shown only on the labels path above, where no intent is built.
			UnicornToast.create(activity, msg, Toast.LENGTH_SHORT).show();
		}	
		
		return intent;
	}
	
	/**
	 * Returns true only when all of these hold: a non-empty acceptance id is stored,
	 * "usercanceled" is not "s", the stored email and the customer are non-blank, and Globals
	 * reports the customer updated. Each failed check returns false at once.
	 */
	public static boolean appConfigured() {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnicornApplication.getAppContext());
        
        String email    = settings.getString("key_email", "");
        String customer = PreferencesUtil.getCustomer(UnicornApplication.getAppContext());
        String acceptanceId = settings.getString("key_assentimento", "");
        
		// Todo o termo de responsabilidade tem de estar aceite
		if (acceptanceId == null || acceptanceId.length() == 0) {
			return false;
		}

		if ("s".equals(Globals.getAppString("usercanceled"))) {
			return false;
		}
        
        if ((email.trim().length() > 0) && (customer.trim().length() > 0)) {
        	if (Globals.isCustomerUpdated()) {
	        	return true;
        	}
        }
        
        return false;
		
	}
  
  	/**
  	 * Picks an icon by file extension, ignoring case, so "PDF" and "pdf" both give the PDF icon. A
  	 * null file yields 0, meaning no resource, and any unlisted extension yields the general
  	 * document icon.
  	 */
  	public static int getFileIcon(ImageFile file) {
  	
  		if (file == null) {
  			return 0;
  		}
  	
  		if ("doc".equalsIgnoreCase(file.getExtension()) || "docx".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_word_doc;
  		}
  		
  		if ("pdf".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_pdf_doc;
  		}
  		
  		if ("jpg".equalsIgnoreCase(file.getExtension()) || "jpeg".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_jpg;
  		}
  		
  		if ("ppt".equalsIgnoreCase(file.getExtension()) || "pptx".equalsIgnoreCase(file.getExtension()) || "pps".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_powerpoint_doc;
  		}

  		if ("xls".equalsIgnoreCase(file.getExtension()) || "xlsx".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_excel_doc;
  		}
  		
  		if ("mpeg".equalsIgnoreCase(file.getExtension()) || "mkv".equalsIgnoreCase(file.getExtension()) || "mpg".equalsIgnoreCase(file.getExtension()) || "wmv".equalsIgnoreCase(file.getExtension()) || "mp4".equalsIgnoreCase(file.getExtension()) || "avi".equalsIgnoreCase(file.getExtension())) {
  			return R.drawable.ic_video;
  		}
  		
  		return R.drawable.ic_documento_geral;
	
	}
	
	/**
	 * Location counts as enabled if either the GPS or the network provider is on. An exception
	 * from either query counts as that provider being off.
	 */
	public static boolean isLocationEnabled(Context context) {
		
	    LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    boolean gps_enabled=false, network_enabled=false;
	    
	    try {gps_enabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch(Exception ex) {}
	    try {network_enabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch(Exception ex) {}
	    
	    return gps_enabled || network_enabled;
	
	}

    public static boolean fileExists(String name, String ext) {
    
        // Stored files are named <storage dir>/<name>.<ext>; name "logo" with ext "png" checks
        // images/logo.png under the cache directory.
        String path = getImageStoragePath() + "/" + name + "." + ext;
        
        return new File(path).exists();
    }
    
    public static File getFile(String name, String ext) {
    
        String path = getImageStoragePath() + "/" + name + "." + ext;
        
        // Returns the File whether or not it exists; callers check existence separately.
        return new File(path);
    }
    
    /**
     * Writes the bytes to <storage dir>/<fileName>.<ext>, replacing any existing file. mkdir
     * creates only the final images folder, which is enough because the cache directory itself
     * already exists. Errors are logged and not rethrown, so callers cannot tell that a save
     * failed.
     */
    public static void saveImage(String fileName, String ext, byte[] imageBytes) {
    
    	File myDirectory = new File(getImageStoragePath());
 
        if(!myDirectory.exists() || !myDirectory.isDirectory()) {
            myDirectory.mkdir();
        }                                      
                                            
        try {
 
            File outFile = new File(myDirectory.getPath(), fileName + "." + ext);
 
            try (FileOutputStream fOut = new FileOutputStream(outFile)) {
 
                fOut.write(imageBytes);
 
                fOut.flush();
            }
 
        } catch (Exception e) {
 
            e.printStackTrace();
 
            Log.e("Downloader", e.getMessage());
        } 
    }
    
    /**
     * The error icon is used only when createFromPath throws; a null result from createFromPath is
     * returned as it is.
     */
    public static Drawable getDrawableImageFromStorage(String fileName, String ext) {
 
    	Drawable d = null;
    	
		try {
			d = Drawable.createFromPath(getImageStoragePath() + "/" + fileName + "." + ext);
		} catch (Exception e) {
			d = UnicornApplication.getAppContext().getResources().getDrawable(R.drawable.iconerror);
		}
        
		return d;
		
    }
    
    /**
     * With validateOrientation false, this is a plain load with no error icon. With it true, the
     * file is decoded and turned by its EXIF orientation; if that step throws, the unturned bitmap
     * is kept.
     */
    public static Drawable getDrawableImageFromStorage(String fileName, String ext, boolean validateOrientation) {
 
		if (validateOrientation == false) {
			return Drawable.createFromPath(getImageStoragePath() + "/" + fileName + "." + ext);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		
		Bitmap bitmap = BitmapFactory.decodeFile(getImageStoragePath() + "/" + fileName + "." + ext, options);

		try {
			bitmap = getCorrectlyOrientedImage(bitmap, getImageStoragePath() + "/" + fileName + "." + ext);
		} catch (Exception e) {
	        e.printStackTrace();
		}
     
        return new BitmapDrawable(UnicornApplication.getAppContext().getResources(), bitmap);
        
    }
    
    public static Drawable getDrawableImageFromStorage2(String fileName, String ext) {
 
    	BitmapFactory.decodeFile(getImageStoragePath() + "/" + fileName + "." + ext);

		// Loads the stored file as a drawable, with no orientation handling and no error icon.
		return Drawable.createFromPath(getImageStoragePath() + "/" + fileName + "." + ext);
        
    }
    
    public static Bitmap getBitmapImageFromStorage(String fileName, String ext) {
    	
    	BitmapFactory.Options opts = new BitmapFactory.Options();
        // ARGB_8888 uses 4 bytes per pixel, so a 512 x 512 image takes 1 MiB of memory.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(getImageStoragePath() + "/" + fileName + "." + ext, opts);
        
    }
    
    
    public static String getImageStoragePath() {
        // Lives in the app's cache directory, which the system may clear, so stored images must be
        // treated as re-downloadable.
        return UnicornApplication.getAppContext().getCacheDir().getAbsolutePath() + "/images";
    }
    
    public static void createApplicationDirs(Context context) {
        try {
            // Creates the same images directory that getImageStoragePath names, but from the given
            // context. mkdir returns false when the directory exists, and that result is ignored.
            File dir = new File(context.getCacheDir(), "images");
            dir.mkdir();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   
    
    /**
     * Returns null for null, blank or unparseable input and trims before parsing. " 3.5 " gives
     * 3.5, "abc" gives null, and "1e3" gives 1000.0.
     */
    public static Double getDouble(String val) {
    	
		Double number = null;
		
		if (val == null || val.trim().length() == 0) {
			return null;
		}

		try {
			number = Double.parseDouble(val.trim());
		} catch (Exception e) {
			number = null;
		} 
		
		return number;
			
    }
    
	public static void finishAndClose(final Activity activity, final String msg, final boolean finish) {
	
		if (activity == null) return;
	
		// Posting to the UI thread lets background threads call this; the toast uses the base
		// context, and the finish happens after it is shown.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnicornToast.create(activity.getBaseContext(), msg, Toast.LENGTH_LONG).show();
				if (finish) {
					activity.finish();
				}
			}
		});
    }
    
    public static boolean activeOk(Context ctx) {
       	// A missing "useractive" value defaults to "s", so the user counts as active unless the
       	// value is "n" in any case.
       	if ("n".equalsIgnoreCase(Globals.getAppString("useractive", "s"))) {
       		return false;
       	}
       	return true;
    }
    
    public static boolean validatedOk(Context ctx) {
       	// Unlike activeOk, only "s" in any case passes; a missing value defaults to "s", and any
       	// other value, such as "x", fails.
       	if ("s".equalsIgnoreCase(Globals.getAppString("uservalid", "s"))) {
       		return true;
       	}
       	return false;
    }

    public static void startMainActivity(Context ctx, String title, String msg) {
    	
    	Intent intent;
		
    	// Only an active and validated user reaches MainActivity, after Globals.resetConfig();
    	// anyone else gets InactivoActivity, with the title, message and both flags as extras.
    	if (Utils.activeOk(ctx) && Utils.validatedOk(ctx)) {
    		Globals.resetConfig();
    		intent = new Intent(ctx, MainActivity.class);
    	} else {
    		intent = new Intent(ctx, InactivoActivity.class);
			intent.putExtra("param1", title);
			intent.putExtra("param2", msg);
			intent.putExtra("activo", Utils.activeOk(ctx));
			intent.putExtra("validado", Utils.validatedOk(ctx));
			intent.putExtra("param2", msg);
    	}
    	
        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-activity context, such as the
        // application.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                       
        ctx.startActivity(intent);
		
	}
	
	/**
	 * Joins the text of node's descendants depth-first, in document order; node must be non-null.
	 * The test groups as (CharacterData and not Comment) or EntityReference, so text and CDATA are
	 * kept and comments dropped; <a>x<b>y</b><!--c-->z</a> gives "xyz".
	 */
	public static String getText(Node node) {
	
	   	StringBuffer result = new StringBuffer();
   	
	   	if (node.hasChildNodes()) {
	        
	      	NodeList list = node.getChildNodes();
	        
	        for (int i=0; i < list.getLength(); i++) {
	        
		        Node subnode = list.item(i);
		 
		        if (subnode instanceof CharacterData 
		        	&& !(subnode instanceof Comment) 
		        	|| subnode instanceof EntityReference) {
		            result.append(subnode.getNodeValue());
		        }
		        else if (subnode.getNodeType() == Node.ELEMENT_NODE) {
	            	// Recurse into the subtree for text
	              	// (and ignore comments)
	              	result.append(getText(subnode));
	          	}
	       	}
	   	}
	   	return result.toString();
	}
	
	public static void setDividersColor(View v, String configId) {
	
		// Reads the colour from the "<configId>.divider" entry, or uses the literal default when
		// there is no structure or no such entry.
		Config config = (Globals.getStructure() != null ? Globals.getStructure().getConfig(configId + ".divider") : null);
	    int dividerColor = ColorUtils.getColor(config != null ? config.getColorValue() : "#40FFFFFF");

	    // Applies that colour to five fixed divider ids; layouts without some of them are still
	    // fine.
	    setDividerColor(v, R.id.divider0, dividerColor);
	    setDividerColor(v, R.id.divider1, dividerColor);
	    setDividerColor(v, R.id.divider_left, dividerColor);
	    setDividerColor(v, R.id.divider_middle, dividerColor);
	    setDividerColor(v, R.id.divider_right, dividerColor);
	    
	}
	
	private static void setDividerColor(View v, int dividerId, int color) {
	
	    // findViewById searches v and its descendants; an absent id leaves nothing to colour.
	    View divider = v.findViewById(dividerId);
	    
	    if (divider != null) {
	        divider.setBackgroundColor(color);
	    }
	}
}
