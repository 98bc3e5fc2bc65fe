/*
 * Receives gallery pick results from Asset and passes the path, or null, to native code.
 */
package ai.evtenia.evtenia;

/**
 * Asset path load callback
 */
final class NativeAssetPathCallback extends NativeCallback implements Asset.PathCallback {

    /**
     * Hands both native values to NativeCallback.
     */
    public NativeAssetPathCallback (long handler, long context) {
        super(handler, context);
    }

    @Override
    public native void onPath (String path);
}
