package valtenex;

import javax.microedition.lcdui.Graphics;

/**
 * Saves the clip rectangle of a Graphics object and restores it later.
 */

public class ClipSaver
{
    /**
     * Holds the Graphics from the last saveClip; restoreClip before any saveClip throws
     * NullPointerException.
     */
    Graphics g;
    /**
     * Stores x, y, width and height in that order, matching setClip's argument order.
     */
    int[]    clipRect = new int[4];

    public ClipSaver()
    {
    }

    public void saveClip(Graphics g)
    {
        this.g = g;

        clipRect[0] = g.getClipX();
        clipRect[1] = g.getClipY();
        clipRect[2] = g.getClipWidth();
        clipRect[3] = g.getClipHeight();
    }

    public void restoreClip()
    {
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }
}
