package com.prirero.android.cardblock.elements.carousel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.data.CardBlockInfo;
import com.prirero.android.cardblock.elements.CardElementConfig;

import java.util.List;

/**
 * Configuration of a carousel element: its title, an optional "detail" link and the nested card
 * blocks shown in its pager ("cards", each a block_card block).
 */
public class CarouselElementConfig extends CardElementConfig {

    private static final long serialVersionUID = -3318797813335066047L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("title_size")
    private Integer titleSize;

    @JsonProperty("title_color")
    private String titleColor;

    @JsonProperty("title_style")
    private String titleStyle;

    /**
     * Fraction of the pager width one card takes, e.g. 0.5 for two cards side by side.
     */
    @JsonProperty("card_weight")
    private Double cardWeight;

    /**
     * Card height in dp.
     */
    @JsonProperty("card_height")
    private Integer cardHeight;

    @JsonProperty("detail")
    private CarouselElementDetailImpl detail;

    @JsonProperty("cards")
    private List<CardBlockInfo> cardBlockInfos;

    public String getTitle() {
        return title;
    }

    public Integer getTitleSize() {
        return titleSize;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getTitleStyle() {
        return titleStyle;
    }

    public Double getCardWeight() {
        return cardWeight;
    }

    public Integer getCardHeight() {
        return cardHeight;
    }

    public CarouselElementDetailImpl getDetail() {
        return detail;
    }

    public List<CardBlockInfo> getCardBlockInfos() {
        return cardBlockInfos;
    }
}
