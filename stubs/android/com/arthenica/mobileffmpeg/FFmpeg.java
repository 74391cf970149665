// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), a native encoder which is not served here:
// no encoding; a run copies the file named after -i to the output (the last argument) on a background
// thread and reports the result on the main looper.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(3000);

    public static long executeAsync(final String[] arguments, final ExecuteCallback executeCallback) {
        final long executionId = nextExecutionId.incrementAndGet();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int returnCode = execute(executionId, arguments);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        executeCallback.apply(executionId, returnCode);
                    }
                });
            }
        }, "ffmpeg-" + executionId).start();
        return executionId;
    }

    private static int execute(long executionId, String[] arguments) {
        String input = null;
        for (int i = 0; i + 1 < arguments.length; i++) {
            // When -i appears more than once, only the last file is used here, where mobile-ffmpeg
            // opens every input.
            if ("-i".equals(arguments[i])) input = arguments[i + 1];
        }
        String output = arguments.length > 0 ? arguments[arguments.length - 1] : null;
        if (input == null || output == null || output.equals(input)) {
            Config.log(executionId, Level.AV_LOG_ERROR, "no input or output file");
            return 1;
        }
        // Codec, filter and format options change nothing: the output gets the input's exact
        // bytes, where mobile-ffmpeg would transcode.
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(new File(output))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (IOException e) {
            Config.log(executionId, Level.AV_LOG_ERROR, e.toString());
            return 1;
        }
        Config.log(executionId, Level.AV_LOG_INFO, "copied " + input + " to " + output);
        return Config.RETURN_CODE_SUCCESS;
    }
}
