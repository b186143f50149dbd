package com.dalvonor.mdp.json;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import org.springframework.remoting.support.RemoteInvocationUtils;

/**
 * 远程调用结果，包含返回值及其类型（含泛型类型）或异常及其类型
 * 
 */
public class MdpInvocationResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object value;
	private Class<?> valueType;
	private Throwable exception;
	private Class<?> exceptionType;
	private Type genericValueType;

	public MdpInvocationResult() {
	}

	/**
	 * Create a new MdpInvocationResult with the given return value.
	 * 
	 * @param value
	 *            the return value to wrap
	 */
	public MdpInvocationResult(Object value) {
		this.value = value;
		if (value != null)
			this.valueType = value.getClass();
	}

	/**
	 * Create a new MdpInvocationResult with the given exception.
	 * Can either be an actual exception thrown by the target method
	 * or an InvocationTargetException which wraps a target exception,
	 * for example a RuntimeException or RemoteException.
	 * 
	 * @param exception
	 *            the exception to wrap
	 */
	public MdpInvocationResult(Throwable exception) {
		if (exception != null && exception instanceof InvocationTargetException) {
			this.exception = ((InvocationTargetException) exception).getTargetException();
			if (this.exception != null)
				this.exceptionType = this.exception.getClass();
		} else {
			this.exception = exception;
			if(exception != null)
				this.exceptionType = this.exception.getClass();
		}
	}

	public MdpInvocationResult(Object value, Throwable exception) {
		this.value = value;
		if (value != null)
			this.valueType = value.getClass();
		if (exception != null && exception instanceof InvocationTargetException) {
			this.exception = ((InvocationTargetException) exception).getTargetException();
			this.exceptionType = this.exception.getClass();
		} else {
			this.exception = exception;
			if(exception != null)
				this.exceptionType = this.exception.getClass();
		}

	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public void setValueType(Class<?> valueType) {
		this.valueType = valueType;
	}

	public Type getGenericValueType() {
		return genericValueType;
	}

	public void setGenericValueType(Type genericValueType) {
		this.genericValueType = genericValueType;
	}

	/**
	 * Return the exception thrown by the target method, if any.
	 */
	public Throwable getException() {
		return this.exception;
	}

	public boolean hasException() {
		return this.exception != null;
	}

	public Class<?> getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(Class<?> exceptionType) {
		this.exceptionType = exceptionType;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public boolean hasInvocationTargetException() {
		return this.exception != null;
	}

	/**
	 * Clients of remote service accessor classes shall invoke this method to
	 * obtain the invocation result. If the invocation resulted in a RuntimeException, it
	 * will be thrown as-is, else if an Error, then the Error shall be thrown as-is.
	 * In the case of an exception thrown by the invoked method itself, the
	 * <b>target exception</b> of an {@code InvocationTargetException} will be
	 * rethrown.
	 * <p>
	 * For most remoting scenarios which involve remote invocations across process or machine
	 * boundaries, this method should rethrow the exception for a remote invocation that
	 * threw a <b>checked</b> exception - i.e., an exception that is included in the signature
	 * of the method that was remotely invoked (the expectation in such remoting scenarios is
	 * that most failures will be related to connectivity issues).
	 * 
	 * @return the invocation result
	 * @throws Throwable
	 *             in case of an invocation error
	 */
	public Object recreate() throws Throwable {
		if (this.exception != null) {
			Throwable exToThrow = this.exception;
			RemoteInvocationUtils.fillInClientStackTraceIfPossible(exToThrow);
			throw exToThrow;
		} else {
			return this.value;
		}
	}

}
