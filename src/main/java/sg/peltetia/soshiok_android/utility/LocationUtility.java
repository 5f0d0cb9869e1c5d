/*
 * Requests the device location once through AQuery's LocationAjaxCallback and passes the latitude
 * and longitude to a listener set beforehand. getUserLocation starts the request. When it
 * finishes, the library calls locationCb, which stores the coordinates in the fields the getters
 * return and notifies the listener, or shows a toast when no location came back.
 */
package sg.peltetia.soshiok_android.utility;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;

public class LocationUtility {

    private Context context;
    /**
     * Request timeout in milliseconds: 40000 ms is 40 seconds.
     */
    private static final long TIME_OUT = 40000l;
    private LocationInterface locationInterface;
    private double lattitude;
    private double longtitude;

    public interface LocationInterface {
        public void locationCallback(double lat, double lng);
    }

    public LocationUtility(Context ctx) {
        this.context = ctx;
    }

    public void getUserLocation() {
        LocationAjaxCallback cb = new LocationAjaxCallback();
        // The handler method is named by a string, so renaming locationCb stops delivery; the
        // callback holds this object weakly, so the caller must keep a reference to it until the
        // result arrives.
        cb.weakHandler(this, "locationCb").timeout(TIME_OUT);
        cb.async(context);
    }

    /**
     * AQuery calls this with the Location, or with null when none was obtained.
     * setLocationInterface must be called before getUserLocation, because a found location is
     * passed straight to the listener.
     */
    public void locationCb(String url, Location loc, AjaxStatus status) {
        if (loc != null) {
            lattitude = loc.getLatitude();
            longtitude = loc.getLongitude();
            locationInterface.locationCallback(lattitude, longtitude);
        } else {
            ToastUtility.showToastWithImage(context, -1, "Cannot get user location", Toast.LENGTH_SHORT);
        }
    }

    public LocationInterface getLocationInterface() {
        return locationInterface;
    }

    public void setLocationInterface(LocationInterface locationInterface) {
        this.locationInterface = locationInterface;
    }

    public double getLattitude() {
        return lattitude;
    }

    public void setLattitude(double lattitude) {
        this.lattitude = lattitude;
    }

    public double getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(double longtitude) {
        this.longtitude = longtitude;
    }
}
