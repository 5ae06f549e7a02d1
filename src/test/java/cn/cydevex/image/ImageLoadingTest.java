/*
 * Serves a generated PNG from the local backend's folder and checks that the image loader shows it
 * in an ImageView. It also checks that the loader passes the image at its real size to a preload
 * listener and stores it in its disk cache. Finally, a host that cannot be reached must end in a
 * failure with no bitmap. setUp writes the image under img/cover.png in the server folder, and the
 * server returns it for that path.
 */
package cn.cydevex.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import cn.cydevex.net.TestBackend;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoadingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("server"));
        TestBackend.initLogs(app, server);
        File image = new File(server.getFolder(), "img/cover.png");
        image.getParentFile().mkdirs();
        // A blank 40x20 RGB image; later only its width, 40, is checked.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void loadsImagesFromServerIntoViewsAndListeners() throws Exception {
        UniversalImageLoader loader = new UniversalImageLoader();
        loader.init(app);
        String url = server.getUrl() + "/img/cover.png";

        ImageView view = new ImageView(app);
        loader.display(url, view);
        // display finishes asynchronously, so the main looper is run until a drawable is set.
        TestBackend.await(() -> view.getDrawable() != null);

        // AtomicReference lets the lambdas store their results; null means the callback has not
        // fired yet.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        AtomicReference<Bitmap> bitmap = new AtomicReference<>();
        loader.preload(url, (ready, bmp) -> { ok.set(ready); bitmap.set(bmp); });
        TestBackend.await(() -> ok.get() != null);
        assertTrue(ok.get());
        assertEquals(40, bitmap.get().getWidth());
        // After a successful load the loader reports a cache path that points at an existing file.
        assertTrue(new File(loader.getCachedPath(url)).isFile());

        // A server that cannot be reached ends in a failure with no bitmap.
        int closedPort;
        // Port 0 binds a free port, and closing the socket at the end of the block leaves that
        // port unused, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        AtomicReference<Boolean> failed = new AtomicReference<>();
        loader.preload("http://127.0.0.1:" + closedPort + "/img/none.png",
                (ready, bmp) -> { failed.set(ready); assertNull(bmp); });
        TestBackend.await(() -> failed.get() != null);
        assertEquals(Boolean.FALSE, failed.get());
        // The failed preload leaves the drawable already shown in the view in place.
        assertNotNull(view.getDrawable());
    }
}
