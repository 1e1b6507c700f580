/*
 * Thin wrappers over android.util.Base64 with NO_WRAP, so encoded strings carry no line breaks.
 */
package cn.talvirix.fof.data;

/**
 * Base64编解码，交给系统的android.util.Base64完成（不换行）
 */
public class Base64 {

	/** 编码 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	/** 解码 */
	public static byte[] decode(String str) {
		return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
	}
}
