// Stand-in for the platform's AlgoException: the unchecked error of the DataSet engine.
package kd.bos.algo;

/**
 * Thrown by the DataSet engine.
 */
public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
