package galois;

/**
 * A polynomial over a {@link GaloisField}, its coefficients from the highest degree down.
 */
public final class GenericGfPoly {

	public final GaloisField field;
	public final int[] coefficients;

	public GenericGfPoly(GaloisField field, int[] coefficients) {
		this.field = field;
		this.coefficients = coefficients;
	}
}
