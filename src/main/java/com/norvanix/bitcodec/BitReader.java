package com.norvanix.bitcodec;

/**
 * Класс, позволяющий читать битовую последовательность из произвольно выравненного массива байт
 *
 */
public class BitReader {
    private int bitPos;
    public byte[] b;
    private int currentByte;

    /**
     * Создание класса с заданным массивом байт 
    * @param bytes заданный массив байт
    */
   public BitReader(byte[] bytes) {
        b = bytes;
        bitPos = 0;
        // Reading starts at the most significant bit of b[0]. An empty array throws here.
        currentByte = b[bitPos];
   }

    /**
     * Считывание из символа заданного количества бит, аля DataInputStream в JRE.
     * Текущая позиция после чтения возвращается назад.
     * Обратите внимание, что в случае использования чтения с границы байта, 
     * т.е. если текущий считанный бит является битом в байте, начиная от младшего,
     * данный метод <b>некорректно определяет</b> целочисленное значение, задаваемое считанными битами!
     * @param length размер считываемой последовательности
     * @return заданное количество считанных бит в целочисленном виде. Биты упорядочены начиная слева
     */
    public int readBitsAligned(int length) {
        //не можем считывать более 32 бит (4 байт) данных
        int maxSize = Math.min(32, length);
        int start = bitPos;
        int i = 0;

        for (int j=0; j<maxSize; j++) {
            //берем следующий по старшинтву символ
        	i = (i<<1) | readBit();
        }

        // Moves the read bits to the top of the int: 4 bits 1010 give 0xA0000000.
        int result = i<<(32-maxSize);
        // Restores the position, so this call only peeks. At the last bit readBit does not advance,
        // so the start is restored rather than stepping back maxSize bits.
        setBitPosition(start);
        return result;
    }
	
    /**
     * Считывание из символа заданного количества бит, аля DataInputStream в JRE.
     * Обратите внимание, что в случае использования чтения с границы байта, 
     * т.е. если текущий считанный бит является битом в байте, начиная от младшего,
     * данный метод <b>корректно определяет</b> целочисленное значение, задаваемое считанными битами!
     * @param length размер считываемой последовательности
     * @return заданное количество считанных бит в целочисленном виде. Биты упорядочены начиная справа
     */
    public int readBits(int length) {
        int i = 0;

        // The first bit read becomes the most significant, so bits 1,0,1 give 5. Past 32 bits only
        // the last 32 remain.
        for (int j=0; j<length; j++) {
        	i = (i<<1)|readBit();
        }
        return i;
    }

    /**
     * Игнорирование считывания заданного количества бит
     * @param length размер игнорируемой последовательности
     */
	public void skipBits(int length) {
		for (int j=0; j<length; j++) {
			readBit();
		}
	}

	//private methods
    private int readBit() {
		// Position 0 within a byte is bit 7, so bits run from most to least significant.
		int result = (currentByte>>(7-bitPos%8))&1;
		// At the last bit the position does not advance, so further reads keep returning that bit.
		if (bitPos==(b.length*8-1)) return result;
		bitPos++;
		currentByte = b[bitPos/8];
        return result;
    }

	/**
	 * Получение текущей позиции в считываемой битовой последовательности
	 * @return текущая позиция в считываемой битовой последовательности
	 */
	public int getBitPosition() {
		return bitPos;
	}
	
	/**
	 * Установка новой позиции считываемой битовой последовательности
	 * @param bitPos новая позиция
	 */
	public void setBitPosition(int bitPos) {
		this.bitPos = bitPos;
		// A position whose byte index is beyond the array throws here.
		currentByte = b[bitPos/8];
	}

    /**
     * Позволяет вернуть на заданное количество бит в считываемой
     * битовой последовательности
     * @param length заданное количество бит, на которое надо передвинуть текущую позицию
     */
    public void unreadBits(int length) {
        bitPos-=length;
        // Reloads the byte holding the new position so the next readBit uses it.
        currentByte = b[bitPos/8];
    }

    /**
     * Получение текущего байта считываемого массива байт, в котором находится текущая позиция
     * @return текущий байт
     */
    public int getCurrentByte() {
        return currentByte;
    }

    /**
     * Получение размера считываемой битовой последовательности в битах
     * @return размер считываемой битовой последовательности в битах
     */
    public int getBitLength() {
        // Always a whole number of bytes times 8.
        return b.length*8;
    }
}
