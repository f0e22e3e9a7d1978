package com.norvanix.errors;

/**
 * Исключение, возникающее при попытке сериализации лицензии
 *
 */
public class EncodeException extends Exception {

	/**
	 * Конструктор исключения EncodeException по умолчанию
	 */
	public EncodeException() {
		super();
	}

	/**
	 * Конструктор исключения EncodeException с сообщением
	 * @param message
	 */
	public EncodeException(String message) {
		// The tests catch this from License.encode and License.createSerial.
		super(message);
	}

	/**
	 * @param cause
	 */
	public EncodeException(Throwable cause) {
		// Throwable takes the message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * Конструктор с сообщением и исключением
	 * @param message сообщение
	 * @param cause исключение
	 */
	public EncodeException(String message, Throwable cause) {
		super(message, cause);
	}



}
