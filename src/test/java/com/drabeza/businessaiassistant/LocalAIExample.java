package com.drabeza.businessaiassistant;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Example, not a test: it does the Capacitor bridge's part, under Robolectric, for the calls that
 * the user gives. Each line of the -Dcalls file is "method {json options}"; a line that begins with
 * "&" is not waited for. The ModelHost stand-in serves the -Dmodels folder on -Dport.
 * mvn -q test -Dtest=LocalAIExample -Dcalls=calls.txt -Dmodels=models -Dport=8443
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAIExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What installing the APK and the device would give.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ShadowStatFs.registerStats(app.getFilesDir(), 25_000_000, 25_000_000, 25_000_000);
        BridgeStandIn bridge = new BridgeStandIn(app);
        List<CompletableFuture<?>> calls = new ArrayList<>();
        try (ModelHost host = new ModelHost(Paths.get(System.getProperty("models")).toAbsolutePath(), Integer.getInteger("port"))) {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.isBlank()) continue;
                String[] call = line.replaceFirst("^&", "").trim().split("\\s+", 2);
                CompletableFuture<?> settled = bridge.call(call[0], call.length > 1 ? call[1] : "{}").handle((result, error) -> {
                    System.out.println(call[0] + (error == null ? " resolve " + result : " reject " + error.getMessage()));
                    return null;
                });
                calls.add(settled);
                if (!line.startsWith("&")) settled.get();
            }
            for (CompletableFuture<?> settled : calls) settled.get();
            bridge.destroy();
        }
    }
}
