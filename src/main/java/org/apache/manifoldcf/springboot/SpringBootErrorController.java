/*
 * Turns servlet error forwards into problem+json responses, taking the status and message from
 * request attributes and falling back to 500 and the status reason phrase.
 */
package org.apache.manifoldcf.springboot;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.boot.webmvc.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Renders error responses on {@code /error} as an RFC&nbsp;7807
 * {@code application/problem+json} body.
 */
@Controller
public class SpringBootErrorController implements ErrorController {

    /**
     * Handles error forwards, reading the servlet error status and message attributes.
     */
    @RequestMapping("/error")
    public ResponseEntity<?> handleError(final HttpServletRequest request,
                                          final HttpServletResponse response) {
        // Resolve HTTP status from the servlet error status attribute
        Object statusObj = request.getAttribute("jakarta.servlet.error.status_code");
        // 500 stays the code when the attribute is missing or its text is not an integer; a String
        // "404" parses to 404.
        int code = HttpStatus.INTERNAL_SERVER_ERROR.value();
        if (statusObj instanceof Integer i) {
            code = i;
        } else if (statusObj != null) {
            try { code = Integer.parseInt(statusObj.toString()); } catch (NumberFormatException ignored) { }
        }

        // A numeric code with no HttpStatus constant, such as 299, also ends up as 500.
        HttpStatus status = HttpStatus.resolve(code) != null
                ? HttpStatus.resolve(code)
                : HttpStatus.INTERNAL_SERVER_ERROR;

        Object messageObj = request.getAttribute("jakarta.servlet.error.message");
        // A null or blank message falls back to the reason phrase, so a bare 404 gives the detail
        // "Not Found", the same as the title.
        String detail = messageObj != null && !messageObj.toString().isBlank()
                ? messageObj.toString()
                : status.getReasonPhrase();

        response.setContentType("application/problem+json");

        ProblemDetail pd = ProblemDetail.forStatusAndDetail(status, detail);
        pd.setTitle(status.getReasonPhrase());
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .body(pd);
    }
}
