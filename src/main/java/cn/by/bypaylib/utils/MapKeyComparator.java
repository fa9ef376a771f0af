/*
 * Orders keys by String.compareTo, which gives the TreeMap in SortMapUtils ascending,
 * case-sensitive key order.
 */
package cn.by.bypaylib.utils;

import java.util.Comparator;

public class MapKeyComparator implements Comparator<String>{

	@Override
	public int compare(String str1, String str2) {
		
		return str1.compareTo(str2);
	}

}
