// The encryption engine and the encrypt, open, decrypt and search jobs
package cn.talvirix.fof.explorer;

public class Class_StrComp implements java.util.Comparator<java.io.File> {
	public int compare(java.io.File a, java.io.File b) { return 0; }
}
