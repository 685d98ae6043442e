/*
 * Computes BLAKE2b hashes with Bouncy Castle's unkeyed digest. The output length, salt and
 * personalization come from a Blake2bConfig, which Blake2bFactory turns into an instance. Callers
 * feed bytes with update, then call digest, which finalizes and returns a new array of the
 * configured length.
 */
package app.crypto;

import org.bouncycastle.crypto.digests.Blake2bDigest;

public class Blake2b {
	private final Blake2bDigest digest;

	private Blake2b(Blake2bConfig config) {
		this.digest = new Blake2bDigest(null, config.digestLength, config.salt, config.personal);
	}

	public void reset() { digest.reset(); }

	public void update(byte[] input, int offset, int len) { digest.update(input, offset, len); }

	public byte[] digest() {
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	public static class Blake2bConfig {
		/**
		 * Defaults to 64 bytes, the largest BLAKE2b output.
		 */
		private int digestLength = 64;
		private byte[] salt;
		private byte[] personal;

		public Blake2bConfig setDigestLength(int digestLength) { this.digestLength = digestLength; return this; }

		public Blake2bConfig setSalt(byte[] salt) { this.salt = salt; return this; }

		public Blake2bConfig setPersonal(byte[] personal) { this.personal = personal; return this; }
	}

	public static class Blake2bFactory {
		public static Blake2b create(Blake2bConfig config) { return new Blake2b(config); }
	}
}
