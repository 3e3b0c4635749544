/*
 * Holds one call slot in a StateFlow and changes it only under a single lock, so each
 * check-then-set is atomic with respect to the other writers. The normal path is Idle, then
 * Dialing, then Active, which can swap with Hold, then Hangup, and finally Idle through
 * confirmHangupCompleteToIdle. The transitionTo methods return false and leave the state alone
 * when the move is not allowed. The switchForeground methods overwrite whatever is there.
 */
package com.example.domain.model

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通话状态机：单活动会话；互斥。
 * 所有写路径在 [lock] 内完成；读取拿 [current] 快照或 [state] 订阅。
 */
class CallStateMachine {
    private val lock = Any()
    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Reads without the lock, so the snapshot can be stale by the time the caller acts on it;
     * decisions should rely on a transition's return value instead.
     */
    fun current(): CallState = _state.value

    /** 是否可发起新呼出（唯一已建立会话槽位已空闲） */
    fun canInitiateNewCall(): Boolean = synchronized(lock) { _state.value.isIdle }

    /**
     * 若占空，置为拨号中。
     * @return false 表示已有会话
     */
    fun transitionToDialing(session: ActiveCallSession): Boolean {
        return synchronized(lock) {
            val c = _state.value
            // synchronized is inline, so this return leaves the whole method and the lock is still
            // released.
            if (c !is CallState.Idle) return false
            _state.value = CallState.Dialing(session)
            true
        }
    }

    fun transitionToActive(session: ActiveCallSession): Boolean {
        return synchronized(lock) {
            when (_state.value) {
                is CallState.Dialing, is CallState.Hold -> {
                    // Builds from the caller's session rather than the stored one, and forces
                    // state and hold flag to match Active whatever the caller passed in.
                    val s = session.copy(
                        state = CallLifecycleState.ACTIVE,
                        isOnHold = false,
                    )
                    _state.value = CallState.Active(s)
                    true
                }

                else -> false
            }
        }
    }

    fun transitionToHold(session: ActiveCallSession): Boolean {
        return synchronized(lock) {
            val c = _state.value
            if (c !is CallState.Active) return false
            val h = session.copy(
                state = CallLifecycleState.ON_HOLD,
                isOnHold = true,
            )
            _state.value = CallState.Hold(h)
            true
        }
    }

    fun transitionToHangup(session: ActiveCallSession, reason: String): Boolean {
        return synchronized(lock) {
            // The when is exhaustive over the sealed interface, so adding a CallState variant
            // forces this branch list to be updated.
            when (_state.value) {
                is CallState.Dialing, is CallState.Active, is CallState.Hold -> {
                    _state.value = CallState.Hangup(session, reason)
                    true
                }

                is CallState.Hangup, CallState.Idle -> false
            }
        }
    }

    fun updateSession(transform: (ActiveCallSession) -> ActiveCallSession): CallState {
        return synchronized(lock) {
            val c = _state.value
            val n = when (c) {
                is CallState.Idle -> CallState.Idle
                is CallState.Dialing -> CallState.Dialing(transform(c.session))
                is CallState.Active -> CallState.Active(transform(c.session))
                is CallState.Hold -> CallState.Hold(transform(c.session))
                is CallState.Hangup -> {
                    val t = transform(c.session)
                    // A non-null endReason on the transformed session replaces the stored reason.
                    // For example, reason "local" with endReason "busy" gives "busy", while a null
                    // endReason keeps "local".
                    CallState.Hangup(t, t.endReason ?: c.reason)
                }
            }
            _state.value = n
            n
        }
    }

    /**
     * 单活动上**就地**把对端/号码/类型切成新会话，**不**回到 [CallState.Idle]。
     */
    fun switchForegroundToDialing(session: ActiveCallSession) {
        // Has no guard: it replaces any state, including Idle or Hangup, without going through the
        // normal order.
        synchronized(lock) { _state.value = CallState.Dialing(session) }
    }

    fun switchForegroundToActive(session: ActiveCallSession) {
        synchronized(lock) {
            _state.value = CallState.Active(
                session.copy(state = CallLifecycleState.ACTIVE, isOnHold = false),
            )
        }
    }

    fun switchForegroundToHold(session: ActiveCallSession) {
        synchronized(lock) {
            _state.value = CallState.Hold(
                session.copy(state = CallLifecycleState.ON_HOLD, isOnHold = true),
            )
        }
    }

    /** 将 [CallState.Hangup] 收口为 [CallState.Idle]。若 [expectedCallId] 非空则须与当前会话 [ActiveCallSession.callId] 一致才执行。 */
    fun confirmHangupCompleteToIdle(expectedCallId: String? = null): Boolean {
        synchronized(lock) {
            val c = _state.value
            val h = c as? CallState.Hangup ?: return false
            // If Hangup holds callId "A" and "B" is expected, the method returns false and the
            // state stays Hangup, so a stale confirmation cannot clear a different session.
            if (expectedCallId != null && h.session.callId != expectedCallId) return false
            _state.value = CallState.Idle
            return true
        }
    }
}
