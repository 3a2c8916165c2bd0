/*
 * Strips the first eight characters from a path string to leave the file name.
 */
package com.fenvoro.zombiechanger;

public class CutPictureName
{
	
	//截取文件名:去掉路径开头的8个字符
	public static String cutnofile(String name)
	{
		 int length=name.length();
		 // Names shorter than eight characters throw StringIndexOutOfBoundsException.
		 return name.substring(8,length);
	}
	

}
