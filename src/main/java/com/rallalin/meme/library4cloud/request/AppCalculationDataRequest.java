/*
 * Request carrying app calculation data plus the common device fields; only calculationData has a
 * setter, and toString also prints the parent's fields.
 */
package com.rallalin.meme.library4cloud.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@NoArgsConstructor
public class AppCalculationDataRequest extends Library4CloudRequest {
    @Setter
    @Getter
    private String calculationData;

    @Getter
    private String appType;

    @Getter
    private String eventId;

    @Getter
    private String eventType;

    @Getter
    private String updatedAt;

    @Getter
    private boolean s3Storage;
}
