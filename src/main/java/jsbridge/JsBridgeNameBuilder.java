package jsbridge;

import com.pichillilorenzo.flutter_inappwebview_android.plugin_scripts_js.JavaScriptBridgeJS;

/**
 * Builds the JavaScript bridge name along with a supplied suffix.
 */
public final class JsBridgeNameBuilder {
    public static String buildBridgeCall(StringBuilder sb, String suffix) {
        sb.append(JavaScriptBridgeJS.get_JAVASCRIPT_BRIDGE_NAME());
        sb.append(suffix);
        // Result includes any text sb already held, not only name and suffix.
        return sb.toString();
    }
}
