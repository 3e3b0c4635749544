/*
 * Toggles recording for a call. It starts when neither the session nor the recorder is recording.
 * Otherwise it stops, saves any recording produced and clears the session's recording fields.
 */
package com.example.sip

import com.example.domain.model.ActiveCallSession

internal suspend fun SipEngine.recordingToggleFlow(call: ActiveCallSession) {
    if (!call.isRecording && !rtpAudioEngine.recorderEngine.isRecording) {
        startRecordingForSession(call)
    } else {
        val entity = rtpAudioEngine.stopCallRecording()
        if (entity != null) {
            callRecordingsRepository.saveRecording(entity)
            _callEvents.tryEmit("Call recording saved (${entity.durationSeconds}s)")
        }
        // These fields are cleared even when the stop call returned no entity.
        _activeCall.value = callStateMachine.updateSession {
            it.copy(isRecording = false, recordingStartedAtMs = null, recordingFilePath = null)
        }.sessionOrNull
    }
}
