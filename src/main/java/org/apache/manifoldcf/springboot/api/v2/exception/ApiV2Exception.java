/*
 * The error every v2 service and controller throws. It carries an HTTP status, a short title and a
 * detail text as an RFC 7807 problem body, so Spring MVC's problem-details handling (enabled in
 * application.properties) answers it as application/problem+json with that status.
 */
package org.apache.manifoldcf.springboot.api.v2.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class ApiV2Exception extends ErrorResponseException {

    public ApiV2Exception(final HttpStatus status, final String title, final String detail) {
        this(status, title, detail, null);
    }

    public ApiV2Exception(final HttpStatus status, final String title, final String detail,
            final Throwable cause) {
        super(status, problem(status, title, detail), cause);
    }

    private static ProblemDetail problem(final HttpStatus status, final String title, final String detail) {
        ProblemDetail pd = ProblemDetail.forStatusAndDetail(status, detail);
        pd.setTitle(title);
        return pd;
    }

    public HttpStatus getStatus() {
        return HttpStatus.valueOf(getStatusCode().value());
    }

    /**
     * The detail text, which import results and logs show as the error message.
     */
    @Override
    public String getMessage() {
        return getBody().getDetail();
    }
}
