/*
 * Base request holding the device fields shared by the request types; deviceUuid has a getter but
 * no setter.
 */
package com.rallalin.meme.library4cloud.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@NoArgsConstructor
public class Library4CloudRequest implements Cloneable {
    @Setter
    @Getter
    private String osVersion;

    @Setter
    @Getter
    private String macAddress;

    @Getter
    private String deviceUuid;

    @Setter
    @Getter
    private String deviceFwVersion;

    @Setter
    @Getter
    private String deviceHwVersion;

    /**
     * Object.clone makes a shallow field copy, allowed because the class is Cloneable; clone
     * delegates here.
     */
    public Library4CloudRequest copy() throws CloneNotSupportedException {
        return (Library4CloudRequest) super.clone();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
