/*
 * Binds Article entities into recycler rows using a layout the caller supplies. Each row shows the
 * cover image loaded from the article's covers URL with a placeholder and center crop, the title,
 * and the source text.
 */
package com.mellabex.health.module.data

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.entity.Article
import com.mellabex.health.image.ImageKit

class ArticleAdapter(
    val fragment: CommonFragment? = null,
    context: Context,
    val layoutRes: Int,
    collection: List<Article>? = null
) : ListAdapter<Article>(context, collection) {

    /**
     * Every view type maps to the one layout passed in, so all rows share a single layout.
     */
    override fun setViewLayout(type: Int) = layoutRes

    /**
     * The supplied layout must contain views with ids articleCover, articleTitle and articleDesc,
     * because each bind looks them up by id.
     */
    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Article) {
        // Glide is bound to the fragment's lifecycle when one is given, otherwise to the context
        if (fragment == null) {
            ImageKit.run { with(context).loadOssUrl(entity.covers) }.placeHolder().centerCrop()
                .into(holder.containerView?.findViewById<ImageView>(R.id.articleCover) as ImageView)
        } else {
            ImageKit.run { with(fragment).loadOssUrl(entity.covers) }.placeHolder().centerCrop()
                .into(holder.containerView?.findViewById<ImageView>(R.id.articleCover) as ImageView)
        }
        (holder.containerView?.findViewById<TextView>(R.id.articleTitle) as TextView).text = entity.title
        (holder.containerView?.findViewById<TextView>(R.id.articleDesc) as TextView).text = " " + entity.source
    }
}
