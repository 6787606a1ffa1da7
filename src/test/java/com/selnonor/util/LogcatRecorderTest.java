/*
 * Checks that the logcat recorder the app starts writes a dated file into a "Logcat" folder beside
 * the external cache directory, and that PateoModule.exportLog zips recent files and offers the
 * zip through a chooser. The test builds names for 8, 6 and 0 days ago, waits for today's file,
 * writes the two older ones, then exports and compares the zip's entries.
 */
package com.selnonor.util;

import android.content.Intent;
import android.net.Uri;

import com.selnonor.Host;
import com.selnonor.pateomodule.PateoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test only: LogcatRecorder keeps the first application of the JVM, and each test has its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LogcatRecorderTest {

    @Test
    public void appRecordsTheDaysLogcatAndExportLogSharesTheLastSevenDaysZipped() throws Exception {
        Host host = new Host();
        File dir = new File(host.app.getExternalCacheDir().getParentFile(), "Logcat");
        List<String> names = new ArrayList<>();
        // 8 days ago falls outside the seven-day export, 6 inside it, and 0 is today's file, which
        // the recorder writes itself.
        for (int daysAgo : new int[]{8, 6, 0}) {
            // The multiplication is done in long because of 86400000L, and the zero-padded
            // yyyy_MM_dd pattern makes the names sort by date.
            names.add(String.format("logcat_%s.log", new SimpleDateFormat("yyyy_MM_dd", Locale.US)
                    .format(new Date(System.currentTimeMillis() - daysAgo * 86400000L))));
        }
        // This machine has no logcat: the recorder the app started writes that failure.
        File today = new File(dir, names.get(2));
        // The recorder writes from its own thread, so this polls up to 100 times at 50 ms, about
        // five seconds. It checks exists() first so readAllBytes does not throw before the file
        // appears.
        for (int i = 0; i < 100 && !(today.exists() && new String(Files.readAllBytes(today.toPath())).contains(
                "Cannot run program \"logcat\"")); i++) {
            Thread.sleep(50);
        }
        assertTrue(new String(Files.readAllBytes(today.toPath())).contains("Cannot run program \"logcat\""));
        // Only the 8- and 6-day files are planted, each holding its own name.
        for (String name : names.subList(0, 2)) {
            try (FileWriter writer = new FileWriter(new File(dir, name))) {
                writer.write(name);
            }
        }

        Host.Result done = new Host.Result();
        host.<PateoModule>module("PateoModule").exportLog(done);
        assertEquals("", done.get());
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("日志分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        assertEquals("content://com.selnonor.fileprovider/logcat/logcat.zip",
                share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());
        List<String> zipped = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, "logcat.zip")))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                zipped.add(entry.getName());
            }
        }
        // Zip entry order is not relied on; sorting works because the names sort by date.
        zipped.sort(null);
        // subList(1, 3) is the 6-day file and today's, so the 8-day file must be left out.
        assertEquals(names.subList(1, 3), zipped);
        host.destroy();
    }
}
