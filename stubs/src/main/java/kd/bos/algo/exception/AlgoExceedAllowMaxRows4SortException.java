// Stand-in for the platform's AlgoExceedAllowMaxRows4SortException: too many rows to sort.
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

/**
 * Thrown when a sort exceeds its row limit.
 */
public class AlgoExceedAllowMaxRows4SortException extends AlgoException {
    private static final long serialVersionUID = 1L;

    public AlgoExceedAllowMaxRows4SortException(String message) {
        super(message);
    }
}
