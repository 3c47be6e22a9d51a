package com.rallalin.meme.library4cloud.dao;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A token of the config service, keyed by the app id. expires is in seconds from updateDate.
 */
@Getter
@Setter
@NoArgsConstructor
public class AccessToken {
    private String appId;
    private String accessToken;
    private String tokenType;
    private int expires;
    private Date createDate;
    private Date updateDate;
}
