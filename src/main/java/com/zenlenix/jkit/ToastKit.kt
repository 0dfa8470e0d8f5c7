/*
 * Shows short toasts through the Application stored by init.
 */
package com.zenlenix.jkit

import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short toasts shown with the application context given to [init].
 */
object ToastKit {

    /**
     * Calling show before init throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    fun init(application: Application) {
        app = application
    }

    /**
     * The string is resolved with the application's resources, so it follows the app's current
     * locale.
     */
    fun show(@StringRes resId: Int) = show(app.getString(resId))

    fun show(text: String) = Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
}
