/* Stand-in for Amazon GameCircle (com.amazon.ags, not served by any registry): GameCircle service kept on this machine. */
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.Response;

public class UpdateProgressResponse extends Response {
    public UpdateProgressResponse(ErrorCode error) {
        super(error);
    }
}
