package com.eltevio.radio.mobile.android;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import com.eltevio.radio.mobile.android.model.Station;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.storage.SqlRadioRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.List;

import stationserver.StationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does by itself: the station server, the app's signature, mounted
 * storage, granted permissions, real service binders and running the main looper.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in station server and gives the package a signature. */
    public static void network() {
        StationServer.start();
        PackageInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
    }

    /** Fetches the server's stations into the database and the application, as a load does. */
    public static List<Station> loadStations() {
        network();
        String url = StationServer.start().baseUrl() + "radios.json";
        SqlRadioRepository.INSTANCE.saveAllRadios(app(), SqlRadioRepository.INSTANCE.fetchRadiosFromUrl(app(), url));
        List<Station> stations = SqlRadioRepository.INSTANCE.getAllRadios(app());
        ((MainApplication) app()).setStations(stations);
        return stations;
    }

    public static void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A device has apps that take shared text; the host has none until one is added. */
    public static void shareTarget() {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "share.target";
        target.activityInfo.name = "share.target.Send";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** Creates the real service, binds it with this intent and hands its binder to bindService. */
    public static <T extends Service> T bind(Class<T> serviceClass, Intent intent) {
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), serviceClass), service.onBind(intent));
        return service;
    }

    public static RadioService radioService() {
        return bind(RadioService.class, new Intent(app(), RadioService.class));
    }

    /** Runs the main looper until the condition holds, letting background work post back. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
