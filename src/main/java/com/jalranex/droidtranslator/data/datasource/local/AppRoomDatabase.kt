/*
 * Holds the app's single Room database handle and builds it on demand. Callers run applyMigrations
 * with a Context before reading database, because the lateinit field has no value until then. Each
 * DAO is then reached through one of the abstract accessors on that instance.
 */
package com.jalranex.droidtranslator.data.datasource.local

import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import android.util.Log
import com.jalranex.droidtranslator.data.datasource.local.dao.AttachmentDao
import com.jalranex.droidtranslator.data.datasource.local.dao.ChatDao
import com.jalranex.droidtranslator.data.datasource.local.dao.ContactDao
import com.jalranex.droidtranslator.data.datasource.local.dao.MessageDao
import com.jalranex.droidtranslator.data.datasource.local.dao.TranslationDao
import com.jalranex.droidtranslator.data.datasource.local.dao.UserDao
import com.jalranex.droidtranslator.data.datasource.local.migrations.DatabaseMigrations

abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao
    abstract fun chatDao(): ChatDao
    abstract fun userDao(): UserDao
    abstract fun contactDao(): ContactDao
    abstract fun translationDao(): TranslationDao

    abstract fun attachmentDao(): AttachmentDao

    companion object {


        /**
         * Every call replaces database with a new instance named "APP_DATA". Migrations are added
         * to the builder before build() runs on it.
         */
        fun applyMigrations(context: Context) {

            // fallbackToDestructiveMigration lets Room drop and recreate the schema, losing stored
            // data, when no registered migration covers a version step. allowMainThreadQueries
            // lets the DAO calls run on the UI thread without Room rejecting them.
            database = Room.databaseBuilder(
                context, AppRoomDatabase::class.java, "APP_DATA"
            ).fallbackToDestructiveMigration().allowMainThreadQueries().also {
                Log.d("AppRoomDatabase", "apply migrations")

                DatabaseMigrations.addMigrations(it)
            }.build()
        }


        /**
         * Reading this before applyMigrations has run throws UninitializedPropertyAccessException.
         */
        lateinit var database: AppRoomDatabase


    }

}
