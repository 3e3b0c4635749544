package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallRecordingDao_Impl(
  __db: RoomDatabase,
) : CallRecordingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallRecordingEntity: EntityInsertAdapter<CallRecordingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCallRecordingEntity = object : EntityInsertAdapter<CallRecordingEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_recordings` (`id`,`callId`,`remoteName`,`remoteNumber`,`startedAtEpochMs`,`durationSeconds`,`filePath`,`fileSizeBytes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallRecordingEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callId)
        statement.bindText(3, entity.remoteName)
        statement.bindText(4, entity.remoteNumber)
        statement.bindLong(5, entity.startedAtEpochMs)
        statement.bindLong(6, entity.durationSeconds.toLong())
        statement.bindText(7, entity.filePath)
        statement.bindLong(8, entity.fileSizeBytes)
      }
    }
  }

  public override suspend fun insert(recording: CallRecordingEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallRecordingEntity.insertAndReturnId(_connection, recording)
  }

  public override fun observeAll(): Flow<List<CallRecordingEntity>> {
    val _sql: String = "SELECT * FROM call_recordings ORDER BY startedAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("call_recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCallId: Int = getColumnIndexOrThrow(_stmt, "callId")
        val _columnIndexOfRemoteName: Int = getColumnIndexOrThrow(_stmt, "remoteName")
        val _columnIndexOfRemoteNumber: Int = getColumnIndexOrThrow(_stmt, "remoteNumber")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _result: MutableList<CallRecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallRecordingEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCallId: String
          _tmpCallId = _stmt.getText(_columnIndexOfCallId)
          val _tmpRemoteName: String
          _tmpRemoteName = _stmt.getText(_columnIndexOfRemoteName)
          val _tmpRemoteNumber: String
          _tmpRemoteNumber = _stmt.getText(_columnIndexOfRemoteNumber)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpDurationSeconds: Int
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpFileSizeBytes: Long
          _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          _item = CallRecordingEntity(_tmpId,_tmpCallId,_tmpRemoteName,_tmpRemoteNumber,_tmpStartedAtEpochMs,_tmpDurationSeconds,_tmpFilePath,_tmpFileSizeBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM call_recordings WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
