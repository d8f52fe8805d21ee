/*
 * Turns Android service-binding callbacks into coroutine results: a connect stores a Messenger on
 * the transport and resumes the waiting continuation, and a dead or null binding resumes it with
 * an exception. Once nothing is waiting, disconnects and dead bindings become code-104 signals on
 * the transport's signal channel.
 */
package com.pelvavo.mobile.data

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeSignal
import com.pelvavo.mobile.data.CodexAppServerClient.RuntimeTransport
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

class RuntimeServiceConnection internal constructor(
    private val transport: RuntimeTransport,
    private val continuation: CancellableContinuation<Unit>,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        transport.service = Messenger(service)
        // The isActive check skips a continuation that is already resumed or cancelled, since
        // resuming it a second time would throw.
        if (continuation.isActive) continuation.resume(Unit)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        transport.service = null
        // trySend does not suspend, so this callback never blocks on a full channel.
        transport.signals.trySend(RuntimeSignal(104, message = "AI 运行环境连接已断开"))
    }

    override fun onBindingDied(name: ComponentName?) {
        transport.service = null
        val exception = IllegalStateException("AI 运行环境绑定失效，请重新打开 CalneVia Studio")
        if (continuation.isActive) continuation.resumeWithException(exception)
        else transport.signals.trySend(RuntimeSignal(104, message = "AI 运行环境绑定失效"))
    }

    override fun onNullBinding(name: ComponentName?) {
        val exception = IllegalStateException("AI 运行环境未提供绑定服务")
        if (continuation.isActive) continuation.resumeWithException(exception)
    }
}
