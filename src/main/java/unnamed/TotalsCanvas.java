/*
 * Draws one row per nutrient, with the label on the left and its formatted value right-aligned.
 * The rows sit inside a bordered box whose top edge is broken by a red Totals title. Column widths
 * and labels are worked out on the first paint, and setValues stores the values and asks for a
 * repaint. Values must be set, with one entry per label, before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** 
* Draws the nutritional totals inside a titled box.
**/
public final class TotalsCanvas extends Canvas {
  private String[] labels; // unit names cut to fit the label width
  private boolean imperial=false; //Metric default
  private FixedDecimal[] values;

  private static Font FONT = Font.getFont(Font.FACE_SYSTEM
                                , Font.STYLE_BOLD
                                , Font.SIZE_MEDIUM
                                );
  /**
   * A width of -1 means the layout has not been computed yet. It is computed once, so later size
   * changes are not picked up.
   */
  private int width=-1, valueWidth, labelWidth;
  private int backColor, textColor, lineColor;

  public TotalsCanvas(CalorieScreen host) {
    Display display = Display.getDisplay(host);
    backColor = display.getColor(Display.COLOR_BACKGROUND);
    textColor = display.getColor(Display.COLOR_FOREGROUND);
    lineColor = display.getColor(Display.COLOR_BORDER);
  }

  public final void setValues(FixedDecimal[] values) {
    this.values= values;
    repaint();
  }

  public final void paint(Graphics g) {
    if (width==-1) {
      width= getWidth();
      String maxString="  999999";
      // The value column is sized for two spaces and six digits, and labels get the remaining
      // width.
      valueWidth= FONT.stringWidth(maxString);
      labelWidth= width-valueWidth;

      labels = new String[UiText.LABELS.length];
      for (int i=0; i<UiText.LABELS.length; i++) {
        String s = WeightCodec.unitName(i,imperial);
        int n = s.length();
        while (FONT.substringWidth(s,0,n)>labelWidth)--n;
        s=s.substring(0,n);
        labels[i]= s;
      }
    }

    g.setColor(backColor);
    g.fillRect(0,0,getWidth(),getHeight());

    int margin=4;
    int right = width-8;
    g.setFont(FONT);
    g.setColor(textColor);
    int y=0;
    int h= FONT.getHeight();
    y+=margin+h;
    for (int i=0; i<labels.length; i++, y+=h) {
      g.drawString(labels[i], margin, y,Graphics.TOP|Graphics.LEFT);
      g.drawString(WeightCodec.formatWeight(i, values[i],imperial), margin+right, y, Graphics.TOP|Graphics.RIGHT);
    }

    // With a font height of 16, rows start at y 20 and five rows end at 100. The box top sits at
    // 8, half a line down, so the title straddles the border.
    int top=0,
      bottom = y,
      inset=5,
      y1 = top+h/2;
    int right2= width-margin;
    String title = "Totals";
    int titleWidth = FONT.stringWidth(title);
    g.setColor(lineColor);
    g.drawRect(2, y1, right2, bottom-top-2);
    g.setColor(0xff00);
    g.drawLine(inset+inset+titleWidth+3, y1+3, right2, y1+3);
    g.setColor(backColor);
    // The background is painted over the border behind the title, so the text appears to cut
    // through the line.
    g.fillRect(inset+2, y1-h/2, titleWidth+6, h);

    g.setColor(0xff0000);
    g.drawString(title, 2*inset, y1-h/2, Graphics.TOP|Graphics.LEFT);
  }

}
