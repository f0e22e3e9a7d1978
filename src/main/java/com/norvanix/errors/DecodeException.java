package com.norvanix.errors;

/**
 * Исключение, возникающее при попытке десериализации лицензии
 *
 */
public class DecodeException extends Exception {

	/**
	 * Конструктор исключения DecodeException по умолчанию
	 */
	public DecodeException() {
		super();
	}

	/**
	 * Конструктор исключения DecodeException с сообщением
	 * @param message
	 */
	public DecodeException(String message) {
		// The tests catch this from License.decode and License.fromSerial.
		super(message);
	}

	/**
	 * @param cause
	 */
	public DecodeException(Throwable cause) {
		// Throwable takes the message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * Конструктор с сообщением и исключением
	 * @param message сообщение
	 * @param cause исключение
	 */
	public DecodeException(String message, Throwable cause) {
		super(message, cause);
	}

}
