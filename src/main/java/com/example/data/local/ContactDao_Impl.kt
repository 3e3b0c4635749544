/*
 * Implements ContactDao on a Room database: writes run through one shared insert adapter or
 * through prepared UPDATE and DELETE statements inside performSuspending, and reads are either a
 * one-shot count or a Flow. The adapter is built once in init and reused by both upsert methods.
 * observeAll wraps its query in createFlow, so the contacts list is re-read and emitted again
 * after each change to the contacts table. Each method prepares its own statement and closes it
 * before returning, whether or not the work throws.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  private val __db: RoomDatabase

  /**
   * Uses INSERT OR REPLACE, so an existing id has its whole row replaced. nullif(?, 0) turns id 0
   * into NULL so SQLite assigns a new rowid: a ContactEntity with the default id 0 gets a fresh
   * id, while id 7 overwrites row 7.
   */
  private val __insertAdapterOfContactEntity: EntityInsertAdapter<ContactEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfContactEntity = object : EntityInsertAdapter<ContactEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`id`,`displayName`,`sipExtensionOrUri`,`department`,`isFavorite`,`updatedAtEpochMs`,`contactGroup`,`speedDialDigit`,`encryptedPayload`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.displayName)
        statement.bindText(3, entity.sipExtensionOrUri)
        statement.bindText(4, entity.department)
        // The boolean is stored as 1 or 0; observeAll reads any nonzero value back as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.updatedAtEpochMs)
        statement.bindText(7, entity.contactGroup)
        statement.bindText(8, entity.speedDialDigit)
        statement.bindText(9, entity.encryptedPayload)
      }
    }
  }

  /**
   * The two flags mark this as a write that runs inside a transaction.
   */
  public override suspend fun upsert(contact: ContactEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contact)
  }

  /**
   * The whole list is written in one transaction, with the same replace-by-id rule for each row.
   */
  public override suspend fun upsertAll(contacts: List<ContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactEntity.insert(_connection, contacts)
  }

  public override fun observeAll(): Flow<List<ContactEntity>> {
    // Ordered by display name, ignoring case.
    val _sql: String = "SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE ASC"
    // The table array tells createFlow which table to watch; an empty table emits an empty list.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per query run, not per row; a missing column throws
        // here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfSipExtensionOrUri: Int = getColumnIndexOrThrow(_stmt, "sipExtensionOrUri")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfContactGroup: Int = getColumnIndexOrThrow(_stmt, "contactGroup")
        val _columnIndexOfSpeedDialDigit: Int = getColumnIndexOrThrow(_stmt, "speedDialDigit")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _result: MutableList<ContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpSipExtensionOrUri: String
          _tmpSipExtensionOrUri = _stmt.getText(_columnIndexOfSipExtensionOrUri)
          val _tmpDepartment: String
          _tmpDepartment = _stmt.getText(_columnIndexOfDepartment)
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpContactGroup: String
          _tmpContactGroup = _stmt.getText(_columnIndexOfContactGroup)
          val _tmpSpeedDialDigit: String
          _tmpSpeedDialDigit = _stmt.getText(_columnIndexOfSpeedDialDigit)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          // Arguments are positional, so their order must follow the ContactEntity constructor.
          _item =
              ContactEntity(_tmpId,_tmpDisplayName,_tmpSipExtensionOrUri,_tmpDepartment,_tmpIsFavorite,_tmpUpdatedAtEpochMs,_tmpContactGroup,_tmpSpeedDialDigit,_tmpEncryptedPayload)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM contacts"
    // Read-only, no transaction. COUNT(*) returns a single row even on an empty table, so the 0
    // branch is only a guard.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else  {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The empty string is the same value ContactEntity uses for no speed dial. Clearing a digit here
   * before calling assignSpeedDial leaves that digit on one contact, because this statement alone
   * does not stop two contacts from sharing it.
   */
  public override suspend fun clearSpeedDialDigit(digit: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET speedDialDigit = '' WHERE speedDialDigit = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, digit)
      _stmt.step()
    }
  }

  /**
   * An id with no matching row updates nothing and raises no error.
   */
  public override suspend fun assignSpeedDial(contactId: Long, digit: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET speedDialDigit = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, digit)
      _argIndex = 2
      _stmt.bindLong(_argIndex, contactId)
      _stmt.step()
    }
  }

  /**
   * Deleting an id that does not exist is a no-op.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Empty because the only non-primitive mapping, the favorite flag, is converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
