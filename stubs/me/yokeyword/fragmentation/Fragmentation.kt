// Stand-in for Fragmentation's global set-up (me.yokeyword.fragmentation), written from this app's
// calls; the library is not served here. Only the builder that App uses: install() keeps the
// settings as the process-wide default for the rest of the Fragmentation stand-in.
package me.yokeyword.fragmentation

class Fragmentation private constructor(builder: Builder) {

    val stackViewMode: Int = builder.stackViewMode
    val isDebug: Boolean = builder.debug
    val exceptionHandler: ((Exception) -> Unit)? = builder.exceptionHandler

    companion object {
        /**
         * Stack view mode that shows no fragment-stack view.
         */
        const val NONE = 0

        /**
         * Null until install() runs, unlike Fragmentation.getDefault(), which builds default
         * settings when none were installed.
         */
        @Volatile
        var default: Fragmentation? = null
            private set

        @JvmStatic
        fun builder() = Builder()
    }

    class Builder {
        internal var stackViewMode = NONE
        internal var debug = false
        internal var exceptionHandler: ((Exception) -> Unit)? = null

        fun stackViewMode(mode: Int) = apply { stackViewMode = mode }

        fun debug(debug: Boolean) = apply { this.debug = debug }

        /**
         * Receives the exceptions that fragment transactions throw instead of crashing.
         */
        fun handleException(handler: (Exception) -> Unit) = apply { exceptionHandler = handler }

        fun install(): Fragmentation = Fragmentation(this).also { default = it }
    }
}
