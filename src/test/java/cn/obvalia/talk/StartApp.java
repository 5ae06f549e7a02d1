package cn.obvalia.talk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
 * target/screens. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = cn.obvalia.talk.ui.base.InLayoutTabActivityShadow.class)
public class StartApp {
    private static final int MAX_SCREENS = 8;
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int i = 1; intent != null && i <= MAX_SCREENS; i++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            File png = new File(screens, String.format("%02d-%s.png", i, activity.getClass().getSimpleName()));
            save(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + png);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View root, File png) throws IOException {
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
