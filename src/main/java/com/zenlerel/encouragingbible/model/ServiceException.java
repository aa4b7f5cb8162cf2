/*
 * Exception that carries an integer error code next to its message; in Post, a null instance in a
 * DataManager callback means success.
 */
package com.zenlerel.encouragingbible.model;

public class ServiceException extends Exception {
	private static final long serialVersionUID = -8388020472631521565L;
	private int errorCode;
	public ServiceException(String message, int code){
		super(message);
		errorCode = code;
	}
	
	public int getCode(){
		return errorCode;
	}
	
	@Override
	public String getMessage(){
		return super.getMessage();
	}
}
