/*
 * Entry points for starting image loads: each with overload hands its lifecycle owner to GlideApp
 * and returns its GlideRequests. The loadOssUrl extension then picks the model type, so the choice
 * of loader happens before Glide sees the request.
 */
package com.mellabex.health.image

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.mellabex.health.entity.OssUrlWrapper

object ImageKit {


    fun with(view: View): GlideRequests {
        return GlideApp.with(view)
    }

    fun with(context: Context): GlideRequests {
        return GlideApp.with(context)
    }

    fun with(activity: Activity): GlideRequests {
        return GlideApp.with(activity)
    }

    fun with(fragment: Fragment): GlideRequests {
        return GlideApp.with(fragment)
    }

    fun with(fragment: FragmentActivity): GlideRequests {
        return GlideApp.with(fragment)
    }

    /**
     * Null or empty URLs go straight to load(url); any other string is wrapped in OssUrlWrapper,
     * so Glide looks up model loaders for that class instead of String.
     */
    fun GlideRequests.loadOssUrl(url: String?): GlideRequest<Drawable> = if (url.isNullOrEmpty()) {
        load(url)
    } else load(OssUrlWrapper(url))
}
