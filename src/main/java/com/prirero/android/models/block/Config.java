package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Base of the configuration sections of block data (for example a slider's "config").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Config implements Serializable {

	private static final long serialVersionUID = 3188180612345069210L;
}
