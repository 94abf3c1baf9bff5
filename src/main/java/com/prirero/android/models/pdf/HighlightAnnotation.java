/*
 * Represents a highlight over one or more text lines of a PDF page, stored as quads of four corner
 * points each. Selections arrive either as flat screen points, which are converted to database
 * coordinates and grouped four at a time, or as rectangles, which are copied unchanged.
 * getSelectionPoints flattens the quads back into screen points. HighlightedLine keeps the corner
 * order inside each quad, and its constructor and toScreenPointFs mirror each other. A separate
 * clickable rectangle, a colour string and an Android colour int travel alongside the quads in
 * JSON.
 */
package com.prirero.android.models.pdf;

import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HighlightAnnotation extends PdfAnnotation {
  private static final long serialVersionUID = 4505183783002172172L;

  /**
   * Number of corner points per highlighted line; the length of any point input must be a multiple
   * of it.
   */
  private static int POINTS_IN_LINE = 4;

  /**
   * Shared empty result, so callers get a non-null array when no lines are stored.
   */
  public static PointF[] NO_POINTFS = new PointF[0];

  @NonNull
  @Override
  protected AnnotationType getAnnotationType() {
    return AnnotationType.HIGHLIGHT;
  }

  private static final String YELLOW_COLOR = "#FCED8C";

  /**
   * Written as "quad_points"; each entry is one highlighted line in database coordinates.
   */
  private ArrayList<HighlightedLine> highlightedLinesPersistent;
  private String highlightColorPersistent; // html color of highlight

  private SelectableOnClickArea selectableOnClickArea; // upper right and lower left rectangle points

  private String highlightedText;
  /**
   * Opaque ARGB form of the same yellow as YELLOW_COLOR.
   */
  private int androidHighlightColor = 0xFFFCED8C;
  private List<RectF> selectionRects;

  public HighlightAnnotation () {
    super();
  }

  public void setHighlightedText(String selectedText) {
    highlightedText = selectedText;
  }

  @JsonProperty
  public String getHighlightedText() {
    return highlightedText;
  }

  public void setSelectionPoints(ArrayList<PointF> selectionPoints, float pageHeight) {
    ArrayList<PointF> dbPoints= new ArrayList<>(selectionPoints.size());

    // A list whose size is not a multiple of four is rejected: 6 points throws, while 0 points
    // yields an empty line list.
    if (selectionPoints.size() % POINTS_IN_LINE != 0) {
      throw new IllegalArgumentException("Every line should has 4 point, but got : " + selectionPoints.size());
    }

    for (PointF selectionPoint : selectionPoints) {
      // Each point is halved and flipped into database coordinates: with pageHeight 800, screen
      // (100, 300) becomes (50, 250).
      dbPoints.add(new PointF(fromScreenXtoDbX(selectionPoint.x), fromScreenYtoDbY(selectionPoint.y, pageHeight)));
    }

    ArrayList<HighlightedLine> lines = new ArrayList<>(selectionPoints.size() / POINTS_IN_LINE);
    // Each consecutive group of four becomes one line, with the points passed in the order the
    // HighlightedLine constructor expects.
    for (int i = 0; i < dbPoints.size(); i += POINTS_IN_LINE) {
      PointF p4 = dbPoints.get(i);
      PointF p3 = dbPoints.get(i + 1);
      PointF p1 = dbPoints.get(i + 2);
      PointF p2 = dbPoints.get(i + 3);

      lines.add(new HighlightedLine(p4, p3, p1, p2));
    }

    // Replaces any previous lines rather than adding to them.
    highlightedLinesPersistent = lines;
  }

  public void setSelectionPoints(List<RectF> selectionRectangles) {
    // Unlike the point-based overload, rectangle coordinates are stored without screen-to-database
    // conversion.
    ArrayList<HighlightedLine> lines = new ArrayList<>();
    for (RectF rf : selectionRectangles) {
      HighlightedLine line = new HighlightedLine(new PointF(rf.left, rf.bottom),  // p4  is lower left
          new PointF(rf.right, rf.bottom), // p3 is lower right
          new PointF(rf.right, rf.top), // p1 is upper right
          new PointF(rf.left, rf.top)); // p2 is upper left
      lines.add(line);
    }

    highlightedLinesPersistent = lines;
  }

  public void setSelectionRects(List<RectF> rects) {
    selectionRects = rects;
  }

  public List<RectF> getSelectionRects() {
    return selectionRects;
  }

  /**
   * Converts the stored database points of all lines to screen points
   */
  @JsonIgnore @NonNull
  public PointF[] getSelectionPoints(float pageHeight) {
    if (highlightedLinesPersistent == null) {
      return NO_POINTFS;
    }

    // Corners come out in the order they were stored, four per line, so the array length is four
    // times the line count.
    List<PointF> flatPoints = new ArrayList<>(highlightedLinesPersistent.size() * POINTS_IN_LINE);
    for (HighlightedLine line : highlightedLinesPersistent) {
      flatPoints.addAll(line.toScreenPointFs());
    }

    PointF[] screenPoints = new PointF[flatPoints.size()];

    for (int i = 0; i < flatPoints.size(); i++) {
      PointF p1 = flatPoints.get(i);
      // Reverses the stored conversion: with pageHeight 800, database (50, 250) becomes screen
      // (100, 300).
      screenPoints[i] = new PointF(fromDbXtoScreenX(p1.x), fromDbYtoScreenY(p1.y, pageHeight));
    }
    return screenPoints;
  }


  @JsonProperty("rect")
  public SelectableOnClickArea getSelectableOnClickArea() {
    return selectableOnClickArea;
  }

  public void setSelectableOnClickArea(RectF rect) {
    // Copies the rectangle as is, pairing left with bottom and right with top, with no coordinate
    // conversion; it is serialized under "rect".
    SelectableOnClickArea onClickArea = new SelectableOnClickArea();
    onClickArea.lowerLeftX = rect.left;
    onClickArea.lowerLeftY = rect.bottom;
    onClickArea.upperRightX = rect.right;
    onClickArea.upperRightY = rect.top;
    selectableOnClickArea =  onClickArea;
  }

  public void setHighlightedLinesPersistent(ArrayList<HighlightedLine> highlightedLinesPersistent) {
    this.highlightedLinesPersistent = highlightedLinesPersistent;
  }

  @JsonProperty("quad_points")
  public ArrayList<HighlightedLine> getHighlightedLinesPersistent() {
    return highlightedLinesPersistent;
  }

  @JsonProperty("color")
  public String getHighlightColorPersistent() {
    // Defaults to the yellow colour when none has been set, so the JSON always carries a colour.
    return highlightColorPersistent != null ? highlightColorPersistent : YELLOW_COLOR;
  }

  public void setHighlightColorPersistent(String highlightColor) {
    highlightColorPersistent = highlightColor;
  }

  @JsonProperty("androidColour")
  public int getAndroidHighlightColor() {
    return androidHighlightColor;
  }

  public void setAndroidHighlightColor(int androidHighlightColor) {
    this.androidHighlightColor = androidHighlightColor;
  }

  /**
   * Clickable bounds of the highlight; the package-private getters are annotated, so all four
   * values are written.
   */
  static class SelectableOnClickArea {
    private float lowerLeftX;
    private float lowerLeftY;
    private float upperRightX;
    private float upperRightY;

    @JsonProperty
    float getLowerLeftX() {
      return lowerLeftX;
    }

    void setLowerLeftX(float lowerLeftX) {
      this.lowerLeftX = lowerLeftX;
    }

    @JsonProperty
    float getLowerLeftY() {
      return lowerLeftY;
    }

    void setLowerLeftY(float lowerLeftY) {
      this.lowerLeftY = lowerLeftY;
    }

    @JsonProperty
    float getUpperRightX() {
      return upperRightX;
    }

    void setUpperRightX(float upperRightX) {
      this.upperRightX = upperRightX;
    }

    @JsonProperty
    float getUpperRightY() {
      return upperRightY;
    }

    void setUpperRightY(float upperRightY) {
      this.upperRightY = upperRightY;
    }
  }

  /**
   * One highlighted line as four corners; the public fields x1 to y4 are what the JSON carries.
   */
  public static class HighlightedLine {
    public float x1;
    public float y1;

    public float x2;
    public float y2;

    public float x3;
    public float y3;

    public float x4;
    public float y4;

    public HighlightedLine() {
    }

    /**
     * Maps A, B, C and D to corners 4, 3, 1 and 2 respectively.
     */
    public HighlightedLine(PointF A, PointF B, PointF C, PointF D) {
      x4 = A.x;
      y4 = A.y;

      x3 = B.x;
      y3 = B.y;

      x1 = C.x;
      y1 = C.y;

      x2 = D.x;
      y2 = D.y;
    }

    /**
     * Returns the corners in A, B, C, D order, which undoes the constructor's mapping. No
     * coordinate conversion happens here; getSelectionPoints does that.
     */
    public List<PointF> toScreenPointFs() {
      return Arrays.asList(
        new PointF(x4, y4),
        new PointF(x3, y3),
        new PointF(x1, y1),
        new PointF(x2, y2));
    }
  }
}
