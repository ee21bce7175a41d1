/*
 * Encrypts and decrypts the device-change one-time password; encrypt and decrypt are the same
 * character walk with opposite signs. saveStored and clearKeys write both the work-area slot and
 * the in-memory copy. loadStored prefers the slot and falls back to the copy when the slot is
 * blank. setOnetimePassword fills only the copy.
 */
package app.area;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import waon.app.App;

/**
 * Keeps the device-change one-time password in the work-area slot KISHUHEN_ONETIMEPWD, encrypted
 * with a keystream cipher that keeps the length and maps printable characters ('!' to '~') onto
 * printable characters, so the result fits the fixed-length slot.
 */
public class CipherUtil {

	private static final String SLOT = "KISHUHEN_ONETIMEPWD";
	/**
	 * Nine spaces: the value clearKeys writes and loadStored treats as an empty slot.
	 */
	private static final String BLANK = "         ";
	private static final char FIRST = '!';
	/**
	 * 94 printable characters; characters outside this range, such as a space, pass through
	 * unchanged.
	 */
	private static final int RANGE = '~' - '!' + 1;

	/* 暗号化済みパスワードのメモリ上の写し */
	private static String stored = null;

	public static String encrypt(String text, String key, String iv) {
		return shift(text, key, iv, 1);
	}

	public static String decrypt(String text, String key, String iv) {
		return shift(text, key, iv, -1);
	}

	private static String shift(String text, String key, String iv, int sign) {
		byte[] stream = keystream(key, iv, text.length());
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < FIRST || c > '~') {
				sb.append(c);
				continue;
			}
			// Worked example: 'A' is offset 32; with k 70, encryption gives (32 + 70) mod 94 = 8,
			// which is ')', and decryption gives floorMod(8 - 70, 94) = 32, back to 'A'.
			int k = (stream[i] & 0xFF) % RANGE;
			sb.append((char) (FIRST + Math.floorMod(c - FIRST + sign * k, RANGE)));
		}
		return sb.toString();
	}

	private static byte[] keystream(String key, String iv, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] out = new byte[len];
			byte[] block = null;
			for (int i = 0; i < len; i++) {
				// A fresh digest every 32 bytes, keyed with the block counter i / 32, so texts
				// longer than 32 characters get new key bytes.
				if (i % 32 == 0) {
					block = md.digest((key + ":" + iv + ":" + (i / 32)).getBytes(StandardCharsets.UTF_8));
				}
				out[i] = block[i % 32];
			}
			return out;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/* 暗号化済みパスワードを作業領域に保存 */
	public static void saveStored(String encrypted) {
		stored = encrypted;
		// Written with length 9, the slot width.
		AreaFileStore.setWorkAreaItem(App.getAppContext(), SLOT, encrypted, 9);
	}

	/* 暗号化済みパスワード（作業領域、空ならメモリ上の写し） */
	public static String loadStored() {
		String slot = AreaFileStore.getWorkAreaItem(App.getAppContext(), SLOT);
		// A blank slot falls back to the copy; with no copy the result is the empty string.
		if (!BLANK.equals(slot)) {
			return slot;
		}
		return stored == null ? "" : stored;
	}

	/* 復号済みパスワードを写しとして持つ */
	public static void setOnetimePassword(String password) {
		// Fills only the copy; the work area is written by saveStored.
		stored = encrypt(password, AppState.cipherKey, AppState.cipherIv);
	}

	public static boolean hasOnetimePassword() {
		// A copy made only of spaces counts as no password.
		return stored != null && stored.trim().length() != 0;
	}

	/* 作業領域と写しを消す */
	public static void clearKeys() {
		stored = null;
		AreaFileStore.setWorkAreaItem(App.getAppContext(), SLOT, BLANK, 9);
	}
}
