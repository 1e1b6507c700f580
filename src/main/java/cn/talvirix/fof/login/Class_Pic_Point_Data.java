/*
 * Holds one tap's float coordinates, fixed at construction and read back through the two getters.
 */
package cn.talvirix.fof.login;

/**
 * 图案密码的一个点击点，坐标为图案视图中的坐标
 */
public class Class_Pic_Point_Data {
	private float	x;
	private float	y;

	public Class_Pic_Point_Data(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float get_x() {
		return x;
	}

	public float get_y() {
		return y;
	}
}
