package com.veltenia.anyview;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Never drawn; created only to read screen size and pointer support.
 */
final class ProbeCanvas extends Canvas {
  public final void paint(Graphics g) {
    // Do nothing
  }
} // End class ProbeCanvas
