/*
 * Builds a key-sorted query string from a map. BaseMgr signs this string and ByPayView appends it
 * to the pay page URL, so both depend on the same ordering.
 */
package cn.by.bypaylib.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SortMapUtils {
	
	/**
	 * 使用 Map按key进行排序
	 */
	public static  Map<String, String> sortMapByKey(Map<String,String> map){
		// Null or empty input returns null, not an empty map.
		if (map == null||map.isEmpty()) {
			return null;
		}
		
		Map<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
		
		sortMap.putAll(map);
		
		return sortMap;
	}
	
	
	public static String getQueryString(Map<String,String> map){
		// Values are joined without URL encoding. Example: {uid=7, app_id=a} gives
		// "app_id=a&uid=7". A null or empty map makes sortMapByKey return null, and keySet then
		// throws a NullPointerException.
		StringBuffer sb=new StringBuffer("");
		map=sortMapByKey(map);
		Set<String> enKeyLength = map.keySet();
		for (String key : enKeyLength) {
			// The buffer is empty only before the first pair is added, so only the later pairs get
			// a leading '&'.
			if (sb.toString().equals("")) {
				sb.append(key+"="+map.get(key));
				
			}else{
				sb.append("&"+key+"="+map.get(key));
			}
		}
		
		
		return sb.toString();
	}
}
