/*
 * Exposes a Capacitor plugin that downloads GGUF model files into app-private storage, checks
 * their SHA-256 and installs them, then launches a packaged llama server process on the loopback
 * interface against one installed model. Downloads and runtime starts run one after another on a
 * single background thread, while cancel, remove and stop act straight from the bridge thread. The
 * downloads and connections maps, the volatile runtime fields and two shared-preference keys per
 * file ("model:" and "sha256:") are the state these paths share. Every successful call resolves
 * with the snapshot built by state(). A model must be downloaded before start accepts it.
 */
package com.drabeza.businessaiassistant;

import android.content.Context;
import android.os.StatFs;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

@CapacitorPlugin(name = "DrabezaLocalAI")
public class DrabezaLocalAIPlugin extends Plugin {
    /**
     * Headroom added to the expected size before a download begins: a 1,000,000,000-byte model
     * needs 1,536,870,912 bytes free.
     */
    private static final long DISK_RESERVE_BYTES = 512L * 1024L * 1024L;
    /**
     * Exact host names only; subdomains, including those under xethub.hf.co, are matched by suffix
     * in allowedUrl.
     */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(Arrays.asList(
        "modelscope.cn",
        "huggingface.co"
    ));

    /**
     * One worker thread, so a second download or a start waits until the running task finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by model id; an entry exists from the moment a download is accepted until it installs
     * or fails, and it blocks duplicate requests.
     */
    private final Map<String, DownloadState> downloads = new ConcurrentHashMap<>();
    /**
     * Holds the live connection of the current attempt so cancel can disconnect it and break a
     * blocked read.
     */
    private final Map<String, HttpURLConnection> connections = new ConcurrentHashMap<>();
    /**
     * Volatile because the worker thread writes these fields and the bridge thread reads them.
     */
    private volatile Process runtimeProcess;
    private volatile String activeModelId;
    private volatile String runtimeStatus = "stopped";

    @PluginMethod
    public void getState(PluginCall call) {
        try {
            call.resolve(state());
        } catch (Exception error) {
            call.reject(error.getMessage(), error);
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        String modelId = call.getString("modelId");
        String fileName = call.getString("fileName");
        String sha256 = call.getString("expectedSha256", "");
        // The caller's estimate drives the disk-space check until the server reports a real
        // length.
        Long approximateSize = call.getLong("approximateSizeBytes", 0L);
        JSArray urls = call.getArray("downloadUrls");
        // The pattern admits no path separators, so the file always lands directly in the model
        // directory.
        if (
            modelId == null ||
            fileName == null ||
            !fileName.matches("[A-Za-z0-9._-]+\\.gguf") ||
            urls == null ||
            urls.length() == 0
        ) {
            call.reject("INVALID_MODEL_DOWNLOAD_REQUEST");
            return;
        }

        // A repeated request for a model already in flight gets only the current snapshot; the
        // first call alone receives the final result.
        if (downloads.containsKey(modelId)) {
            call.resolve(state());
            return;
        }

        DownloadState download = new DownloadState(
            modelId,
            approximateSize == null ? 0L : approximateSize
        );
        // Registered before queuing so a duplicate arriving while this task waits is already
        // caught.
        downloads.put(modelId, download);
        executor.execute(() -> {
            File directory;
            File target;
            File part;
            try {
                directory = modelDirectory();
                StatFs fileSystem = new StatFs(directory.getAbsolutePath());
                if (fileSystem.getAvailableBytes() < download.totalBytes + DISK_RESERVE_BYTES) {
                    throw new Exception("MODEL_DISK_SPACE_LOW");
                }
                target = new File(directory, fileName);
                // Bytes collect in a ".part" file until verified; one left by an earlier failed or
                // cancelled attempt is resumed.
                part = new File(directory, fileName + ".part");
            } catch (Exception error) {
                downloads.remove(modelId, download);
                call.reject(error.getMessage(), error);
                return;
            }

            Exception lastError = null;
            boolean done = false;
            // Tries the URLs in order until one completes; every mirror writes to the same partial
            // file, so a later URL can continue bytes fetched from an earlier one.
            for (int index = 0; index < urls.length() && !done; index++) {
                String source = urls.optString(index, "");
                try {
                    // A malformed URL makes allowedUrl throw; like a blocked host, it is recorded
                    // as lastError and the next URL is tried.
                    if (!allowedUrl(source)) throw new Exception("MODEL_DOWNLOAD_HOST_BLOCKED");
                    long resumeOffset = part.exists() ? part.length() : 0L;
                    URL url = new URL(source);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(60000);
                    connection.setInstanceFollowRedirects(true);
                    if (resumeOffset > 0) {
                        connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
                    }
                    // Registered before the request is sent so cancel can also break a connect or
                    // header wait.
                    connections.put(modelId, connection);
                    int status = connection.getResponseCode();
                    // Checked again after redirects are followed, so a redirect leading off the
                    // allowed hosts fails this attempt.
                    if (!allowedUrl(connection.getURL().toString())) {
                        throw new Exception("MODEL_DOWNLOAD_REDIRECT_BLOCKED");
                    }
                    if (status < 200 || status >= 300) throw new Exception("MODEL_DOWNLOAD_HTTP_" + status);
                    // Append to the partial file only when the server honoured the range request.
                    boolean resumed = resumeOffset > 0 && status == 206;
                    // With 100,000,000 bytes on disk and a 200 reply, the full body arrives and
                    // the file is rewritten from zero.
                    if (!resumed) resumeOffset = 0L;
                    long contentLength = connection.getContentLengthLong();
                    // With 100,000,000 bytes resumed and a Content-Length of 400,000,000,
                    // totalBytes becomes 500,000,000; an unknown length (-1) keeps the estimate.
                    if (contentLength > 0) download.totalBytes = contentLength + resumeOffset;
                    download.receivedBytes = resumeOffset;
                    try (
                        BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                        FileOutputStream output = new FileOutputStream(part, resumed)
                    ) {
                        byte[] buffer = new byte[1024 * 1024];
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            // Checked once per chunk; when cancel disconnects, a blocked read
                            // throws instead and ends up in the same catch.
                            if (download.cancelRequested.get()) throw new InterruptedException("MODEL_DOWNLOAD_CANCELLED");
                            output.write(buffer, 0, read);
                            download.receivedBytes += read;
                        }
                    }
                    // Set only after the stream reaches its end.
                    done = true;
                } catch (Exception error) {
                    lastError = error;
                } finally {
                    // Runs for every attempt, so a later cancel never disconnects a connection
                    // that is already finished.
                    HttpURLConnection connection = connections.remove(modelId);
                    if (connection != null) connection.disconnect();
                }
                // After a cancel, remaining URLs are skipped and the partial file stays on disk
                // for a later resume.
                if (download.cancelRequested.get()) break;
            }
            try {
                // A failed run reports the error of the last URL tried.
                if (!done) throw lastError == null ? new Exception("MODEL_DOWNLOAD_FAILED") : lastError;
                download.status = "verifying";
                String actual = sha256(part);
                // An empty expected hash skips the comparison, but the computed hash is still
                // stored; a mismatch deletes the partial file so the next try starts fresh.
                if (!sha256.isEmpty() && !sha256.equalsIgnoreCase(actual)) {
                    part.delete();
                    throw new Exception("MODEL_CHECKSUM_MISMATCH");
                }
                // An installed copy is deleted first so the rename can take its name.
                if (target.exists() && !target.delete()) throw new Exception("MODEL_REPLACE_FAILED");
                if (!part.renameTo(target)) throw new Exception("MODEL_INSTALL_RENAME_FAILED");
                // The file-to-model-id and file-to-hash entries are what state() reports for
                // installed files.
                getContext().getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE)
                    .edit()
                    .putString("model:" + fileName, modelId)
                    .putString("sha256:" + fileName, actual)
                    .apply();
                // Two-argument remove drops only this task's own entry.
                downloads.remove(modelId, download);
                call.resolve(state());
            } catch (Exception error) {
                downloads.remove(modelId, download);
                call.reject(error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // An unknown id still resolves; the download's own call is rejected later by its worker.
        String modelId = call.getString("modelId", "");
        DownloadState download = downloads.get(modelId);
        if (download != null) {
            download.status = "cancelling";
            download.cancelRequested.set(true);
        }
        // Disconnecting wakes a worker stuck in a network read so it sees the flag.
        HttpURLConnection connection = connections.remove(modelId);
        if (connection != null) connection.disconnect();
        call.resolve(state());
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String modelId = call.getString("modelId", "");
        String fileName = call.getString("fileName", "");
        if (!fileName.matches("[A-Za-z0-9._-]+\\.gguf")) {
            call.reject("INVALID_MODEL_FILE");
            return;
        }
        // The runtime is stopped only when the model id, not the file name, matches the active
        // one.
        if (modelId.equals(activeModelId)) stopRuntime();
        File directory = modelDirectory();
        // Delete results are ignored, so removing a missing file still succeeds; any partial
        // download goes too.
        new File(directory, fileName).delete();
        new File(directory, fileName + ".part").delete();
        getContext().getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE)
            .edit()
            .remove("model:" + fileName)
            .remove("sha256:" + fileName)
            .apply();
        call.resolve(state());
    }

    @PluginMethod
    public void start(PluginCall call) {
        String modelId = call.getString("modelId");
        String fileName = call.getString("fileName", "");
        // A missing fileName defaults to the empty string, which fails the pattern.
        if (modelId == null || !fileName.matches("[A-Za-z0-9._-]+\\.gguf")) {
            call.reject("INVALID_LOCAL_MODEL");
            return;
        }
        File modelFile = new File(modelDirectory(), fileName);
        File libraryDirectory = new File(getContext().getApplicationInfo().nativeLibraryDir);
        // The server binary ships as a ".so" inside the app's native library directory.
        File executable = new File(libraryDirectory, "libllama_server_exec.so");
        if (!modelFile.exists()) {
            call.reject("LOCAL_MODEL_NOT_INSTALLED");
            return;
        }
        if (!executable.exists()) {
            call.reject("ANDROID_LLAMA_RUNTIME_NOT_PACKAGED");
            return;
        }
        // Records the id for this file so state() lists it under that id.
        getContext().getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE)
            .edit()
            .putString("model:" + fileName, modelId)
            .apply();
        // Queued on the same executor as downloads, so a start waits behind any running download.
        executor.execute(() -> {
            try {
                // Only one server runs at a time. The old one is destroyed, and its exit awaited,
                // before the fixed port is reused.
                stopRuntime();
                runtimeStatus = "starting";
                activeModelId = modelId;
                ProcessBuilder builder = new ProcessBuilder(
                    executable.getAbsolutePath(),
                    "--model", modelFile.getAbsolutePath(),
                    "--host", "127.0.0.1",
                    "--port", "11435",
                    "--ctx-size", "1024",
                    "--batch-size", "128",
                    "--ubatch-size", "128",
                    "--threads", "4",
                    "--no-webui"
                );
                builder.directory(libraryDirectory);
                // Lets the executable load the shared libraries packaged beside it.
                builder.environment().put("LD_LIBRARY_PATH", libraryDirectory.getAbsolutePath());
                builder.redirectErrorStream(true);
                runtimeProcess = builder.start();
                Process process = runtimeProcess;
                // Merged output is read on its own thread so the child never blocks on a full
                // pipe.
                new Thread(() -> drainRuntimeOutput(process), "drabeza-local-ai-log").start();
                // Poll the health endpoint until the server answers or the attempts run out.
                boolean ready = false;
                // 120 tries with a 250 ms pause give at least 30 seconds, and with both 500 ms
                // timeouts up to about 150 seconds.
                for (int index = 0; index < 120; index++) {
                    // Tests the field too, because stop or remove on the bridge thread may clear
                    // it mid-startup.
                    if (runtimeProcess == null || !isProcessAlive(runtimeProcess)) {
                        throw new Exception("ANDROID_LLAMA_RUNTIME_EXITED");
                    }
                    try {
                        HttpURLConnection health = (HttpURLConnection) new URL("http://127.0.0.1:11435/health").openConnection();
                        health.setConnectTimeout(500);
                        health.setReadTimeout(500);
                        if (health.getResponseCode() == 200) {
                            ready = true;
                            health.disconnect();
                            break;
                        }
                        health.disconnect();
                    } catch (Exception ignored) {}
                    Thread.sleep(250);
                }
                if (!ready) throw new Exception("ANDROID_LLAMA_RUNTIME_START_TIMEOUT");
                runtimeStatus = "running";
                call.resolve(state());
            } catch (Exception error) {
                // Status is set to failed after stopRuntime, which would otherwise leave it as
                // stopped.
                stopRuntime();
                runtimeStatus = "failed";
                call.reject(error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopRuntime();
        call.resolve(state());
    }

    @Override
    protected void handleOnDestroy() {
        stopRuntime();
        // Interrupts a running download or start and drops any queued ones.
        executor.shutdownNow();
    }

    private boolean allowedUrl(String value) throws Exception {
        URI uri = new URI(value);
        // Only https with a host passes; "http" or a host-less URI is refused.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost().toLowerCase();
        // The dot in each suffix matters: cdn.huggingface.co passes, while evilhuggingface.co
        // fails.
        return ALLOWED_HOSTS.contains(host) ||
            host.endsWith(".modelscope.cn") ||
            host.endsWith(".huggingface.co") ||
            host.endsWith(".xethub.hf.co");
    }

    private void drainRuntimeOutput(Process process) {
        try (InputStream input = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // Discards bytes until the process closes its output, keeping the pipe empty.
            while (input.read(buffer) >= 0) {}
        } catch (Exception ignored) {}
    }

    private boolean isProcessAlive(Process process) {
        try {
            // exitValue throws IllegalThreadStateException while the process still runs, which is
            // taken as alive.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    /**
     * The field is cleared before destroy, and the exit is awaited so the fixed port is free
     * again. This is a no-op when nothing runs.
     */
    private void stopRuntime() {
        // Clearing the field first makes the startup loop treat the server as exited.
        Process process = runtimeProcess;
        runtimeProcess = null;
        if (process != null) {
            process.destroy();
            try {
                // Blocks the calling thread, including the bridge thread for stop and remove,
                // until the process ends.
                process.waitFor();
            } catch (InterruptedException ignored) {}
        }
        activeModelId = null;
        runtimeStatus = "stopped";
    }

    private JSObject state() {
        JSObject result = new JSObject();
        File directory = modelDirectory();
        // Ready means the server executable is packaged, not that it is running.
        boolean runtimeReady = new File(
            getContext().getApplicationInfo().nativeLibraryDir,
            "libllama_server_exec.so"
        ).exists();
        result.put("supported", true);
        result.put("runtimeReady", runtimeReady);
        result.put("runtimeKind", "mobile-llama-cpp");
        result.put("modelDirectory", directory.getAbsolutePath());
        result.put("directoryRequired", false);
        result.put("runtimeStatus", runtimeStatus);
        if (activeModelId != null) result.put("activeModelId", activeModelId);
        // The endpoint appears only once the health check has succeeded.
        if ("running".equals(runtimeStatus)) result.put("endpoint", "http://127.0.0.1:11435");
        JSONArray installed = new JSArray();
        // The filter skips ".part" files, so downloads in progress never show as installed.
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".gguf"));
        if (files != null) {
            for (File file : files) {
                JSObject item = new JSObject();
                // Falls back to the file name when no model id was recorded.
                item.put(
                    "modelId",
                    getContext().getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE)
                        .getString("model:" + file.getName(), file.getName())
                );
                item.put("filePath", file.getAbsolutePath());
                item.put("sizeBytes", file.length());
                item.put(
                    "sha256",
                    getContext().getSharedPreferences("drabeza-local-ai", Context.MODE_PRIVATE)
                        .getString("sha256:" + file.getName(), "")
                );
                // A fresh formatter per item gives an ISO-8601 UTC time from the file's
                // last-modified time.
                SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                item.put("installedAt", format.format(new Date(file.lastModified())));
                installed.put(item);
            }
        }
        result.put("installed", installed);
        JSONArray activeDownloads = new JSArray();
        // Reads fields the worker is updating, so progress values are a moment's snapshot.
        for (DownloadState download : downloads.values()) {
            JSObject item = new JSObject();
            item.put("modelId", download.modelId);
            item.put("status", download.status);
            item.put("receivedBytes", download.receivedBytes);
            item.put("totalBytes", download.totalBytes);
            if (download.error != null) item.put("error", download.error);
            activeDownloads.put(item);
        }
        result.put("downloads", activeDownloads);
        // The message is in Chinese and says whether the built-in runtime is packaged.
        result.put(
            "message",
            runtimeReady
                ? "Android 内置 llama.cpp 运行时已就绪。"
                : "Android 模型下载已就绪，原生 llama.cpp 运行时尚未打包。"
        );
        return result;
    }

    private File modelDirectory() {
        File directory = new File(getContext().getFilesDir(), "local-ai-models");
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            // Unchecked, so only getState turns it into a rejection; the other methods that call
            // this let it propagate.
            throw new IllegalStateException("MODEL_DIRECTORY_CREATE_FAILED");
        }
        return directory;
    }

    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Yields 64 lowercase hex characters, compared case-insensitively with the expected hash.
        for (byte value : digest.digest()) result.append(String.format("%02x", value));
        return result.toString();
    }

    /**
     * Shared between the worker, which writes it, and the bridge thread, which reads it and sets
     * the cancel flag.
     */
    private static class DownloadState {
        final String modelId;
        final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        volatile String status = "downloading";
        /**
         * Only the worker writes the byte counts, so the non-atomic increment loses no updates.
         */
        volatile long receivedBytes;
        volatile long totalBytes;
        volatile String error;

        DownloadState(String modelId, long totalBytes) {
            this.modelId = modelId;
            this.totalBytes = totalBytes;
        }
    }
}
