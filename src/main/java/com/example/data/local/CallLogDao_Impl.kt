/*
 * Implements the call log DAO on Room's SQLite connection API. Writes run through
 * performSuspending on a writable connection inside a transaction. upsert reuses one insert
 * adapter built in init, while each delete prepares a fresh statement. observeAll wraps its query
 * in createFlow, which re-runs it after call_logs is written, so every write here pushes a new
 * list to collectors.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
class CallLogDao_Impl(
  __db: RoomDatabase,
) : CallLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCallLogEntity: EntityInsertAdapter<CallLogEntity>
  init {
    this.__db = __db
    // Built once and shared by every upsert; it prepares createQuery's SQL and calls bind for each
    // entity.
    this.__insertAdapterOfCallLogEntity = object : EntityInsertAdapter<CallLogEntity>() {
      // OR REPLACE removes a row with the same id and then inserts the new one, so upsert
      // overwrites instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `call_logs` (`id`,`remoteUri`,`remoteDisplayName`,`direction`,`status`,`startedAtEpochMs`,`durationSeconds`,`codec`,`sipDomain`,`paiCnam`,`paiHeaderRaw`,`syncedToApi`,`remoteRecordId`,`avgLatencyMs`,`avgJitterMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallLogEntity) {
        // Parameter indexes are 1-based and follow the column list above, so moving a column in
        // one place without the other shifts every later value.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.remoteUri)
        statement.bindText(3, entity.remoteDisplayName)
        statement.bindText(4, entity.direction)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.startedAtEpochMs)
        statement.bindLong(7, entity.durationSeconds.toLong())
        statement.bindText(8, entity.codec)
        statement.bindText(9, entity.sipDomain)
        statement.bindText(10, entity.paiCnam)
        statement.bindText(11, entity.paiHeaderRaw)
        // SQLite has no boolean type, so syncedToApi is stored as 1 or 0.
        val _tmp: Int = if (entity.syncedToApi) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        // remoteRecordId is the only nullable field, and bindText takes a non-null String, so null
        // needs an explicit bindNull.
        val _tmpRemoteRecordId: String? = entity.remoteRecordId
        if (_tmpRemoteRecordId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpRemoteRecordId)
        }
        statement.bindLong(14, entity.avgLatencyMs.toLong())
        // The Float is widened to Double for binding and narrowed back to Float when observeAll
        // reads it.
        statement.bindDouble(15, entity.avgJitterMs.toDouble())
      }
    }
  }

  /**
   * Runs the adapter's insert on a writable connection inside a transaction, and returns once the
   * row is written.
   */
  public override suspend fun upsert(log: CallLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallLogEntity.insert(_connection, log)
  }

  public override fun observeAll(): Flow<List<CallLogEntity>> {
    val _sql: String = "SELECT * FROM call_logs ORDER BY startedAtEpochMs DESC"
    // false means no wrapping transaction, and the array names the table whose changes trigger a
    // re-query.
    return createFlow(__db, false, arrayOf("call_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name on each run, so the column order of SELECT * does not
        // matter. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRemoteUri: Int = getColumnIndexOrThrow(_stmt, "remoteUri")
        val _columnIndexOfRemoteDisplayName: Int = getColumnIndexOrThrow(_stmt, "remoteDisplayName")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
        val _columnIndexOfSipDomain: Int = getColumnIndexOrThrow(_stmt, "sipDomain")
        val _columnIndexOfPaiCnam: Int = getColumnIndexOrThrow(_stmt, "paiCnam")
        val _columnIndexOfPaiHeaderRaw: Int = getColumnIndexOrThrow(_stmt, "paiHeaderRaw")
        val _columnIndexOfSyncedToApi: Int = getColumnIndexOrThrow(_stmt, "syncedToApi")
        val _columnIndexOfRemoteRecordId: Int = getColumnIndexOrThrow(_stmt, "remoteRecordId")
        val _columnIndexOfAvgLatencyMs: Int = getColumnIndexOrThrow(_stmt, "avgLatencyMs")
        val _columnIndexOfAvgJitterMs: Int = getColumnIndexOrThrow(_stmt, "avgJitterMs")
        val _result: MutableList<CallLogEntity> = mutableListOf()
        // step returns true while a row is available. With an empty table the loop never runs and
        // an empty list is emitted.
        while (_stmt.step()) {
          val _item: CallLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRemoteUri: String
          _tmpRemoteUri = _stmt.getText(_columnIndexOfRemoteUri)
          val _tmpRemoteDisplayName: String
          _tmpRemoteDisplayName = _stmt.getText(_columnIndexOfRemoteDisplayName)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpDurationSeconds: Int
          // Integer columns are read as Long and narrowed to the entity's Int.
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt()
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpSipDomain: String
          _tmpSipDomain = _stmt.getText(_columnIndexOfSipDomain)
          val _tmpPaiCnam: String
          _tmpPaiCnam = _stmt.getText(_columnIndexOfPaiCnam)
          val _tmpPaiHeaderRaw: String
          _tmpPaiHeaderRaw = _stmt.getText(_columnIndexOfPaiHeaderRaw)
          val _tmpSyncedToApi: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncedToApi).toInt()
          // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
          _tmpSyncedToApi = _tmp != 0
          val _tmpRemoteRecordId: String?
          if (_stmt.isNull(_columnIndexOfRemoteRecordId)) {
            _tmpRemoteRecordId = null
          } else {
            _tmpRemoteRecordId = _stmt.getText(_columnIndexOfRemoteRecordId)
          }
          val _tmpAvgLatencyMs: Int
          _tmpAvgLatencyMs = _stmt.getLong(_columnIndexOfAvgLatencyMs).toInt()
          val _tmpAvgJitterMs: Float
          _tmpAvgJitterMs = _stmt.getDouble(_columnIndexOfAvgJitterMs).toFloat()
          _item =
              CallLogEntity(_tmpId,_tmpRemoteUri,_tmpRemoteDisplayName,_tmpDirection,_tmpStatus,_tmpStartedAtEpochMs,_tmpDurationSeconds,_tmpCodec,_tmpSipDomain,_tmpPaiCnam,_tmpPaiHeaderRaw,_tmpSyncedToApi,_tmpRemoteRecordId,_tmpAvgLatencyMs,_tmpAvgJitterMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: String) {
    val _sql: String = "DELETE FROM call_logs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step executes the delete. If no row has this id, nothing changes and no error
        // is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM call_logs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Removes every row, so an active observeAll flow re-queries and emits an empty list.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every entity field maps directly to a SQLite type, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
