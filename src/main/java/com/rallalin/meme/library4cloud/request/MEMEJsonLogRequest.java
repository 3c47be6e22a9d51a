/*
 * Request carrying a JSON log string and an integer model type alongside the device fields
 * inherited from the base request.
 */
package com.rallalin.meme.library4cloud.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@NoArgsConstructor
public class MEMEJsonLogRequest extends Library4CloudRequest {
    @Setter
    @Getter
    private String jsonLog;

    @Setter
    @Getter
    private int modelType;
}
