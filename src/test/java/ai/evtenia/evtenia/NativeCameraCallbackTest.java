/*
 * Loads a native test library and checks that NativeCameraCallback passes each camera event to
 * native code together with its handler and context.
 */
package ai.evtenia.evtenia;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NativeCameraCallbackTest {

    private static final List<String> received = new ArrayList<>();

    /**
     * Called back from the test library, which records each value in the static list.
     */
    static void received (long handler, long context, long value) {
        received.add(handler + "/" + context + ": " + value);
    }

    @Test
    public void framesPicturesAndErrorsReachNativeCodeWithTheirHandlerAndContext () {
        // Built from src/test/c by the test build.
        System.load(new File("target/libevteniatest.so").getAbsolutePath());
        final NativeCameraCallback callback = new NativeCameraCallback(7, 11);
        callback.onPreviewFrame(new byte[3], null);
        callback.onPictureTaken(new byte[5], null);
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
        // A frame gives its length 3, a picture gives its length negated as -5, and an error gives
        // its code, 100 for CAMERA_ERROR_SERVER_DIED.
        assertEquals(List.of("7/11: 3", "7/11: -5", "7/11: 100"), received);
    }
}
