/*
 * Scales every child by one static factor that all instances share. Each child is sized to the
 * pane size divided by that factor and offset so that scaling about its center fills the pane
 * exactly. updateScale also derives a menu font size from the factor.
 */
package org.daltenia.fxclient.controls;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.daltenia.client.util.log.CLog;

public class CCScalePane extends Pane {

  static private double s_scale = 1.0;

  static private int s_menuFontSize = -1;

  public static double getScale() {
    return s_scale;
  }

  public static int getMenuFontSize() {
    return s_menuFontSize;
  }

  public static void updateScale(double scale) {
    CLog.L.log(CLog.LL_INF, "Scale was updated to " + scale);
    s_scale = scale;
    // The font size is 12 scaled and rounded, so 1.5 gives 18. The value -1 marks the unscaled
    // case.
    if (s_scale != 1.0)
      s_menuFontSize = (int) Math.round(scale * 12);
    else
      s_menuFontSize = -1;
  }

  public CCScalePane() {
    setStyle("-fx-background-color: transparent");
  }

  public CCScalePane(Node content) {
    setStyle("-fx-background-color: transparent");
    getChildren().add(content);
  }

  public void applyScale(double scale) {
    updateScale(scale);
    for (Node node : getChildren()) {
      CLog.L.log(CLog.LL_INF, "Setting scale in: " + node.getClass().getSimpleName());
      if (node.getScaleX() != s_scale)
        node.setScaleX(s_scale);
      if (node.getScaleY() != s_scale)
        node.setScaleY(s_scale);
      CLog.L.log(CLog.LL_INF, "           Scale: " + node.getScaleX());
    }
  }

  @Override
  protected void layoutChildren() {
    for (Node node : getChildren()) {
      if (node.getScaleX() != s_scale)
        node.setScaleX(s_scale);
      if (node.getScaleY() != s_scale)
        node.setScaleY(s_scale);
      // For a 300-wide pane at scale 1.5, the child is 200 wide at x=50. Scaled about its center
      // at 150, it spans 0 to 300.
      node.resize(getWidth() / s_scale, getHeight() / s_scale);
      node.relocate(getWidth() / s_scale * ((s_scale - 1.0) / 2), getHeight() / s_scale
          * ((s_scale - 1.0) / 2));
    }
  }
}
