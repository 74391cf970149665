// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), a native encoder which is not served here: only the members the app calls.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
