package com.drabeza.businessaiassistant;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the part of the Capacitor bridge that the plug-in meets: the bridge needs an
 * AppCompat activity with a WebView, which can't run here. It creates the plug-in through
 * Capacitor's real PluginHandle and hands it each call as a real PluginCall, whose result comes
 * back through a mocked MessageHandler.
 */
final class BridgeStandIn {
    final PluginHandle handle;

    BridgeStandIn(Context context) throws Exception {
        Bridge bridge = mock(Bridge.class);
        when(bridge.getContext()).thenReturn(context);
        handle = new PluginHandle(bridge, DrabezaLocalAIPlugin.class);
    }

    /** Settles with the JSON that the call resolves with, or fails with the message it rejects with. */
    CompletableFuture<JSObject> call(String method, String options) throws Exception {
        CompletableFuture<JSObject> settled = new CompletableFuture<>();
        MessageHandler messages = mock(MessageHandler.class);
        doAnswer(invocation -> {
            PluginResult success = invocation.getArgument(1);
            PluginResult error = invocation.getArgument(2);
            if (error != null) settled.completeExceptionally(new Exception(new JSObject(error.toString()).getString("message")));
            else settled.complete(new JSObject(String.valueOf(success)));
            return null;
        }).when(messages).sendResponseMessage(any(), any(), any());
        handle.invoke(method, new PluginCall(messages, handle.getId(), "callback", method, new JSObject(options)));
        return settled;
    }

    JSObject resolve(String method, String options) throws Exception {
        return call(method, options).get(60, TimeUnit.SECONDS);
    }

    String reject(String method, String options) throws Exception {
        try {
            throw new AssertionError(method + " resolved: " + resolve(method, options));
        } catch (ExecutionException rejected) {
            return rejected.getCause().getMessage();
        }
    }

    /** What the bridge does when the activity ends. */
    void destroy() {
        ((DrabezaLocalAIPlugin) handle.getInstance()).handleOnDestroy();
    }
}
