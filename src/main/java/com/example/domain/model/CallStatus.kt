package com.example.domain.model

/**
 * Outcome values only; no session or reason is attached.
 */
enum class CallStatus {
    COMPLETED,   // 正常完成
    MISSED,      // 未接来电
    DECLINED,    // 已拒绝
    FAILED       // 失败
}
