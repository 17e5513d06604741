/*
 * Checks the short-TTL handling of MultiDataSource on local files. The handler marks one URI as
 * expired, and refresh swaps in another. Reading a few bytes then shows which file was opened and
 * from what position.
 */
package com.brightcove.player.offline;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiDataSourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /** Opens the expired URI through a handler that refreshes it to {@code refreshed} (null: fails). */
    private String read(Uri expired, Uri refreshed) throws Exception {
        DataSource dataSource = new MultiDataSource.Factory(RuntimeEnvironment.getApplication(),
                new DefaultHttpDataSource.Factory(), null)
                .setShortTtlHandler(new MultiDataSource.ShortTtlHandler() {
                    @Override
                    public boolean isExpired(DataSpec dataSpec) {
                        return dataSpec.uri.equals(expired);
                    }

                    @Override
                    public DataSpec refresh(DataSpec dataSpec) {
                        return refreshed == null ? null : new DataSpec.Builder().setUri(refreshed).build();
                    }
                }).createDataSource();
        // Position 1 skips the first byte, so the text read starts at the second character of
        // whichever file is opened.
        dataSource.open(new DataSpec.Builder().setUri(expired).setPosition(1).build());
        // The buffer is larger than either five-byte file, and the test relies on one read
        // returning the remaining four bytes.
        byte[] buffer = new byte[16];
        int length = dataSource.read(buffer, 0, buffer.length);
        dataSource.close();
        return Util.fromUtf8Bytes(buffer, 0, length);
    }

    @Test
    public void anExpiredUriIsReplacedByTheRefreshedOneKeepingTheRequestsOtherFields() throws Exception {
        // Reading fresh from position 1 gives resh: the new URI was used, and the request's
        // position was kept even though the refreshed DataSpec set only a URI.
        assertEquals("resh", read(file("old", "stale"), file("new", "fresh")));
    }

    @Test
    public void aFailedRefreshLeavesTheRequestAsItWas() throws Exception {
        // Reading stale from position 1 gives tale, so the expired URI was opened unchanged.
        assertEquals("tale", read(file("old", "stale"), null));
    }
}
