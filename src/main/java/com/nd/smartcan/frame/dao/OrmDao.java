/*
 * Typed wrapper over an ORMLite RuntimeExceptionDao for the entity named by the subclass's first
 * type argument. The dao comes from OrmHandler's default helper when the object is constructed. If
 * that helper is null, every operation does nothing and returns false, 0 or null. Null arguments
 * and runtime errors are logged and give those same fallback values instead of being thrown.
 */
package com.nd.smartcan.frame.dao;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.orm.OrmHandler;
import com.nd.smartcan.commons.util.json.GenericTypes;
import com.nd.smartcan.log.Log2;

import java.util.List;
import java.util.Map;

public abstract class OrmDao<T, ID> {

    private RuntimeExceptionDao<T, ID> dao = null;

    /**
     * The subclass must bind T to a concrete type so that GenericTypes can resolve type argument
     * 0.
     */
    @SuppressWarnings("unchecked")
    public OrmDao() {
        Class<T> entityClazz = entityClassAt(0);

        OrmDatabaseHelper helper = OrmHandler.getDefaultHelper();
        if (helper != null) {
            dao = helper.getOrmDao(entityClazz);
        } else {
            Log2.info("OrmDao", "获取数据库句柄为null，可能是没有发现相应的注解类");
        }

    }

    public boolean insert(T newObject) {
        boolean returnValue = false;
        try {
            if (newObject == null) {
                throw new IllegalArgumentException("OrmDao insert 的参数是null");
            }

            if (dao != null) {
                int created = dao.create(newObject);
                // ORMLite's create returns the number of rows added; only exactly 1 counts as
                // success.
                if (created == 1) {
                    returnValue = true;
                }
            }
        } catch (RuntimeException exp) {
            Log2.info("OrmDao", exp.getMessage());
        }

        return returnValue;

    }

    public int update(T wantModefyBean) {

        try {
            if (wantModefyBean == null) {
                throw new IllegalArgumentException("OrmDao wantModefyBean 的参数是null");
            }

            if (dao != null) {
                // Returns the row count ORMLite reports; every fallback path returns 0.
                return dao.update(wantModefyBean);
            }
        } catch (RuntimeException exp) {
            Log2.info("OrmDao", exp.getMessage());
        }

        return 0;
    }


    public List<T> queryByFields(Map<String, Object> param) {
        try {
            if (param == null) {
                throw new IllegalArgumentException("OrmDao query(String fieldName, Object value) 的参数是null");
            }

            if (dao != null) {
                // Each entry pairs a column name with a value; ORMLite's queryForFieldValues
                // matches rows where all of them are equal.
                return dao.queryForFieldValues(param);
            }
        } catch (RuntimeException exp) {
            Log2.info("OrmDao", exp.getMessage());
        }

        return null;
    }

    private Class<T> entityClassAt(int i) {
        return GenericTypes.typeArgument(getClass(), i);
    }
}
