/*
 * Shared single-thread executor: submitted tasks run one at a time, in order.
 */
package webrtc.camera;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CameraExecutor {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
