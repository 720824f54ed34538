/*
 * A single shared instance holds the local and sync flags and decides which UserDao implementation
 * to create. newUserDao tries the custom factory first and falls back to the default factory when
 * none is set or it throws. The default factory returns the incremental cache DAO when local sync
 * is requested, otherwise the network-backed cache DAO. The setters return the instance so calls
 * can be chained.
 */
package com.nd.smartcan.accountclient.cache;

import com.nd.smartcan.log.Log2;

public final class UCDaoFactory {
    private static UCDaoFactory instance;
    private UserDaoFactory userDaoFactory;
    private boolean isLocal = false;
    private boolean withSynchronized = true;
    private UserDaoFactory defaultUserDaoFactory;

    private UCDaoFactory() {
        defaultUserDaoFactory = new DefaultUserDaoFactory();
    }

    public static UCDaoFactory getInstance() {
        // The instance is created lazily on the first call.
        if(instance == null){
            instance = new UCDaoFactory();
        }
        return instance;
    }

    public UCDaoFactory setLocal(boolean isLocal) {
        this.isLocal = isLocal;
        return this;
    }

    public UCDaoFactory setWithSynchronized(boolean withSynchronized) {
        Log2.warn("UCDaoFactory", "withSynchronized = " + withSynchronized);
        this.withSynchronized = withSynchronized;
        return this;
    }

    public boolean isLocal() {
        Log2.warn("UCDaoFactory", "isLocal=" + isLocal);
        return this.isLocal;
    }

    public UserDao newUserDao(boolean withSyncLocal) {
        // When a custom factory is present, any exception from it is logged and the default
        // factory is used instead.
        if (userDaoFactory != null) {
            try {
                return userDaoFactory.createUserDao(withSyncLocal);
            } catch (Exception e) {
                Log2.debug("UCDaoFactory", "mNewDao.newUserDao:" + e.getMessage());
            }
        }
        return defaultUserDaoFactory.createUserDao(withSyncLocal);
    }

    public interface UserDaoFactory {
        UserDao createUserDao(boolean withSyncLocal);
    }

    public class DefaultUserDaoFactory implements UserDaoFactory {
        @Override
        public UserDao createUserDao(boolean withSyncLocal) {
            UserDao userDao;
            // true selects the incrementally synced local cache, false selects the DAO that loads
            // user details through the detail request.
            if (withSyncLocal) {
                userDao = new UserIncrementCacheDao();
            } else {
                userDao = new UserCacheDao();
            }
            return userDao;
        }
    }
}
