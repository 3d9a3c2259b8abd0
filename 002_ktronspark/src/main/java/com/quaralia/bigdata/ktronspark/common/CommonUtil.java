/*
 * Turns ktr password values into plain text. A value without the "Encrypted " prefix passes
 * through unchanged; a prefixed value has its hex part parsed, xor-ed with the fixed seed and read
 * back as bytes.
 */
package com.quaralia.bigdata.ktronspark.common;

import java.math.BigInteger;

public class CommonUtil {

	private static final String ENCRYPTED_PREFIX = "Encrypted ";

	/**
	 * ktr 文件格式中 Kettle 对密码字段的编码（"Encrypted " 加十六进制数）：与固定种子异或后即为原文
	 */
	private static final BigInteger KETTLE_SEED = new BigInteger("0933910847463829827159347601486730416058");

	/**
	 * 明文密码原样返回；以 "Encrypted " 开头的按 ktr 的编码解码
	 */
	public static String decode(String password) {
		if (null == password || !password.startsWith(ENCRYPTED_PREFIX)) {
			return password;
		}
		// trim drops spaces after the prefix. An empty remainder returns "" because BigInteger
		// rejects an empty string.
		String hex = password.substring(ENCRYPTED_PREFIX.length()).trim();
		if (hex.isEmpty()) {
			return "";
		}
		return new String(new BigInteger(hex, 16).xor(KETTLE_SEED).toByteArray());
	}
}
