// Keyboard and picture passwords: set them, check them at launch, find them by SMS
package cn.talvirix.fof.login;

public class Log_PicPwd extends android.app.Activity {
}
