// Stand-in for the resource ids of liys' progress-view library (com.liys.view.R, library not served).
// In an Android build a library's R ids take the values of the app's merged R, so these are the app's
// ids of the same names.
package com.liys.view

object R {
    object id {
        const val title = com.mellabex.health.R.id.title
        const val content = com.mellabex.health.R.id.content
    }
}
