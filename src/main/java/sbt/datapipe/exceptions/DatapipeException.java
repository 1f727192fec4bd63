/*
 * Checked exception whose text comes from a DatapipeExceptionMsg. getMessage and toString return
 * only that text, so they give null when no msg was passed, even if a cause was given.
 */
package sbt.datapipe.exceptions;

/**
 * Some stub for non-informative DB exception and some errors connected with missing config file
 */

public class DatapipeException extends java.lang.Exception {

	private String message=null;
	private static final long serialVersionUID = 8550007974759039132L;

	public DatapipeException() {
	}

	public DatapipeException(DatapipeExceptionMsg msg) {
		super(msg.getMessage());		
		this.message = msg.getMessage();
	}
	
	public DatapipeException(Throwable cause) {
		super(cause);
	}

	public DatapipeException(DatapipeExceptionMsg msg, Throwable cause) {
		super(msg.getMessage(), cause);		
		this.message = msg.getMessage();
	}
	
	@Override
     public String toString() {
         return message;
     }

    @Override
    public String getMessage() {
        return message;
    }

}
