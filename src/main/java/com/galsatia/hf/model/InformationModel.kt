/*
 * Stores an information item as a Sugar ORM record and tracks whether it has been read. Fields
 * marked Ignore (img, tmpPosition) are not persisted.
 */
package com.galsatia.hf.model

import android.text.TextUtils

class InformationModel : com.orm.SugarRecord() {
    var iid: String = ""
    var title: String = ""
    var source: String = ""
    var author: String = ""
    var time: String = ""
    @com.orm.dsl.Ignore
    var img: String = ""
    var router: String = ""
    var read: Boolean = false
    @com.orm.dsl.Ignore
    var tmpPosition: Int = 0

    /**
     * Any stored row with this iid counts as read, whatever its read column holds. An empty iid or
     * a failing query leaves read unchanged.
     */
    fun query() {
        if (!TextUtils.isEmpty(iid)) {
            try {
                val models = com.orm.SugarRecord.find(InformationModel::class.java, "iid = ?", iid)
                read = models != null && models.size > 0
            } catch (e: Exception) {
            }

        }
    }

    /**
     * A failed save is swallowed, so read can be true in memory with no stored row.
     */
    fun read() {
        try {
            read = true
            save()
        } catch (e: Exception) {
        }

    }
}
