/*
 * Gives every test the same starting point and the same way to wait. serve starts a fresh
 * ApiServer on a port chosen once when the class loads. relaunch puts the app's static fields back
 * to their first values and launches through StartApp. waitFor, settle and deliver move time
 * forward on both the real clock and the main looper. The remaining helpers find dialogs by tag
 * and pages by class, type into forms, and simulate GPS fixes. OtherDriver sends its own HTTP
 * requests to the same server with a separate cookie.
 */
package me.fennodor.sverchok;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.activitys.signin;
import me.fennodor.sverchok.classes.class_api_server;
import me.fennodor.sverchok.classes.class_functions;
import me.fennodor.sverchok.classes.class_navigation;
import me.fennodor.sverchok.classes.class_parameters;
import me.fennodor.sverchok.fragments.fragment_signin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app as Android gives one, against a fresh API server
 * stand-in on this machine, and waiting for the work that the app hands to other threads.
 */
final class Device {
    static final String EMAIL = "driver@example.com";
    static final String PASSWORD = "secret1";
    private static final int PORT;
    /**
     * Relative to the working directory; it holds cameras.csv and messages.txt.
     */
    private static final Path SAMPLE = Path.of("stubs/server/apiserver");
    /**
     * Only one server runs at a time: serve stops the previous one before binding the same port
     * again.
     */
    private static ApiServer server;
    /** The GPS clock: each fix is taken two seconds after the one before. */
    private static long fixTime = System.currentTimeMillis();
    /** The app keeps its state in static fields, which outlive one test in the same sandbox. */
    private static final Map<Field, Object> FIRST_STATE = new HashMap<>();

    static {
        // Binding port 0 lets the system pick a free port. The socket is closed again at once so
        // that ApiServer can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            PORT = free.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // OtherDriver appends request names to this URL, which is why it ends in a slash.
        System.setProperty("sverchok.server_url", "http://localhost:" + PORT + "/api/");
        // Static non-final fields of these three classes are recorded once, at class load, so that
        // relaunch can put them back. Final fields cannot be set and are left out.
        for (Class<?> holder : new Class<?>[]{class_parameters.class, class_navigation.class, class_api_server.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        FIRST_STATE.put(field, field.get(null));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** A new API server with the sample data (and these get_parameters values), then the app's start. */
    static ActivityController<main> start(String... parameters) throws Exception {
        serve(parameters);
        return relaunch();
    }

    static void serve(String... parameters) throws IOException {
        serve(SAMPLE.resolve("cameras.csv"), parameters);
    }

    /** A new API server with this camera base (and these get_parameters values) and the sample messages. */
    static void serve(Path cameras, String... parameters) throws IOException {
        if (server != null) {
            server.stop();
        }
        // With no arguments, ApiServer gets null instead of a parameter file.
        Path parameterFile = parameters.length == 0 ? null : file(parameters);
        server = ApiServer.start(PORT, cameras, SAMPLE.resolve("messages.txt"), parameterFile);
    }

    static Path file(String... lines) throws IOException {
        // Each call writes a new temp file with one line per argument.
        return Files.write(Files.createTempFile("sverchok", ".txt"), Arrays.asList(lines));
    }

    /** The app's process starts again: its static state is gone, its files stay. */
    @SuppressWarnings("unchecked")
    static ActivityController<main> relaunch() throws Exception {
        for (Map.Entry<Field, Object> state : FIRST_STATE.entrySet()) {
            Object value = state.getValue();
            // The recorded value is the object itself, so a Location or HashMap changed in place
            // by an earlier test would come back changed. Those two are replaced by new empty
            // objects; every other value is put back as recorded.
            state.getKey().set(null, value instanceof Location ? new Location("sverchok")
                    : value instanceof HashMap ? new HashMap<>() : value);
        }
        return (ActivityController<main>) StartApp.launch();
    }

    /** Lets time pass, on the main looper's clock too, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time because the app's threads run in real time. Each pass also
        // advances the main looper by 20 ms, so posted delays expire.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once 10 s pass without the condition holding.
                fail("waited 10 s for " + what);
            }
            // The real sleep gives background threads time to run between checks.
            Thread.sleep(20);
        }
    }

    static String dialogText(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag. A fragment without arguments makes
        // getArguments return null, and this line throws.
        return dialog == null ? null : dialog.getArguments().getString("text");
    }

    static void waitForDialog(FragmentActivity activity, String tag, String text) throws InterruptedException {
        // The expected text is compared first, so a dialog that is still missing just reads as
        // false until the deadline.
        waitFor("dialog " + tag + ": " + text, () -> text.equals(dialogText(activity, tag)));
    }

    static signin openSignin() throws InterruptedException {
        signin screen = Robolectric.buildActivity(signin.class).setup().get();
        // Waits until get_bound is true, because the screen's buttons talk to the service through
        // that binding.
        waitFor("signin bound to the service", screen::get_bound);
        return screen;
    }

    static View page(signin screen, Class<? extends Fragment> page) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static void signUp(main activity) throws InterruptedException {
        // Signs up through the service's API object rather than the form, then waits for main's
        // success dialog.
        activity.get_myService().get_api_server().signup(EMAIL, PASSWORD, "en");
        waitForDialog(activity, "auth_sucsess", activity.getString(R.string.success_signup));
    }

    /** Signs up and in from the signin screen. */
    static void signIn(main activity) throws InterruptedException {
        signUp(activity);
        signInOnScreen();
    }

    /** Signs in from the signin screen to an account that exists. */
    static void signInOnScreen() throws InterruptedException {
        View form = page(openSignin(), fragment_signin.class);
        type(form, R.id.email, EMAIL);
        type(form, R.id.password, PASSWORD);
        form.findViewById(R.id.button_signin).performClick();
        // Completion is judged by the session flag, not by a dialog.
        waitFor("signed in", () -> class_parameters.is_authenticated);
    }

    /** The activity that the app started last of this class. */
    static Intent started(main activity, Class<?> screen) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Started activities of other classes are skipped. If none matches, getNextStartedActivity
        // returns null and the loop throws a NullPointerException.
        while (!opened.getComponent().getClassName().equals(screen.getName())) {
            opened = shadowOf(activity).getNextStartedActivity();
        }
        return opened;
    }

    static int shownImage(main activity, int id) {
        // Returns the resource id the drawable was created from, so callers compare it with
        // R.drawable values.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void press(main activity, int page, int button) {
        activity.get_pager().setCurrentItem(page);
        // The first idle lets the new page attach its views before the click; the second runs the
        // work the click posted.
        shadowOf(getMainLooper()).idle();
        activity.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Loads the points of a type around the fix, as the service's sync does, and counts them. */
    static int loadedPoints(main activity, int type) throws InterruptedException {
        service app = activity.get_myService();
        // Calls the same load that the service's sync uses, with the current fix. settle then
        // waits for the background work that load queued.
        app.get_fn().get_points_from_server(app.get_api_server(), app.get_database(), app.get_query(), class_parameters.location, type);
        settle();
        try (Cursor points = app.get_database().rawQuery("select * from points where type=?", new String[]{String.valueOf(type)})) {
            return points.getCount();
        }
    }

    /** How many answers to this request the app has read so far. */
    static long replies(String request) {
        // Counts logged replies whose JSON names this request. Callers compare the count before
        // and after an action to know that a new answer has arrived.
        return ShadowLog.getLogsForTag("appendLog").stream()
                .filter(log -> log.msg.startsWith("Get data from api - ") && log.msg.contains("\"request\":\"" + request + "\"")).count();
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("appendLog").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The GPS receiver's part: a fix from the gps provider, two seconds after the one before. */
    static Location drive(double lat, double lon, float bearing, float metresPerSecond) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setSpeed(metresPerSecond);
        fix.setAccuracy(5);
        return deliver(fix, 2000);
    }

    /** A fix this far before the place, heading to it (past it when negative). */
    static Location approach(Location place, float heading, double metresBefore, float metresPerSecond) {
        // The fix is placed metresBefore away along the reversed heading: heading 58 looks back
        // along 238, and heading 270 along (270 + 180) % 360 = 90. A negative distance puts the
        // fix past the place.
        Location at = new class_functions().get_location_to_distance(place, (heading + 180) % 360, metresBefore);
        return drive(at.getLatitude(), at.getLongitude(), heading, metresPerSecond);
    }

    static Location deliver(Location fix, long millisAfterTheLast) {
        // The clock moves only by the given step, so a negative step yields a fix older than the
        // previous one.
        fixTime += millisAfterTheLast;
        fix.setTime(fixTime);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the registered listeners, and the idle runs what they post
        // to the main thread.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(getMainLooper()).idle();
        return fix;
    }

    /** Waits until the work that the app handed to its background threads so far is done. */
    static void settle() throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        // An empty AsyncTask is queued behind the tasks already on the default serial executor, so
        // its onPostExecute runs only after those have finished.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done.set(true);
            }
        }.execute();
        // onPostExecute needs the main looper, which waitFor keeps advancing.
        waitFor("the app's background work", done::get);
    }

    /** Another driver's phone: its own session with the API server stand-in. */
    static final class OtherDriver {
        /**
         * Empty until a reply sets a cookie; after that, every later send carries the same
         * session.
         */
        private String cookie = "";

        String send(String request, String... fields) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sverchok.server_url") + request).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", cookie);
            // Every form body starts with device_id=other, followed by the fields in the given
            // order.
            StringBuilder form = new StringBuilder("device_id=other");
            for (String field : fields) {
                // The limit of 2 keeps later '=' signs in the value: password=pass=word gives key
                // password and value pass=word. A field without '=' makes pair[1] throw.
                String[] pair = field.split("=", 2);
                form.append('&').append(URLEncoder.encode(pair[0], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(pair[1], StandardCharsets.UTF_8));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getHeaderField("Set-Cookie") != null) {
                // Only the name=value part before the first ';' is kept, so cookie attributes are
                // dropped.
                cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
            }
            // getInputStream throws an IOException on an HTTP error status, so a refused request
            // surfaces as an exception.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        static OtherDriver signedIn(String email) throws IOException {
            OtherDriver driver = new OtherDriver();
            // Both replies are ignored, so the driver ends up signed in only if the server accepts
            // PASSWORD for that email.
            driver.send("signup", "email=" + email, "password=" + PASSWORD);
            driver.send("signin", "email=" + email, "password=" + PASSWORD);
            return driver;
        }
    }
}
