// Folders, scan paths, help, backups and restore
package cn.talvirix.fof;

public class ReadMeView extends android.app.Activity {
}
