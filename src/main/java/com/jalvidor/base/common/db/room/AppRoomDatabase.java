package com.jalvidor.base.common.db.room;

import androidx.room.r;
import androidx.room.s;

import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.db.room.dao.StudyPlanStatusDao;
import com.jalvidor.base.common.db.room.dao.StudyStatusDao;

public abstract class AppRoomDatabase extends s {
    private static volatile AppRoomDatabase instance;

    /**
     * One database file, "dx-room.db", built once under the class lock with the application
     * context; the volatile field lets later calls skip the lock.
     */
    public static AppRoomDatabase getInstance () {
        if (null == instance) {
            synchronized (AppRoomDatabase.class) {
                if (null == instance) {
                    instance = r.a(ElnApplication.getContext(), AppRoomDatabase.class, "dx-room.db").a();
                }
            }
        }
        return instance;
    }

    public abstract StudyStatusDao studyStatusDao();
    public abstract StudyPlanStatusDao studyPlanStatusDao();
}
