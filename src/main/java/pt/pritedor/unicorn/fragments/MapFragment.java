/*
 * Shows the customer's requests as markers on a Google map and opens a detail screen when a
 * marker's info window is tapped. onCreateView starts a background task that asks DataComm for the
 * request list, with this fragment as the ICommFeedback. CommCall parses the XML reply into lstreq
 * and posts getMap to the main thread. getMap checks that at least one request has coordinates,
 * and getMapAsync then leads to onMapReady. onMapReady fills markers and markerRequests as
 * parallel lists, which onInfoWindowClick later joins by index.
 */
package pt.pritedor.unicorn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.R;
import pt.pritedor.unicorn.activities.DetailActivity;
import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.data.Request;
import pt.pritedor.unicorn.layouts.UnicornToast;
import pt.pritedor.unicorn.services.ProcessSinopse;
import pt.pritedor.unicorn.services.ServiceData;
import pt.pritedor.unicorn.utils.ColorUtils;
import pt.pritedor.unicorn.utils.LoadingPanelUtil;
import pt.pritedor.unicorn.utils.PreferencesUtil;
import pt.pritedor.unicorn.utils.Utils;

public class MapFragment extends Fragment implements
        OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, ICommFeedback {

    MapView mapView;
    GoogleMap map;

    private List<Request> requests;
    /**
     * Filled by CommCall on the callback thread, then read on the main thread by getMap and
     * onMapReady; it stays null until a reply has been parsed.
     */
    private List<ProcessSinopse> lstreq;

    /**
     * Markers in creation order; onInfoWindowClick finds a marker's index here and reads the same
     * index of markerRequests, so both lists must always be appended together.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    // Requests in the same order as markers
    private ArrayList<ProcessSinopse> markerRequests = new ArrayList<ProcessSinopse>();
    private ArrayList<String> requestIDs = new ArrayList<String>();
    private ServiceData serviceData;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        mapView = (MapView) v.findViewById(R.id.mapview);
        // The MapView needs onCreate with the saved state before any other map call; onResume,
        // onDestroy and onLowMemory below keep forwarding the lifecycle.
        mapView.onCreate(savedInstanceState);

        serviceData = (ServiceData)getActivity().getIntent().getExtras().getSerializable("servicedata");

        // Only the request is sent from this background task; the answer arrives later through
        // CommCall, not as this task's result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getListRequests();
                return null;
            }
        }.execute();
        return v;
    }

    private void getMap(){

        //Verifica pedidos com geo
        int reqstogeo = 0;
        for(ProcessSinopse sinopse : lstreq){
            // A request counts as geo-located only if latitude and longitude are both non-null,
            // not blank and not the text "null" in any case; the literal comparison comes first
            // because calling equalsIgnoreCase on the constant cannot fail on null.
            if (!"null".equalsIgnoreCase(sinopse.getLatitude()) && sinopse.getLatitude() != null && sinopse.getLatitude().trim().length() != 0)
                if (!"null".equalsIgnoreCase(sinopse.getLongitude()) && sinopse.getLongitude() != null && sinopse.getLongitude().trim().length() != 0)
                    reqstogeo++;
        }

        // onMapReady needs at least one marker to build camera bounds, so with no geo-located
        // requests the user gets a message and the hosting activity is closed instead.
        if (reqstogeo == 0){
            UnicornToast.create(UnicornApplication.getAppContext(), "Não tem pedidos geo-localizados", Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        mapView.getMapAsync(this);
    }

    private void getListRequests (){
        DataComm.listRequests(this, PreferencesUtil.getCustomer(getActivity()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        for (ProcessSinopse sinopse : lstreq) {
            // Uses the same filter as getMap, so at least one marker is added; each value that
            // passes must be a decimal number for parseDouble.
            if (!"null".equalsIgnoreCase(sinopse.getLatitude()) && sinopse.getLatitude() != null && sinopse.getLatitude().trim().length() != 0)
                if (!"null".equalsIgnoreCase(sinopse.getLongitude()) && sinopse.getLongitude() != null && sinopse.getLongitude().trim().length() != 0) {
                    LatLng pos = new LatLng(Double.parseDouble(sinopse.getLatitude()), Double.parseDouble(sinopse.getLongitude()));
                    markers.add(map.addMarker(new MarkerOptions().position(pos).title(sinopse.getTitle()).icon(getMarkerIcon(sinopse.getColor()))));
                    markerRequests.add(sinopse);
                }

        }

        // The camera waits for map layout because a bounds update needs the view's size; the
        // bounds cover every marker with zero padding, then zoomTo keeps that center and sets the
        // zoom to 13, so the final zoom is 13 however far apart the markers are.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override public void onMapLoaded() {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Marker m : markers)
                    builder.include(m.getPosition());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                map.moveCamera(cu);
                map.animateCamera(CameraUpdateFactory.zoomTo(13));
            }
        });

        LoadingPanelUtil.hidePanel(getActivity());

        View mapPanel = getActivity().findViewById(R.id.map);
        if (mapPanel.getVisibility() != View.VISIBLE)
            mapPanel.setVisibility(View.VISIBLE);

        map.setOnInfoWindowClickListener(this);
    }

    /**
     * Default markers take only a hue from 0 to 360, so saturation and brightness of the
     * configured color are dropped; pure blue gives hue 240. Color.WHITE is passed as the fallback
     * and has hue 0, which is the red default marker.
     */
    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(ColorUtils.getColor(color, Color.WHITE), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Maps the tapped marker back to its request through the shared index and passes that
        // request's rid to DetailActivity as the "request" extra.
        int idx = markers.indexOf(marker);
        Intent detail = new Intent(getActivity().getApplicationContext(), DetailActivity.class);
        ProcessSinopse request = markerRequests.get(idx);
        detail.putExtra("request", request.getRid());
        startActivity(detail);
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
    public void CommCall(String what, boolean success, final Object data) {
        // Only the "listrequests" reply is handled; a failed call or a reply that yields no
        // document closes the activity with an error message.
        if (what.equals("listrequests")) {
            Document doc = success ? ProcessXml.getDocumentFromXmlString((String) data) : null;
            if (doc != null) {
                Node dados = ProcessXml.getNode(doc, "/data/requests");
                NodeList list = ProcessXml.getNodeList(dados, "request");

                // Each reply replaces the whole list, with one ProcessSinopse per request element
                // under /data/requests, in document order.
                lstreq = new ArrayList<ProcessSinopse>();
                for (int n = 0; n < list.getLength(); n++) {
                    Node node = list.item(n);
                    ProcessSinopse r = new ProcessSinopse(node);
                    lstreq.add(r);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {//So podes atualizar a UI na tua main thread
                    @Override
                    public void run() {
                        // The fragment may be detached by the time the post runs; then getActivity
                        // is null and the map is skipped.
                        if (getActivity() != null)
                            getMap();
                    }
                });
            }
            else
                Utils.finishAndClose(getActivity(), "Não foi possível comununicar com o servidor", true);
        }
    }
}
