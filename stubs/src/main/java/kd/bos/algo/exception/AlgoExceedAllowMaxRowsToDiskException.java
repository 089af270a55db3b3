// Stand-in for the platform's AlgoExceedAllowMaxRowsToDiskException: too many rows to spill.
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;

/**
 * Thrown when spilling to disk exceeds its row limit.
 */
public class AlgoExceedAllowMaxRowsToDiskException extends AlgoException {
    private static final long serialVersionUID = 1L;

    public AlgoExceedAllowMaxRowsToDiskException(String message) {
        super(message);
    }
}
