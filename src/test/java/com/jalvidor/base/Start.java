package com.jalvidor.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.jalvidor.standin.AccountRoutes;
import com.jalvidor.standin.AiRoutes;
import com.jalvidor.standin.BigDataRoutes;
import com.jalvidor.standin.ContentRoutes;
import com.jalvidor.standin.PushRoutes;
import com.jalvidor.standin.StandInServer;
import com.jalvidor.standin.TrainingRoutes;
import com.jalvidor.standin.UcRoutes;
import com.nd.smartcan.frame.dao.GlobalParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part of a start: the stand-in server on 127.0.0.1 with the app's URL settings pointed at it, the real
 * Application from the manifest, the launcher activity (or -Dactivity=class with -Dextras=k=v,k=v), two seconds of
 * frames (the main looper run, the screen laid out and drawn), then the visible screen printed as text and saved to
 * target/screen.png. Run: ./start.sh [-Ddata=store.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Set in startServer before any test runs and shut down in stopServer after all tests, so the
     * class's one test shares it.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The data system property selects the store loaded into the server. Unlike
        // AppTestSupport.startServer, this also adds UC and content routes and resets no statics.
        server = new StandInServer(StandInServer.load(System.getProperty("data", "")))
                .route(new AccountRoutes()).route(new BigDataRoutes()).route(new PushRoutes()).route(new UcRoutes()).route(new TrainingRoutes()).route(new ContentRoutes()).route(new AiRoutes()).start();
        AppTestSupport.pointSettingsAt(server);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // the phone creates the providers the manifest names when the process starts (Robolectric only on first use)
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Acquiring a client makes Robolectric create the provider at once; the client is
            // closed straight away because only the creation matters.
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // These base URLs live in GlobalParams rather than ServerUrls, so pointSettingsAt does not
        // cover them. They are set before the activity is built so that its first requests see
        // them.
        GlobalParams.putParam("UCBaseUrl", server.url() + "v0.93/");
        GlobalParams.putParam("ContentDownBaseUrl", server.url() + "v0.1/");
        GlobalParams.putParam("UCBaseUrlV10", server.url() + "v1.0/");
        Intent intent;
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            // The first launcher activity found is used; if none is found, get(0) throws.
            intent = main.setClassName(app, found.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(app, name);
        }
        // Each pair is split at its first "=", so "url=a=b" gives key url and value a=b. Pairs
        // without "=" are skipped, and every extra is put as a String.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // setup drives the activity through create, start, post-create and resume, and makes its
        // window visible.
        Activity first = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Twenty 100 ms steps make up the two seconds. The real sleep gives background threads
        // time to deliver while the looper clock advances by the same amount.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            // a frame as on a phone: time passes, the screen is laid out and drawn (images load and fade in)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View window = first.getWindow().getDecorView();
            // The fixed 720×1280 size stands in for the phone screen, and this frame bitmap is
            // redrawn on every pass but never saved.
            window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 720, 1280);
            window.draw(new Canvas(frame));
        }
        // Only an activity started by the first one is followed, e.g. a splash that opens a login
        // screen; any later hop is not.
        Intent next = shadowOf(first).getNextStartedActivity();
        Activity shown = next == null ? first
                : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Idling lets work posted by the newly built activity finish before its views are printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SCREEN " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        // Prints visible text views depth-first, so an invisible or gone parent hides its whole
        // subtree.
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The path is relative to the working directory, so target must already exist there;
            // quality 100 makes no difference for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN saved to target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // A view without an id prints with nothing after "#".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // The hint is added in brackets only when the field is empty, e.g. "EditText #phone:
            // [Phone number]".
            System.out.println("  " + view.getClass().getSimpleName() + " #" + id + ": " + ((TextView) view).getText()
                    + (((TextView) view).getHint() != null && ((TextView) view).length() == 0 ? " [" + ((TextView) view).getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
