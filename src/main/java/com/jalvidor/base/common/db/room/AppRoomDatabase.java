/*
 * Room database for study and study-plan status, with one lazily built, process-wide instance
 * stored in the file "dx-room.db" and its two DAOs as the way in.
 */
package com.jalvidor.base.common.db.room;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.db.room.dao.StudyPlanStatusDao;
import com.jalvidor.base.common.db.room.dao.StudyStatusDao;

public abstract class AppRoomDatabase extends RoomDatabase {
    private static volatile AppRoomDatabase instance;

    /**
     * Double-checked locking on the volatile field: the inner null check stops two threads that
     * both saw null from building two databases on the same file.
     */
    public static AppRoomDatabase getInstance () {
        if (null == instance) {
            synchronized (AppRoomDatabase.class) {
                if (null == instance) {
                    instance = Room.databaseBuilder(ElnApplication.getContext(), AppRoomDatabase.class, "dx-room.db").build();
                }
            }
        }
        return instance;
    }

    public abstract StudyStatusDao studyStatusDao();
    public abstract StudyPlanStatusDao studyPlanStatusDao();
}
