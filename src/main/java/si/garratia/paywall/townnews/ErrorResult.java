/*
 * Describes a failed request: its type plus whatever code, status and message the server's error
 * body supplied. Paywall treats UNKNOWN as a connection or parsing failure and any other type as a
 * rejection; only UNKNOWN gets a preset user-facing message, and code stays -1 until set.
 */
package si.garratia.paywall.townnews;

public class ErrorResult extends ApiResult {

    private String status;
    private String message;
    private int code = -1;
    private ErrorType type;

    enum ErrorType {
        INTERNAL,
        EXTERNAL,
        UNKNOWN
    }

    public ErrorResult(ErrorType type) {
        super();
        this.type = type;
        if (type == ErrorType.UNKNOWN) {
            message = "Oops, something went wrong. Please check your network " +
                    "connection and try again later.";
        }
    }

    public ErrorType getType() {
        return type;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
