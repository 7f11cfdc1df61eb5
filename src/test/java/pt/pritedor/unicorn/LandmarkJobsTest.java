/*
 * Drives the landmarks map, its class filter, the mosaic, the landmark detail and the image
 * viewers, reached through the Intents the home menu builds for a configured user. The Maps
 * service is replaced by dynamic proxies built in fake. Each added marker's options go into added
 * and into the marker's own state map, and moveCamera records its argument in camera. Tests can
 * then read back marker titles, visibility, icons and camera bounds. openMap waits for the
 * fragment, its classes and the pin file, installs the proxies and calls onMapReady by hand.
 */
package pt.pritedor.unicorn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.pritedor.unicorn.activities.LandmarkDetailActivity;
import pt.pritedor.unicorn.activities.LandmarksMapActivity;
import pt.pritedor.unicorn.activities.MainActivity;
import pt.pritedor.unicorn.activities.MosaicoActivity;
import pt.pritedor.unicorn.activities.ZoomActivity;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.fragments.LandmarksMapFragment;
import pt.pritedor.unicorn.pools.HbExecutionThread;
import pt.pritedor.unicorn.service.ImageLoader;
import pt.pritedor.unicorn.services.LandmarkData;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.touch.ExtendedViewPager;
import pt.pritedor.unicorn.touch.SingleTouchImageViewActivity;
import pt.pritedor.unicorn.touch.SwitchImageExampleActivity;
import pt.pritedor.unicorn.touch.TouchImageView;
import pt.pritedor.unicorn.touch.ViewPagerExampleActivity;
import pt.pritedor.unicorn.utils.Utils;

/** J29-J32: landmarks map, mosaic, landmark detail, image viewers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: numbered marker icons, EXIF-turned photos
public class LandmarkJobsTest extends AppTestBase {
    /**
     * State of the fake GoogleMap; moveCamera stores its unwrapped argument under "moveCamera".
     * Each test instance gets a fresh map.
     */
    private final Map<String, Object> camera = new HashMap<>();
    /**
     * One state map per addMarker call, in call order; icon(i) reads entry i.
     */
    private final List<Map<String, Object>> added = new ArrayList<>();

    @Test
    public void landmarksMapFromTheMenu() throws Exception {
        // true: onMapReady runs while the pin file is missing.
        LandmarksMapFragment map = openMap(menuItem("Turismo"), true);
        List<Marker> markers = markers(map);
        // false includes hidden markers, so all five points are listed.
        assertEquals("[Igreja Matriz, Capela de São Sebastião, Museu Municipal, Parque da Cidade, Miradouro do Alto]",
                titles(markers, false));
        // The camera bounds enclose all five points.
        assertEquals(bounds(38.719, -9.17, 38.745, -9.135), camera.get("moveCamera"));
        // Igrejas numbers the class pin (1, 2), each on its own copy; Museus shows it plain; Natureza has no icon
        assertFalse(icon(0).sameAs(icon(1)));
        // The plain Museus pin (marker 2) also differs from the first numbered pin.
        assertFalse(icon(0).sameAs(icon(2)));
        int onlyOne = 0; // pixels of the "1" beside the round pin that pin 2 hasn't
        // Over a 100x100 area, counts pixels that are set in icon 0 but transparent in icons 1 and
        // 2, which is the mark only pin 1 carries.
        for (int x = 0; x < 100; x++)
            for (int y = 0; y < 100; y++)
                if (icon(2).getPixel(x, y) == 0 && icon(0).getPixel(x, y) != 0 && icon(1).getPixel(x, y) == 0) onlyOne++;
        assertTrue(onlyOne > 0);
        // Marker 3, Parque da Cidade, was added without an icon.
        assertNull(icon(3));

        // Marker 2 is Museu Municipal.
        map.onMarkerClick(markers.get(2));
        View panel = map.getFragDet().getView();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Museu Municipal", text(panel, R.id.txtTitle));
        assertEquals("Aberto de terça a domingo", text(panel, R.id.txtsinopse));
        LandmarkData museu = (LandmarkData) markers.get(2).getTag(); // a narration the player can't open: a message
        // Waits for the narration file to exist, so the failure below can be registered for its
        // exact source.
        await(museu.getLocucao()::onDevice);
        // The shadow player throws this IOException when that source is set, and
        // MediaPlayer.create then returns null.
        ShadowMediaPlayer.addException(DataSource.toDataSource(panel.getContext(), Uri.fromFile(museu.getLocucao().getFile())), new IOException("?"));
        panel.findViewById(R.id.btnLocucao).performClick();
        assertEquals("Não foi possível reproduzir a locução", toast());
        // No player was created, so the icon still offers to play.
        assertEquals(R.drawable.ic_sound_on, drawableId(panel.findViewById(R.id.btnLocucao)));
        // A click on the map away from any marker hides the panel.
        map.onMapClick(new LatLng(38.73, -9.15));
        assertEquals(View.GONE, panel.getVisibility());

        // The info window opens the detail screen, with the landmark serialized under "landmark".
        map.onInfoWindowClick(markers.get(0));
        Intent detail = shadowOf(map.getActivity()).getNextStartedActivity();
        assertEquals(LandmarkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Igreja Matriz", ((LandmarkData) detail.getSerializableExtra("landmark")).getTitle());

        // the screen knows its section: picking another one in the drawer replaces it
        ListView drawer = map.getActivity().findViewById(R.id.sidemenu_list);
        // Picking the first drawer entry makes the map activity finish.
        drawer.performItemClick(null, 0, 0);
        assertTrue(map.getActivity().isFinishing());
    }

    @Test
    public void classFilterShowsTheTickedSubclasses() throws Exception {
        LandmarksMapFragment map = openMap(menuItem("Turismo"));
        Activity a = map.getActivity();
        List<Marker> markers = markers(map);

        // it opens with what the map shows; untick everything and Ok: nothing to show, the map stays as it was
        AlertDialog d = filter(a);
        // The dialog opens with the classes the map shows already ticked.
        assertTrue(((android.widget.Checkable) find(d.getWindow().getDecorView(), "Parques")).isChecked());
        click(d.getWindow().getDecorView(), "Selecionar todos");
        click(d.getWindow().getDecorView(), "Selecionar todos");
        ok(d);
        // With nothing ticked, Ok leaves all five markers visible.
        assertEquals(5, titles(markers, true).split(",").length);
        a.findViewById(R.id.imgViewPanel).performClick();
        // The mosaic button passes the visible points on through
        // UnicornApplication.getLandmarkData.
        assertEquals(5, UnicornApplication.getLandmarkData().size());

        // a class heading ticks its sub-classes
        d = filter(a);
        click(d.getWindow().getDecorView(), "Selecionar todos");
        click(d.getWindow().getDecorView(), "Selecionar todos");
        // Ticking the heading ticks its sub-classes, here the two churches and the museum.
        click(d.getWindow().getDecorView(), "Património");
        ok(d);
        assertEquals("[Igreja Matriz, Capela de São Sebastião, Museu Municipal]", titles(markers, true));
        // The camera bounds shrink to the three points.
        assertEquals(bounds(38.719, -9.142, 38.725, -9.135), camera.get("moveCamera"));

        // all, then one sub-class off (its heading stays ticked); the mosaic gets what the map shows
        d = filter(a);
        click(d.getWindow().getDecorView(), "Selecionar todos");
        // Unticks Igrejas alone, so its two churches disappear.
        click(d.getWindow().getDecorView(), "Igrejas");
        ok(d);
        assertEquals("[Museu Municipal, Parque da Cidade, Miradouro do Alto]", titles(markers, true));
        a.findViewById(R.id.imgViewPanel).performClick();
        // The mosaic gets the three visible points.
        assertEquals(3, UnicornApplication.getLandmarkData().size());
    }

    @Test
    public void noPointsAndNoServer() throws Exception {
        ServiceData turismo = menuItem("Turismo");
        // A hand-made label whose locales give no points, so the screen finishes with the
        // no-points toast.
        Activity a = start(label("<label><id>9</id><title>Rotas</title><type>turismo</type><locales>99</locales></label>"));
        await(a::isFinishing);
        assertEquals("Não foram definidos pontos de interesse", toast());

        // Nothing answers on this port, so loading fails and the screen closes.
        UnicornApplication.setServer("http://127.0.0.1:9/unicorn/service");
        a = start(turismo);
        await(a::isFinishing);
        assertEquals("Não foi possível comununicar com o servidor", toast());
    }

    @Test
    public void mosaicOfThePoints() throws Exception {
        LandmarksMapFragment map = openMap(menuItem("Turismo"));
        // The mosaic button starts MosaicoActivity with the current points.
        map.getActivity().findViewById(R.id.imgViewPanel).performClick();
        Intent i = shadowOf(map.getActivity()).getNextStartedActivity();
        Activity mosaic = Robolectric.buildActivity(MosaicoActivity.class, i).setup().get();
        assertEquals("Turismo", text(mosaic, R.id.txtTitle));
        ListView grid = mosaic.findViewById(R.id.list);
        // Two points per row: five points make rows {0,1}, {2,3} and {4}, so row 1 holds Museu
        // Municipal and Parque da Cidade.
        assertEquals(3, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Museu Municipal", text(row, R.id.txtTitle));
        assertEquals("Parque da Cidade", text(row, R.id.txtTitle2));
        assertEquals(View.GONE, row.findViewById(R.id.imgLocal).getVisibility());

        // square2 is the row's second cell, so it opens Parque da Cidade.
        row.findViewById(R.id.square2).performClick();
        Intent detail = shadowOf(mosaic).getNextStartedActivity();
        assertEquals(LandmarkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Parque da Cidade", ((LandmarkData) detail.getSerializableExtra("landmark")).getTitle());
    }

    @Test
    public void landmarkDetailPlaysItsNarration() throws Exception {
        LandmarksMapFragment map = openMap(menuItem("Turismo"));
        // Marker 0 is Igreja Matriz.
        map.onInfoWindowClick(markers(map).get(0));
        Activity a = Robolectric.buildActivity(LandmarkDetailActivity.class,
                shadowOf(map.getActivity()).getNextStartedActivity()).setup().get();
        assertEquals("Igreja Matriz", text(a, R.id.txtTitle)); // the point as the map's info window hands it over
        assertEquals("Igreja manuelina no centro histórico", text(a, R.id.txtsinopse));
        assertTrue(shadowOf((android.webkit.WebView) a.findViewById(R.id.webview)).getLastLoadData().data
                .contains("Classificada como monumento nacional."));

        LandmarkData igreja = (LandmarkData) a.getIntent().getSerializableExtra("landmark");
        // Both the narration and the image must be on the device before playing.
        await(() -> igreja.getLocucao().onDevice() && igreja.getImageFile().onDevice());
        // Every source reports 3000 ms, so the shadow player can be created and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View play = a.findViewById(R.id.btnLocucao);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtLocucao).getVisibility()); // the button's word beside it
        // The first click starts playback and shows the stop icon; the second stops and releases
        // the player.
        play.performClick();
        assertEquals(R.drawable.ic_sound_off, drawableId(play));
        play.performClick();
        assertEquals(R.drawable.ic_sound_on, drawableId(play));

        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // a damaged file: no player for it
        // create returns null, so the user gets a toast and the icon is unchanged.
        play.performClick();
        assertEquals("Não foi possível reproduzir a locução", toast());
        assertEquals(R.drawable.ic_sound_on, drawableId(play));

        // With the file gone, the narration counts as not loaded.
        igreja.getLocucao().getFile().delete();
        play.performClick();
        assertEquals("Locução ainda não carregada, por favor, volte a tentar", toast());
        assertEquals(R.drawable.ic_sound_on, drawableId(play));

        igreja.getImageFile().getFile().delete(); // gone from the cache: the detail opened again loads it again
        Activity again = Robolectric.buildActivity(LandmarkDetailActivity.class, a.getIntent()).setup().get();
        await(() -> ((android.widget.ImageView) again.findViewById(R.id.imgicon)).getDrawable() != null);
        await(() -> igreja.getLocucao().onDevice());
        igreja.getLocucao().getFile().delete(); // asked twice while it loads, beside another file: no thread of the pool is stranded
        igreja.getLocucao().load();
        igreja.getLocucao().load();
        igreja.getImageFile().getFile().delete();
        igreja.getImageFile().load();
        // ImageLoader's pool threads, read by reflection, so the wait can check that none stays
        // busy.
        Object[] threads = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ImageLoader.class, "pool"), "threads");
        // Passes only when both files are back on the device and no pool thread is working.
        await(() -> igreja.getLocucao().onDevice() && igreja.getImageFile().onDevice()
                && java.util.Arrays.stream(threads).noneMatch(t -> t != null && ((HbExecutionThread) t).isWorking()));
    }

    @Test
    public void imageViewersZoomAndPan() throws Exception {
        // ZoomActivity: the photo handed over, turned upright as its EXIF says
        File photo = new File(UnicornApplication.getAppContext().getCacheDir(), "foto.jpg");
        // A 40x20 landscape JPEG; the EXIF 90-degree rotation turns it into 20x40 in the viewer.
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // The bitmap and its path are stored in UnicornApplication, where ZoomActivity picks them
        // up without any Intent.
        UnicornApplication.save(BitmapFactory.decodeFile(photo.getPath()), photo.getPath());
        Activity zoom = Robolectric.buildActivity(ZoomActivity.class).setup().get();
        TouchImageView viewer = zoom.findViewById(R.id.fotoviewer);
        assertEquals(20, viewer.getDrawable().getIntrinsicWidth());
        assertEquals(40, viewer.getDrawable().getIntrinsicHeight());
        pinch(viewer);
        // pinch doubles the span between the fingers, so the zoom is 2.
        assertEquals(2f, viewer.getCurrentZoom(), 0.01);
        float before = viewer.getScrollPosition().y;
        // A 100-pixel downward drag brings the upper part into view, lowering y.
        drag(viewer, 100);
        assertTrue(viewer.getScrollPosition().y < before);
        zoom.onBackPressed();
        // Leaving the screen clears the stored bitmap.
        assertNull(UnicornApplication.getBitmap());

        // the touch demo reports zoom and position as they change
        Activity single = Robolectric.buildActivity(SingleTouchImageViewActivity.class).setup().get();
        pinch(single.findViewById(R.id.img));
        assertEquals("getCurrentZoom(): 2.0 isZoomed(): true",
                text(single, R.id.current_zoom));

        // a tap shows the next image
        Activity switcher = Robolectric.buildActivity(SwitchImageExampleActivity.class).setup().get();
        TouchImageView img = switcher.findViewById(R.id.img);
        // Shows the first image; a click switches to the next.
        assertEquals(R.drawable.atento, drawableId(img));
        img.performClick();
        assertEquals(R.drawable.atentologo, drawableId(img));

        // in the pager a zoomed page pans before the page turns
        Activity pager = Robolectric.buildActivity(ViewPagerExampleActivity.class).setup().get();
        ExtendedViewPager vp = pager.findViewById(R.id.view_pager);
        TouchImageView page = (TouchImageView) vp.getChildAt(0);
        // Unzoomed, the page can't pan, so the pager would turn; after pinch it can, and
        // ExtendedViewPager lets it pan first.
        assertFalse(page.canScrollHorizontally(1));
        pinch(page);
        assertTrue(page.canScrollHorizontally(1));
    }

    // --- the app as a user reaches it ---

    private ServiceData menuItem(String title) {
        // Configures the user, then looks the label up by title among the top-level menu labels.
        configuredUser("municipe@exemplo.pt");
        for (ServiceData sd : pt.pritedor.unicorn.connect.DataList.get(null))
            if (title.equals(sd.getTitle()))
                return sd;
        throw new AssertionError(title);
    }

    private static ServiceData label(String xml) {
        // Builds a label from XML shaped like the server's.
        return new ServiceData(ProcessXml.getDocumentFromXmlString(xml).getDocumentElement());
    }

    /** The Intent that the home menu (Utils.getNext) builds for the label, started. */
    private static Activity start(ServiceData label) {
        // A set-up MainActivity serves as the Context for getNext.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(LandmarksMapActivity.class, Utils.getNext(home, 0, label)).setup().get();
    }

    /** The map screen with its points loaded and the map handed in (Maps never calls onMapReady here). */
    private LandmarksMapFragment openMap(ServiceData label) throws Exception {
        return openMap(label, false);
    }

    private LandmarksMapFragment openMap(ServiceData label, boolean iconLate) throws Exception {
        Activity a = start(label);
        await(() -> a.getFragmentManager().findFragmentById(R.id.map) != null); // added once the drawer is built
        LandmarksMapFragment map = (LandmarksMapFragment) a.getFragmentManager().findFragmentById(R.id.map);
        await(() -> !field(map, "landmarkClasses").isEmpty() && Utils.fileExists("pin", "png")); // classes, icon
        // Proxies are handed to CameraUpdateFactory and BitmapDescriptorFactory so the fragment's
        // calls to them reach fake.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) fake(ICameraUpdateFactoryDelegate.class, new HashMap<>()));
        BitmapDescriptorFactory.zza((zze) fake(zze.class, new HashMap<>()));
        // The map proxy writes into camera; each marker gets its own map in addMarker.
        GoogleMap ready = new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, camera));
        if (iconLate) { // the map is ready before the class icon: the screen isn't held, the pins come with it
            // Renaming the pin to ".part" makes Utils.fileExists report it missing.
            File pin = Utils.getFile("pin", "png"), part = new File(pin.getPath() + ".part");
            assertTrue(pin.renameTo(part));
            long t = System.currentTimeMillis();
            map.onMapReady(ready);
            // onMapReady must return within a second without adding markers.
            assertTrue(System.currentTimeMillis() - t < 1000 && markers(map).isEmpty());
            part.renameTo(pin);
            // With the pin back, idling the main looper for 2 s runs the posted work that adds the
            // markers.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        } else
            map.onMapReady(ready);
        assertEquals(View.VISIBLE, a.findViewById(R.id.map).getVisibility());
        return map;
    }

    /** Stands in for the Maps service: markers keep their options, visibility and tag; the camera its bounds. */
    private Object fake(Class<?> type, Map<String, Object> state) {
        // Every interface method lands in this handler, which picks its behaviour from the method
        // name and return type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            String n = m.getName();
            Class<?> r = m.getReturnType();
            // addMarker records the options and returns a marker proxy backed by the same map s.
            if (n.equals("addMarker")) {
                MarkerOptions o = (MarkerOptions) a[0];
                Map<String, Object> s = new HashMap<>();
                s.put("Position", o.getPosition());
                s.put("Title", o.getTitle());
                s.put("Visible", o.isVisible());
                // The icon is stored as the object its descriptor wraps, which icon() casts to
                // Bitmap.
                s.put("Icon", o.getIcon() == null ? null : ObjectWrapper.unwrap(o.getIcon().zzb()));
                added.add(s);
                return fake(zzt.class, s);
            }
            if (n.equals("zzj")) // Marker.hashCode, Marker.equals
                return a == null ? (Object) System.identityHashCode(p) : (Object) (a[0] == p);
            if (n.equals("zzk")) // Marker.getTag
                return ObjectWrapper.wrap(state.get("zze"));
            if (n.equals("zze") || n.equals("moveCamera")) // Marker.setTag, GoogleMap.moveCamera
                state.put(n, ObjectWrapper.unwrap((IObjectWrapper) a[0]));
            else if (r == IObjectWrapper.class) // camera updates and bitmap descriptors wrap their input
                return ObjectWrapper.wrap(a[0]);
            else if (n.startsWith("set") && a != null && a.length == 1)
                state.put(n.substring(3), a[0]);
            // Getters look up state by their name without "get" or "is": setVisible stores
            // "Visible" and isVisible reads it, and addMarker's "Title" answers getTitle.
            Object v = state.get(n.replaceFirst("^(get|is)", ""));
            // With nothing stored, primitives get false, 0 or 0f and everything else gets null;
            // void methods return null as well.
            return v != null && r != void.class ? v : r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        });
    }

    private static List<Marker> markers(LandmarksMapFragment map) {
        // The fragment's own markers list, read live, so later visibility changes show up in it.
        return field(map, "markers");
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> field(LandmarksMapFragment map, String name) {
        try {
            // getDeclaredField finds only fields declared by LandmarksMapFragment itself.
            Field f = LandmarksMapFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return (List<T>) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String titles(List<Marker> markers, boolean visibleOnly) {
        List<String> t = new ArrayList<>();
        for (Marker m : markers)
            if (!visibleOnly || m.isVisible())
                t.add(m.getTitle());
        // List.toString gives the "[a, b]" form the assertions compare.
        return t.toString();
    }

    private Bitmap icon(int marker) {
        return (Bitmap) added.get(marker).get("Icon");
    }

    private static LatLngBounds bounds(double s, double w, double n, double e) {
        return new LatLngBounds(new LatLng(s, w), new LatLng(n, e));
    }

    private static AlertDialog filter(Activity a) {
        a.findViewById(R.id.filter_landmarks_classes).performClick();
        // Idles 100 ms so the dialog is built and shown before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the positive button's work before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first view whose text contains the string; with no match, get(0) throws.
        return found.get(0);
    }

    private static void click(View root, String text) {
        find(root, text).performClick();
        // Lays the dialog out again at its current size.
        int w = View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY);
        root.measure(w, View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom()); // the list shows the new ticks
    }

    private static String text(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static int drawableId(View image) {
        // Robolectric records which resource each drawable was created from.
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Two fingers moving apart: the scale begins at the 3rd event and doubles at the 4th. */
    private static void pinch(View v) {
        // Puts pointer index 1 into the action for the second finger going down and up.
        int shift = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | shift, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | shift, MotionEvent.ACTION_UP };
        // Half the gap between the fingers per event, so spans go 200, 200, 300, 600; from the 300
        // at the first move to 600 at the next, the scale doubles.
        float[] halves = { 100, 100, 150, 300, 300, 300 };
        long t = SystemClock.uptimeMillis();
        for (int e = 0; e < actions.length; e++) {
            // The first down and the final up carry one pointer; the others carry two.
            int count = e == 0 || e == 5 ? 1 : 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                // Fingers sit symmetrically about the view's centre and move only horizontally.
                coords[i].x = v.getWidth() / 2f + (i == 0 ? -halves[e] : halves[e]);
                coords[i].y = v.getHeight() / 2f;
            }
            // Events are 10 ms apart and share one down time.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * e, actions[e], count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of dy/4 each, then the up at the full distance.
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
