/*
 * Groups static helpers that each do one platform operation: build a notification channel or a
 * camera2 stream, output or session configuration, create an inspector exception, cast to a back
 * callback, read a dialog's back dispatcher, or set a field on a configuration or window
 * parameters. Being @JvmStatic companion members, they are reached from Java as static methods of
 * this class. They share no state, so they can be called in any order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.util.Size
import android.view.WindowManager
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.concurrent.Executor

class ComponentDialogApiModelOutline0
{
    companion object
    {
        // Arguments go to the constructor unchanged, so any checks on them are the constructor's
        // own.
        @JvmStatic
        fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel =
            NotificationChannel(id, name, importance)

        @JvmStatic
        fun newMultiResolutionStreamInfo(streamWidth: Int, streamHeight: Int, physicalCameraId: String): MultiResolutionStreamInfo =
            MultiResolutionStreamInfo(streamWidth, streamHeight, physicalCameraId)

        @JvmStatic
        fun newOutputConfiguration(format: Int, surfaceSize: Size): OutputConfiguration =
            OutputConfiguration(format, surfaceSize)

        @JvmStatic
        fun newOutputConfigurationFromClass(surfaceSize: Size, surfaceClass: Class<*>): OutputConfiguration =
            OutputConfiguration(surfaceSize, surfaceClass)

        // The outputs list is handed to the constructor as given, with no copy or check here.
        @JvmStatic
        fun newSessionConfiguration(
            sessionType: Int,
            outputs: List<OutputConfiguration>,
            executor: Executor,
            callback: CameraCaptureSession.StateCallback,
        ): SessionConfiguration =
            SessionConfiguration(sessionType, outputs, executor, callback)

        @JvmStatic
        fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException =
            InspectionCompanion.UninitializedPropertyMapException()

        // The cast is unchecked until runtime, so an object of another type throws
        // ClassCastException.
        @JvmStatic
        fun castToOnBackInvokedCallback(obj: Any): OnBackInvokedCallback =
            obj as OnBackInvokedCallback

        // Returns whatever dispatcher the dialog exposes, with no caching here.
        @JvmStatic
        fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher =
            dialog.onBackInvokedDispatcher

        @JvmStatic
        fun prepareApiOutline()
        {
        }

        @JvmStatic
        fun setColorMode(configuration: Configuration, colorMode: Int)
        {
            // Mutates the caller's Configuration in place rather than returning a new one.
            configuration.colorMode = colorMode
        }

        @JvmStatic
        fun setLayoutInDisplayCutoutMode(
            params: WindowManager.LayoutParams,
            layoutInDisplayCutoutMode: Int,
        )
        {
            // Writes into the given LayoutParams object, which the caller still owns and must
            // apply itself.
            params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
        }

        @JvmStatic
        fun warmUpApiOutline()
        {
        }

        @JvmStatic
        fun primeApiOutline()
        {
        }
    }
}
