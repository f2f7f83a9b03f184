/*
 * Declares the database as an abstract RoomDatabase whose five abstract accessors return the user,
 * user-in-room, room, message and translation DAOs; DialogsDatabase_Impl supplies the schema and
 * the instances.
 */
package com.jalranex.drotrlocal.db;

import android.arch.persistence.room.RoomDatabase;

import com.jalranex.drotrlocal.db.dao.MessageDao;
import com.jalranex.drotrlocal.db.dao.RoomDao;
import com.jalranex.drotrlocal.db.dao.TranslationDao;
import com.jalranex.drotrlocal.db.dao.UserDao;
import com.jalranex.drotrlocal.db.dao.UserInRoomDao;

public abstract class DialogsDatabase extends RoomDatabase {

    public abstract UserDao userDao();

    public abstract UserInRoomDao userInRoomDao();

    public abstract RoomDao roomDao();

    public abstract MessageDao messageDao();

    public abstract TranslationDao translationDao();

}
