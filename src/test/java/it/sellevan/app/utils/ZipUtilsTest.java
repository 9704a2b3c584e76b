package it.sellevan.app.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app file: a zip the app writes to its files dir and reads entries back from. */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Test
    public void writesAZipAndReadsItsEntriesBackByNameAndByExtension() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        byte[] header = "header".getBytes(UTF_8);
        byte[] data = "data block".getBytes(UTF_8);
        byte[] zip = ZipUtils.createZipFile(context, new byte[][]{header, data}, new String[]{"12.hed", "12.dat"});
        FileOutputStream out = context.openFileOutput("12.app", Context.MODE_PRIVATE);
        out.write(zip);
        out.close();

        // names and extensions match without regard to case
        assertArrayEquals(data, ZipUtils.extractByteArray(context, "12.app", "12.DAT", false));
        assertArrayEquals(header, ZipUtils.extractByteArray(context, "12.app", "hed", true));
        assertEquals(0, ZipUtils.extractByteArray(context, "12.app", "cmt", true).length);
    }
}
