/*
 * Provides null-safe emptiness and index checks for lists, plus in-place de-duplication.
 */
package com.calretec.action.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ListUtil {

	public static boolean isNotEmpty(List<?> data) {
		return data != null && data.size() > 0;
	}

	public static boolean isValidIndex(List<?> data, int index) {
		return isNotEmpty(data) && index >= 0 && index < data.size();
	}

	/**
	 * 去重复
	 * 
	 * @param list
	 * @return
	 */
	public synchronized static <T> List<T> distinct(List<T> list) {
		// Works in place and returns the same list. The resulting order follows the HashSet, not
		// the input, and null entries are removed.
		HashSet<T> set = new HashSet<T>(list);
		list.clear();
		list.addAll(set);
		//去掉空对象
		Iterator<T> iter = list.iterator();  
        while (iter.hasNext()) {  
            if(iter.next() == null){
            	iter.remove();
            }
        } 
		return list;
	}

}
