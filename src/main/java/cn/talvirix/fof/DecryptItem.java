/*
 * Holds one file's entry in the decrypt list: its name and paths, a numeric encryption type, and
 * the state, progress, spinner flag and error code that DecryptListAdapter renders. The setters
 * for progress and state check their ranges; the constructor does not.
 */
package cn.talvirix.fof;

public class DecryptItem 
{
    public String id;
	public String name;

	public String newPath;
	public String oriPath;

	public String isFolder;
	public int encryptType;
	
	public int state;
	public int progress;
	public boolean show;
	public int result_state;

	/**
	 * 对相应的变量赋值
	 * 
	 * @param id
	 * @param name
	 * @param newPath
	 * @param oriPath
	 * @param isFolder
	 * @param encryptType
	 * @param state
	 * @param progress
	 */
	public DecryptItem(String id, String name, String newPath, String oriPath, String isFolder, String encryptType, int state, int progress)
	{
		this.id = id;
		this.name = name;

		this.newPath = newPath;
		this.oriPath = oriPath;
		
		this.isFolder = isFolder;
		// Parsed once here; a null or non-numeric string throws NumberFormatException and no item
		// is built.
		this.encryptType = Integer.parseInt(encryptType);

		this.state = state;
		this.progress = progress;
		show = false;
		result_state = 0;
	}

	/**
	 * 设置进度的值
	 * 
	 * @param progress 0到100之间
	 * @return 是否设置成功
	 */
	public boolean setProgress(int progress)
	{
		// An out-of-range value, such as 101, returns false and keeps the previous progress.
		if ((progress >= 0)&&(progress <= 100))
		{
			this.progress = progress;
			return true;
		}
		return false;
	}

	/**
	 * 设置状态
	 * 
	 * @param state 0到3之间
	 * @return 是否设置成功
	 */
	public boolean setState(int state)
	{
		// The adapter shows 1 as in progress, 2 as done, 3 as an error, and 0 as waiting.
		if((state >= 0)&&(state <= 3))
		{
			this.state = state;
			return true;
		}
		return false;
	}
	public void setCycle(boolean state)
	{
		// When true, the adapter shows the spinner and the in-progress text, whatever the state
		// is.
		show = state;
	}
	public void setResultState(int state)
	{
		// Not range-checked, yet for state 3 the adapter uses it as an index into six error
		// strings, so only 0 to 5 can be shown.
		result_state = state;
	}
}
