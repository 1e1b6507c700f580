// Folders, scan paths, help, backups and restore
package cn.talvirix.fof;

public class ScanPathView extends android.app.Activity {
}
