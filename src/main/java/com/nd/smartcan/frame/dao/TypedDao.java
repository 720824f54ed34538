/*
 * Resolves the entity class from the direct superclass's first type argument; for example, class
 * UserDao extends ListDao<User> yields User.
 */
package com.nd.smartcan.frame.dao;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class TypedDao<T> {

	private String path;

	public String getPath() {
		return path;
	}

	@SuppressWarnings("unchecked")
	public Class<T> getEntityClass() {
		// 你当前实例对象的Class
		Class<?> currentClass = this.getClass();

		Type type = currentClass.getGenericSuperclass();
		// 你的entity类的类型
		ParameterizedType parameterized = (ParameterizedType) type;
		Class<?> clazz = (Class<?>) parameterized.getActualTypeArguments()[0];
		return (Class<T>) clazz;
	}
}
