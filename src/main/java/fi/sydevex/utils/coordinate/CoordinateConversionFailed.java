/*
 * Checked exception whose only constructor takes another exception and keeps it as the cause.
 */
package fi.sydevex.utils.coordinate;

public class CoordinateConversionFailed extends Exception {

    private static final long serialVersionUID = 1L;

    public CoordinateConversionFailed(Exception e) {
        super(e);
    }

}
