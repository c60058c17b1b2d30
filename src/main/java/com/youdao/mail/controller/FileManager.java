/*
 * Lists the plain files in one directory (/sdcard/ unless setPath changes it) as FileInfo entries,
 * and opens or deletes such files. GetFileList scans that directory without descending into
 * subfolders, sorts the entries and then inserts header entries that split the list by calendar
 * day, giving each file the group number of its header. One shared instance comes from
 * GetInstance, and a path set on it applies to later scans.
 */
package com.youdao.mail.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.youdao.mail.R;
import com.youdao.mail.info.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件管理类 <br>
 * 用于获取文件列表 打开文件 删除文件等操作<br>
 * 获取的文件列表格式为FileInfo<br>
 * 
 * 
 */
public class FileManager {

	private static FileManager fileManager = null;
	private static String ROOT_PATH = "/sdcard/";	// 文件扫描路径 默认在根目录下
	private static final String TAG = "FileManagerLog";
	/**
	 * Built from ROOT_PATH when the instance is created; setPath replaces both.
	 */
	private File dir = new File(ROOT_PATH);
	
	/**
	 * 设置文件扫描路径
	 * 
	 * @param path  扫描路径
	 */
	public void setPath(String path) {
		ROOT_PATH = path;
		dir = new File(path);
	}
	
	/**
	 * 获取FileManager实例
	 * 
	 * @return FileManager对象
	 */
	public static FileManager GetInstance() {
		if (fileManager == null) fileManager = new FileManager();
		return fileManager;
	}
	
	/**
	 * 获取文件列表 <br>
	 * 从指定路径下扫描所有文件 放入到列表中并返回
	 * 
	 * @return FileInfo列表
	 */
	public List<FileInfo> GetFileList() {
		List<FileInfo> ret = new ArrayList<FileInfo>();
		File[] files = null;
		
		//判断初始路径是否存在
		if (dir != null && dir.isDirectory()) {
			//获取列表
			try {
				// listFiles returns null when the directory can't be read, and a SecurityException
				// is only logged; either way files stays null and an empty list is returned.
				files = dir.listFiles();
			} catch (SecurityException e) {
				Log.v(TAG, e.toString());
			}
		}
		
		//扫描所有文件 添加到FileInfo列表中
		if (files != null) {
			for(File file : files) {
				if (file.isFile()) {
					FileInfo fi = new FileInfo();
					fi.setFileName(file.getName());
					fi.setFilePath(file.getAbsolutePath());
					fi.setFileType(GetFileType(file));
					
					Time t = new Time();
					t.set(file.lastModified());
					
					fi.setDownDate(t);
					// Item type 0 marks a file entry; Sort adds type 1 entries as date headers.
					fi.setItemType(0);
					
					ret.add(fi);
				}
			}
		}
		
		//列表排序（分组）
		Sort(ret);
		return ret;
	}
	
	/**
	 * 列表排序（分组）<br>
	 * 以日期为准分组 并按时间降序排列<br>
	 * 并加入日期抬头（用于在Adapter中作区分）<br>
	 * 
	 * @param list  待分组的列表
	 */
	private void Sort(List<FileInfo> list) {
		//按日期降序排列
		Collections.sort(list);
		
		//初始化第1个日期抬头
		int GroupID = 0;
		if (list.size() != 0) {
			FileInfo tag = new FileInfo();	// tag为日期抬头
			tag.setItemType(1);		// 标记类型为日期抬头
			tag.setDownDate(list.get(0).getDownDate());	// 设置日期
			tag.setGroupID(GroupID);
			list.add(0, tag);
			
			int pos = 1;		// 从第2个元素开始扫描
			// The first header holds the first file's date, so the first file compares equal and
			// joins group 0.
			Time time = list.get(0).getDownDate();	// 获取首个日期元素
			// Days differ when year or day of year differs. Trace with files A and B on one day
			// and C on another: after the first header the list is H0 A B C and A, B get group 0;
			// at C a header H1 is inserted at C's position, time moves to C's date, and the next
			// pass lands on C again, now equal, so C gets group 1.
			while(pos < list.size()) {
				FileInfo fi = list.get(pos);
				//判断当前元素与前个元素是否同一天
				if (fi.getDownDate().yearDay != time.yearDay || fi.getDownDate().year != time.year) {
					//新增日期抬头
					GroupID++;
					tag = new FileInfo();
					tag.setItemType(1);
					tag.setDownDate(fi.getDownDate());
					tag.setGroupID(GroupID);
					list.add(pos, tag);
					
					//设置当前日期
					time = fi.getDownDate();
				} else {
					//与前一个元素同属一组 设置相应的组ID
					fi.setGroupID(GroupID);
				}
				pos++;
			}
		}
	}
	
	/**
	 * 从文件中获取后缀名
	 * 
	 * @param file  传入文件
	 * @return 文件的后缀名（没有后缀名则为空字串）
	 */
	private String GetFileType(File file) {
		// Returns the lower-cased text after the last dot, so Report.PDF gives pdf and .bashrc
		// gives bashrc; a name with no dot or ending in a dot gives an empty string.
		String ret = "";
		
		if (file != null) {
			//获取"."在文件名中的索引号
			int index = file.getName().lastIndexOf(".");
			if (index != -1 && index != file.getName().length() - 1) {
				ret = file.getName().substring(index + 1).toLowerCase();
			}
		}
		return ret;
	}
	
	/**
	 * 打开文件（调用相应的程序打开）
	 * 
	 * @param fileinfo  文件信息
	 * @param ct  Activity Context
	 */
	public void OpenFile(FileInfo fileinfo, Context ct) {
		//检查合法性
		if (fileinfo == null || ct == null) return;
		
		// Null arguments return silently; a file whose MIME type is null gets a can't-open toast
		// instead of an intent.
		if (fileinfo.getMIMEType() == null) {
			//文件MIME类型为空（Android无法识别） 提示无法打开
			Toast.makeText(ct, R.string.attach_can_not_open, Toast.LENGTH_SHORT).show();
			return;
		}
		
		//调用系统默认程序打开文件
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + fileinfo.getFilePath());
		
		it.setDataAndType(uri, fileinfo.getMIMEType());
		if (it != null) {
			//无相应程序处理时 提示无法打开
			try {
				// When no installed app handles the type, ActivityNotFoundException is caught and
				// the same toast is shown.
				ct.startActivity(it);
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, ex.toString());
				Toast.makeText(ct, R.string.attach_can_not_open, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 删除文件
	 * 
	 * @param fileinfo  要删除的文件信息
	 * @return 删除成功或失败
	 */
	public boolean DeleteFile(FileInfo fileinfo) {
		// Returns false for a null entry, a path that is not an existing plain file, a
		// SecurityException or a failed delete.
		boolean ret = false;
		
		//参数合法性检查
		if (fileinfo == null) return false;
		
		//获取文件句柄
		File f = new File(fileinfo.getFilePath());
		
		//判断是否为文件
		if (!f.isFile()) return false;
		
		//删除文件
		try {
			ret = f.delete();
		} catch (SecurityException e) {
			Log.v(TAG, e.toString());
		}
		
		return ret;
	}
}
