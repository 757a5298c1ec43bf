/*
 * Unchecked business exception that can carry an optional code and a data string beside the usual
 * message and cause.
 */
package kd.imsc.imic.common;

public class ImicBizException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    private String code;

    private String data;

    public ImicBizException() {
        super();
    }

    public ImicBizException(String message) {
        super(message);
    }

    /**
     * Only this constructor sets code; with the other four, getCode returns null.
     */
    public ImicBizException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public ImicBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImicBizException(Throwable cause) {
        super(cause);
    }


    public String getData() {
        return this.data;
    }


    /**
     * Data can be written once: a call while data is null stores the value, and any later call
     * throws UnsupportedOperationException. Passing null leaves the slot open for another call.
     */
    public void setData(String data) {
        if (this.data == null) {
            this.data = data;
        } else {
            throw new UnsupportedOperationException("DATA IS NOT NULL.");
        }
    }

    public String getCode() {
        return this.code;
    }
}
