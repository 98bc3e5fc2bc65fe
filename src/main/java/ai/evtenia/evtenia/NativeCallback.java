/*
 * Holds the handler and context values that subclasses keep fixed for native code to read during
 * native calls.
 */
package ai.evtenia.evtenia;

/**
 * Native callback base
 */
public abstract class NativeCallback {

    /**
     * Read by the native side when a native method is called.
     */
    protected final long handler;
    protected final long context;

    /**
     * Both values are stored unchanged and never read on the Java side.
     */
    public NativeCallback (long handler, long context) {
        this.handler = handler;
        this.context = context;
    }
}
