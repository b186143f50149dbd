/*
 * Mutable ParameterizedType whose raw type and arguments are plain classes, so Jackson's
 * TypeFactory can build a generic JavaType from it. The no-argument constructor and the setters
 * leave each field null until it is set.
 */
package com.dalvonor.mdp.json;

import java.lang.reflect.ParameterizedType;

public class ParameterizedTypeImpl implements ParameterizedType {
	private Class<?>[] actualTypeArguments;
	private Class<?> rawType;
	private Class<?> ownerType;

	public ParameterizedTypeImpl() {
	}

	public ParameterizedTypeImpl(Class<?>[] actualTypeArguments, Class<?> rawType, Class<?> ownerType) {
		this.actualTypeArguments = actualTypeArguments;
		this.rawType = rawType;
		this.ownerType = ownerType;
	}

	@Override
	public Class<?>[] getActualTypeArguments() {
		// Returns the stored array itself, so changing its elements changes this type.
		return actualTypeArguments;
	}

	@Override
	public Class<?> getRawType() {
		return rawType;
	}

	@Override
	public Class<?> getOwnerType() {
		return ownerType;
	}

	public void setActualTypeArguments(Class<?>[] actualTypeArguments) {
		this.actualTypeArguments = actualTypeArguments;
	}

	public void setRawType(Class<?> rawType) {
		this.rawType = rawType;
	}

	public void setOwnerType(Class<?> ownerType) {
		this.ownerType = ownerType;
	}

}
