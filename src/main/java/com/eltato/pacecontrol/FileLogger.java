/*
 * Writes text lines to a file on a background HandlerThread, so callers never wait on disk I/O.
 * The constructor starts the thread and queues an open request. writeLine queues write requests,
 * and close queues a request that closes the file and quits the thread. The thread's single
 * Handler handles these in the order they were sent, so the file is opened before any line is
 * written. When external storage is unavailable no thread is started, and writeLine and close do
 * nothing.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class FileLogger implements Closeable {
    /**
     * Only handleMessage, on the worker thread, reaches the writer, so it needs no
     * synchronisation. Message what 1 opens the file, 2 writes text, and 3 closes the file and
     * stops the looper.
     */
    private static class LogHandler extends Handler {
        private OutputStreamWriter writer = null;

        public LogHandler(Looper looper) {
            super(looper);
        }

        private void closeWriter() {
            if (writer == null)
                return;

            try {
                writer.close();
            } catch (IOException ex) {
            }

            writer = null;
        }

        /**
         * If the file can't be created, writer stays null and later writes are dropped. If the
         * encoding is refused, the opened stream is closed before returning.
         */
        private void openWriter(File file) {
            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException ex) {
                return;
            }

            try {
                writer = new OutputStreamWriter(outputStream, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        private void writeText(String text) {
            if (writer == null)
                return;

            try {
                writer.write(text);
            } catch (IOException ex) {
                try {
                    writer.close();
                } catch (IOException e) {
                }

                writer = null;
            }
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    openWriter((File)(message.obj));
                    break;
                case 2:
                    writeText((String)(message.obj));
                    break;
                case 3:
                    closeWriter();

                    Looper logLooper = getLooper();
                    // On API 18 and above, quitSafely handles any messages already due before the
                    // loop stops; older versions fall back to quit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        logLooper.quitSafely();
                    else
                        logLooper.quit();

                    break;
            }
        }
    }

    private HandlerThread workerThread = null;
    private Handler handler = null;

    public FileLogger(Context context, String threadName, String logName) {
        File logFolder = getLogDirectory(context);
        if (logFolder == null)
            return;

        // Background priority keeps logging from competing with the UI thread.
        workerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        handler = new LogHandler(workerThread.getLooper());
        // Opening the file is itself queued, so the constructor returns without touching the disk.
        handler.sendMessage(Message.obtain(handler, 1, new File(logFolder, logName)));
    }

    public static File getLogDirectory(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return context.getExternalFilesDir(null);
        return null;
    }

    public void writeLine(String line) {
        // A null handler means there was no log directory at construction or close was already
        // called; the line is dropped.
        if (handler == null)
            return;
        handler.sendMessage(Message.obtain(handler, 2, line));
    }

    @Override
    public void close() {
        if (handler == null)
            return;
        handler.sendMessage(Message.obtain(handler, 3));
        // Clearing the handler makes a second close do nothing and turns later writeLine calls
        // into no-ops. Lines queued before close are still written, because message 3 is handled
        // after them.
        handler = null;
    }
}
