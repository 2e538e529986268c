/*
 * Decodes quoted-printable text into a string in a given charset: "=XY" pairs become single bytes
 * through uqp, soft line breaks are dropped, and other bytes are copied unchanged.
 */
package com.cytenia.quarkmail;

public class QPDecoder {

	public static String decodeQP(String strSrc, String code) {
		byte[] ch = strSrc.getBytes();
		byte[] res = new byte[ch.length];
		int j = 0;
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] != '=') {// 未编码的字符原样保留
				res[j++] = ch[i];
				continue;
			}
			// An "=" before CR, LF or CRLF is dropped together with the line ending.
			if (i + 1 < ch.length && (ch[i + 1] == '\r' || ch[i + 1] == '\n')) {// 软换行：略去“=”和行尾
				i += ch[i + 1] == '\r' && i + 2 < ch.length && ch[i + 2] == '\n' ? 2 : 1;
				continue;
			}
			byte first = ch[++i];
			byte second = ch[++i];
			res[j] = uqp(first, second);
			j++;
		}
		try {
			// With an unknown charset the exception is logged and the input is returned unchanged.
			strSrc = new String(res, 0, j, code);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return strSrc;
	}

	public static void main(String[] args) {
		String tt = "=A1=B6=C2=D2=C2=EB=CB=E3=B7=A8=B4=F3=C8=AB=A1=B7=D7=F7=D5=DF=A3=AC=B0=D7=D4=C6=BB=C6=BA=D7=D5=BE=A3=A8";
		tt = decodeQP(tt, "GBK");
		System.out.println("tt:" + tt);
	}

	
	/**
	 * Combines two hex digits into one byte, e.g. '4' and 'A' give (4 << 4) | 10 = 0x4A.
	 */
	static byte uqp(byte first, byte second) {
		byte sour = 0;
		// 由于16进制都是从数字或字母开始的在判断是否大于A时减55
		if (first >= 'A') {
			first -= 55;
		} // 否则减去48
		else {
			first -= 48;
		}
		// second同理
		if (second >= 'A') {
			second -= 55;
		} else {
			second -= 48;
		} // 第一位存入8位空间的前四位
		sour = (byte) (first << 4);
		// 第二位存入8位空间的后四位
		sour |= second;
		return sour;
	}

}
