/*
 * Wraps a native library loaded in the static block and adds Java-side zip packing so that a
 * folder can be encrypted as one file. For folder encryption, encrtype 1 hands the folder to the
 * native MovDir; other types zip it into a temporary file under external storage, encrypt that
 * file to the destination, and delete the temporary file. Folder decryption runs these steps in
 * reverse. The job methods reset m_goonrnot to 1 and stopworking clears it. setKey must be called
 * before the three-argument methods, which pass the stored key on.
 */
package cn.talvirix.fof.encmodule;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;

import cn.talvirix.fof.data.Class_Relative;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *用于封装底层加密解密功能
 */
public class Encrypter {
	private int m_state;
	private String m_enc_Key;
	public int m_goonrnot;
	/**
	 * Static and weak: shared by all instances, replaced by each setbroadcastcontent call, and
	 * empty once the context is collected.
	 */
	private static WeakReference<ContextWrapper> m_cont = new WeakReference<ContextWrapper>(null);

/**
 *临时文件的路径，默认为"/sdcard/Exchangetmp.tmp"，用完后由clean_zip_tmp删除
 */
	private String m_default_ziped_filename = "/sdcard/Exchangetmp.tmp";

	static {
		// Runs once when the class is initialised; if the library cannot load, the class cannot be
		// used at all.
		System.loadLibrary("encrymodule");
	}

	/**
	*<B>说明</B><br>
	*设置SDCARD根目录
	*
	*/
	private void SetSDcardRootpath()
	{
		String pathTmp=Environment.getExternalStorageDirectory().getAbsolutePath();//获取SD卡根目录
		// The temporary file moves to the actual storage root instead of the fixed default.
		m_default_ziped_filename=pathTmp+"/Exchangetmp.tmp";
		SetSDcardRoot(pathTmp);
	}//直接映射给底层
/**
 *<B>说明</B><br>
 *生成ZIP文件用于多文件转单文件 
 *@param inputFileName 文件的输入目录
 */
	private void zip(String inputFileName) throws Exception {
		String zipFileName=m_default_ziped_filename;
		// 创建Zip包
		File fp=new File(inputFileName);
		// Entry names are relative to the input and omit its own name: zipping folder "dir" that
		// holds "a.txt" and subfolder "sub" with "x" gives the entries "/", "a.txt", "sub/" and
		// "sub/x".
		zip(zipFileName,fp);
	}
	private void zip(String zipFileName, File inputFile) throws Exception {
		FileOutputStream fout=new FileOutputStream(zipFileName);
		ZipOutputStream out=new ZipOutputStream(fout);
		try {
			zip(out, inputFile, "");
		} finally {
			out.close();
		}
	}
	private void zip(ZipOutputStream out, File f, String base) throws Exception {
		// 方法重载
		if (f.isDirectory()) {
			File[] fl = f.listFiles();
			out.putNextEntry(new ZipEntry(base + "/")); // 创建zip压缩进入点base
			base = base.length() == 0 ? "" : base + "/";
			for (int i = 0; i < fl.length; i++) {
				zip(out, fl[i], base + fl[i].getName()); // 递归遍历子文件夹
			}
			return;
		}

		// Each putNextEntry closes the previous entry, so no explicit closeEntry is needed.
		out.putNextEntry(new ZipEntry(base)); // 创建zip压缩进入点base
		FileInputStream in = new FileInputStream(f);
		int b;
		byte[] buf = new byte[1024];
		try {
			while (true) {
				b = in.read(buf, 0, 1024);
				if (b == -1)
					break;
				out.write(buf, 0, b);
			}
		} finally {
			in.close();
		}
	}
	private void unzip(String outputFileName) throws Exception {
		String zipFileName=m_default_ziped_filename;
		unzip(zipFileName,outputFileName);
	}//用于多文件从ZIP文件转出
	private void unzip(String zipFileName, String outbase) throws Exception {
		FileInputStream fin = new FileInputStream(zipFileName);
		ZipInputStream in = new ZipInputStream(fin);
		try {
			unzip(in,outbase);
		} finally {
			in.close();
		}
	}//传入的是全路径
	private void unzip(ZipInputStream in, String outbase) throws Exception
    {
        while (true)
        {
            // A directory entry creates its folders, then the recursive call reads the rest of the
            // same stream, so the outer loop next sees null and ends. A file entry needs its
            // folder to exist already, either from an earlier directory entry or on disk.
            ZipEntry entry = in.getNextEntry();
            if (entry == null)
            {
                break;
            }
            if (entry.isDirectory())
            {
            	File file=entryFile(outbase, entry.getName());
            	file.mkdirs();
            	unzip(in,outbase);//递归解压缩文件
            	continue;
            }
            File fout = entryFile(outbase, entry.getName());
            //写文件
            FileOutputStream fouts = new FileOutputStream(fout);
            byte[] buffer = new byte[1024];
            int count;//一次读取字节数
            try
            {
                while (true)
                {
                    count = in.read(buffer);
                    if (count == -1)
                    {
                        break;
                    }
                    fouts.write(buffer,0,count);//读入
                }
            }
            finally
            {
                fouts.close();
            }
        }
    }//解压缩重载

	private static File entryFile(String outbase, String name) throws IOException
	{
		// The joined path is resolved canonically, and IOException is thrown unless it is outbase
		// itself or lies under it: with outbase "/x", "../y" resolves to "/y" and is rejected,
		// while the root entry "/" resolves to "/x" and is accepted.
		File target = new File(outbase + "/" + name);
		String basePath = new File(outbase + "/").getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		{
			throw new IOException("Zip entry outside of target directory: " + name);
		}
		return target;
	}//解压目标路径须位于outbase之内
	
	public void testzip(String szpath) throws Exception
	{
		zip(szpath);
	};
	public void testunzip(String szpath) throws Exception
	{
		unzip(szpath);
	};
	
	private void clean_zip_tmp(){
		// The result of delete is ignored.
		File file = new File(m_default_ziped_filename);
		if (file.exists())
		{
			file.delete();
		}
	}//清空临时文件
	
/*--------------------简单字符串测试--------------------*/
	
	public String playwithstr(String szinput)
	{
		return TransStrTest(szinput);
	}
	
	public String EncrypterHello()
	{
		return ModuleLoadOk();
	}
/*----------------------加密解密部分---------------------*/
	//单文件操作
	public boolean encryptsinglefile(String surpath, String dstpath, int encrtype)
	{
		m_goonrnot = 1;
		// Passes the key stored by setKey.
		return encryptsinglefile(surpath, dstpath, encrtype, m_enc_Key);
	};
	public boolean decryptsinglefile(String surpath, String dstpath, int encrtype)
	{
		m_goonrnot = 1;
		return decryptsinglefile(surpath,dstpath,encrtype,m_enc_Key);
	};
	
	public boolean encryptsinglefile(String surpath, String dstpath, int encrtype, String strKey)
	{
		m_goonrnot = 1;
		boolean encret = false;
		
		encret = Enc(surpath, dstpath, encrtype, strKey);
		
		return encret;
		
	};
	public boolean decryptsinglefile(String surpath, String dstpath, int encrtype, String strKey)
	{
		m_goonrnot = 1;
		boolean bret = false;
		
		bret = DEnc(surpath,dstpath,encrtype,strKey);
		return bret;
	};
	
	//文件夹操作
	public boolean encryptsingledir(String surpath, String dstpath, int encrtype)
	{
		m_goonrnot = 1;
		return encryptsingledir(surpath, dstpath, encrtype, m_enc_Key);
	};
	public boolean decryptsingledir(String surpath, String dstpath, int encrtype)
	{
		m_goonrnot = 1;
		return decryptsingledir(surpath, dstpath, encrtype, m_enc_Key);
	};
		public boolean encryptsingledir(String surpath, String dstpath, int encrtype, String strKey)
		{
			boolean encret = false;
			//设置SD卡根目录及临时文件路径
			SetSDcardRootpath();
			try
			{
				// Type 1 skips zipping: success means the native error code is 0 after MovDir. The
				// finally block still deletes the temporary file on this return.
				if(encrtype==1)
				{
					dispatchworkstate(0);
					MovDir(surpath,dstpath);
					return GetErrorCode() == 0;
				}
				else
				{
					m_goonrnot = 1;
					zip(surpath);
					dispatchworkstate(0);
					// If stopworking cleared the flag during zipping, Enc is skipped and false is
					// returned.
					if(m_goonrnot==1)
					{
						encret = Enc(m_default_ziped_filename, dstpath, encrtype, strKey);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				clean_zip_tmp();
			}
			return encret;

		};
		public boolean decryptsingledir(String surpath, String dstpath, int encrtype, String strKey)
		{
			boolean bret = false;
			SetSDcardRootpath();
			try
			{
				File file = new File(dstpath);
				// RecoverDir is used only when dstpath is an existing folder and the type is 1;
				// every other case goes to DEnc and unzip.
				if(file.isDirectory())
				{
					if(encrtype==1)
					{
						//确保surpath的上级目录存在
						String sTmp=surpath;
						// Cuts off the last "/" segment, so "/sdcard/a/b" gives "/sdcard/a"; a
						// surpath with no "/" makes substring throw, which is caught and returns
						// false.
						sTmp=sTmp.substring(0                    , sTmp.lastIndexOf("/"));
						File fpathTmp=new File(sTmp);
						if(!fpathTmp.exists())
						{
							fpathTmp.mkdirs();
						}
						RecoverDir(surpath,dstpath);
						return GetErrorCode() == 0;
					}
					
				}
				m_goonrnot = 1;
				// DEnc gets the temporary path first and dstpath second; its result is not checked
				// before unzip extracts the temporary file into surpath, and an unzip exception
				// turns the result into false.
				bret = DEnc(m_default_ziped_filename,dstpath,encrtype,strKey);
				unzip(surpath);
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				bret = false;//解压失败时文件夹没有还原
			}
			finally
			{
				clean_zip_tmp();
			}

			return bret;
		};
/*------------------------其他通用部分--------------------*/
	public int getworkstate()
	{
		// Progress comes from native code and is cached in m_state.
		m_state = getworkrate();
		return m_state;
	};
	public void stopworking()
	{
		m_goonrnot = 0;
	};
	public String getenginestate()		//获取状态
	{
		return GetInfoStr();
	};
	public void setKey(String InputKey)
	{
		m_enc_Key = InputKey;
	};
	
	public String getfilehash(String szFilePath)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			hashfile(md5, new File(szFilePath));
			return Class_Relative.toHexString(md5.digest()).toLowerCase();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return "";
	};			//文件HASH值：文件内容的MD5（小写十六进制）；文件夹为其下所有文件按路径顺序的内容MD5；失败时返回空串
	private void hashfile(MessageDigest md5, File f) throws IOException
	{
		if (f.isDirectory())
		{
			File[] fl = f.listFiles();
			Arrays.sort(fl);	//按路径顺序，与文件系统列出的顺序无关
			for (int i = 0; i < fl.length; i++)
			{
				hashfile(md5, fl[i]);
			}
			return;
		}
		// Every file feeds the same digest, so a folder's hash covers only the concatenated
		// contents in sorted order: files "a"="X" and "b"="Y" hash the same as "c"="X" and
		// "d"="Y", and empty folders add nothing.
		FileInputStream in = new FileInputStream(f);
		byte[] buf = new byte[1024];
		int b;
		while ((b = in.read(buf)) != -1)
		{
			md5.update(buf, 0, b);
		}
		in.close();
	}
	public int geterr()
	{
		return GetErrorCode();
	}
	
	public void setbroadcastcontent(ContextWrapper cnt)
	{
		m_cont = new WeakReference<ContextWrapper>(cnt);
	};
	public void test_broadcast_java(int istate)
	{
		testbroadcast(istate);
	
	};
	//来自底层native的消息
	public static void dispatchworkstate(int istate)
	{
		// Sends the action "en_module_state" with an int extra "state"; nothing is sent when no
		// context is registered or it has been collected.
		Intent inte = new Intent("en_module_state");
		inte.putExtra("state", istate);
		ContextWrapper cont = m_cont.get();
		if(cont!=null)
		{
			cont.sendBroadcast(inte);
		}
	};
	//私有调用函数
	private native String TransStrTest(String szinput);
	private native String ModuleLoadOk();
	
	private native boolean Enc(String surpath, String dstpath, int encrtype, String strKey);
	private native boolean DEnc(String surpath, String dstpath, int encrtype, String strKey);
	private native int getworkrate();
	private native void MovDir(String surpath, String dstpath);
	private native void RecoverDir(String surpath, String dstpath);
	private native void SetSDcardRoot(String path);
	private native String GetInfoStr();
	private native void testbroadcast(int istate);
	private native int GetErrorCode();
}
