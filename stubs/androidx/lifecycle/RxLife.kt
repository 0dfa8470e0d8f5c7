// Stand-in for RxLife coroutine's extension properties (androidx.lifecycle.rxLifeScope): one
// RxLifeScope per lifecycle, closed at ON_DESTROY, and one per ViewModel, closed when it is cleared.
package androidx.lifecycle

import com.rxlife.coroutine.RxLifeScope
import java.util.WeakHashMap

private val lifecycleScopes = WeakHashMap<Lifecycle, RxLifeScope>()
private val viewModelScopes = WeakHashMap<ViewModel, RxLifeScope>()

val LifecycleOwner.rxLifeScope: RxLifeScope
    get() = synchronized(lifecycleScopes) {
        val lifecycle = lifecycle
        lifecycleScopes.getOrPut(lifecycle) {
            RxLifeScope().also { scope ->
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    scope.close()
                } else {
                    lifecycle.addObserver(object : LifecycleEventObserver {
                        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                            if (event == Lifecycle.Event.ON_DESTROY) {
                                source.lifecycle.removeObserver(this)
                                scope.close()
                            }
                        }
                    })
                }
            }
        }
    }

val ViewModel.rxLifeScope: RxLifeScope
    get() = synchronized(viewModelScopes) {
        viewModelScopes.getOrPut(this) { RxLifeScope().also { addCloseable(it) } }
    }
