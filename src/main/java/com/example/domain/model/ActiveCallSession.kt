/*
 * Holds one call's state as an immutable snapshot: the remote party, direction and lifecycle
 * state, audio routing and device choices, media and RTP counters, recording, conference and
 * secondary-call details. Because every property is a val, state changes go through copy(), which
 * returns a new instance, and equality compares every property, including the device and
 * participant lists.
 */
package com.example.domain.model

/**
 * Only callId, remoteUri, remoteDisplayName, direction and state have no default and must be
 * passed. startedAtEpochMs is read from the clock when an instance is built without it, but copy()
 * carries the existing value forward, so the start time survives later state changes. Nullable
 * fields such as connectedAtEpochMs, endReason and the selected device ids stay null until a
 * caller sets them.
 */
data class ActiveCallSession(
  val callId: String,
  val remoteUri: String,
  val remoteDisplayName: String,
  val remoteNumber: String = "",
  val paiDisplayName: String? = null,
  val paiHeaderRaw: String? = null,
  val direction: CallDirection,
  val state: CallLifecycleState,
  val startedAtEpochMs: Long = System.currentTimeMillis(),
  val connectedAtEpochMs: Long? = null,
  val isMuted: Boolean = false,
  val isSpeakerOn: Boolean = false,
  val isOnHold: Boolean = false,
  val audioRoute: AudioRoute = AudioRoute.EARPIECE,
  val availableOutputDevices: List<AudioDeviceOption> = emptyList(),
  val selectedOutputDeviceId: Int? = null,
  val availableMicDevices: List<AudioDeviceOption> = emptyList(),
  val selectedMicDeviceId: Int? = null,
  val bluetoothScoState: BluetoothScoState = BluetoothScoState.UNAVAILABLE,
  val connectedBluetoothName: String? = null,
  val hasBluetoothPermission: Boolean = true,
  val transferStatus: String? = null,
  val codec: String = "PCMU / 8kHz",
  val negotiatedPayloadType: Int = 0,
  val telephoneEventPt: Int = 101,
  val dtmfHistory: String = "",
  val rtpPacketsSent: Long = 0L,
  val rtpPacketsReceived: Long = 0L,
  val audioLevel: Float = 0f,
  val isEncryptedMedia: Boolean = true,
  val srtpCipherLabel: String = "RTP",
  val isHandoverInProgress: Boolean = false,
  val waitingIncomingCall: WaitingIncomingCall? = null,
  val heldSecondaryCall: HeldSecondaryCall? = null,
  val endReason: String? = null,
  val isRecording: Boolean = false,
  val recordingStartedAtMs: Long? = null,
  val recordingFilePath: String? = null,
  val qualityStats: CallQualityStats = CallQualityStats(),
  val isConferenceActive: Boolean = false,
  val conferenceParticipants: List<String> = emptyList()
)
