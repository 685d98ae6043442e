/*
 * Checks CryptoHelper's AES, Base64, SHA-1, hex and BLAKE2b helpers against fixed expected values.
 * It also checks that text, byte array, file and archive entry inputs holding the same bytes hash
 * alike.
 */
package app.crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {
	private final CryptoHelper crypto = new CryptoHelper();

	@Test
	public void aesRoundTripAndBadInput() {
		String secret = crypto.aesEncrypt("device fingerprint");
		assertNotEquals("device fingerprint", secret);
		assertEquals("device fingerprint", crypto.aesDecrypt(secret));
		// Empty plain text encrypts to an empty string rather than to a cipher text.
		assertEquals("", crypto.aesEncrypt(""));
		// Valid Base64 that is not a cipher text makes aesDecrypt return a message starting with
		// "exception:" instead of throwing.
		assertTrue(crypto.aesDecrypt(crypto.base64Encode("not a cipher text")).startsWith("exception:"));
	}

	@Test
	public void base64AndSha1AndRgb() {
		// The expected value shows the text is encoded as UTF-8: é becomes two bytes, so five
		// characters give six bytes and eight Base64 characters.
		assertEquals("aMOpbGxv", crypto.base64Encode("h\u00e9llo"));
		assertEquals("h\u00e9llo", crypto.base64Decode("aMOpbGxv"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.sha1TextHex("abc"));
		// Each channel becomes two lowercase hex digits, so 0 gives "00" and 16 gives "10".
		assertEquals("ff0010", crypto.rgbToHex(255, 0, 16));
	}

	@Test
	public void blake2HashesTextBytesFilesAndEntriesAlike() throws Exception {
		// BLAKE2b-256 of "abc" salted with the iv
		String abc = crypto.blake2TextHex("abc");
		assertEquals("ef145394858a4dc415260ba623ba3ac0f421a538a5e538200d63e09658175960", abc);
		assertNotEquals(abc, crypto.blake2TextHex("abd"));
		assertEquals(abc, crypto.blake2BytesHex("abc".getBytes()));

		File file = File.createTempFile("blake", ".bin");
		Files.write(file.toPath(), "abc".getBytes());
		assertEquals(abc, crypto.blake2FileHex(file));
		// This is the same SHA-1 digest as the hex one above, written in Base64.
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", crypto.sha1FileBase64(file));

		File zip = File.createTempFile("blake", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("abc".getBytes());
			out.closeEntry();
		}
		try (JarFile jar = new JarFile(zip)) {
			ZipEntry entry = jar.getEntry("a.txt");
			assertArrayEquals("abc".getBytes(), crypto.readEntryBytes(jar, entry));
			assertEquals(abc, crypto.blake2EntryHex(jar, entry));
			assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", crypto.sha1EntryBase64(jar, entry));
		}
		// A missing file yields an "exception:" string, not a thrown error.
		assertTrue(crypto.blake2FileHex(new File("/no/such/file")).startsWith("exception:"));
	}

	@Test
	public void blake2SaltedDependsOnSaltAndKey() {
		// salt: hex of BLAKE2b-64("salt"); personal: hex of BLAKE2b-64("key") XOR the iv
		String hash = crypto.blake2Salted("pwd".getBytes(), "salt".getBytes(), 32, "key".getBytes());
		assertEquals("685d7214dc60537fb094dc55ab7289b1410b5d1865c636f04cb91aabca5c6fab", hash);
		assertNotEquals(hash, crypto.blake2Salted("pwd".getBytes(), "pepper".getBytes(), 32, "key".getBytes()));
		assertNotEquals(hash, crypto.blake2Salted("pwd".getBytes(), "salt".getBytes(), 32, "other".getBytes()));
		// The length argument counts bytes: 8 bytes give 16 hex characters.
		assertEquals(16, crypto.blake2Salted("pwd".getBytes(), "salt".getBytes(), 8, "key".getBytes()).length());
	}
}
