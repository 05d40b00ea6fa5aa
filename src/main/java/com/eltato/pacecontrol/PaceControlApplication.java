package com.eltato.pacecontrol;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * This class handles uncaught exceptions by writing them to a log file.
 */
public class PaceControlApplication extends Application
{
    /**
     * This holds the handler that was installed before this one, so crashes can be passed on to
     * it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            String state = Environment.getExternalStorageState();
            // Without mounted external storage, no log is written, but the crash is still passed on.
            if(!state.equals(Environment.MEDIA_MOUNTED))
            {
                /* We cannot write :( */
                defaultHandler.uncaughtException(thread, ex);
                return;
            }

            try
            {
                // FileOutputStream truncates the file, so crash.log only holds the most recent
                // crash.
                PrintStream out = new PrintStream(
                        new FileOutputStream(
                                new File(getExternalFilesDir(null), "crash.log")
                        )
                );
                try
                {
                    ex.printStackTrace(out);
                }
                finally
                {
                    out.close();
                }
            }
            catch(IOException e)
            {
                /* We can do nothing. */
            }

            // The crash is passed on to the previous handler so the usual crash handling still
            // takes place.
            defaultHandler.uncaughtException(thread, ex);
        }
    };

    public PaceControlApplication()
    {
        // The previous handler is captured before it is replaced, in the constructor, before any
        // component of the app runs.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }
}
