/*
 * Tracks the device position from the network and GPS providers, keeping a single best fix that is
 * chosen by isBetterLocation. Each new best fix is published to class_parameters.location, may
 * trigger the service's camera check, and refreshes its notification. Network fixes arrive through
 * an anonymous listener; GPS fixes and satellite events arrive on this object. Provider, status
 * and satellite changes rewrite the static NETWORK and GPS codes through sendStatusBroadcast,
 * which broadcasts only GPS changes. The context must be the service itself, and onDestroy
 * unregisters everything that startLocationUpdates registered.
 */
package me.fennodor.sverchok.listeners;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;

import me.fennodor.sverchok.R;
import me.fennodor.sverchok.classes.class_brodcast_constant;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.service;

public class listener_location implements LocationListener, GpsStatus.Listener {
    private final class_functions functions = new class_functions();
    private final Context context;
    private final service service;
    /**
     * Shared by both listeners; null until the first fix is accepted.
     */
    private Location bestLocation = null;
    private LocationManager locationManager;
    /**
     * One intent is reused for every status broadcast, and its extras are overwritten each time.
     */
    private Intent answerIntent;
    /**
     * Kept so onDestroy can unregister the anonymous network listener.
     */
    private LocationListener networkListener;

    public listener_location(Context _context) {
        context = _context;
        // The cast sits outside the try, so a context that is not the service throws from the
        // constructor.
        service = (service) context;

        try {
            answerIntent = new Intent(context.getPackageName() + "_answer");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            startLocationUpdates();
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    Location getBestLocation() {
        return bestLocation;
    }

    @SuppressWarnings("ResourceType")
    private void startLocationUpdates() {
        try {
            // Starting codes are NETWORK 1 and GPS 0 when enabled, and -1 when disabled. These
            // match the codes that onProviderEnabled and onProviderDisabled later write.
            class_parameters.NETWORK = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 1 : -1);
            class_parameters.GPS = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : -1);

            // getAllProviders also lists disabled providers, so registration happens even while a
            // provider is switched off.
            List<String> providers = locationManager.getAllProviders();

            // Clears any earlier GPS registration of this object before it is registered again
            // below.
            locationManager.removeUpdates(this);

            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, class_parameters.min_time_bw_updates_network, class_parameters.min_distance_bw_updates, networkListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        try {
                            // Network fixes are ignored while the GPS code is 2, the code meaning
                            // satellites are used in a fix.
                            if (class_parameters.GPS != 2 && location != null) {
                                if (isBetterLocation(location, getBestLocation())) {
                                    bestLocation = location;
                                    class_parameters.location = getBestLocation();

                                    // A fix must be no worse than twice actual_accuracy to trigger
                                    // the camera check. With actual_accuracy 25, accuracy 50
                                    // passes and 51 is only logged.
                                    if (getBestLocation().getAccuracy() <= (class_parameters.actual_accuracy * 2)) {
                                        service.get_points().check_gai_camera();
                                    } else {
                                        functions.appendLog("LocationChanged no - " + getBestLocation().getAccuracy() + "<=" + (class_parameters.actual_accuracy * 2));
                                    }

                                    service.get_notif().show_default();

                                    functions.appendLog("LocationChanged - Lat Long: "
                                            + getBestLocation().getLatitude() + " "
                                            + getBestLocation().getLongitude()
                                            + " Accuracy: " + getBestLocation().getAccuracy()
                                            + " Provider: " + getBestLocation().getProvider()
                                            + " Bearing: " + getBestLocation().getBearing()
                                            + " Speed: " + functions.get_speed(getBestLocation().getSpeed()));
                                } else {
                                    // Here bestLocation cannot be null, because isBetterLocation
                                    // accepts any fix when there is no current best.
                                    functions.appendLog("NO_BEST_Now - LocationChanged - Lat: "
                                            + getBestLocation().getLatitude()
                                            + " Long: " + getBestLocation().getLongitude()
                                            + " Accuracy: " + getBestLocation().getAccuracy()
                                            + " Provider: " + getBestLocation().getProvider()
                                            + " Bearing: " + getBestLocation().getBearing()
                                            + " Speed: " + functions.get_speed(getBestLocation().getSpeed()));

                                    functions.appendLog("NO_BEST_NoT - LocationChanged - Lat: "
                                            + location.getLatitude()
                                            + " Long: " + location.getLongitude()
                                            + " Accuracy: " + location.getAccuracy()
                                            + " Provider: " + location.getProvider()
                                            + " Bearing: " + location.getBearing()
                                            + " Speed: " + functions.get_speed(location.getSpeed()));
                                }
                            }
                        } catch (Exception ex) {
                            functions.send_bug_report(ex);
                        }
                    }
                });
            }

            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // This object receives GPS fixes and, through the next line, satellite status
                // events.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, class_parameters.min_time_bw_updates_gps, class_parameters.min_distance_bw_updates, this);
                locationManager.addGpsStatusListener(this);
            }
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    /**
     * Counts visible satellites and those used in the fix, then handles three cases: fix lost, fix
     * gained, or counts refreshed. Example: the GPS code is 2, gpsSatsConnect is 3, and 0 of 8
     * satellites are now used. The method broadcasts GPS status 1, stores "0/8" and 0, and treats
     * GPS as off. With the code not 2 and 4 of 8 used, it sets the code to 2 and announces GPS on.
     */
    void checkGpsSatellites() {
        int countGpsSat = 0, countGpsSatAll = 0;
        for (GpsSatellite sv : locationManager.getGpsStatus(null).getSatellites()) {
            ++countGpsSatAll;
            if (sv.usedInFix()) ++countGpsSat;
        }

        if (countGpsSat == 0 && class_parameters.gpsSatsConnect != 0 && class_parameters.GPS == 2) {
            sendStatusBroadcast(2, 1);
            class_parameters.gpsSatsAvailable = countGpsSat + "/" + countGpsSatAll;
            class_parameters.gpsSatsConnect = countGpsSat;
            handleGpsOff();
        } else if (class_parameters.GPS != 2 && countGpsSat > 0) {
            sendStatusBroadcast(2, 2);
            class_parameters.gpsSatsAvailable = countGpsSat + "/" + countGpsSatAll;
            class_parameters.gpsSatsConnect = countGpsSat;
            service.get_notif().show_default();
            service.get_sound_voice().gps_on_voice();
            service.get_notif().close_popup_dialog();
        } else {
            class_parameters.gpsSatsAvailable = countGpsSat + "/" + countGpsSatAll;
            class_parameters.gpsSatsConnect = countGpsSat;
        }
    }
    
    @Override
    public void onGpsStatusChanged(final int event) {
        // Only satellite status events are acted on; other GPS events are ignored.
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                checkGpsSatellites();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            try {
                // Unlike network fixes, GPS fixes are never gated by the GPS status code.
                if (isBetterLocation(location, getBestLocation())) {
                    bestLocation = location;
                    class_parameters.location = getBestLocation();

                    if (getBestLocation().getAccuracy() <= (class_parameters.actual_accuracy * 2)) {
                        service.get_points().check_gai_camera();
                    } else {
                        functions.appendLog("LocationChanged no - " + getBestLocation().getAccuracy() + "<=" + (class_parameters.actual_accuracy * 2));
                    }

                    service.get_notif().show_default();

                    functions.appendLog("LocationChanged - Lat Long: "
                            + getBestLocation().getLatitude() + " "
                            + getBestLocation().getLongitude()
                            + " Accuracy: " + getBestLocation().getAccuracy()
                            + " Provider: " + getBestLocation().getProvider()
                            + " Bearing: " + getBestLocation().getBearing()
                            + " Speed: " + functions.get_speed(getBestLocation().getSpeed()));
                } else {
                    // When a rejected fix shows a speed below 18 (4.5 × 4), in the units get_speed
                    // returns, the camera scan beep is stopped.
                    if (functions.get_speed(location.getSpeed()) < (4.5 * 4)) {
                        service.get_sound_voice().camera_beep_scan_stop();
                    }

                    functions.appendLog("NO_BEST_Now - LocationChanged - Lat: "
                            + getBestLocation().getLatitude()
                            + " Long: " + getBestLocation().getLongitude()
                            + " Accuracy: " + getBestLocation().getAccuracy()
                            + " Provider: " + getBestLocation().getProvider()
                            + " Bearing: " + getBestLocation().getBearing()
                            + " Speed: " + functions.get_speed(getBestLocation().getSpeed()));

                    functions.appendLog("NO_BEST_NoT - LocationChanged - Lat: "
                            + location.getLatitude()
                            + " Long: " + location.getLongitude()
                            + " Accuracy: " + location.getAccuracy()
                            + " Provider: " + location.getProvider()
                            + " Bearing: " + location.getBearing()
                            + " Speed: " + functions.get_speed(location.getSpeed()));
                }
            } catch (Exception ex) {
                functions.send_bug_report(ex);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        try {
            functions.appendLog("ProviderDisabled - " + provider);

            // Losing GPS keeps the last fix with its values zeroed; any other provider just plays
            // the system-off sound.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                handleGpsOff();
            } else {
                service.get_sound_voice().system_off();
            }

            // Status -1 marks a disabled provider. For network it is only stored; for GPS it is
            // also broadcast if changed.
            sendStatusBroadcast(getProviderType(provider), -1);
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        try {
            functions.appendLog("ProviderEnabled - " + provider);

            // Network enabled writes 1 and GPS enabled writes 0, matching the starting codes. A
            // provider of type 0 changes nothing in sendStatusBroadcast.
            if (getProviderType(provider) == 1) {
                sendStatusBroadcast(getProviderType(provider), 1);
            } else {
                sendStatusBroadcast(getProviderType(provider), 0);
            }

            service.get_sound_voice().system_yes();
            service.get_notif().close_popup_dialog();
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    /**
     * Modifies the stored best Location in place, so class_parameters.location sees the zeroed
     * values too. Because the accuracy becomes 0, a later same-provider fix replaces it only when
     * it is significantly newer, or at least 1 s newer and within actual_accuracy of 0. Nothing
     * happens before the first fix.
     */
    private void handleGpsOff() {
        try {
            Location noGPS = getBestLocation();

            if (noGPS != null) {
                noGPS.setAccuracy(0);
                noGPS.setBearing(0);
                noGPS.setSpeed(0);
                bestLocation = noGPS;
                class_parameters.location = noGPS;
                service.get_notif().show_default();
                service.get_sound_voice().gps_off_voice();
                service.get_notif().show_popup(context.getString(R.string.app_name), context.getString(R.string.app_name), context.getString(R.string.gps_no), 0);
            }
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    /**
     * Maps NETWORK_PROVIDER to 1, GPS_PROVIDER to 2 and anything else to 0; these are the type
     * codes sendStatusBroadcast switches on.
     */
    private int getProviderType(String provider) {
        return (provider.equals(LocationManager.NETWORK_PROVIDER) ? 1 : provider.equals(LocationManager.GPS_PROVIDER) ? 2 : 0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        try {
            // The status is compared with the GPS code whatever the provider, so any callback
            // whose status equals the current GPS code is dropped.
            if (class_parameters.GPS != status) {
                // LocationProvider.AVAILABLE is 2, so a GPS AVAILABLE status writes the same code
                // 2 that checkGpsSatellites uses for satellites in fix.
                sendStatusBroadcast(getProviderType(provider), status);

                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        functions.appendLog("StatusChanged - " + provider + " is OUT OF SERVICE " + status);

                        if (provider.equals(LocationManager.GPS_PROVIDER)) {
                            handleGpsOff();
                        }
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        functions.appendLog("StatusChanged - " + provider + " is TEMPORARILY_UNAVAILABLE " + status);

                        if (provider.equals(LocationManager.GPS_PROVIDER)) {
                            handleGpsOff();
                        }
                        break;
                    case LocationProvider.AVAILABLE:
                        functions.appendLog("StatusChanged - " + provider + " is AVAILABLE " + status);

                        service.get_sound_voice().gps_on_voice();
                        service.get_notif().close_popup_dialog();
                        break;
                }
            }
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    public void onDestroy() {
        // Both registered listeners are removed, and removing the status listener is guarded on
        // its own.
        locationManager.removeUpdates(this);
        if (networkListener != null) locationManager.removeUpdates(networkListener);
        try {
            locationManager.removeGpsStatusListener(this);
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
        functions.appendLog("GPS stop update gps");
    }

    /**
     * Type 1 only records the network status without broadcasting. Type 2 broadcasts and refreshes
     * the notification only when the GPS code actually changes. Type 0 does nothing.
     */
    private void sendStatusBroadcast(final int type, final int status) {
        try {
            boolean send = false;

            switch (type) {
                case 1: {
                    if (class_parameters.NETWORK != status) {
                        class_parameters.NETWORK = status;
                    }
                    break;
                }
                case 2: {
                    if (class_parameters.GPS != status) {
                        class_parameters.GPS = status;
                        send = true;
                    }
                    break;
                }
            }

            if (send) {
                answerIntent.putExtra("type", class_brodcast_constant.change_status_location);
                HashMap<String, Object> data = new HashMap<>();
                data.put("type", type);
                data.put("status", status);
                answerIntent.putExtra("data", data);
                context.sendBroadcast(answerIntent);
                service.get_notif().show_default();
            }
        } catch (Exception ex) {
            functions.send_bug_report(ex);
        }
    }

    /**
     * Different providers: the new fix wins only if it comes from GPS. Same provider: a fix newer
     * by more than time_verify_location wins, and one older by that much loses. Otherwise accuracy
     * decides, using the int-truncated difference. Example with actual_accuracy 20: the current
     * fix has accuracy 10 and the new one 25, arriving 2 s later. The delta of 15 is less accurate
     * but not significantly so, so the new fix is accepted. Any exception yields false.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result = false;

        if (currentBestLocation == null) {
            result = true;
        } else {
            try {
                if (!currentBestLocation.getProvider().equals(location.getProvider())) {
                    result = location.getProvider().equals(LocationManager.GPS_PROVIDER);
                } else {
                    long timeDelta = location.getTime() - currentBestLocation.getTime();
                    boolean isSignificantlyNewer = timeDelta > class_parameters.time_verify_location;
                    boolean isSignificantlyOlder = timeDelta < -class_parameters.time_verify_location;
                    boolean isNewer = timeDelta > 0;

                    if (isSignificantlyNewer) {
                        result = true;
                    } else if (!isSignificantlyOlder) {
                        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                        boolean isLessAccurate = accuracyDelta > 0;
                        boolean isMoreAccurate = accuracyDelta < 0;
                        boolean isSignificantlyLessAccurate = accuracyDelta > class_parameters.actual_accuracy;
                        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                        // && binds tighter than ||, so being more accurate alone is enough, even
                        // for a slightly older fix.
                        if (isMoreAccurate || timeDelta >= 1000L && (isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider)) {
                            result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                functions.send_bug_report(ex);
            }
        }

        return result;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers count as the same.
        return (provider1 == null ? provider2 == null : provider1.equals(provider2));
    }
}
