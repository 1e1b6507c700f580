// Keyboard and picture passwords: set them, check them at launch, find them by SMS
package cn.talvirix.fof.login;

public class Class_Pic_Point_Data {
	public Class_Pic_Point_Data(float x, float y) {}
	public float get_x() { return 0; }
	public float get_y() { return 0; }
}
