/*
 * Implements the legacy android.hardware.Camera preview, picture and error callbacks as native
 * methods, handing raw frame and picture bytes and error codes straight to native code.
 */
package ai.evtenia.evtenia;

import android.hardware.Camera;

/**
 * Camera callbacks
 */
public final class NativeCameraCallback extends NativeCallback implements Camera.PreviewCallback, Camera.PictureCallback, Camera.ErrorCallback {

    /**
     * Hands both native values to NativeCallback.
     */
    public NativeCameraCallback (long handler, long context) {
        super(handler, context);
    }

    @Override
    public native void onPreviewFrame (byte[] data, Camera camera);

    @Override
    public native void onPictureTaken (byte[] data, Camera camera);

    @Override
    public native void onError (int error, Camera camera);
}
