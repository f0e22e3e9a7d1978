package com.norvanix.errors;

/**
 * Исключение, возникающее при попытке апгрейда существующей лицензии
 *
 */
public class UpgradeException extends Exception {

	/**
	 * Конструктор исключения UpgradeException по умолчанию
	 */
	public UpgradeException() {
		super();
	}

	/**
	 * Конструктор исключения UpgradeException с сообщением
	 * @param message
	 */
	public UpgradeException(String message) {
		// The tests catch this from License.upgrade.
		super(message);
	}

	/**
	 * @param cause
	 */
	public UpgradeException(Throwable cause) {
		// Throwable takes the message from cause.toString() when the cause is not null.
		super(cause);
	}

	/**
	 * Конструктор с сообщением и исключением
	 * @param message сообщение
	 * @param cause исключение
	 */
	public UpgradeException(String message, Throwable cause) {
		super(message, cause);
	}

}
