// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), a native encoder which is not served here: only the members the app calls.
package com.arthenica.mobileffmpeg;

public enum Level {
    AV_LOG_ERROR, AV_LOG_INFO
}
