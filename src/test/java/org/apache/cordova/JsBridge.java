package org.apache.cordova;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls plug-ins as the page's JavaScript does, through the running activity's PluginManager.exec,
 * and reads the callbacks' results from the web view's message queue as the page's bridge does.
 */
public class JsBridge {
    /** One result sent to a JavaScript callback. */
    public static class Result {
        public final String callbackId;
        public final boolean success;
        public final boolean keepCallback;
        /** Strings without their type mark; JSON as text. */
        public final String message;

        Result(String callbackId, boolean success, boolean keepCallback, String message) {
            this.callbackId = callbackId;
            this.success = success;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        @Override
        public String toString() {
            return callbackId + (success ? " success" : " error") + (message.isEmpty() ? "" : ": " + message);
        }
    }

    private final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final List<Result> results = new ArrayList<>();
    private int nextId = 1;

    public JsBridge(CordovaActivity activity) throws ReflectiveOperationException {
        webView = activity.appView;
        Field field = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        field.setAccessible(true);
        queue = (NativeToJsMessageQueue) field.get(webView);
        // What the page's cordova.js asks for at start: messages wait until it reads them.
        queue.setBridgeMode(0);
    }

    /** Returns the callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + nextId++;
        webView.getPluginManager().exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** Every result so far, in order. */
    public List<Result> results() {
        String encoded;
        while ((encoded = queue.popAndEncode(false)) != null) {
            int pos = 0;
            while (pos < encoded.length() && encoded.charAt(pos) != '*') {
                int space = encoded.indexOf(' ', pos);
                int length = Integer.parseInt(encoded.substring(pos, space));
                decode(encoded.substring(space + 1, space + 1 + length));
                pos = space + 1 + length;
            }
        }
        return results;
    }

    /** The last result sent to this callback, or null. */
    public Result result(String callbackId) {
        Result last = null;
        for (Result result : results()) {
            if (result.callbackId.equals(callbackId)) last = result;
        }
        return last;
    }

    private void decode(String message) {
        int first = message.indexOf(' ');
        int second = message.indexOf(' ', first + 1);
        String payload = message.substring(second + 1);
        if (payload.startsWith("s")) payload = payload.substring(1);
        results.add(new Result(message.substring(first + 1, second), message.charAt(0) == 'S',
                message.charAt(1) == '1', payload));
    }
}
