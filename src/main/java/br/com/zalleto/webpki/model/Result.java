/*
 * Reply to one request. It carries the request id back with a success flag, an error text and any
 * content. success starts false unless the two-argument constructor is used.
 */
package br.com.zalleto.webpki.model;

public class Result {

    private final String requestId;
    private boolean success;
    private String exception;
    private Object content;

    public Result(String requestId) {
        this(requestId, false);
    }

    public Result(String requestId, boolean success) {
        this.requestId = requestId;
        this.success = success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public void setException(Exception exception) {
        // Falls back to toString when there is no message, so a bare NullPointerException is
        // stored as "java.lang.NullPointerException".
        this.exception = exception.getMessage() != null ? exception.getMessage() : exception.toString();
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
