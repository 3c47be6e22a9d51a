/*
 * Result DTO holding a single status string, with setter, getter and toString.
 */
package com.rallalin.meme.library4cloud.request;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO
 */
@ToString
@NoArgsConstructor
public class Library4CloudResult {
    @Setter
    @Getter
    private String status;
}
