/*
 * Lists the camera, storage and location permissions with their descriptions, and accepting them
 * leads to the auth page. Phone-number auth is initialised in initialize, so it is ready when the
 * save button calls startAuthPage. The back button returns to the previous screen.
 */
package com.mellabex.health.module.launch

import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.tools.addPaddingItemDecoration
import kotlinx.android.synthetic.main.activity_permission_statement.*
import kotlinx.android.synthetic.main.item_rv_permission.*

class PermissionStatementActivity : OneKeyLoginAbsActivity() {

    private lateinit var adapter: ListAdapter<Int>

    // titles and descriptions are parallel lists: entry i of each fills row i. They must keep the
    // same length and order, or fillContent reads past the shorter one.
    val titles = arrayListOf(
        R.string.camera_permission,
        R.string.storage_permission,
        R.string.location_permission
    )
    val descriptions = arrayListOf(
        R.string.camera_desc,
        R.string.storage_desc,
        R.string.location_desc
    )

    override fun setViewLayout(): Int = R.layout.activity_permission_statement

    override fun initialize() {

        initPhoneNumAuth()

        setAppBarTitle(R.string.permission_statement)

        // There is one row per title, with entities 0 to 2. fillContent indexes by position, which
        // equals the entity here.
        val list = titles.indices.toList()

        adapter = object : ListAdapter<Int>(this, list) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_permission

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
                holder.permissionName.setText(titles[position])
                holder.permissionDesc.setText(descriptions[position])
            }

        }
        permissionsList.addPaddingItemDecoration()
        permissionsList.adapter = adapter

    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport()}
        findViewById<TextView>(R.id.saveSetting).setOnClickListener {
            // This is stored before leaving, so GuidanceActivity's start button later skips the
            // agreement screen.
            AppConfigMMKV.hasAgreedProtocol =  true // 已经同意协议
            startAuthPage()
        }
    }
}
