// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), a native encoder which is not served here: only the members the app calls.
package com.arthenica.mobileffmpeg;

/** Told, on the main thread, how an asynchronous run ended. */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
