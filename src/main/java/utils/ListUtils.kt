/*
 * Null-safe emptiness checks for collections and SparseArrays, and removal of several SparseArray
 * keys.
 */
package utils

import android.util.SparseArray

object ListUtils {
    fun isNullOrEmpty(list: Collection<*>?): Boolean = list.isNullOrEmpty()
}

object SparseArrayUtils {
    fun isEmpty(array: SparseArray<*>?): Boolean = array == null || array.size() == 0

    fun removeKeys(array: SparseArray<*>, keys: Collection<Int>) = keys.forEach(array::remove)
}
