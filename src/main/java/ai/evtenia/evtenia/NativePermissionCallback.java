/*
 * Delivers MediaDevice permission checks to native code, where true means the permission is
 * granted.
 */
package ai.evtenia.evtenia;

/**
 * Permission callback
 */
public class NativePermissionCallback extends NativeCallback implements MediaDevice.PermissionCallback {

    /**
     * Hands both native values to NativeCallback.
     */
    public NativePermissionCallback (long handler, long context) {
        super(handler, context);
    }

    @Override
    public native void onPermissionResult (boolean result);
}
