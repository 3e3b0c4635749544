/*
 * Backs PulseSipDatabase with three tables (call_logs, contacts and call_recordings), checks on
 * open that the tables on disk match the expected columns, and hands out one DAO per table. Room
 * calls createOpenDelegate to create or validate the schema and createInvalidationTracker to watch
 * the three tables for writes. The DAO accessors build each DAO on first use and then reuse it.
 * The same three table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so any table or column change must be made in each
 * of them alike.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION",
    "REDUNDANT_PROJECTION", "REMOVAL"])
public class PulseSipDatabase_Impl : PulseSipDatabase() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still yield one
     * CallLogDao_Impl, which is bound to this database instance.
     */
    private val _callLogDao: Lazy<CallLogDao> = lazy {
        CallLogDao_Impl(this)
    }

    private val _contactDao: Lazy<ContactDao> = lazy {
        ContactDao_Impl(this)
    }

    private val _callRecordingDao: Lazy<CallRecordingDao> = lazy {
        CallRecordingDao_Impl(this)
    }

    /**
     * Room uses the returned delegate when the database opens to create, migrate or validate
     * tables, depending on what is already on disk.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version (3). The first string must equal the value that
        // createAllTables writes into room_master_table, because that stored value is checked on
        // later opens.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
            "0e0c8cea3a459f18c22dca76a03d17e4", "2bfb0a77d8a5f49fcc12aeff148f87c6") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The primary key is a caller-supplied TEXT id rather than an autoincrement
                // integer. remoteRecordId is the only column in any of the three tables that may
                // be NULL.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `call_logs` (`id` TEXT NOT NULL, `remoteUri` TEXT NOT NULL, `remoteDisplayName` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `codec` TEXT NOT NULL, `sipDomain` TEXT NOT NULL, `paiCnam` TEXT NOT NULL, `paiHeaderRaw` TEXT NOT NULL, `syncedToApi` INTEGER NOT NULL, `remoteRecordId` TEXT, `avgLatencyMs` INTEGER NOT NULL, `avgJitterMs` REAL NOT NULL, PRIMARY KEY(`id`))")
                // The id is AUTOINCREMENT, so SQLite never reuses an id from a deleted row;
                // inserting with id 0 lets the database assign the next one.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT NOT NULL, `sipExtensionOrUri` TEXT NOT NULL, `department` TEXT NOT NULL, `isFavorite` INTEGER NOT NULL, `updatedAtEpochMs` INTEGER NOT NULL, `contactGroup` TEXT NOT NULL, `speedDialDigit` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `call_recordings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callId` TEXT NOT NULL, `remoteName` TEXT NOT NULL, `remoteNumber` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `filePath` TEXT NOT NULL, `fileSizeBytes` INTEGER NOT NULL)")
                // room_master_table holds a single row with the schema's identity value and is
                // managed separately from the three entity tables.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps exactly one row with id 42 even if table creation runs
                // again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0e0c8cea3a459f18c22dca76a03d17e4')")
            }

            // Only the three entity tables are dropped; room_master_table is left in place for
            // createAllTables to overwrite.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `call_logs`")
                connection.execSQL("DROP TABLE IF EXISTS `contacts`")
                connection.execSQL("DROP TABLE IF EXISTS `call_recordings`")
            }

            // Nothing extra runs after tables are first created.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Starts change tracking on this connection, so observers of the tracked tables are
            // notified after writes.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Runs before any migration step. None of these tables is an FTS table, as the empty
            // shadow-table map in createInvalidationTracker shows.
            public override fun onPreMigrate(connection: SQLiteConnection): Unit {
                dropFtsSyncTriggers(connection)
            }

            // Nothing runs after migrations finish.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // For each table in turn, this builds the expected TableInfo, reads the live one with
            // read, and returns a failed result at the first mismatch. A mismatch in call_logs
            // therefore stops the check before contacts or call_recordings are read.
            public override fun onValidateSchema(connection: SQLiteConnection):
                    RoomOpenDelegate.ValidationResult {
                val _columnsCallLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // Column arguments are name, declared type, not-null flag, primary-key position (1
                // for the key, 0 otherwise), default value (none) and origin. These must agree
                // with the CREATE TABLE statement above.
                _columnsCallLogs.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("remoteUri", TableInfo.Column("remoteUri", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("remoteDisplayName", TableInfo.Column("remoteDisplayName",
                    "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("direction", TableInfo.Column("direction", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("durationSeconds", TableInfo.Column("durationSeconds",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("sipDomain", TableInfo.Column("sipDomain", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("paiCnam", TableInfo.Column("paiCnam", "TEXT", true, 0, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("paiHeaderRaw", TableInfo.Column("paiHeaderRaw", "TEXT", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("syncedToApi", TableInfo.Column("syncedToApi", "INTEGER", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                // The not-null flag is false here to match the nullable remoteRecordId in the DDL;
                // setting it to true would make every existing call_logs table fail validation.
                _columnsCallLogs.put("remoteRecordId", TableInfo.Column("remoteRecordId", "TEXT",
                    false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("avgLatencyMs", TableInfo.Column("avgLatencyMs", "INTEGER",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallLogs.put("avgJitterMs", TableInfo.Column("avgJitterMs", "REAL", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                // Both sets stay empty because the DDL declares no foreign keys or indices. Adding
                // an index to the table without adding it here makes the comparison fail.
                val _foreignKeysCallLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCallLogs: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCallLogs: TableInfo = TableInfo("call_logs", _columnsCallLogs,
                    _foreignKeysCallLogs, _indicesCallLogs)
                val _existingCallLogs: TableInfo = read(connection, "call_logs")
                // TableInfo equality compares the table name, columns, foreign keys and indices,
                // so an extra or retyped column on disk counts as a mismatch.
                if (!_infoCallLogs.equals(_existingCallLogs)) {
                    // The message names the table and its entity class, then prints the expected
                    // and found TableInfo, for example when the live table lacks avgJitterMs.
                    return RoomOpenDelegate.ValidationResult(false,
                        """
                            |call_logs(com.example.data.local.CallLogEntity).
                            | Expected:
                            |""".trimMargin() + _infoCallLogs + """
                            | Found:
                            |""".trimMargin() + _existingCallLogs)
                }
                // Same check for contacts, whose only key column is the integer id at primary-key
                // position 1.
                val _columnsContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("sipExtensionOrUri", TableInfo.Column("sipExtensionOrUri",
                    "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("department", TableInfo.Column("department", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("contactGroup", TableInfo.Column("contactGroup", "TEXT", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("speedDialDigit", TableInfo.Column("speedDialDigit", "TEXT",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsContacts.put("encryptedPayload", TableInfo.Column("encryptedPayload",
                    "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesContacts: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts,
                    _foreignKeysContacts, _indicesContacts)
                val _existingContacts: TableInfo = read(connection, "contacts")
                if (!_infoContacts.equals(_existingContacts)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        """
                            |contacts(com.example.data.local.ContactEntity).
                            | Expected:
                            |""".trimMargin() + _infoContacts + """
                            | Found:
                            |""".trimMargin() + _existingContacts)
                }
                // Same check for call_recordings, the last table checked; it has no nullable
                // columns.
                val _columnsCallRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCallRecordings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
                    TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("callId", TableInfo.Column("callId", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("remoteName", TableInfo.Column("remoteName", "TEXT", true,
                    0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("remoteNumber", TableInfo.Column("remoteNumber", "TEXT",
                    true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("durationSeconds", TableInfo.Column("durationSeconds",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0,
                    null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCallRecordings.put("fileSizeBytes", TableInfo.Column("fileSizeBytes",
                    "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCallRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCallRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoCallRecordings: TableInfo = TableInfo("call_recordings",
                    _columnsCallRecordings, _foreignKeysCallRecordings, _indicesCallRecordings)
                val _existingCallRecordings: TableInfo = read(connection, "call_recordings")
                if (!_infoCallRecordings.equals(_existingCallRecordings)) {
                    return RoomOpenDelegate.ValidationResult(false,
                        """
                            |call_recordings(com.example.data.local.CallRecordingEntity).
                            | Expected:
                            |""".trimMargin() + _infoCallRecordings + """
                            | Found:
                            |""".trimMargin() + _existingCallRecordings)
                }
                // Reached only when all three tables match their expected shape.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * No shadow tables or views are registered, so only writes to the three named tables notify
     * observers.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_logs", "contacts",
            "call_recordings")
    }

    /**
     * The false flag tells Room there are no foreign keys to account for while clearing, which
     * fits the empty foreign-key sets in validation. The rows of all three tables are deleted, but
     * the tables themselves are kept.
     */
    public override fun clearAllTables() {
        super.performClear(false, "call_logs", "contacts", "call_recordings")
    }

    /**
     * Maps each DAO interface to the type-converter classes its implementation needs, so Room can
     * check these against the converters supplied when the database is built.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(CallLogDao::class, CallLogDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(ContactDao::class, ContactDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(CallRecordingDao::class, CallRecordingDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are declared, so the returned set is always empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list, so no automatic migrations come from this class.
     */
    public override
            fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
            List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Reading value creates the DAO on the first call; later calls return the same instance.
     */
    public override fun callLogDao(): CallLogDao = _callLogDao.value

    /**
     * Same lazy, shared-instance pattern as callLogDao, for contacts.
     */
    public override fun contactDao(): ContactDao = _contactDao.value

    /**
     * Same lazy, shared-instance pattern, for call recordings.
     */
    public override fun callRecordingDao(): CallRecordingDao = _callRecordingDao.value
}
