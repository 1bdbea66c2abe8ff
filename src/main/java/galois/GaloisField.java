/*
 * Arithmetic in a binary finite field of the given size, generated by 2, as used in Reed-Solomon
 * coding. The constructor builds exponent and logarithm tables by repeated doubling, reducing by
 * the primitive polynomial. multiply then turns a product into a lookup by adding logarithms
 * modulo size-1. The static block constructs several fields and keeps the 256-element QR-code
 * field in a constant.
 */
package galois;

import app.tasks.ViewTextUtils;

public final class GaloisField {
	
	public static final GaloisField QR_CODE_FIELD_256;

	static {
		new GaloisField(0x1069, 4096, 1);
		new GaloisField(0x409, 1024, 1);
		new GaloisField(0x43, 64, 1);
		new GaloisField(0x13, 16, 1);
		QR_CODE_FIELD_256 = new GaloisField(0x011D, 256, 0);
		new GaloisField(0x012D, 256, 1);
	}
	
	public final int primitivePolynomial;
	public final int size;
	public final int generatorBase;
	public final int[] expTable;
	public final int[] logTable;
	/**
	 * This is the constant zero polynomial over this field. It is built last in the constructor
	 * because it refers back to this field.
	 */
	public final GenericGfPoly zeroPoly;
	
	public GaloisField(int primitivePolynomial, int size, int generatorBase) {
		this.primitivePolynomial = primitivePolynomial;
		this.size = size;
		this.generatorBase = generatorBase;
		
		expTable = new int[size];
		logTable = new int[size];
		int x = 1;
		// Example in GF(16) with polynomial 0x13: x runs 1, 2, 4, 8. Doubling 8 gives 16, which is
		// at least 16, so 16 ^ 0x13 = 3, and masking keeps 3. Thus expTable[4] = 3.
		for (int i = 0; i < size; i++) {
			expTable[i] = x;
			x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
			if (x >= size) {
				x ^= primitivePolynomial;
				x &= size-1;
			}
		}
		// Only size-1 entries are filled because powers of 2 repeat with period size-1. Zero has
		// no logarithm.
		for (int i = 0; i < size-1; i++) {
			logTable[expTable[i]] = i;
		}
		// logTable[0] == 0 but this should never be used
		zeroPoly = new GenericGfPoly(this, new int[]{0});
	}
	
	public final int multiply(int a, int b) {
		// Zero has no logarithm, so it is handled before the table lookup.
		if (a == 0 || b == 0) {
			return 0;
		}
		// Example in GF(256) with 0x11D: multiply(2, 4) adds logs 1 and 2 to get 3, and
		// expTable[3] = 8.
		return expTable[(logTable[a]+logTable[b])%(size-1)];
	}
	
	@Override
	public String toString() {
		return ViewTextUtils.INSTANCE.concatIntChar(new StringBuilder("GF(0x").append(Integer.toHexString(primitivePolynomial)).append(','), size, ')');
	}
}
