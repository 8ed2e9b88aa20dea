package obritix.ftc_1_4.common.logic;

/**
 * Sizes, in bytes, of the primitive values that go on the wire.
 */
public enum PrimitiveTypeSize {

	BYTE(1), SHORT(2), INTEGER(4), LONG(8);

	private final int size;

	private PrimitiveTypeSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
