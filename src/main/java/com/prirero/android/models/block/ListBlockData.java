package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.util.List;

/**
 * Data of a list block: its content, the data source of its row blocks ("rows_ds", a list of
 * block_list_row infos) and the actions of its right button.
 */
public class ListBlockData extends ActionListBlockData<ListContent> {

	private static final long serialVersionUID = -7129740745012338440L;

	@JsonProperty("rows_ds")
	private DataSource rowsDataSource;

	@JsonProperty("right_button_actions")
	private List<String> rightButtonActions;

	public SourceLoader getSourceLoader() {
		return SourceLoader.forDataSource(rowsDataSource, String.valueOf(hashCode()));
	}

	public List<String> getRightButtonActions() {
		return rightButtonActions;
	}
}
