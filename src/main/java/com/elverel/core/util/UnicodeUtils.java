package com.elverel.core.util;

public class UnicodeUtils {
	
	/**
	 * Returns the number of unicode characters in the given string.
	 */
	public static int getUnicodeCharacterCount(String value) {
		// Counts code points, so a supplementary character stored as two chars counts once.
		return value.codePointCount(0, value.length());
	}
	
	/**
	 * Checks for non-printable characters in inputString and returns true if none are found, false otherwise.
	 */
	public static boolean isPrintableString(String inputString) {
		for(int i = 0; i < inputString.length();) {
			int cp = inputString.codePointAt(i);
			// Stepping by code point keeps a valid surrogate pair whole; only an unpaired
			// surrogate gets type SURROGATE.
			i += Character.charCount(cp);
			switch(Character.getType(cp)) {
				case Character.CONTROL:
				case Character.FORMAT:
				case Character.PRIVATE_USE:
				case Character.SURROGATE:
				case Character.UNASSIGNED:
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies inputString to a new string, substituting '?' for each non-printable character found.
	 */
	public static String getPrintableString(String inputString) {
		// Must reject the same categories as isPrintableString.
		StringBuilder newString = new StringBuilder(inputString.length());
		for(int i = 0; i < inputString.length();) {
			int cp = inputString.codePointAt(i);
			i += Character.charCount(cp);
			switch(Character.getType(cp)) {
				case Character.CONTROL:
				case Character.FORMAT:
				case Character.PRIVATE_USE:
				case Character.SURROGATE:
				case Character.UNASSIGNED:
					// One '?' per code point, so a rejected supplementary character shrinks from
					// two chars to one.
					newString.append('?');
					break;
					
				default:
					newString.append(Character.toChars(cp));
			}
		}
		
		return newString.toString();
	}
}
