package ir.velvirex.galritro_Pages;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzaj;
import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

/** Robolectric has no Play services map, so getMapAsync never answers: tests hand the screens this one instead. */
final class FakeMap {

    /** A map whose remote side (Play services' renderer) shows the box around its centre and keeps the markers added. */
    static GoogleMap showing(LatLngBounds box) {
        // One proxy implements all five interfaces, so whichever interface the library casts it
        // to, the call ends up in this single switch.
        Object remote = Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(), new Class[]{IGoogleMapDelegate.class,
                IProjectionDelegate.class, IUiSettingsDelegate.class, ICameraUpdateFactoryDelegate.class, zzk.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getProjection":
                case "getUiSettings":
                    // The projection and UI settings are the proxy itself, so their calls, such as
                    // getVisibleRegion, come back through this same switch.
                    return proxy;
                case "getVisibleRegion":
                    // Corners follow VisibleRegion's nearLeft, nearRight, farLeft, farRight order.
                    // For a box from (35,51) to (36,52), nearRight is (35,52) and farLeft is
                    // (36,51).
                    return new VisibleRegion(box.southwest, new LatLng(box.southwest.latitude, box.northeast.longitude),
                            new LatLng(box.northeast.latitude, box.southwest.longitude), box.northeast, box);
                case "getCameraPosition":
                    // Camera at the box's centre with zoom 11, tilt 0 and bearing 0.
                    return new CameraPosition(box.getCenter(), 11, 0, 0);
                case "newLatLngZoom":
                case "newLatLngBounds":
                case "zzg": // BitmapDescriptorFactory.fromBitmap
                    // The first argument is wrapped unchanged; nothing here reads it back.
                    return ObjectWrapper.wrap(args[0]);
                case "addMarker":
                    // Each marker is its own proxy, fixed to the position read from its options
                    // when it was added.
                    LatLng at = ((MarkerOptions) args[0]).getPosition();
                    return Proxy.newProxyInstance(zzaj.class.getClassLoader(), new Class[]{zzaj.class},
                            (marker, m, a) -> m.getName().equals("zzj") ? at : null);
                default:
                    return null;
            }
        });
        // The factories get the proxy before any screen asks them for camera updates or bitmap
        // descriptors.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) remote);
        BitmapDescriptorFactory.zza((zzk) remote);
        return new GoogleMap((IGoogleMapDelegate) remote);
    }

    /** Answers the getMapAsync calls the fragment holds until its map exists, as the fragment does then. */
    static void ready(SupportMapFragment fragment, GoogleMap map) throws Exception {
        // Every declared field of the fragment is read, and each value's List fields are taken to
        // hold pending OnMapReadyCallback objects.
        for (Field helper : SupportMapFragment.class.getDeclaredFields()) {
            helper.setAccessible(true);
            Object waiting = helper.get(fragment);
            for (Field list : waiting.getClass().getDeclaredFields())
                if (list.getType() == List.class) {
                    list.setAccessible(true);
                    // Each callback gets the map in list order; the list is not cleared, so a
                    // second call to ready would call them again.
                    for (Object callback : (List<?>) list.get(waiting))
                        ((OnMapReadyCallback) callback).onMapReady(map);
                }
        }
    }
}
