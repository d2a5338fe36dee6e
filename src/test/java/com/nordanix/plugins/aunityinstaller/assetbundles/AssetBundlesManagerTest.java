/*
 * Tests AssetBundlesManager and the bundle header readers against the cache folder from
 * UnityUnpacker.cachePath, using sample bundles built by Bundles. unpack() writes a bundle's
 * entries into a folder named after the file under _fixups, together with an __info file. A later
 * fixup moves that folder into Shared under a hashed name. validateFixup tells whether a stored
 * fixup still applies to a URL. validateCache, called in setUp with a version and a build tag,
 * clears state when either changes. tearDown closes the manager and calls UnityUnpacker.destroy so
 * that no static unpacker state carries into the next test.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssetBundlesManagerTest {
    /**
     * A jar URI into an APK's assets; its last segment, b.unity3d, names the folder under _fixups.
     */
    private static final URI APK_B = URI.create("jar:file:/data/app/base.apk!/assets/b.unity3d");

    private Context context;
    private File cache;
    private AssetBundlesManager abm;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cache = UnityUnpacker.cachePath(context);
        abm = new AssetBundlesManager(context, cache);
        abm.validateCache("1.0", "tag1");
    }

    @After
    public void tearDown() throws IOException {
        abm.close();
        UnityUnpacker.destroy();
    }

    private void unpack(URI uri) throws Exception {
        // Each sample unpacked here is stream version 3 and holds CAB-1 with "one" and CAB-2 with
        // "second".
        abm.unpack(uri, new ByteArrayInputStream(Bundles.bundle("UnityRaw", 3, "CAB-1", "one", "CAB-2", "second")));
    }

    /** Job 4: the game's init, fixup(url, version) and destroy. */
    @Test
    public void gameFixupMovesUnpackedBundleIntoSharedCache() throws Exception {
        unpack(APK_B);
        File fixup = new File(cache, "_fixups/b.unity3d");
        assertEquals("second", Bundles.read(new File(fixup, "CAB-2")));
        // __info is expected to end with the entry count and then the entry names, one per line.
        assertTrue(Bundles.read(new File(fixup, "__info")).endsWith("\n2\nCAB-1\nCAB-2\n"));

        UnityUnpacker.init(context);
        // Only the last path segment is matched: the directories and the query are ignored, and
        // the b.unity3d fixup is found and moved into Shared.
        UnityUnpacker.fixup("http://cdn.example/bundles/b.unity3d?x=1", 3);
        File shared = new File(cache, "Shared");
        File cached = new File(shared, "ac85a5891422dd28dc9b74592a71fb626cfb8a08"); // SHA-1 of b.unity3d@3
        assertEquals("one", Bundles.read(new File(cached, "CAB-1")));
        assertFalse(fixup.exists());

        // After destroy, fixup is expected to do nothing: Shared keeps its one folder and c's
        // fixup stays in _fixups.
        UnityUnpacker.destroy();
        unpack(URI.create("jar:file:/data/app/base.apk!/assets/c.unity3d"));
        UnityUnpacker.fixup("http://cdn.example/c.unity3d", 0);
        assertEquals(1, shared.list().length);
        assertTrue(new File(cache, "_fixups/c.unity3d").isDirectory());
    }

    @Test
    public void fixupThatCannotMoveTheBundleKeepsItForALaterFixup() throws Exception {
        unpack(APK_B);
        File shared = new File(cache, "Shared");
        // The move fails while Shared is a file, and the fixup must stay valid so a later call can
        // try again.
        assertTrue(shared.createNewFile()); // a file stands where the cache folder goes
        abm.fixup(APK_B, 0);
        assertTrue(abm.validateFixup(APK_B));

        assertTrue(shared.delete());
        abm.fixup(APK_B, 0);
        // Once the file is gone, the retry is expected to move the folder and leave nothing for
        // b.unity3d in _fixups.
        assertEquals(1, shared.list().length);
        assertFalse(new File(cache, "_fixups/b.unity3d").exists());
    }

    @Test
    public void unpackSkipsFullyOnAStreamThatSkipsShortAndFailsOnATruncatedOne() throws Exception {
        // A gap of 5 unused bytes comes before each entry's data, so unpacking has to skip them.
        byte[] data = Bundles.bundle("UnityRaw", 3, 5, "CAB-1", "one", "CAB-2", "second");
        abm.unpack(APK_B, new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 1)); // as a network stream may
            }
        });
        File fixup = new File(cache, "_fixups/b.unity3d");
        assertEquals("one", Bundles.read(new File(fixup, "CAB-1")));
        assertEquals("second", Bundles.read(new File(fixup, "CAB-2")));

        try {
            // Two bytes short, the last entry cannot be read in full; the failure must also leave
            // no valid fixup behind.
            abm.unpack(APK_B, new ByteArrayInputStream(Arrays.copyOf(data, data.length - 2)));
            fail();
        } catch (BadDataException expected) {
        }
        assertFalse(abm.validateFixup(APK_B));
    }

    @Test
    public void versionChangeClearsCacheAndBuildTagChangeOnlyFixups() throws Exception {
        unpack(APK_B);
        abm.fixup(URI.create("http://cdn.example/b.unity3d"), 0);
        URI c = URI.create("jar:file:/data/app/base.apk!/assets/c.unity3d");
        unpack(c);

        // The same version and tag as setUp, so nothing is cleared.
        abm.validateCache("1.0", "tag1");
        assertTrue(abm.validateFixup(c));

        // A new build tag drops only _fixups; bundles already moved into Shared stay valid.
        abm.validateCache("1.0", "tag2");
        assertFalse(new File(cache, "_fixups").exists());
        assertFalse(abm.validateFixup(c));
        assertTrue("cached bundles survive a new build tag", abm.validateFixup(APK_B));

        // A new version removes the whole cache folder.
        abm.validateCache("1.1", "tag2");
        assertFalse(cache.exists());
        assertFalse(abm.validateFixup(APK_B));
    }

    @Test
    public void fixupIsValidOnlyForSameUrlWithItsFolder() throws Exception {
        unpack(APK_B);
        assertTrue(abm.validateFixup(URI.create("jar:file:///data/app/base.apk!/assets/b.unity3d")));
        assertFalse(abm.validateFixup(URI.create("jar:file:/data/app/other.apk!/assets/b.unity3d")));
        assertFalse("the other url's check dropped the fixup", abm.validateFixup(APK_B));

        unpack(APK_B);
        // Moving the folder away makes the stored fixup invalid, even for the same URL.
        assertTrue(new File(cache, "_fixups/b.unity3d").renameTo(new File(cache, "moved")));
        assertFalse(abm.validateFixup(APK_B));
    }

    @Test
    public void streamAndDirectoryHeadersAreRead() throws Exception {
        byte[] v3 = Bundles.bundle("UnityRaw", 3, "A", "xy", "BB", "z");
        ByteArrayInputStream in = new ByteArrayInputStream(v3);
        StreamHeader stream = StreamHeader.read(in);
        // These are the values Bundles writes into the header: revision abc123, complete size 1234
        // and info header size 56. The last two are written only for stream versions 2 and 3.
        assertEquals("abc123", stream.getUnityRevision());
        assertEquals(1234, stream.getCompleteFileSize());
        assertEquals(56, stream.getFileInfoHeaderSize());
        assertFalse(stream.isCompressed());
        DirectoryHeader dir = DirectoryHeader.read(in);
        assertEquals(2, dir.getFileCount());
        assertEquals("BB", dir.getFileName(1));
        assertEquals(1, dir.getSize(1));
        assertEquals("the stream is left at the first entry's data", 'x', in.read());

        in = new ByteArrayInputStream(Bundles.bundle("UnityWeb", 1, "A", "q"));
        stream = StreamHeader.read(in);
        assertEquals(0, stream.getCompleteFileSize());
        assertEquals(-1, stream.getFileInfoHeaderSize());
        assertTrue(stream.isCompressed());
        assertEquals("A", DirectoryHeader.read(in).getFileName(0));

        try {
            // Thirty bytes end inside the header, so reading must fail with BadDataException.
            StreamHeader.read(new ByteArrayInputStream(Arrays.copyOf(v3, 30)));
            fail();
        } catch (BadDataException expected) {
        }
    }

    @Test
    public void entryOutsideTargetAndCompressedBundleAreRefused() throws Exception {
        File out = new File(cache, "_fixups/evil");
        out.mkdirs();
        try {
            // An entry named with ".." would resolve outside out, so unpacking must fail with an
            // IOException instead of writing the entry.
            new AssetBundleUnpacker().unpack(new ByteArrayInputStream(Bundles.bundle("UnityRaw", 3, "../escaped", "boo")), out);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(cache, "_fixups/escaped").exists());

        URI web = URI.create("file:/sdcard/web.unity3d");
        byte[] compressed = Bundles.bundle("UnityWeb", 3, "A", "q");
        // A compressed bundle is expected to leave an empty folder and no valid fixup, and not to
        // throw.
        abm.unpack(web, new ByteArrayInputStream(compressed));
        assertArrayEquals(new String[0], new File(cache, "_fixups/web.unity3d").list());
        assertFalse(abm.validateFixup(web));
    }
}
