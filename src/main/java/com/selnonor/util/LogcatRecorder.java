/*
 * Records the device's logcat output into one append-only text file per calendar day, and can zip
 * the last week of those files and offer the zip through the system share sheet. start launches a
 * logcat process on a background thread, which appends each line to today's file and passes it to
 * the listener; stop destroys that process. export stops recording so the files stop growing, zips
 * the files dated from seven days ago onward, restarts recording and opens a share chooser. The
 * recording flag and the process handle are shared between the caller's thread and the reader
 * thread.
 */
package com.selnonor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogcatRecorder {
    private static final String LOG_DIR_NAME = "Logcat";

    /**
     * The running logcat process is set by the reader thread and destroyed by stop, so it stays
     * null until that thread has started the process.
     */
    private Process continuousLogging;

    //是否正在记录
    private boolean recording = false;
    private final Context context;
    private final File dir;

    /**
     * The singleton keeps the Context it was created with in a static field for the life of the
     * process, and that is what this suppresses.
     */
    @SuppressLint("StaticFieldLeak")
    private static LogcatRecorder instance;

    /**
     * Lazy creation with a double check: only the first call's context is used, and later calls
     * return the same instance whatever context they pass.
     */
    public static LogcatRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (LogcatRecorder.class) {
                if (instance == null) {
                    instance = new LogcatRecorder(context);
                }
            }
        }
        return instance;
    }

    private OnLogcatRecorderListener onLogcatRecorderListener;

    public void setOnLogcatRecorderListener(OnLogcatRecorderListener onLogcatRecorderListener) {
        this.onLogcatRecorderListener = onLogcatRecorderListener;
    }

    /**
     * Logs go into a folder named Logcat next to the app's external cache folder, inside that
     * folder's parent, created here if it does not exist.
     */
    public LogcatRecorder(Context context) {
        Log.i("DeviceModule", "LogcatRecorder init");
        File dir = new File(context.getExternalCacheDir().getParentFile(), LOG_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        this.context = context;
        this.dir = dir;
    }

    /**
     * Uses the given folder as it is, without creating it.
     */
    public LogcatRecorder(Context context, File dir) {
        this.context = context;
        this.dir = dir;
    }

    public void start() {
        // A second start while recording does nothing, so this method runs at most one logcat
        // reader per instance.
        if (recording) {
            return;
        }
        recording = true;
        if (onLogcatRecorderListener != null) {
            onLogcatRecorderListener.onStartRecording();
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Runs logcat with no arguments; readLine blocks until a line arrives and
                    // returns null once the process output ends, for example after stop destroys
                    // it.
                    continuousLogging = Runtime.getRuntime().exec("logcat");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(continuousLogging.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        writeLogToFile(line);
                        if (onLogcatRecorderListener != null) {
                            onLogcatRecorderListener.onNewLogEntry(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the stack trace goes into today's log file, and the flag is
                    // cleared so that a later start can launch a new process.
                    writeLogToFile(e);
                    recording = false;
                }
            }
        };
        thread.start();
    }

    private void writeLogToFile(String text) {
        // The name follows the local date, logcat_yyyy_MM_dd.log, so each midnight starts a new
        // file; Locale.US keeps the digits ASCII. The file is opened in append mode and closed
        // again for every line.
        File logFile = new File(dir, String.format("logcat_%s.log", new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date())));
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeLogToFile(Exception ex) {
        File logFile = new File(dir, String.format("logcat_%s.log", new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date())));
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while recording, and the listener is told before the process is destroyed.
     */
    public void stop() {
        if (recording) {
            if (onLogcatRecorderListener != null) {
                onLogcatRecorderListener.onStopRecording();
            }
            if (continuousLogging != null) {
                continuousLogging.destroy();
            }
            recording = false;
        }
    }

    public void export() {
        Log.i("DeviceModule", "start exportLog");
        // The cutoff name is for the day seven days back: 1000*60*60*24*7 = 604,800,000 ms, which
        // fits in an int. Dates are zero-padded and year-first, so comparing names as strings
        // compares dates: compareTo >= 0 keeps that day's file and each later one, up to eight
        // files. logcat.zip is left out because '.' sorts before '_'.
        String endString = String.format("logcat_%s.log", new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(new Date(new Date().getTime() - 1000 * 60 * 60 * 24 * 7)));
        File[] logFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().compareTo(endString) >= 0;
            }
        });
        List<String> filesToZip = new ArrayList<>();
        for (File file : logFiles) {
            filesToZip.add(file.getPath());
        }
        File out = new File(dir, "logcat.zip");
        // Recording is paused so that no lines are appended while the files are read into the zip.
        stop();
        compress(filesToZip, out.getPath());
        start();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The content URI comes from a FileProvider whose authority is the package name plus
        // ".fileprovider"; the grant flags let the chosen app read the zip.
        Uri uri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", out);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("application/zip");
        Intent chooser = Intent.createChooser(shareIntent, "日志分享");
        // NEW_TASK is needed because the stored context may not be an Activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Replaces destFile with a zip holding one entry per source, named by the file's base name so
     * folders are dropped. An IOException stops the loop and is printed, leaving a partial
     * archive, and the finally block closes whichever streams are open.
     */
    private void compress(List<String> srcFiles, String destFile) {
        File f = new File(destFile);
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        FileInputStream fis = null;
        try {
            fos = new FileOutputStream(new File(destFile));
            zos = new ZipOutputStream(fos);
            for (String srcFile : srcFiles) {
                File sourceFile = new File(srcFile);
                fis = new FileInputStream(sourceFile);
                ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
                zos.putNextEntry(zipEntry);

                byte[] bytes = new byte[8192];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }
                fis.close();
                fis = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {

                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {

                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    /**
     * start and stop call their callbacks on the caller's thread. onNewLogEntry runs on the reader
     * thread once per line, after that line is written to the file.
     */
    public interface OnLogcatRecorderListener {
        void onStartRecording();

        void onStopRecording();

        //监听收到的日志
        void onNewLogEntry(String line);
    }
}
