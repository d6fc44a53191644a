/*
 * Multi-tap key map for one input mode. keyChars runs parallel to keyCodes, so the string for a
 * key code sits at that code's index. The constructor first fills the punctuation key and the
 * space key. It then overwrites the digit keys for modes 4 and 5 (digits only), 3 (upper case) or
 * 2 (lower case), and sets modeCode for the field's tooltip.
 */
package ui;

public final class KeyTable {
	private String[] keyChars = new String[10];
	public int modeCode;
	public static int[] keyCodes = new int[] { 8192, 96, 32, 160, 64, 256, 128, 80, 16, 144 };

	KeyTable(TextField textField, byte mode) {
		this.keyChars[indexOfKey(96)] = ".,-?!();1";
		this.keyChars[indexOfKey(8192)] = " 0+";
		// Any other mode keeps modeCode 0 and fills only the two default keys, so the other eight
		// keys map to null.
		if (mode == 4 || mode == 5) {
			this.modeCode = 336;
			this.keyChars[indexOfKey(96)] = "1";
			this.keyChars[indexOfKey(32)] = "2";
			this.keyChars[indexOfKey(160)] = "3";
			this.keyChars[indexOfKey(64)] = "4";
			this.keyChars[indexOfKey(256)] = "5";
			this.keyChars[indexOfKey(128)] = "6";
			this.keyChars[indexOfKey(80)] = "7";
			this.keyChars[indexOfKey(16)] = "8";
			this.keyChars[indexOfKey(144)] = "9";
			if (mode == 5)
				this.keyChars[indexOfKey(8192)] = "0";
			else
				this.keyChars[indexOfKey(8192)] = "0+";
		} else if (mode == 3) {
			this.modeCode = 334;
			this.keyChars[indexOfKey(32)] = "ABC2";
			this.keyChars[indexOfKey(160)] = "DEF3";
			this.keyChars[indexOfKey(64)] = "GHI4";
			this.keyChars[indexOfKey(256)] = "JKL5";
			this.keyChars[indexOfKey(128)] = "MNO6";
			this.keyChars[indexOfKey(80)] = "PQRS7";
			this.keyChars[indexOfKey(16)] = "TUV8";
			this.keyChars[indexOfKey(144)] = "WXYZ9";
		} else if (mode == 2) {
			this.modeCode = 337;
			this.keyChars[indexOfKey(32)] = "abc2";
			this.keyChars[indexOfKey(160)] = "def3";
			this.keyChars[indexOfKey(64)] = "ghi4";
			this.keyChars[indexOfKey(256)] = "jkl5";
			this.keyChars[indexOfKey(128)] = "mno6";
			this.keyChars[indexOfKey(80)] = "pqrs7";
			this.keyChars[indexOfKey(16)] = "tuv8";
			this.keyChars[indexOfKey(144)] = "wxyz9";
		}
	}

	/**
	 * Returns null for a negative or unknown key code.
	 */
	public final String getKeyChars(int key) {
		if (key < 0 || indexOfKey(key) == -1) {
			return null;
		}
		return keyChars[indexOfKey(key)];
	}

	private int indexOfKey(int key) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCodes[i] == key) {
				return i;
			}
		}
		return -1;
	}
}
