package me.fennodor.sverchok;

import android.location.Location;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.fennodor.sverchok.activitys.main;
import me.fennodor.sverchok.classes.class_navigation;
import me.fennodor.sverchok.classes.class_parameters;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh start of the app as Android gives one, and waiting for the work
 * that the app hands to other threads.
 */
final class Device {
    /** The app keeps its state in static fields, which outlive one test in the same sandbox. */
    private static final Map<Field, Object> FIRST_STATE = new HashMap<>();

    static {
        for (Class<?> holder : new Class<?>[]{class_parameters.class, class_navigation.class}) {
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

    @SuppressWarnings("unchecked")
    static ActivityController<main> start() throws Exception {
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
