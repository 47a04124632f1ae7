package com.obrolia.reactnativecommunication;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.SettledPromise;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The app's side: a React context and the module taken from the package, as the app lists it. */
class AppHost {
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final ArmonCommunicationModule module =
            (ArmonCommunicationModule) new ArmonCommunicationPackage().createNativeModules(context).get(0);

    /** Data of every event of that name JavaScript has received so far. */
    List<Object> events(String name) {
        return context.getEmittedEvents().stream().filter(e -> e.getKey().equals(name))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    /** What the promise a method got resolved with. */
    @SuppressWarnings("unchecked")
    static <T> T resolved(Consumer<SettledPromise> method) {
        SettledPromise promise = new SettledPromise();
        method.accept(promise);
        return (T) promise.value;
    }

    /** Lets the main thread run what the radio and the system posted. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
