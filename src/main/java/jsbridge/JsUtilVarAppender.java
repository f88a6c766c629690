/*
 * Writes the plugin's JavaScript utility variable name and then a suffix into the caller's
 * builder.
 */
package jsbridge;

import com.pichillilorenzo.flutter_inappwebview_android.plugin_scripts_js.JavaScriptBridgeJS;

/**
 * Appends the JavaScript utility variable name.
 */
public final class JsUtilVarAppender {
    public static StringBuilder appendUtilVarCall(StringBuilder sb, String suffix) {
        sb.append(JavaScriptBridgeJS.JAVASCRIPT_UTIL_VAR_NAME());
        sb.append(suffix);
        // Returns the same builder, not a string, so callers can keep appending.
        return sb;
    }
}
