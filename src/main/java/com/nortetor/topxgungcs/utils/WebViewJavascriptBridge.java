package com.nortetor.topxgungcs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two-way message bridge between Java and the page shown in a WebView, with named handlers on
 * both sides and answers through response callbacks.
 * <p>
 * Page to Java: the page's script calls the one JavaScript interface method
 * {@code window._WebViewJavascriptBridge.handleMessageFromJs(messageJson)}, the message being
 * JSON text, either
 * <ul>
 * <li>{@code {"handlerName": name, "data": text, "callbackId": id}}: a call of a Java handler
 * (no handlerName: the default handler; no callbackId: no answer wanted), or</li>
 * <li>{@code {"responseId": id, "responseData": text}}: the answer to a call from Java.</li>
 * </ul>
 * Java to page: {@code loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromJava(<message>);")},
 * the message being the same JSON, written as one JavaScript string literal. Data and answers are
 * text: the page sends JSON text and parses the answers.
 * <p>
 * Handlers and callbacks run on the main thread. When a page has loaded, the bridge injects
 * {@link #SCRIPT}, which defines {@code window.WebViewJavascriptBridge} ({@code init(defaultHandler)},
 * {@code send(data, responseCallback)}, {@code registerHandler(name, handler(data, responseCallback))},
 * {@code callHandler(name, data, responseCallback)}) and then fires the document event
 * {@code WebViewJavascriptBridgeReady}; messages to the page from before then wait and go after it.
 */
public class WebViewJavascriptBridge {
    private static final String TAG = "WebViewJavascriptBridge";
    private static final String INTERFACE_NAME = "_WebViewJavascriptBridge";

    /** The page-side half; every statement ends in ';' or '}', as a javascript: URL may lose line breaks. */
    static final String SCRIPT = "(function() {\n"
            + "if (window.WebViewJavascriptBridge) { return; }\n"
            + "var handlers = {};\n"
            + "var callbacks = {};\n"
            + "var uniqueId = 1;\n"
            + "var defaultHandler = null;\n"
            + "function post(message) { window." + INTERFACE_NAME + ".handleMessageFromJs(JSON.stringify(message)); }\n"
            + "function call(handlerName, data, responseCallback) {\n"
            + "  var message = {data: data};\n"
            + "  if (handlerName) { message.handlerName = handlerName; }\n"
            + "  if (responseCallback) { message.callbackId = 'js_' + (uniqueId++); callbacks[message.callbackId] = responseCallback; }\n"
            + "  post(message);\n"
            + "}\n"
            + "window.WebViewJavascriptBridge = {\n"
            + "  init: function(handler) { defaultHandler = handler; },\n"
            + "  send: function(data, responseCallback) { call(null, data, responseCallback); },\n"
            + "  registerHandler: function(name, handler) { handlers[name] = handler; },\n"
            + "  callHandler: function(name, data, responseCallback) { call(name, data, responseCallback); },\n"
            + "  _handleMessageFromJava: function(json) {\n"
            + "    var message = JSON.parse(json);\n"
            + "    if (message.responseId) {\n"
            + "      var callback = callbacks[message.responseId];\n"
            + "      delete callbacks[message.responseId];\n"
            + "      if (callback) { callback(message.responseData); }\n"
            + "      return;\n"
            + "    }\n"
            + "    var handler = message.handlerName ? handlers[message.handlerName] : defaultHandler;\n"
            + "    if (!handler) { return; }\n"
            + "    var callbackId = message.callbackId;\n"
            + "    handler(message.data, callbackId ? function(responseData) { post({responseId: callbackId, responseData: responseData}); } : null);\n"
            + "  }\n"
            + "};\n"
            + "var event = document.createEvent('Events');\n"
            + "event.initEvent('WebViewJavascriptBridgeReady');\n"
            + "event.bridge = window.WebViewJavascriptBridge;\n"
            + "document.dispatchEvent(event);\n"
            + "})();";

    private final Activity activity;
    private final WebView webView;
    private final WVJBHandler defaultHandler;
    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    /** Messages to the page until its bridge script is in; null once it is. */
    private List<JSONObject> startupMessages = new ArrayList<>();
    private long uniqueId;
    private LoadCallback loadCallback;

    public interface WVJBHandler {
        void handle(String data, WVJBResponseCallback jsCallback);
    }

    public interface WVJBResponseCallback {
        void callback(String responseData);
    }

    public interface LoadCallback {
        void onLoadStart();

        void onLoadFinish();
    }

    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler defaultHandler) {
        this.activity = activity;
        this.webView = webView;
        this.defaultHandler = defaultHandler;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (startupMessages == null) {
                    startupMessages = new ArrayList<>();
                }
                if (loadCallback != null) {
                    loadCallback.onLoadStart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:" + SCRIPT);
                if (startupMessages != null) {
                    List<JSONObject> messages = startupMessages;
                    startupMessages = null;
                    for (JSONObject message : messages) {
                        dispatch(message);
                    }
                }
                if (loadCallback != null) {
                    loadCallback.onLoadFinish();
                }
            }
        });
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null);
    }

    public void callHandler(String handlerName, String data) {
        sendMessage(handlerName, data, null);
    }

    /** Sends data to the page's default handler. */
    public void send(String data) {
        send(data, null);
    }

    public void send(String data, WVJBResponseCallback responseCallback) {
        sendMessage(null, data, responseCallback);
    }

    /** The page's one way in (JavaBridge thread); the message runs on the main thread. */
    @JavascriptInterface
    public void handleMessageFromJs(final String messageJson) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    receive(new JSONObject(messageJson));
                } catch (JSONException e) {
                    Log.e(TAG, "Unreadable message from the page: " + messageJson, e);
                }
            }
        });
    }

    private void receive(JSONObject message) throws JSONException {
        if (!message.isNull("responseId")) {
            WVJBResponseCallback responseCallback = responseCallbacks.remove(message.getString("responseId"));
            if (responseCallback != null) {
                responseCallback.callback(text(message, "responseData"));
            }
            return;
        }
        WVJBHandler handler = message.isNull("handlerName") ? defaultHandler : handlers.get(message.getString("handlerName"));
        if (handler == null) {
            Log.w(TAG, "No handler for " + message);
            return;
        }
        WVJBResponseCallback jsCallback = null;
        if (!message.isNull("callbackId")) {
            final String callbackId = message.getString("callbackId");
            jsCallback = new WVJBResponseCallback() {
                @Override
                public void callback(String responseData) {
                    Map<String, String> response = new HashMap<>();
                    response.put("responseId", callbackId);
                    response.put("responseData", responseData);
                    queue(new JSONObject(response));
                }
            };
        }
        handler.handle(text(message, "data"), jsCallback);
    }

    private void sendMessage(final String handlerName, final String data, final WVJBResponseCallback responseCallback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> message = new HashMap<>();
                message.put("handlerName", handlerName);
                message.put("data", data);
                if (responseCallback != null) {
                    String callbackId = "java_" + (++uniqueId);
                    responseCallbacks.put(callbackId, responseCallback);
                    message.put("callbackId", callbackId);
                }
                queue(new JSONObject(message));
            }
        });
    }

    private void queue(final JSONObject message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startupMessages != null) {
                    startupMessages.add(message);
                } else {
                    dispatch(message);
                }
            }
        });
    }

    private void dispatch(JSONObject message) {
        // JSON text as a JavaScript string literal; a javascript: URL is percent-decoded, so no '%'
        String literal = JSONObject.quote(message.toString())
                .replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        webView.loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromJava(" + literal + ");");
    }

    private static String text(JSONObject message, String name) {
        return message.isNull(name) ? null : message.optString(name);
    }
}
