// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.CustomListener (library not
// served): handed the picker's custom layout (TimePickerBuilder.setLayoutRes) once it is inflated.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
