/*
 * Receives share outcomes from Asset and passes the chosen component or null to native code.
 */
package ai.evtenia.evtenia;

/**
 * Asset share callback
 */
final class NativeAssetShareCallback extends NativeCallback implements Asset.ShareCallback {

    /**
     * Hands both native values to NativeCallback.
     */
    public NativeAssetShareCallback (long handler, long context) {
        super(handler, context);
    }

    @Override
    public native void onShare (String activityType);
}
