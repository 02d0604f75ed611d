package com.quateren.util;

/**
 * Password policy read by InputUtil.validPIN. A limit of zero or below switches its rule off.
 */
public class CHPasswordParams {
	public int MinLength;
	public int MaxLength;
	public int MinAlphabet;
	public int MinNumeric;
	public int MinSpecialCharacters;
}
