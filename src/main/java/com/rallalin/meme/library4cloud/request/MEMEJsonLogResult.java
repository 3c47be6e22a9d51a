/*
 * Result with no fields of its own; toString includes the inherited status.
 */
package com.rallalin.meme.library4cloud.request;

import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString(callSuper = true)
@NoArgsConstructor
public class MEMEJsonLogResult extends Library4CloudResult {
}
