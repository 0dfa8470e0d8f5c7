package com.zenlenix.loadinglayout

/**
 * One state of a loading layout (loading, empty, error...): the layout shown in place of the
 * content while the state is on.
 */
abstract class Callback {

    /** Layout resource of the state's view. */
    abstract fun onCreateView(): Int
}
