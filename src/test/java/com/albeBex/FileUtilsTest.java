/*
 * Tests FileUtils.writeInputStreamToFile. Each test builds known content and, where decryption
 * applies, XORs it here with the same key and limit the Decryption_XorRotation gets. It then
 * extracts the result under the temporary folder as sub/res.bin and checks that the bytes read
 * back equal the plain content.
 */
package com.albeBex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.albeBex.decryption.Decryption_XorRotation;
import com.talvatra.einsteindesktop.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** Resources of an activity are extracted through writeInputStreamToFile with XOR decryption. */
@RunWith(AppTestRunner.class)
public class FileUtilsTest {
    private static final String KEY = "k3y!7x?";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * XORs byte i with key character i mod key length. A negative limit covers the whole array;
     * limit 1024 leaves bytes 1024 onward unchanged.
     */
    private static byte[] xor(byte[] plain, int limit) {
        byte[] out = plain.clone();
        for (int i = 0; i < out.length && (limit < 0 || i < limit); i++)
            out[i] ^= KEY.charAt(i % KEY.length());
        return out;
    }

    private static byte[] content(int size) {
        byte[] b = new byte[size];
        // Byte i is the low 8 bits of 7i+3; for example, i = 40 gives 283, stored as 27.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + 3);
        return b;
    }

    /** A stream that hands out at most 1000 bytes a read, as a zip entry's stream may. */
    private static InputStream shortReads(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each read at 1000 bytes, so 10000 bytes arrive in at least ten pieces and
                // the key position must carry across reads.
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    private byte[] extract(InputStream is, Decryption_XorRotation m) throws IOException {
        File f = FileUtils.writeInputStreamToFile(is, tmp.getRoot().getPath(), "sub/res.bin", m);
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void decryptsOnlyTheFirstBytesItIsLimitedTo() throws IOException {
        byte[] plain = content(10000);
        assertArrayEquals(plain, extract(new ByteArrayInputStream(xor(plain, 1024)), new Decryption_XorRotation(KEY, 1024)));
    }

    @Test
    public void decryptsAWholeFileReadInShortPieces() throws IOException {
        byte[] plain = content(10000);
        assertArrayEquals(plain, extract(shortReads(xor(plain, -1)), new Decryption_XorRotation(KEY, -1)));
    }

    @Test
    public void copiesPlainlyWithoutDecryptionAndGivesNullWithoutStream() throws IOException {
        byte[] plain = content(5000);
        assertArrayEquals(plain, extract(new ByteArrayInputStream(plain), null));
        // A null stream yields null rather than a file.
        assertNull(FileUtils.writeInputStreamToFile(null, tmp.getRoot().getPath(), "x", null));
    }
}
