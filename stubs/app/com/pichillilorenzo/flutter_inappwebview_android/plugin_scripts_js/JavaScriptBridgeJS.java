// Stand-in for the in-app-webview plugin's JavaScriptBridgeJS (outside code that no registry here
// serves): the two names the jsbridge classes read.
package com.pichillilorenzo.flutter_inappwebview_android.plugin_scripts_js;

public final class JavaScriptBridgeJS {
    private static final String JAVASCRIPT_BRIDGE_NAME = "flutter_inappwebview";

    public static String get_JAVASCRIPT_BRIDGE_NAME() {
        return JAVASCRIPT_BRIDGE_NAME;
    }

    public static String JAVASCRIPT_UTIL_VAR_NAME() {
        return "_" + JAVASCRIPT_BRIDGE_NAME + "_util";
    }
}
