package com.norvanix.errors;

/**
 * Исключение, возникающее при попытке валидации лицензии
 *
 */
public class ValidationException extends Exception {

	/**
	 * Конструктор исключения ValidationException по умолчанию
	 */
	public ValidationException() {
		// This is a checked exception, so callers must catch it or declare it.
		super();
	}

	/**
	 * Конструктор исключения ValidationException с сообщением
	 * @param message
	 */
	public ValidationException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public ValidationException(Throwable cause) {
		// Throwable takes the message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * Конструктор с сообщением и исключением
	 * @param message сообщение
	 * @param cause исключение
	 */
	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
