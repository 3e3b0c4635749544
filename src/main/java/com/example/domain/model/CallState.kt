/*
 * Defines the possible states of the single foreground call. Every variant except Idle carries an
 * ActiveCallSession, and sessionOrNull returns it without the caller matching each case.
 */
package com.example.domain.model

/** 当前（唯一）已建立会话的外显状态；与 [CallLifecycleState] 协同，前者更偏 UI 与互斥态。
 */
sealed interface CallState {
    val sessionOrNull: ActiveCallSession?
        get() = when (this) {
            Idle -> null
            is Dialing -> session
            is Active -> session
            is Hold -> session
            is Hangup -> session
        }

    data object Idle : CallState

    data class Dialing(val session: ActiveCallSession) : CallState

    data class Active(val session: ActiveCallSession) : CallState

    data class Hold(val session: ActiveCallSession) : CallState

    /** 挂断完成一瞬，由上层回到 [Idle] */
    data class Hangup(val session: ActiveCallSession, val reason: String) : CallState

    /**
     * Only Idle counts as free; Hangup still occupies the slot until it is confirmed back to Idle.
     */
    val isIdle: Boolean get() = this is Idle
}
