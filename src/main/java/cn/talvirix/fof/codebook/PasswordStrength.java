/*
 * Scores a password by counting its character classes, adding one more level for length.
 */
package cn.talvirix.fof.codebook;

/**
 * 密码强度：0 到 5，作为 EditCodeView.levelNames 和 levelDrawables 的下标
 */
class PasswordStrength {

	/**
	 * 等级为所含字符种类数（小写字母、大写字母、数字、其他符号），长度超过
	 * EditCodeView.strengthScores[种类数] 时再加一级；空密码为 0
	 */
	static int level(String password) {
		boolean lower = false, upper = false, digit = false, other = false;
		for (char c : password.toCharArray()) {
			// Ranges are ASCII only, so accented or other non-ASCII letters count as other
			// symbols.
			if (c >= 'a' && c <= 'z') {
				lower = true;
			} else if (c >= 'A' && c <= 'Z') {
				upper = true;
			} else if (c >= '0' && c <= '9') {
				digit = true;
			} else {
				other = true;
			}
		}
		int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
		// kinds runs from 0 to 4, so strengthScores needs five entries. Example: "abc12" has kinds
		// 2, and reaches level 3 only if its length 5 exceeds strengthScores[2].
		return password.length() > EditCodeView.strengthScores[kinds] ? kinds + 1 : kinds;
	}
}
