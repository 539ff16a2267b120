/*
 * Binds fixed camera-preview and callback values to a generic two-argument function, so a caller
 * supplies only the changing zoom-related pair.
 */
package uts.sdk.modules.szyouCamerax

import androidx.camera.view.PreviewView
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Captures its state and forwards the (Number, Boolean) pair to onZoomChanged.
class IndexLambda2(
    val booleanRef: AtomicReference<Boolean?>,
    val objectRef: AtomicReference<Any?>,
    val onResult: Function1<*, *>,
    val index: Int,
    val previewView: PreviewView,
    val zoom: Number,
    val onDone: Function0<*>
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // These unchecked casts throw ClassCastException for a null or non-Number first argument,
        // or a non-Boolean second argument, before onZoomChanged is ever reached.
        return onZoomChanged(booleanRef, objectRef, onResult, index, previewView, zoom, onDone, p1 as Number, p2 as Boolean)
    }
}
