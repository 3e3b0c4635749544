/*
 * Defines the Room database at schema version 3, holding contacts, call logs and call recordings,
 * and hands out one shared instance. getInstance builds it lazily under a lock with a double
 * check, so later calls return the same object without locking. Opening an older file runs the 1→2
 * and 2→3 migrations in sequence. If a version has no migration path,
 * fallbackToDestructiveMigration drops and recreates the tables, and their data is lost.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        ContactEntity::class,
        CallLogEntity::class,
        CallRecordingEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class PulseSipDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun callLogDao(): CallLogDao
    abstract fun callRecordingDao(): CallRecordingDao

    companion object {
        /**
         * The new columns are NOT NULL, so each needs a DEFAULT; SQLite will not add such a column
         * to a table that already has rows unless a default is given.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Add PAI columns to call_logs
                db.execSQL("ALTER TABLE call_logs ADD COLUMN paiCnam TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE call_logs ADD COLUMN paiHeaderRaw TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Add latency and jitter columns to call_logs
                db.execSQL("ALTER TABLE call_logs ADD COLUMN avgLatencyMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE call_logs ADD COLUMN avgJitterMs REAL NOT NULL DEFAULT 0.0")

                // 2. Add contact group, speed dial and encrypted payload columns to contacts
                db.execSQL("ALTER TABLE contacts ADD COLUMN contactGroup TEXT NOT NULL DEFAULT 'Personal'")
                db.execSQL("ALTER TABLE contacts ADD COLUMN speedDialDigit TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE contacts ADD COLUMN encryptedPayload TEXT NOT NULL DEFAULT ''")

                // 3. Add call_recordings table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS call_recordings (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        callId TEXT NOT NULL,
                        remoteName TEXT NOT NULL,
                        remoteNumber TEXT NOT NULL,
                        startedAtEpochMs INTEGER NOT NULL,
                        durationSeconds INTEGER NOT NULL,
                        filePath TEXT NOT NULL,
                        fileSizeBytes INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        @Volatile
        private var INSTANCE: PulseSipDatabase? = null

        fun getInstance(context: Context): PulseSipDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // applicationContext keeps the long-lived singleton from holding on to a
                    // shorter-lived context such as an Activity.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        PulseSipDatabase::class.java,
                        "pulsesip_local.db"
                    )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .fallbackToDestructiveMigration()
                    .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
