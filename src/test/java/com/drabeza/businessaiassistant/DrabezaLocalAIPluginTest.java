/*
 * Drives the local AI plug-in through BridgeStandIn, with a ModelHost serving a temporary folder
 * as the download source. setUp builds a fixed 3 MiB model, writes one copy to the served folder,
 * registers free disk space and points the native library directory at the stubs folder before the
 * bridge creates the plug-in. Tests put files straight into the plug-in's model folder or fetch
 * them over HTTPS, then check the JSON state and the rejection messages. tearDown destroys the
 * plug-in and closes the host, then checks that nothing still listens on the runtime port.
 */
package com.drabeza.businessaiassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.getcapacitor.JSObject;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DrabezaLocalAIPluginTest {
    /**
     * Robolectric's Application; its files directory holds the local-ai-models folder that the
     * plug-in reports and that install() writes into.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JSObject parses org.json's lenient syntax, so unquoted keys and single-quoted strings work
     * in every options string here.
     */
    private static final String TINY = "{modelId: 'tiny', fileName: 'tiny.gguf'}";
    /**
     * 3 MiB is 48 chunks of the host's 64 KiB, so a 20 ms pause per chunk keeps a download running
     * for about a second.
     */
    private final byte[] model = new byte[3 * 1024 * 1024];
    private File models;
    private File served;
    private BridgeStandIn bridge;
    private ModelHost host;

    @Before
    public void setUp() throws Exception {
        // Seed 7 gives the same bytes on every run, so sha256(model) never changes; the first four
        // bytes are then set to "GGUF" so the file begins like a model of that format.
        new Random(7).nextBytes(model);
        System.arraycopy("GGUF".getBytes(), 0, model, 0, 4);
        models = new File(app.getFilesDir(), "local-ai-models");
        models.mkdirs();
        served = Files.createTempDirectory("served").toFile();
        Files.write(new File(served, "tiny.gguf").toPath(), model);
        // Port 0 lets the system pick a free port, which url() reads back through host.port().
        host = new ModelHost(served.toPath(), 0);
        // About 4 GB free, as the device would report it.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        // The plug-in finds its runtime in this directory; tests change it to null or to the
        // served folder to reach the other states.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // A new bridge, and so a new plug-in, for each test, so no runtime or download carries
        // over.
        bridge = new BridgeStandIn(app);
    }

    @After
    public void tearDown() throws Exception {
        // Destroy comes first so a running server is stopped before assertServerGone probes its
        // port.
        bridge.destroy();
        host.close();
        assertServerGone();
    }

    @Test
    public void freshAppStateIsStoppedWithNoModels() throws Exception {
        // getState must still resolve without any native library directory.
        app.getApplicationInfo().nativeLibraryDir = null;
        JSObject state = bridge.resolve("getState", "{}");
        assertEquals("stopped", state.getString("runtimeStatus"));
        assertFalse(state.getBool("runtimeReady"));
        assertEquals(models.getAbsolutePath(), state.getString("modelDirectory"));
        assertEquals(0, state.getJSONArray("installed").length());
        assertEquals(0, state.getJSONArray("downloads").length());
        assertFalse(state.has("endpoint"));
    }

    @Test
    public void startServesHealthUntilStop() throws Exception {
        install("tiny.gguf", model);
        install("other.gguf", model);
        JSObject state = bridge.resolve("start", TINY);
        assertEquals("running", state.getString("runtimeStatus"));
        assertEquals("tiny", state.getString("activeModelId"));
        // The endpoint port is fixed at 11435, the port that assertServerGone probes.
        assertEquals("http://127.0.0.1:11435", state.getString("endpoint"));
        HttpURLConnection health = (HttpURLConnection) new URL(state.getString("endpoint") + "/health").openConnection();
        assertEquals(200, health.getResponseCode());
        // Switching models: the new server, not the old one, answers once start resolves.
        state = bridge.resolve("start", "{modelId: 'other', fileName: 'other.gguf'}");
        assertEquals("other", state.getString("activeModelId"));
        health = (HttpURLConnection) new URL(state.getString("endpoint") + "/health").openConnection();
        assertEquals(200, health.getResponseCode());
        assertEquals("stopped", bridge.resolve("stop", "{}").getString("runtimeStatus"));
        // The server has exited, and freed the port, once stop resolves.
        assertServerGone();
    }

    @Test
    public void startRejections() throws Exception {
        // Checks run in this order: the '../' file name is refused before any lookup, an absent
        // file is not installed, a file the runtime can't load makes it exit and leaves state
        // failed, and a library directory without the runtime gives NOT_PACKAGED.
        assertEquals("INVALID_LOCAL_MODEL", bridge.reject("start", "{modelId: 'tiny', fileName: '../tiny.gguf'}"));
        assertEquals("LOCAL_MODEL_NOT_INSTALLED", bridge.reject("start", TINY));
        install("tiny.gguf", "not a model".getBytes());
        assertEquals("ANDROID_LLAMA_RUNTIME_EXITED", bridge.reject("start", TINY));
        assertEquals("failed", bridge.resolve("getState", "{}").getString("runtimeStatus"));
        app.getApplicationInfo().nativeLibraryDir = served.getAbsolutePath();
        assertEquals("ANDROID_LLAMA_RUNTIME_NOT_PACKAGED", bridge.reject("start", TINY));
    }

    @Test
    public void removeOfActiveModelStopsRuntimeAndDeletesItsFiles() throws Exception {
        install("tiny.gguf", model);
        // The .part file must go as well; models.list() being empty proves both files were
        // deleted.
        install("tiny.gguf.part", model);
        bridge.resolve("start", TINY);
        JSObject state = bridge.resolve("remove", TINY);
        assertEquals("stopped", state.getString("runtimeStatus"));
        assertEquals(0, state.getJSONArray("installed").length());
        assertEquals(0, models.list().length);
        assertFalse(app.getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE).contains("model:tiny.gguf"));
        assertServerGone();
        // remove accepts only a .gguf file name, whether or not the file exists.
        assertEquals("INVALID_MODEL_FILE", bridge.reject("remove", "{modelId: 'tiny', fileName: 'tiny.bin'}"));
    }

    @Test
    public void destroyLeavesNoServerRunning() throws Exception {
        install("tiny.gguf", model);
        bridge.resolve("start", TINY);
        bridge.destroy();
        assertServerGone();
    }

    @Test
    public void downloadSkipsBlockedHostAndInstalls() throws Exception {
        // The argument holds "', '", so downloadUrls gets two entries: models.example.com, which
        // the plug-in must pass over, then the allowed host.
        JSObject state = bridge.resolve("download", request("https://models.example.com:" + host.port() + "/tiny.gguf', '" + url("tiny.gguf")));
        JSONObject installed = state.getJSONArray("installed").getJSONObject(0);
        assertEquals("tiny", installed.getString("modelId"));
        assertEquals(sha256(model), installed.getString("sha256"));
        assertEquals(model.length, installed.getLong("sizeBytes"));
        assertInstalledWhole();
        assertFalse(new File(models, "tiny.gguf.part").exists());
    }

    @Test
    public void downloadResumesPartOrRestartsOnWholeAnswer() throws Exception {
        // A 1000-byte part that matches the model's start, so the request must be "bytes=1000-".
        install("tiny.gguf.part", Arrays.copyOf(model, 1000));
        bridge.resolve("download", request(url("tiny.gguf")));
        assertEquals("bytes=1000-", host.lastRange);
        assertInstalledWhole();

        // Now the host answers a range request with 200 and the whole file; "stale bytes" is 11
        // bytes, so the plug-in asks for bytes=11-, and assertInstalledWhole proves it replaced
        // the part instead of appending to it.
        host.ranges = false;
        install("tiny.gguf.part", "stale bytes".getBytes());
        bridge.resolve("download", request(url("tiny.gguf")));
        assertEquals("bytes=11-", host.lastRange);
        assertInstalledWhole();
    }

    @Test
    public void downloadRejections() throws Exception {
        // Each request lacks one thing: a modelId, a .gguf name, or any URL; bad is the assertion
        // message to show which one failed.
        for (String bad : new String[] {
            "{fileName: 'tiny.gguf', downloadUrls: ['" + url("tiny.gguf") + "']}",
            "{modelId: 'tiny', fileName: 'tiny.bin', downloadUrls: ['" + url("tiny.gguf") + "']}",
            "{modelId: 'tiny', fileName: 'tiny.gguf', downloadUrls: []}",
        }) {
            assertEquals(bad, "INVALID_MODEL_DOWNLOAD_REQUEST", bridge.reject("download", bad));
        }
        // An approximate size this large is refused against the free space registered in setUp.
        assertEquals("MODEL_DISK_SPACE_LOW", bridge.reject("download",
            new JSObject(request(url("tiny.gguf"))).put("approximateSizeBytes", 4_000_000_000L).toString()));
        // The redirect leads from an allowed host to one the plug-in won't accept.
        host.redirect("/moved.gguf", "https://models.example.com:" + host.port() + "/tiny.gguf");
        assertEquals("MODEL_DOWNLOAD_REDIRECT_BLOCKED", bridge.reject("download", request(url("moved.gguf"))));
        assertEquals("MODEL_DOWNLOAD_HTTP_404", bridge.reject("download", request(url("missing.gguf"))));
        assertEquals("MODEL_CHECKSUM_MISMATCH", bridge.reject("download",
            request(url("tiny.gguf")).replace(sha256(model), sha256(new byte[0]))));
        assertEquals(0, models.list().length);
    }

    @Test
    public void repeatedDownloadResolvesAtOnceWithDownloadListed() throws Exception {
        // Slows the first download so the second call arrives while it is still running.
        host.pauseMillis = 20;
        CompletableFuture<JSObject> first = bridge.call("download", request(url("tiny.gguf")));
        JSONObject listed = bridge.resolve("download", request(url("tiny.gguf"))).getJSONArray("downloads").getJSONObject(0);
        assertEquals("tiny", listed.getString("modelId"));
        assertEquals("downloading", listed.getString("status"));
        assertEquals(1, first.get(60, TimeUnit.SECONDS).getJSONArray("installed").length());
    }

    @Test
    public void cancelKeepsPartForLaterResume() throws Exception {
        host.pauseMillis = 20;
        CompletableFuture<JSObject> download = bridge.call("download", request(url("tiny.gguf")));
        File part = new File(models, "tiny.gguf.part");
        // Waits until bytes reach the part file; the download must still be pending by then.
        while (part.length() == 0) {
            assertFalse(download.isDone());
            Thread.sleep(10);
        }
        // Cancelling another model id leaves tiny's download running.
        assertEquals("downloading", bridge.resolve("cancel", "{modelId: 'other'}").getJSONArray("downloads").getJSONObject(0).getString("status"));
        bridge.resolve("cancel", TINY);
        try {
            download.get(60, TimeUnit.SECONDS);
            throw new AssertionError("cancelled download resolved");
        } catch (ExecutionException rejected) {
            assertTrue(part.length() > 0);
        }
        // The next download must resume at exactly the kept length.
        long kept = part.length();
        host.pauseMillis = 0;
        bridge.resolve("download", request(url("tiny.gguf")));
        assertEquals("bytes=" + kept + "-", host.lastRange);
        assertInstalledWhole();
    }

    private void assertInstalledWhole() throws Exception {
        assertTrue(Arrays.equals(model, Files.readAllBytes(new File(models, "tiny.gguf").toPath())));
    }

    private String url(String file) {
        // cdn-lfs.huggingface.co matches the host certificate's *.huggingface.co name.
        return "https://cdn-lfs.huggingface.co:" + host.port() + "/" + file;
    }

    /**
     * urls goes in between quotes as it is, so a caller can list several by embedding "', '".
     */
    private String request(String urls) throws Exception {
        return "{modelId: 'tiny', fileName: 'tiny.gguf', expectedSha256: '" + sha256(model)
            + "', downloadUrls: ['" + urls + "']}";
    }

    /**
     * Writes into the model folder directly, as a finished or partial download would leave it.
     */
    private void install(String name, byte[] content) throws Exception {
        Files.write(new File(models, name).toPath(), content);
    }

    private static String sha256(byte[] content) throws Exception {
        // Lowercase hex, the form compared with the plug-in's reported sha256 and put in
        // expectedSha256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    /** Nothing listens on the runtime's port: a stopped server has already exited. */
    private static void assertServerGone() {
        // A ConnectException means the port refused, so the server process has already exited.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 11435).close());
    }
}
