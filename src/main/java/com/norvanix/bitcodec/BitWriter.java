package com.norvanix.bitcodec;

/**
 * Класс, позволяющий записть битовую последовательность из различных типов данных
 *
 */
public class BitWriter {

	private byte[] b;
	
	private int bitPos;
	private byte currentByte=0;
	
	public BitWriter() {
	}
	
	/**
	 * Создание класса, использующего заданный массив байт для записи битовой последовательности
	 * @param b заданный массив байт
	 */
	public BitWriter(byte[] b) {
		this.b = b;
		this.bitPos = 0;
		// Writing starts at the top bit of b[0]. An empty array throws here.
		currentByte = b[0];
	}

	/**
	 * Запись битовой последовательности целочисленных данных заданной длины.
	 * 
	 * @param i целочисленные данные
	 * @param length размер передачи в битах
	 */
	public void writeBits(int i, int length) {
		// Writes the lowest `length` bits of i, most significant first, filling each byte from bit
		// 7 down. For example, writeBits(5, 3) at position 0 sets the top three bits to 101.
		for (int j=0; j<length; j++) {
			//извлекаем j-й бит из числа
			if ((((i>>(length-j-1))&1)==1)) {
				//устанавливаем j-й бит в единицу, начиная с левого
				currentByte |= 1<<(8-bitPos%8-1);
			}
			else {
				//устанавливаем j-й бит в ноль, начиная с левого
				currentByte &= ~(1<<(8-bitPos%8-1));
			}
			//записываем обновленный байт в буфер
			b[bitPos/8]=currentByte;
			//если на текущий момент записан не последний бит последнего байта
			if (bitPos<(b.length*8-1)) {
				// At the final bit of the buffer the position stops advancing, so further bits
				// rewrite that last bit.
				bitPos++;
				// Reloads the byte so that bits not written keep their existing values.
				currentByte = b[bitPos/8];
			}
		}
	}

	/**
	 * Получение записанного массива байт
	 * @return записанный массив байт
	 */
	public byte[] getBuffer() {
        return b;
	}
}
