/*
 * Shows the family members' health records as a list built from the family list cached in
 * UserConfigMMKV.liveFamilyList. initialize wraps the recycler view in a LoadSir load service,
 * fills the adapter once from the list's current value, and shows either the list or an empty view
 * depending on the item count. bindEvent needs the adapter created in initialize, and a tap on a
 * row opens HealthDocumentActivity for that member. The nested adapter binds each row's avatar,
 * display name and gender/age line.
 */
package com.mellabex.health.module.home.mine

import android.content.Context
import android.content.Intent

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.RelativeX
import com.mellabex.health.image.ImageKit
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.healthDoc.HealthDocumentActivity
import com.mellabex.health.tools.forString
import kotlinx.android.synthetic.main.activity_health_doc_summary.*
import kotlinx.android.synthetic.main.item_rv_family_health_doc.*

/**
 * des: 家庭成员健康档案列表
 **/
class HealthDocSummaryActivity: CommonActivity() {

    private lateinit var loadService: LoadService<Any>
    private lateinit var healthDocSumAdapter: HealthDocSumAdapter

    override fun initialize() {
        setAppBarTitle(R.string.health_doc)

        val loadSir = LoadSir.getDefault()
        // Registering wraps the recycler view so the load service can swap it for callback views;
        // showSuccess and showCallback below depend on this having run.
        loadService = loadSir.register(healthDocSumRecyclerView)

        healthDocSumAdapter = HealthDocSumAdapter(this)
        healthDocSumRecyclerView.adapter = healthDocSumAdapter
        // Only the current snapshot is read and no observer is attached, so later changes to the
        // live list do not reach this screen through this code.
        healthDocSumAdapter.setData(UserConfigMMKV.liveFamilyList.value)

        // An empty list gives itemCount 0 and selects ListEmptyCallback; any row switches to the
        // loaded content.
        if (healthDocSumAdapter.itemCount > 0){
            loadService.showSuccess()
        }else{
            loadService.showCallback(ListEmptyCallback::class.java)
        }
    }

    override fun bindEvent() {
        appBarLeftButton
            .setOnClickListener {
                onBackPressedSupport()
            }

        // healthDocSumAdapter is lateinit, so this needs initialize to have run first or the
        // access throws UninitializedPropertyAccessException.
        healthDocSumAdapter
            .setOnItemClickBlock { _, position, _ ->
                val item = healthDocSumAdapter.getItem(position)
                val intent = Intent(this, HealthDocumentActivity::class.java)
                // The member id goes under the key "arg1"; renaming it here means changing every
                // place that reads that key.
                intent.putExtra("arg1", item.familyUserId)
                startActivity(intent)
            }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_health_doc_summary
    }

    companion object {

        /**
         * Starts with null data; rows come only from the setData call in initialize.
         */
        class HealthDocSumAdapter(context: Context)
            : ListAdapter<RelativeX>(context, null) {

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: RelativeX) {
                ImageKit.with(context)
                    .load(entity.avatar)
                    .avatar()
                    .into(holder.userAvatar)

                // The current user's own row shows the "me" string instead of the nickname; with
                // no stored user the right side is null, so the nickname shows unless familyUserId
                // is also null.
                holder.userName.text =
                    if (entity.familyUserId == UserConfigMMKV.user?.uid)  forString(R.string.me) else  entity.nickName

                // Gender and age are joined by three spaces in one text view.
                holder.userPhone.text = entity.genderStr + "   " + entity.ageStr
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_family_health_doc
            }
        }
    }
}
