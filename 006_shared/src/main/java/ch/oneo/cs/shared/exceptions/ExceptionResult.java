/*
 * Error result: message, code and nested results per string key; Lombok generates accessors and
 * constructor.
 */
package ch.oneo.cs.shared.exceptions;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ExceptionResult {
    private String message;
    private Integer errorCode;
    private Map<String, ExceptionResult> details;
}
