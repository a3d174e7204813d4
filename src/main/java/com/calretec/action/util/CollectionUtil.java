/*
 * Null-tolerant emptiness checks for collections and maps, plus a de-duplication of lists that
 * keeps the original order.
 */
package com.calretec.action.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 集合工具类
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** 所有集合都不为空时返回 true */
    public static boolean isNotEmpty(Collection<?>... collections) {
        // Passing no collections at all counts as not non-empty, so isNotEmpty() returns false.
        if (collections == null || collections.length == 0) {
            return false;
        }
        for (Collection<?> collection : collections) {
            if (isEmpty(collection)) {
                return false;
            }
        }
        return true;
    }

    /** 去掉重复（按 equals）和 null 元素，保持原顺序，返回新的列表 */
    public static <T> List<T> removeDuplicates(List<T> list) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            // LinkedHashSet keeps only the first occurrence of each element, in list order. For
            // example, [b, null, a, b, null] becomes the set [b, null, a] and then the list [b,
            // a]. A null list gives an empty new list.
            for (T item : new LinkedHashSet<>(list)) {
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
