package app.codec;

public class IntSizes {

	/**
	 * Bytes the value takes as an unsigned base-128 varint (7 bits a byte): 1 for 0..127, up to 5.
	 */
	public static int sizeOf(int value) {
		int size = 1;
		while ((value & 0xFFFFFF80) != 0) {
			value >>>= 7;
			size++;
		}
		return size;
	}
}
