import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's labels and menu entries in the system font whose height best fits the height
 * asked for.
 */
public final class TextRenderer
{
    /**
     * Draws text at x,y with the given Graphics anchor, in white when light and black otherwise.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int height, boolean bold, boolean light)
    {
        g.setFont(fontFor(height, bold));
        g.setColor(light ? 0xFFFFFF : 0x000000);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The width of text in the plain font that drawText uses for this height.
     */
    public static int textWidth(String text, int height)
    {
        // Measured in the plain font, so bold text may be wider than this.
        return fontFor(height, false).stringWidth(text);
    }

    /**
     * Picks the small, medium or large system font whose height is nearest to height.
     */
    private static Font fontFor(int height, boolean bold)
    {
        // MIDP offers only these three sizes.
        int sizes[] = {
            Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
        };
        Font best = null;
        for (int i = 0; i < sizes.length; i++)
        {
            Font font = Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, sizes[i]);
            // The comparison is strict, so on a tie the smaller font is kept. best is never null
            // on return.
            if (best == null || Math.abs(font.getHeight() - height) < Math.abs(best.getHeight() - height))
                best = font;
        }
        return best;
    }
}
