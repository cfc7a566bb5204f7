package com.teltavel.stealthtext;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * On Android 4.1 to 4.3 (API 16 to 18) the platform's SecureRandom is not seeded well. There,
 * apply() installs a provider of its own at the highest priority, so every later
 * new SecureRandom() reads its bytes from the kernel's /dev/urandom. Elsewhere it does nothing.
 */
public final class PRNGFixes {
	private static final String URANDOM = "/dev/urandom";

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		// insertProviderAt leaves an already installed provider of the same name where it is.
		Security.insertProviderAt(new UrandomProvider(), 1);
	}

	private static final class UrandomProvider extends Provider {
		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SecureRandom reading " + URANDOM);
			putService(new Service(this, "SecureRandom", "SHA1PRNG", UrandomSpi.class.getName(), null, null) {
				@Override
				public Object newInstance(Object constructorParameter) {
					return new UrandomSpi();
				}
			});
		}
	}

	private static final class UrandomSpi extends SecureRandomSpi {
		@Override
		protected void engineSetSeed(byte[] seed) {
			// The kernel seeds /dev/urandom itself; a caller's seed is not needed.
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
				in.readFully(bytes);
			} catch (IOException e) {
				throw new SecurityException("Cannot read " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
