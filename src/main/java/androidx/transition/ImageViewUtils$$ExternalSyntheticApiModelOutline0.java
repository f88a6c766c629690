/*
 * Wraps the constructors of several Android platform types in static methods, so a caller gets a
 * new instance from one call. The types are ad-services measurement registration builders, a
 * topics request builder, a web tracing config builder and a Binder. Each factory method passes
 * its arguments unchanged to one constructor and returns the new object, and no state is kept
 * between calls. Four methods have empty bodies.
 */
package androidx.transition;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.net.Uri;
import android.os.Binder;
import android.webkit.TracingConfig;

import java.util.List;

public final class ImageViewUtils$$ExternalSyntheticApiModelOutline0 {
    public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri destination) {
        return new WebSourceParams.Builder(destination);
    }

    /**
     * sourceParams is a raw List, so its element type is not checked here; the platform builder
     * receives it as given.
     */
    public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(List sourceParams, Uri topOriginUri) {
        return new WebSourceRegistrationRequest.Builder(sourceParams, topOriginUri);
    }

    public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri destination) {
        return new WebTriggerParams.Builder(destination);
    }

    /**
     * triggerParams is likewise a raw, unchecked List, and it comes before the destination Uri.
     */
    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(List triggerParams, Uri destination) {
        return new WebTriggerRegistrationRequest.Builder(triggerParams, destination);
    }

    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * The string goes straight to the Binder(String) constructor as its descriptor.
     */
    public static Binder newBinder(String string) {
        return new Binder(string);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    /**
     * Empty body, as in the three methods below, so calls have no effect.
     */
    public static void noOp() {
    }

    public static void noOpSecond() {
    }

    public static void noOpThird() {
    }

    public static void noOpFourth() {
    }
}
