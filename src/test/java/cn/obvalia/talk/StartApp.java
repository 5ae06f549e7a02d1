package cn.obvalia.talk;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.backend.BackendServer;
import standin.push.PushServer;
import standin.upload.UploadServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host. Starts the backend, push and upload stand-ins, lets Robolectric create the
 * application from the manifest, opens SplashActivity (or -Dstart.activity with -Dstart.extras
 * "key=value;key2=value2") and follows the app from screen to screen, saving a PNG of each under
 * target/screens. Where a screen waits for the user, it does the next of -Dstart.steps ("id" presses
 * the view with that id, "id=text" types into it; from the splash, by default, a new user logs in
 * from the guide page); a screen opened for a result hands its result back to its caller. A tab
 * screen's tabs are opened one by one. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = cn.obvalia.talk.ui.base.InLayoutTabActivityShadow.class)
public class StartApp {
    private static final int MAX_SCREENS = 12;
    private static BackendServer backend;
    private static PushServer push;
    private static UploadServer upload;

    @BeforeClass
    public static void startStandIns() throws IOException {
        File data = new File("target/start-data");
        copyTree(new File(System.getProperty("start.data", "stubs/standin/backend/example-data")).toPath(), data.toPath());
        push = PushServer.start(60);
        Files.writeString(new File(data, "klian/route/route.json").toPath(), push.routeJson());
        backend = new BackendServer(data, 0).start();
        upload = new UploadServer(new File("target/start-upload"), 0).start();
        System.setProperty("talk.api.url", backend.getUrl());
        System.setProperty("talk.upload.url", upload.getUrl());
        System.out.println("backend " + backend.getUrl() + ", upload " + upload.getUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        backend.stop();
        upload.stop();
        push.close();
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "cn.obvalia.talk.ui.base.SplashActivity");
        String steps = System.getProperty("start.steps", System.getProperty("start.activity") != null ? ""
                : "btnLogin;etPhoneNumber=13800000000;etPassword=example;bnLogin;imvFilterMask");
        Deque<String> todo = new ArrayDeque<>(Arrays.asList(steps.split(";")));
        todo.remove("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        Deque<Activity> callers = new ArrayDeque<>();
        Activity activity = null;
        for (int i = 1; i <= MAX_SCREENS; i++) {
            if (intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                save(activity, screens, String.format("%02d-%s", i, activity.getClass().getSimpleName()));
            }
            intent = next(activity, callers);
            while (intent == null && !todo.isEmpty() && !activity.isFinishing()) {
                step(activity, todo.poll());
                intent = next(activity, callers);
            }
            if (intent == null && activity.isFinishing() && !callers.isEmpty()) {
                Activity caller = callers.pop();
                shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                activity = caller;
                intent = next(activity, callers);
            }
            if (intent == null) {
                break;
            }
        }
        if (activity instanceof TabActivity) {
            // Robolectric's TabHost keeps the tabs to itself and shows none: each tab's screen is opened as the tab would.
            TabHost tabs = ((TabActivity) activity).getTabHost();
            List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(tabs), "tabSpecs");
            for (int t = 0; t < specs.size(); t++) {
                tabs.setCurrentTab(t);
                Intent content = shadowOf(specs.get(t)).getContentAsIntent();
                Activity tab = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                        .asSubclass(Activity.class), content).setup().get();
                ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
                save(tab, screens, String.format("tab%d-%s", t + 1, tab.getClass().getSimpleName()));
            }
        }
    }

    /** The screen the activity started, if any; one started for a result remembers its caller. */
    private static Intent next(Activity activity, Deque<Activity> callers) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        if (intent != null && forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(activity).getNextStartedActivityForResult();
            callers.push(activity);
        }
        return intent;
    }

    /** Presses the view with that id, or types the text after '=' into it, and waits up to 10 s for an answer. */
    private static void step(Activity activity, String step) throws InterruptedException {
        int eq = step.indexOf('=');
        String id = eq > 0 ? step.substring(0, eq) : step;
        View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        System.out.println("step " + step + (view == null ? " (no such view here)" : ""));
        if (view instanceof TextView && eq > 0) {
            ((TextView) view).setText(step.substring(eq + 1));
        } else if (view != null) {
            view.performClick();
            for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
        }
    }

    private static void save(Activity activity, File screens, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        File png = new File(screens, name + ".png");
        System.out.println("screen " + png);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.createDirectories(to.resolve("klian/route"));
    }
}
