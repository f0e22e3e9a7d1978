package com.norvanix.errors;

/**
 * Исключение, возникающее при попытке задать неождиданно длинное или короткое значение
 *
 */
public class ParamException extends Exception {

	/**
	 * Конструктор исключения ParamException по умолчанию
	 */
	public ParamException() {
		super();
	}

	/**
	 * Конструктор исключения ParamException с сообщением
	 * @param message
	 */
	public ParamException(String message) {
		// The tests catch this from LicenseFactory.createLicense.
		super(message);
	}

	/**
	 * @param cause
	 */
	public ParamException(Throwable cause) {
		// Throwable takes the message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * Конструктор с сообщением и исключением
	 * @param message сообщение
	 * @param cause исключение
	 */
	public ParamException(String message, Throwable cause) {
		super(message, cause);
	}


}
