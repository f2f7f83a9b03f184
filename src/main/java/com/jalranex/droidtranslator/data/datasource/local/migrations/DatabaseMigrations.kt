/*
 * Registers the app's Room schema migrations on a database builder. Migrations from
 * DatabaseMigrations2 are added first, then the 45-to-46 and 46-to-47 steps defined here, which
 * Room chains when it opens a database at an older version.
 */
package com.jalranex.droidtranslator.data.datasource.local.migrations

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration
import android.arch.persistence.room.RoomDatabase
import com.jalranex.droidtranslator.data.datasource.local.AppRoomDatabase

object DatabaseMigrations {

  /**
   * Turns call translation on for every existing user row.
   */
  private val MIGRATION_45_46: Migration = object : Migration(45, 46) {
    override fun migrate(db: SupportSQLiteDatabase) {
      db.execSQL("update USERS set call_translation_enabled = 1")
    }
  }

  private val MIGRATION_46_47: Migration = object : Migration(46, 47) {
    override fun migrate(db: SupportSQLiteDatabase) {
      db.execSQL("CREATE TABLE IF NOT EXISTS 'MISSED_CALLS' ('call_id' TEXT NOT NULL, PRIMARY KEY('call_id'))")
      // The empty-string default lets existing rows satisfy the NOT NULL constraint.
      db.execSQL("alter table CHAT_ROOMS add column 'draft' text not null default ''")
    }
  }

  fun addMigrations(roomBuilder: RoomDatabase.Builder<AppRoomDatabase>) {
    DatabaseMigrations2.addMigrations(roomBuilder)

    roomBuilder.addMigrations(MIGRATION_45_46)
    roomBuilder.addMigrations(MIGRATION_45_46, MIGRATION_46_47)
  }
}
