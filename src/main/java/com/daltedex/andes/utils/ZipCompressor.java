/*
 * Creates and extracts zip archives with java.util.zip. zip writes a file, or the contents of a
 * directory, into a new archive by recursing through zipFileOrDirectory, which builds entry names
 * from the path below the source. unZip extracts every entry under a destination directory and
 * rejects entries that resolve outside it. It reports success as a boolean and can delete the
 * archive after success or the newly created files after a failure.
 */
package com.daltedex.andes.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipCompressor {
	public static void  zip(String src,String dest) throws IOException{  
		  ZipOutputStream out = null;
		  try {  
		   File zfile=new File(dest);  
		   File file = new File(src);  
		   out = new ZipOutputStream(new FileOutputStream(zfile));  
		   // A single file becomes one root entry. For a directory only its children are added, so
		   // the directory's own name is not a prefix: /data/logs holding a.txt and sub/b.txt
		   // yields entries a.txt and sub/b.txt.
		   if(file.isFile()){  
		    zipFileOrDirectory(out,file, "");  
		   }else{  
		    File[] fileList = file.listFiles();  
		    if (fileList == null) {
		     throw new IOException("Cannot list source path: " + src);
		    }
		    for (int i = 0; i < fileList.length; i++)  
		    {  
		     zipFileOrDirectory(out,fileList[i],"");  
		    }  
		   }  
		  } catch (IOException e) {  
		   e.printStackTrace();  
		   // Rethrown after logging so callers see the failure; the finally block still closes the
		   // archive stream.
		   throw e;
		  } finally{	  
		   if (out!=null)  
		     try { out.close(); } catch (IOException e) {e.printStackTrace();}  
		  }  
	}  
	
	private static void zipFileOrDirectory(ZipOutputStream out, File fileOrDirectory,  
	   String curPath) throws IOException {  
	  
	  FileInputStream in = null;
	  // create buffer for reading and writing data 
	  byte[] data = new byte[4096];  
	    // A directory writes no entry of its own, only its files, with its name plus "/" appended
	    // to curPath. Empty directories are therefore left out of the archive.
	    if(fileOrDirectory.isDirectory()){  
	    	File[] entries = fileOrDirectory.listFiles();  
	    	for (int i=0; i < entries.length; i++) {  
	    		zipFileOrDirectory(out, entries[i], curPath + fileOrDirectory.getName() + "/");  
	    	}  
	    }else{
		  
		  try{  
		   // open file for reading
		   in = new FileInputStream(fileOrDirectory);
		   
		   // create a new zip entry 
		   ZipEntry entry = new ZipEntry(curPath + fileOrDirectory.getName());
		   
		   // place the zip entry into zip file 
		   out.putNextEntry(entry);  
		   
		   // transfer bytes from file to zip file
		   int bytes_read;
		   while ((bytes_read = in.read(data)) != -1) {  
		    out.write(data, 0, bytes_read);
		   }
		   // Closing the entry before the next putNextEntry completes this file's data in the
		   // archive.
		   out.closeEntry();
		  }
		   catch (IOException e) {  
		   e.printStackTrace();  
		   throw e;
		  } 
		  finally {  
		   if (in != null) try { in.close(); } catch (IOException e) {e.printStackTrace();}  
	    }  
	   }  
	 }  

/**
 * @param zipFilePath zip文件路径
 * @param dest 要解压到的地方
 * @param deleteZipFileAfterSuccess 解压后要不要删掉
 * @param deleteAllIfFailed 解压失败如果有解压出来的文件，要不要删掉
 * @return 是否解压成功
 */
public static boolean unZip(String zipFilePath, String dest, boolean deleteZipFileAfterSuccess, boolean deleteAllIfFailed) {
	File file = new File(zipFilePath);

	if (!file.exists()) {
		return false;
	}

	InputStream in = null;
	OutputStream out = null;
	ZipFile zipFile = null;
	ArrayList<String> filePaths = new ArrayList<String>();
	try {
		zipFile = new ZipFile(zipFilePath);// 获取zip zipFile
		Enumeration<?> zipEnum = zipFile.entries();// 获取zip条目
		ZipEntry zipEntry = null;
		byte[] buffer = new byte[1024];
		int length = 0;
		File tmpFile = null;
		// Uses the canonical form with a trailing separator, so a sibling path such as /out2 does
		// not pass the prefix test for /out.
		String destPath = new File(dest).getCanonicalPath() + File.separator;
		// 依次将zip条目解压到目标目录
		while (zipEnum.hasMoreElements()) {
			zipEntry = (ZipEntry) zipEnum.nextElement();
			tmpFile = new File(dest, zipEntry.getName());
			// 条目路径不能跳出目标目录
			if (!tmpFile.getCanonicalPath().startsWith(destPath)) {
				throw new IOException("Zip entry outside target dir: " + zipEntry.getName());
			}

			// 判断文件是否存在
			if (!tmpFile.exists() || zipEntry.isDirectory()) {
				// 创建父目录
				File parentFile = tmpFile.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// 目录条目跳过，文件条目先创建空文件
				if (zipEntry.isDirectory()) {
					continue;
				} else {
					// Only files that did not exist before are recorded, so cleanup after a
					// failure removes none of the files that were already there. Existing files
					// are overwritten in place below.
					filePaths.add(tmpFile.getAbsolutePath());
					tmpFile.createNewFile();
				}
			}

			in = zipFile.getInputStream(zipEntry);
			out = new FileOutputStream(tmpFile);
			length = in.read(buffer);

			while (length != -1) {
				out.write(buffer, 0, length);
				length = in.read(buffer);
			}
			out.close();
			in.close();
		}

		zipFile.close();
		if (deleteZipFileAfterSuccess && file.exists()) {
			file.delete();
		}
		return true;
	} catch (Exception e) {
		e.printStackTrace();
		// Besides the newly created files, this also deletes the zip archive itself.
		if (deleteAllIfFailed) {
			// 解压失败则删除所有已解压的文件
			try {
				file.delete();
				for (String path : filePaths) {
					new File(path).delete();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		return false;
	} finally {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

}
