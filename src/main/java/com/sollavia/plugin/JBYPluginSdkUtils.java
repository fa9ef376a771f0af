/*
 * Prints each key and value of a Hashtable to standard output between separator lines, then prints
 * how many milliseconds the enumeration and printing took. Entries appear in the table's
 * enumeration order, not the order they were inserted.
 */
package com.sollavia.plugin;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * function：输出表信息
 * 
 * */
public class JBYPluginSdkUtils {

	public static void printTableInfo(Hashtable<String, String> table) {
		System.out.println("-----------------java--------------------");
		// The timing covers only the loop and the printing, including the first separator line
		// written before it.
		long starttime = System.currentTimeMillis();
		Enumeration<String> en = table.keys();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = table.get(key);
			System.out.println("--" + key + "->" + value);
		}
		System.out.println("-----------------java--------------------");

		long endtime = System.currentTimeMillis();
		System.out.println("info costs " + (endtime - starttime) + " milliseconds");
	}
}
