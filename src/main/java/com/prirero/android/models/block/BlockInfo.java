/*
 * Describes one block as Jackson reads it. The "block_type" property both picks the concrete
 * subclass and, through setBlockTypePersistent, fills blockType. Autodetection is off, so only
 * annotated setters and fields are mapped. Subclasses supply the embedded data, the type used for
 * lazy loading and a fresh creator, and getNewBlockCreator binds that creator to this info. The id
 * is either read from "id" or computed once from a hash and cached, and equality, hashing and the
 * source loader all depend on it. UiInfo maps the "layout" object to height and width enums, with
 * fallbacks for unknown strings.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.cardblock.data.CardBlockInfo;
import com.prirero.android.meeting.MeetingBlockInfo;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.block.common.AttachmentBlockInfo;
import com.prirero.android.models.block.common.HintEditTextBlockInfo;
import com.prirero.android.models.block.common.ListHeaderBlockInfo;
import com.prirero.android.models.block.common.SeparatorBlockInfo;
import com.prirero.android.models.block.common.ToggleBlockInfo;
import com.prirero.android.models.block.common.select.data.SelectBlockInfo;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.modules.feed.CommentBlockInfo;
import com.prirero.android.modules.feed.InlineBlockInfo;
import com.prirero.android.modules.feed.TopicBlockInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * Describes a block: its type, id, layout and data source. The concrete subtype is chosen from
 * the "block_type" property. A {@link BlockCreator} for the block is obtained through
 * {@link #getNewBlockCreator()}.
 *
 * @param <C> a type for the block content
 * @param <A> a type for the actions of this block
 *
 * @see BlockContent
 * @see BlockData
 */
@JsonAutoDetect(
	fieldVisibility = JsonAutoDetect.Visibility.NONE,
	getterVisibility = JsonAutoDetect.Visibility.NONE,
	isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonTypeInfo(
	include = JsonTypeInfo.As.PROPERTY,
	property = BlockInfo.BLOCK_TYPE_PROPERTY_NAME,
	use = JsonTypeInfo.Id.NAME,
	visible = true
)
@JsonSubTypes({
	// Each name is a value accepted for "block_type" and picks the class Jackson builds, so a new
	// block kind needs an entry here as well as in the BlockType lookup used by
	// setBlockTypePersistent.
	@JsonSubTypes.Type(name = "block_text",                         value = TextBlockInfo.class),
	@JsonSubTypes.Type(name = "block_image",                        value = ImageBlockInfo.class),
	@JsonSubTypes.Type(name = "block_banner",                       value = BannerBlockInfo.class),
	@JsonSubTypes.Type(name = "block_list",                         value = ListBlockInfo.class),
	@JsonSubTypes.Type(name = "block_list_row",                     value = ListRowBlockInfo.class),
	@JsonSubTypes.Type(name = "block_feed_topic",                   value = TopicBlockInfo.class),
	@JsonSubTypes.Type(name = "block_feed_comment",                 value = CommentBlockInfo.class),
	@JsonSubTypes.Type(name = "block_feed_reply",                   value = InlineBlockInfo.class),
	@JsonSubTypes.Type(name = "block_common_edit_text",             value = HintEditTextBlockInfo.class),
	@JsonSubTypes.Type(name = "block_toggle",                       value = ToggleBlockInfo.class),
	@JsonSubTypes.Type(name = "block_list_header",                  value = ListHeaderBlockInfo.class),
	@JsonSubTypes.Type(name = "block_separator",                    value = SeparatorBlockInfo.class),
	@JsonSubTypes.Type(name = "block_common_attach_image_preview",  value = AttachmentBlockInfo.class),
	@JsonSubTypes.Type(name = "block_empty_state",                  value = EmptyStateBlockInfo.class),
	@JsonSubTypes.Type(name = "block_slider",                       value = SliderBlockInfo.class),
	@JsonSubTypes.Type(name = "block_card",                         value = CardBlockInfo.class),
	@JsonSubTypes.Type(name = "block_meeting",                      value = MeetingBlockInfo.class),
	@JsonSubTypes.Type(name = "block_common_edit_select",           value = SelectBlockInfo.class)
})
public abstract class BlockInfo<C extends BlockContent, A> implements Serializable {

	/**
	 * Property read from every {@link BlockInfo} to choose the concrete type to construct.
	 */
	static final String BLOCK_TYPE_PROPERTY_NAME = "block_type";

	protected static final String TAG = "BlockInfo";

	// Fixed for Java serialization; changing it makes previously serialized instances unreadable.
	private static final long serialVersionUID = -7494836538367480332L;

	/**
	 * Identifies the block. When not provided, it is derived from the hash of the block type,
	 * ui info, data source and embedded block data.
	 */
	private String id;

	@JsonProperty("next_page")
	private Map<String, Object> nextPage;

	// Kept as a raw map from "reload_on"; BlockCreator takes its reload triggers from the data
	// source, not from this map.
	@JsonProperty("reload_on")
	private Map<String, Object> reloadOn;

	// Set only through setBlockTypePersistent, which reads the same property that chose the
	// subclass; this works because the type info is declared visible.
	private BlockType blockType;

	private BlockInfo.UiInfo uiInfo;

	// Read from "ds". When it is null, BlockCreator always renders values and registers with an
	// empty ReloadTriggers.
	private DataSource dataSource;

	private String blockInputKey;

	// Builds a new loader on each call from the data source and the id.
	// BlockCreator.loadLazyBlockData uses it with getLazyDataType when no data is embedded.
	public SourceLoader getSourceLoader() {
		return SourceLoader.forDataSource(getDataSource(), getId());
	}

	public String getId() {
		// Computed on the first call and then cached, so later changes to these fields leave the
		// id unchanged. Two infos with equal type, layout, source and embedded data get the same
		// id.
		if (id == null) {
			id = String.valueOf(Objects.hashCode(blockType, getUiInfo(), dataSource, getEmbeddedBlockData()));
		}

		return id;
	}

	public BlockInfo.UiInfo getUiInfo() {
		return uiInfo;
	}

	@JsonIgnore
	public BlockType getBlockType() {
		return blockType;
	}

	// The explicit annotation lets Jackson call these package-private setters even though
	// autodetection is off.
	@JsonProperty("id")
	void setId(String id) {
		this.id = id;
	}

	@JsonProperty("layout")
	void setUiInfo(UiInfo uiInfo) {
		this.uiInfo = uiInfo;
	}

	@JsonProperty("ds")
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getBlockInputKey() {
		return blockInputKey;
	}

	public Map<String, Object> getReloadOn() {
		return reloadOn;
	}

	@JsonProperty("input_key")
	public void setBlockInputKey(String blockInputKey) {
		this.blockInputKey = blockInputKey;
	}

	public Map<String, Object> getNextPage() {
		return nextPage;
	}

	/**
	 * @see BlockInfo#BLOCK_TYPE_PROPERTY_NAME
	 */
	@JsonProperty(BLOCK_TYPE_PROPERTY_NAME)
	void setBlockTypePersistent(String blockType) {
		this.blockType = BlockType.fromTypeString(blockType);
	}

	/**
	 * Should return a new creator of views for this block. See BlockCreator for more info.
	 */
	protected abstract BlockCreator<C, A, ?> getBlockCreatorInner();

	public abstract BlockData<C, A> getEmbeddedBlockData();

	public abstract TypeReference<? extends BlockData<C, A>> getLazyDataType();

	// Binds the subclass's new creator to this info through initInfo. A creator taken from
	// getBlockCreatorInner alone has no block info, and its getters would fail.
	public BlockCreator<C, A, ?> getNewBlockCreator() {
		return getBlockCreatorInner().initInfo(this);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Uses instanceof, so infos of different subclasses can be equal. The data source,
		// nextPage, reloadOn and input key take no part in the comparison, and getId may compute
		// and cache an id here as a side effect.
		if (!(o instanceof BlockInfo)) {
			return false;
		}

		BlockInfo<?, ?> blockInfo = (BlockInfo<?, ?>) o;

		return !(!Objects.equal(getId(), blockInfo.getId())
				|| !Objects.equal(getEmbeddedBlockData(), blockInfo.getEmbeddedBlockData())
				|| !Objects.equal(blockType, blockInfo.blockType)
				|| !Objects.equal(uiInfo, blockInfo.uiInfo));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(
				getId(),
				getEmbeddedBlockData(),
				blockType,
				uiInfo
		);
	}

	@Override
	public String toString() {
		// Reads the field rather than getId, so an id that was never computed shows as null
		// instead of being generated here.
		return MoreObjects
				.toStringHelper(this)
				.add("id", id)
				.add("blockType", blockType)
				.add("uiInfo", uiInfo)
				.add("nextPage", nextPage)
				.toString();
	}

	/**
	 * Blocks are of various sizes. Ui info specifies a basis for calculating
	 * the actual size of a block view
	 */
	@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.NONE,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE
	)
	public static class UiInfo implements Serializable {

		private static final long serialVersionUID = 8300585176718348173L;

		/**
		 * Null until set; BlockCreator.getViewHeight treats null as SINGLE.
		 */
		Height height;

		Width width;

		/**
		 * Read from "group_with_next": whether the next block should be grouped with this one.
		 */
		boolean nextBlockBelowRequired;

		public boolean isNextBlockBelowRequired() {
			return nextBlockBelowRequired;
		}

		public Height getHeight() {
			return height;
		}

		public Width getWidth() {
			return width;
		}

		public void setHeight(Height height) {
			this.height = height;
		}

		public void setWidth(Width width) {
			this.width = width;
		}

		@JsonProperty(value = "group_with_next")
		void setNextBlockBelowRequired(boolean nextBlockBelowRequired) {
			this.nextBlockBelowRequired = nextBlockBelowRequired;
		}

		@JsonProperty("height")
		void setHeightPersistent(String height) {
			// Unknown strings and JSON null both become SINGLE, so "height": "quad" yields SINGLE.
			this.height = Height.fromHeightString(height);
		}

		@JsonProperty("width")
		void setWidthPersistent(String width) {
			// Unknown strings and null fall back to FULL.
			this.width = Width.fromWidthString(width);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof UiInfo)) {
				return false;
			}

			UiInfo uiInfo = (UiInfo) o;

			return !(!Objects.equal(height, uiInfo.height)
					|| !Objects.equal(width, uiInfo.width)
					|| !Objects.equal(nextBlockBelowRequired, uiInfo.nextBlockBelowRequired));

		}

		@Override
		public int hashCode() {
			return Objects.hashCode(
					height,
					width,
					nextBlockBelowRequired
			);
		}

		@Override
		public String toString() {
			return MoreObjects
					.toStringHelper(this)
					.add("height", height)
					.add("width", width)
					.add("nextBlockBelowRequired", nextBlockBelowRequired)
					.toString();
		}

		/**
		 * The multiplier drives BlockCreator.adjustViewHeight. For DOUBLE with a base height of
		 * 100px and a margin of 16px, the height becomes 100*2 + 8*2*(2-1) = 216. BANNER is not
		 * SINGLE, so it enters that branch, but its multiplier of 1 leaves the height unchanged.
		 */
		public enum Height {
			SINGLE("single", 1),

			DOUBLE("double", 2),

			TRIPLE("triple", 3),

			BANNER("banner", 1);

			private final String heightString;

			private final int heightMultiplier;

			Height(String heightString, int heightMultiplier) {
				this.heightString = heightString;
				this.heightMultiplier = heightMultiplier;
			}

			/**
			 * Scans the values and compares strings exactly, so case matters; when nothing
			 * matches, SINGLE is returned.
			 */
			public static Height fromHeightString(String value) {
				for (Height h : Height.values()) {
					if (h.heightString.equals(value)) {
						return h;
					}
				}

				return SINGLE;
			}

			public int getHeightMultiplier() {
				return heightMultiplier;
			}
		}

		public enum Width {
			HALF("half"),

			FULL("full");

			private final String widthString;

			Width(String widthString) {
				this.widthString = widthString;
			}

			public static Width fromWidthString(String value) {
				for (Width w : Width.values()) {
					if (w.widthString.equals(value)) {
						return w;
					}
				}

				return FULL;
			}
		}

	}
}
