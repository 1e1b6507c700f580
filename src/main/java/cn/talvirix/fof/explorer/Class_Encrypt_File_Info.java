/*
 * Holds display state for one encryption entry: text, state, progress percent, type, a show flag
 * and an error code.
 */
package cn.talvirix.fof.explorer;

public class Class_Encrypt_File_Info {

	public String info;
	public int state;
	public int progress;
	public boolean show;
	public int type;
	public int error_code;

	public Class_Encrypt_File_Info(String info, int state, int progress,
			int type) {
		this.info = info;
		this.state = state;
		this.progress = progress;
		this.type = type;
		show = false;
		error_code = 0;
	}

	/**
	 * Rejects values outside 0..100 and reports whether the value was stored; the constructor does
	 * not check this range.
	 */
	public boolean setProgress(int progress) {
		if (progress >= 0 && progress <= 100) {
			this.progress = progress;
			return true;
		} else
			return false;
	}

	public boolean setState(int state) {
		if (state >= 0 && state <= 3) {
			this.state = state;
			return true;
		} else
			return false;
	}

	public void setCycle(boolean state) {
		show = state;
	}

	public void setResultState(int state) {
		error_code = state;
	}

}
