/*
 * Launches the game with the descriptors from src/test/resources and checks the result.
 * settings.jad must change the layout, the pool sizes, the bolt key and the About text. bad.jad
 * must fall back to the defaults. Each test calls describe before launch, because only MIDlets
 * launched afterwards get their properties through the proxy.
 */
package valtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valtenex.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game run with the application descriptors under src/test/resources: settings.jad has a
 * vertical HUD 12 wide, 3 enemy slots, 20 stars, 6 explosion pieces, '#' for the photon bolt and
 * bolt lights at 2, 40; bad.jad has bad values.
 */
public class DeviceSettingsTest
{
    /**
     * Runs one launch before any describe call, because describe's proxy forwards every other call
     * to the host that this first launch stores.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        launch();
    }

    @Test
    public void descriptorPropertiesTakeEffect() throws Exception
    {
        describe("src/test/resources/settings.jad");
        ValteNex m = launch();
        final SpaceCanvas c = play(m);
        // A 12-wide HUD bar on each side starts the view at x 12 and leaves 176 - 2 * 12 = 152 of
        // the width for it.
        assertEquals("left bar", 12, c.viewX);
        assertEquals(176 - 2 * 12, c.viewWidth);
        assertEquals("the vertical HUD", 22, c.hudImage.getWidth());
        assertEquals(3, c.enemies.length);
        assertEquals(3, c.enemyCount);
        assertEquals(6, c.particles[0].life.length);
        // The copy is taken before the stars move. Index 19, the 20th star, must then change, and
        // index 20, past the descriptor's count, must keep its value.
        final int[] stars = c.starZ.clone();
        await("the stars to move", new Condition() {
            public boolean holds()
            {
                return stars[19] != c.starZ[19];
            }
        });
        assertEquals("star 20 is not used", stars[20], c.starZ[20]);

        assertEquals(HUD, pixel(c, 4, 42));
        // '7' is pressed first to show that the descriptor's '#' has replaced it as the bolt key.
        // The pixel at 4, 42 lies on the first bolt light.
        press('7');
        awaitFrames(c, 2);
        assertEquals("7 no longer fires the bolt", 12, c.photonBolts);
        press('#');
        awaitFrames(c, 2);
        assertEquals(11, c.photonBolts);
        assertEquals("the bolt light at phobolts.x, y", LIGHT, pixel(c, 4, 42));

        press('*');
        choose(m, 6);
        Form about = (Form) shown(m, Form.class);
        assertTrue(((StringItem) about.get(0)).getText().endsWith("2.5"));
    }

    @Test
    public void missingOrBadPropertiesFallBackToTheirDefaults() throws Exception
    {
        describe("src/test/resources/bad.jad");
        ValteNex m = launch();
        // Bad or absent values come back as the default given in the second argument.
        assertEquals(2, m.getIntProperty("statusbar.imagegap", 2));
        assertEquals(10, m.getIntProperty("numfont.w", 10));
        assertEquals(7, m.getIntProperty("no.such.property", 7));
        assertEquals(10, m.numFontWidth);
        SpaceCanvas c = play(m);
        assertEquals("a HUD for the layout", 22, c.hudImage.getWidth());
    }
}
