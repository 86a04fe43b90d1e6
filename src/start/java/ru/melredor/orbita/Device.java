/*
 * Supplies the platform parts Robolectric leaves out, so Start can drive the app. wifi makes the
 * connectivity service report a connected Wi-Fi network with internet; it must run before the app
 * checks the network. dream plays the system's part in starting a DreamService by giving it a
 * proxy dream manager. install opens an install intent's content URI as an installer would and
 * reports what the bytes hold.
 */
package ru.melredor.orbita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.melredor.imperialschool.viewstv.CacheStore;

/**
 * The device's and the system's part that Robolectric lacks: a Wi-Fi network, the dream manager and
 * a stand-in for the package installer, which reads the APK it is handed and installs nothing.
 */
final class Device {
    private Device() {}

    static void wifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the older NetworkInfo and the NetworkCapabilities of the active network are set, so
        // code using either API sees Wi-Fi with internet.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build());
    }

    /**
     * Does what the system does for a dream: a dream manager that starts the dream's activity,
     * then the service's attach. Returns the controller of that activity.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> dream(DreamService dream) throws ClassNotFoundException {
        // The activity class the proxy starts, looked up by name.
        Class<Activity> type = (Class<Activity>) Class.forName("android.service.dreams.DreamActivity");
        // A one-element array, so the proxy's lambda can hand the controller back.
        ActivityController<Activity>[] started = new ActivityController[1];
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[]{IDreamManager.class}, (proxy, method, args) -> {
                    // Only startDreamActivity acts: its Intent argument builds and sets up the
                    // dream activity, as the system would.
                    if (method.getName().equals("startDreamActivity"))
                        started[0] = Robolectric.buildActivity(type, (Intent) args[0]).setup();
                    Class<?> result = method.getReturnType();
                    // Every other call gets false, 0 or null by return type, since a proxy that
                    // returns null for a primitive return type throws.
                    return result == boolean.class ? (Object) false : result == int.class ? (Object) 0 : null;
                });
        // The proxy must be in the dream's mDreamManager before attach, so that attach's request
        // to start the activity reaches it.
        ReflectionHelpers.setField(dream, "mDreamManager", manager);
        // attach gets a fresh Binder as its token, false for both flags and a callback that
        // ignores its result.
        ReflectionHelpers.callInstanceMethod(dream, "attach", ClassParameter.from(IBinder.class, new Binder()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(IRemoteCallback.class, new IRemoteCallback.Stub() {
                    @Override public void sendResult(Bundle data) {}
                }));
        // null if attach never asked for the activity.
        return started[0];
    }

    /**
     * Does what the system's package installer does first with an install intent: opens its content
     * URI through the ContentResolver and reads the package from those bytes (a copy under target/).
     * Returns what it read, or the provider's refusal. It installs nothing.
     */
    static String install(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed path under target/, overwritten by each install.
        File copy = new File("target/installer/package.apk");
        copy.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (FileNotFoundException refused) {
            // The provider's refusal is returned as text, not thrown, so Start keeps going.
            return "refused " + intent.getData() + ": " + refused;
        }
        // getPackageArchiveInfo gives null when the bytes are not a package, reported as not a
        // package; size and hash are printed either way.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        return (info == null ? "not a package" : info.packageName + " " + info.versionName + " code " + info.getLongVersionCode())
                + " · " + copy.length() + " bytes · sha256 " + CacheStore.sha(copy);
    }
}
