/*
 * Stand-in for the phone maker's com.alcatelonetouchx.CanvasPlus API, which is not available here.
 * Only getFont(face, style, size) is called; it hands on to the standard MIDP Font.getFont.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Font;

public class CanvasPlus {

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}
