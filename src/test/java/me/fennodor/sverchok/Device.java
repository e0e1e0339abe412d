package me.fennodor.sverchok;

import android.location.Location;

import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_api_server;
import me.fennodor.sverchok.classes.class_navigation;
import me.fennodor.sverchok.classes.class_parameters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app as Android gives one, against a fresh API server
 * stand-in on this machine, and waiting for the work that the app hands to other threads.
 */
final class Device {
    private static final int PORT;
    private static ApiServer server;
    /** The app keeps its state in static fields, which outlive one test in the same sandbox. */
    private static final Map<Field, Object> FIRST_STATE = new HashMap<>();

    static {
        try (ServerSocket free = new ServerSocket(0)) {
            PORT = free.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("sverchok.server_url", "http://localhost:" + PORT + "/api/");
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
        if (server != null) {
            server.stop();
        }
        Path data = Path.of("stubs/server/apiserver");
        Path parameterFile = null;
        if (parameters.length > 0) {
            parameterFile = Files.write(Files.createTempFile("parameters", ".properties"), Arrays.asList(parameters));
        }
        server = ApiServer.start(PORT, data.resolve("cameras.csv"), data.resolve("messages.txt"), parameterFile);
    }

    /** The app's process starts again: its static state is gone, its files stay. */
    @SuppressWarnings("unchecked")
    static ActivityController<main> relaunch() throws Exception {
        for (Map.Entry<Field, Object> state : FIRST_STATE.entrySet()) {
            Object value = state.getValue();
            state.getKey().set(null, value instanceof Location ? new Location("sverchok")
                    : value instanceof HashMap ? new HashMap<>() : value);
        }
        return (ActivityController<main>) StartApp.launch();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited 10 s for " + what);
            }
            Thread.sleep(20);
        }
    }
}
