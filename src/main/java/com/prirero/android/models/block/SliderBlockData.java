package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

/**
 * Data of a slider (or banner) block: the data source of its pages ("pages_ds", a list of block
 * infos, one per page) and its slider configuration.
 */
public class SliderBlockData extends ActionListBlockData<SliderContent> {

	private static final long serialVersionUID = 2861650310425546152L;

	@JsonProperty("pages_ds")
	private DataSource pagesDataSource;

	@JsonProperty("config")
	private SliderConfig sliderConfig = new SliderConfig();

	public SourceLoader getSourceLoader() {
		return SourceLoader.forDataSource(pagesDataSource, String.valueOf(hashCode()));
	}

	public SliderConfig getSliderConfig() {
		return sliderConfig;
	}
}
