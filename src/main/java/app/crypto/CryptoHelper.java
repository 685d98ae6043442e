/*
 * Wraps Base64, AES-CBC, SHA-1 and BLAKE2b helpers over strings, byte arrays, files and APK/JAR
 * entries. The stream-based hashers read the whole source into memory through readStream, then
 * pass the bytes to a byte-array hasher. The shared iv field is used three ways: as the AES IV, as
 * the BLAKE2b salt for the 32-byte hashes, and as the XOR mask in blake2Salted, so changing it
 * changes every one of those outputs. Most public methods catch exceptions and return a string
 * starting with "exception:" instead of throwing, while readEntryBytes returns null on failure.
 */
package app.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
	// Must stay 16 hex digits: it is also XORed as a hex string in blake2Salted
	public final byte[] iv = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	/**
	 * 32 bytes, so SecretKeySpec gives aesEncrypt and aesDecrypt an AES-256 key; any length AES
	 * does not accept makes cipher init fail, and both methods then return an "exception:" string.
	 */
	public final byte[] key = {'R', 'E', 'P', 'L', 'A', 'C', 'E', '_', 'W', 'I', 'T', 'H', '_', 'R', 'E', 'A', 'L', '_', 'A', 'E', 'S', '_', '2', '5', '6', '_', 'K', 'E', 'Y', '_', '_', '_'};

	/**
	 * Drains the stream to end of input in 1 KB chunks and returns every byte read; it closes the
	 * stream only when a read fails, so callers must close it themselves after a successful read.
	 */
	private byte[] readStream(InputStream iStream) throws IOException {
		try {
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while((len = iStream.read(buffer)) != -1) oStream.write(buffer, 0, len);
			oStream.flush();
			return oStream.toByteArray();
		} catch (IOException e) { iStream.close(); throw e; }
	}

	// XORs two hex strings byte by byte, returning the result as a hex string
	private String xorHex(String a, String b) {
		int val1, val2;
		String res = "";

		// Steps two hex digits at a time over a, so a must have an even length and b at least as
		// many digits, or charAt throws; for example "0f" with "01" gives 15 ^ 1 = 14, which is
		// padded to "0e".
		for(int i = 0, len_a = a.length(); i < len_a; i+=2) {
			val1 = Integer.parseInt(String.valueOf(a.charAt(i)) + a.charAt(i+1), 16);
			val2 = Integer.parseInt(String.valueOf(b.charAt(i)) + b.charAt(i+1), 16);
			String elem = Integer.toHexString(val1 ^ val2);
			if(elem.length() <= 1) elem = "0" + elem;
			res += elem;
		}
		return res;
	}

	/**
	 * Hashes meta to an 8-byte BLAKE2b digest and returns 16 lowercase hex chars; BigInteger(1, …)
	 * reads the bytes as unsigned, and the zero padding keeps leading zero bytes in the output.
	 */
	private String blake2Short(byte[] meta) {
		Blake2b.Blake2bConfig digestConfig = new Blake2b.Blake2bConfig();
		Blake2b digester = Blake2b.Blake2bFactory.create(digestConfig.setDigestLength(8));
		digester.reset();
		digester.update(meta, 0, meta.length);
		byte[] digest = digester.digest();
		// "%0" + (digest.length * 2) + "x" == "%016x"
		return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
	}

	private String sha1Base64(byte[] bytes) {
		try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.reset();
            if(bytes == null) return "";
            return Base64.encodeToString(digester.digest(bytes), Base64.NO_WRAP);
        } catch (Exception e) { return "exception:" + e.getMessage(); }
    }

	/**
	 * Returns the entry's full contents, or null if opening or reading fails.
	 */
	public byte[] readEntryBytes(JarFile apk, ZipEntry node) {
		try {
			InputStream instream = apk.getInputStream(node);
			byte[] cnt = readStream(instream);
			if(instream != null) instream.close();
			return cnt;
		} catch (Exception e) { return null; }
	}

	/**
	 * Each component in 0–255 becomes exactly two lowercase hex digits, e.g. (255, 0, 16) gives
	 * "ff0010"; values above 255 add extra digits.
	 */
	public String rgbToHex(int r, int g, int b) {
		String red = Integer.toString(r, 16);
		String green = Integer.toString(g, 16);
		String blue = Integer.toString(b, 16);

		if (red.length() == 1) red = "0" + red;
		if (green.length() == 1) green = "0" + green;
		if (blue.length() == 1) blue = "0" + blue;
		return red + green + blue;
	}

	public String base64Decode(String str) {
		try {
			byte[] bin = Base64.decode(str, Base64.NO_WRAP);
			return new String(bin, Charset.forName("UTF-8"));
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	public String base64Encode(String str) {
		try {
			byte[] bin = str.getBytes(Charset.forName("UTF-8"));
			return Base64.encodeToString(bin, Base64.NO_WRAP);
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * Expects unwrapped Base64 of AES-CBC/PKCS5 ciphertext made with key and iv, the form
	 * aesEncrypt returns; the plaintext bytes are turned back into text with the platform default
	 * charset, matching the way aesEncrypt encodes them. Empty input returns "" without touching
	 * the cipher.
	 */
	public String aesDecrypt(String str) {
		try {
			if (str.isEmpty()) return "";
			Cipher decipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			decipher.init(Cipher.DECRYPT_MODE, sKeySpec, ivSpec);
			byte[] bin = Base64.decode(str, Base64.NO_WRAP);
			return new String(decipher.doFinal(bin));
		} catch(Exception e) { return "exception:" + e.getMessage(); }
	}

	public String aesEncrypt(String str) {
		try {
			if (str.isEmpty()) return "";
			Cipher encipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			encipher.init(Cipher.ENCRYPT_MODE, sKeySpec, ivSpec);
			return Base64.encodeToString(encipher.doFinal(str.getBytes()), Base64.NO_WRAP);
		} catch(Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * Salt and key are each shrunk by blake2Short to 16 hex chars, whose ASCII bytes fill the
	 * 16-byte BLAKE2b salt and personalization fields; the key hex is then XORed with the 16 hex
	 * chars of iv. hash_len sets the digest size, so the result has hash_len * 2 hex chars.
	 */
	public String blake2Salted(byte[] pwd, byte[] salt, int hash_len, byte[] key) {
		try {
			byte[] salt_digest = blake2Short(salt).getBytes();
			key = blake2Short(key).getBytes();
			key = xorHex(new String(key), new String(this.iv)).getBytes();
			Blake2b.Blake2bConfig digestConf = new Blake2b.Blake2bConfig()
					.setDigestLength(hash_len)
					.setSalt(salt_digest)
					.setPersonal(key);
			Blake2b digester = Blake2b.Blake2bFactory.create(digestConf);
			digester.reset();
			digester.update(pwd, 0, pwd.length);
			byte[] digest = digester.digest();
			return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * Returns a 32-byte BLAKE2b digest salted with iv as 64 hex chars; the input is the string's
	 * default-charset bytes, so for the same bytes it matches blake2BytesHex.
	 */
	public String blake2TextHex(String str) {
		try {
			Blake2b.Blake2bConfig digestConf = new Blake2b.Blake2bConfig().setDigestLength(32).setSalt(this.iv);
			Blake2b digester = Blake2b.Blake2bFactory.create(digestConf);
			digester.reset();
			byte[] bin = str.getBytes();
			if(bin == null) return "";
			digester.update(bin, 0, bin.length);
			byte[] digest = digester.digest();
			return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	public String blake2BytesHex(byte[] bytes) {
		try {
			Blake2b.Blake2bConfig digestConf = new Blake2b.Blake2bConfig().setDigestLength(32).setSalt(this.iv);
			Blake2b digester = Blake2b.Blake2bFactory.create(digestConf);
			digester.reset();
			// A null array yields "" rather than a hash.
			if(bytes == null) return "";
			digester.update(bytes, 0, bytes.length);
			byte[] digest = digester.digest();
			return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * Reads the whole entry into memory and hashes it with blake2BytesHex; the stream is closed
	 * here after a successful read.
	 */
	public String blake2EntryHex(JarFile apk, ZipEntry node) {
		try {
			InputStream instream = apk.getInputStream(node);
			String hash = blake2BytesHex(readStream(instream));
			if(instream != null) instream.close();
			return hash;
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	public String blake2FileHex(File filepath) {
		try {
			InputStream iStream = new FileInputStream(filepath);
			String hash = blake2BytesHex(readStream(iStream));
			iStream.close();
			return hash;
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * SHA-1 gives 20 bytes, so the result is 40 hex digits.
	 */
	public String sha1TextHex(String str) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			digester.reset();
			byte[] bytes = digester.digest(str.getBytes());
			return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	/**
	 * Returns the SHA-1 of the entry's full contents as unwrapped Base64.
	 */
	public String sha1EntryBase64(JarFile apk, ZipEntry node) {
		try {
			InputStream instream = apk.getInputStream(node);
			String hash = sha1Base64(readStream(instream));
			if(instream != null) instream.close();
			return hash;
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}

	public String sha1FileBase64(File filepath) {
		try {
			InputStream iStream = new FileInputStream(filepath);
			String base64 = sha1Base64(readStream(iStream));
			iStream.close();
			return base64;
		} catch (Exception e) { return "exception:" + e.getMessage(); }
	}
}
