/*
 * Plays the real game through Phone as a user would, one fresh launch per test. Keys, touches and
 * pause-menu choices go in through the emulator's display. The tests check the canvas's fields,
 * the pixels of the last frame and which sound player is current. Where a test places enemies or
 * shots, or changes counters, it holds the canvas lock so that no frame falls between the changes.
 * It then waits on frame counts or game states, with short sleeps only where a screen or a sound
 * needs time to appear.
 */
package valtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valtenex.Phone.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing the game does for its player, each on a fresh MIDlet driven with keys,
 * touches and the pause menu.
 */
public class ValteNexTest
{
    @Test
    public void startShowsSplashesThenTitleOverMovingStars() throws Exception
    {
        ValteNex m = launch();
        final SpaceCanvas c = canvas(m);
        awaitState(c, SpaceCanvas.STATE_SPLASH);
        assertNotNull(c.publisherSplash);
        assertNotNull(c.gameSplash);
        assertNotNull("title music", sound(m));
        long start = System.currentTimeMillis();
        // A touch at the centre skips the splash. The 5000 ms bound is under the splash's 6.5 s,
        // so a skip can be told apart from the splash running out.
        touch(88, 110);
        awaitState(c, SpaceCanvas.STATE_TITLE);
        assertTrue("a touch skips the 6.5 s splash", System.currentTimeMillis() - start < 5000);
        final int[] stars = c.starZ.clone();
        await("moving stars", new Condition() {
            public boolean holds()
            {
                return !java.util.Arrays.equals(stars, c.starZ);
            }
        });
        assertEquals("keymap over the stars", 0x32326E, pixel(c, 88, 110));
    }

    @Test
    public void keyOnTitleBeginsMissionOneAfterItsBriefing() throws Exception
    {
        SpaceCanvas c = begin(launch());
        awaitState(c, SpaceCanvas.STATE_BRIEFING);
        // Timing starts when the briefing begins, so the check before play shows that the briefing
        // lasts more than 3.5 s.
        long start = System.currentTimeMillis();
        assertEquals(1, c.missionNumber);
        // One frame is awaited so that the briefing has been drawn into backBuffer before its
        // colour is read.
        awaitFrames(c, 1);
        assertEquals("mission 1 briefing", 0x5A5AA0, pixel(c, 88, 110));
        awaitState(c, SpaceCanvas.STATE_PLAY);
        assertTrue(System.currentTimeMillis() - start > 3500);
        assertEquals(100, c.shield);
        assertEquals(12, c.photonBolts);
    }

    @Test
    public void keysAndTouchesSteerTheView() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        // With no enemies or shots nothing locks on or hits. Star 0 sits straight ahead at depth
        // -1000, so a turn shows as a change in its x.
        clearField(c);
        synchronized (c)
        {
            c.starX[0] = c.starY[0] = 0;
            c.starZ[0] = -1000;
        }
        press('4');
        awaitFrames(c, 2);
        assertTrue("turning left moves the world right", c.starX[0] > 0);
        // '2' is pressed while '4' is held, then '4' is released. Each release clears only its own
        // axis, so verticalInput stays 1 until '2' goes up.
        press('2');
        release('4');
        assertEquals(0, c.horizontalInput);
        assertEquals(1, c.verticalInput);
        release('2');
        assertEquals(0, c.verticalInput);

        // A touch at 10, 20, near the top-left corner, sets both axes as keys would, and lifting
        // the finger clears both.
        touch(10, 20);
        assertEquals(1, c.horizontalInput);
        assertEquals(1, c.verticalInput);
        lift(10, 20);
        assertEquals(0, c.horizontalInput);
        assertEquals(0, c.verticalInput);

        press('*');
        choose(m, 2);
        shown(m, SpaceCanvas.class);
        press(-1);
        assertEquals("inverted joystick", -1, c.verticalInput);
        release(-1);
        assertEquals(0, c.verticalInput);
    }

    @Test
    public void firingShootsFromTheGunsAndALockDestroysTheEnemy() throws Exception
    {
        ValteNex m = launch();
        final SpaceCanvas c = play(m);
        clearField(c);
        // Twelve presses, one per frame, try to go past the pool, but at most 8 player shots (kind
        // 0) may fly. The first shot leaves 40 above or below the centre.
        for (int i = 0; i < 12; i++)
        {
            press('5');
            awaitFrames(c, 1);
            assertTrue(count(c, 0) <= 8);
        }
        assertEquals("at most 8 shots in flight", 8, count(c, 0));
        assertEquals(40, Math.abs(c.shots[0].y));
        awaitNoShots(c);

        // A second touch at the same point soon after the first fires a single shot.
        touch(88, 110);
        touch(88, 110);
        lift(88, 110);
        awaitFrames(c, 1);
        assertEquals("two quick touches fire", 1, count(c, 0));
        awaitNoShots(c);

        // The enemy is placed straight ahead at depth -700. awaitLock holds only when it is the
        // locked target and lockTimer is running.
        final SpaceCanvas.Enemy e = placeEnemy(c, 0, 0, 0, -700);
        awaitLock(c, e);
        // The position is sampled now and compared two frames later, so a locked enemy must not
        // have moved.
        int x = e.x, y = e.y;
        awaitFrames(c, 2);
        assertEquals("the lock holds the enemy still", x, e.x);
        assertEquals(y, e.y);
        Object before = sound(m);
        // With the lock held, one press fires the normal shot plus 3 aimed ones. The hit then
        // shows as an inactive enemy, sparks in particle 0, a new sound player and one kill.
        press('5');
        awaitFrames(c, 1);
        assertEquals("a lock fires 3 more", 4, count(c, 0));
        await("the hit", new Condition() {
            public boolean holds()
            {
                return !e.active;
            }
        });
        assertTrue("sparks", c.particles[0].active);
        awaitSound(m, before);
        assertEquals(1, c.kills);
    }

    @Test
    public void photonBoltBlastDestroysEnemiesAroundAndHurtsThePlayerNearby() throws Exception
    {
        ValteNex m = launch();
        final SpaceCanvas c = play(m);
        clearField(c);
        // With all 8 player shots in flight, the bolt key spends nothing.
        while (count(c, 0) < 8)
        {
            press('5');
            awaitFrames(c, 1);
        }
        press('7');
        awaitFrames(c, 2);
        assertEquals("no bolt is spent while 8 shots fly", 12, c.photonBolts);
        awaitNoShots(c);

        final SpaceCanvas.Enemy e = placeEnemy(c, 0, 0, 0, -700);
        awaitLock(c, e);
        // With a lock, '7' launches a bolt as shot kind 2. Clearing the field then makes it miss
        // and burst at the edge, which must bring activeBolts back to 0.
        press('7');
        await("an aimed bolt", new Condition() {
            public boolean holds()
            {
                return count(c, 2) == 1;
            }
        });
        clearField(c);
        await("the missed bolt to burst at the field's edge", new Condition() {
            public boolean holds()
            {
                return c.activeBolts == 0;
            }
        });

        // The spent-bolt light at 165, 5 is still in HUD colour after one spent bolt, and it must
        // turn LIGHT once a second bolt is spent.
        assertEquals(HUD, pixel(c, 165, 5));
        Object before = sound(m);
        // Both enemies and the key press fall under one lock, so the bolt leaves with both enemies
        // in place. One is 40 below the centre and one is 150 to the side, both at depth -300; the
        // blast must kill both and cut the shield.
        synchronized (c)
        {
            placeEnemy(c, 0, 0, -40, -300);
            placeEnemy(c, 1, 150, 0, -300);
            press('7');
        }
        awaitFrames(c, 1);
        assertEquals(10, c.photonBolts);
        assertNotSame("bolt sound", before, sound(m));
        press('7');
        awaitFrames(c, 2);
        assertEquals("one bolt at a time", 10, c.photonBolts);
        await("the blast", new Condition() {
            public boolean holds()
            {
                return c.kills >= 2 && c.activeBolts == 0;
            }
        });
        assertEquals(2, c.kills);
        assertTrue("the blast hurts the player", c.shield < 100);
        assertEquals("one more spent-bolt light", LIGHT, pixel(c, 165, 5));
    }

    @Test
    public void enemiesRespawnAndTheirShotsHitThePlayer() throws Exception
    {
        ValteNex m = launch();
        final SpaceCanvas c = play(m);
        synchronized (c)
        {
            // Mission 1 has 10 enemies. After one is destroyed and replaced, 4 are in the field
            // and 5 are still to come.
            call(c, "destroyEnemy", c.enemies[0]);
        }
        await("a new enemy", new Condition() {
            public boolean holds()
            {
                return c.enemyCount == 4;
            }
        });
        assertEquals(5, c.enemiesLeft);

        final SpaceCanvas.Enemy e = placeEnemy(c, 0, 150, 0, -400);
        final int x = e.x;
        await("the enemy to fly", new Condition() {
            public boolean holds()
            {
                return e.x != x;
            }
        });
        clearField(c);
        Object before = sound(m);
        int shield, shake;
        synchronized (c)
        {
            // placeEnemy reuses slot 0, the same object as e, so clearing e after fire removes the
            // shooter and leaves only its shot. updateState is stepped by hand, up to 200 times,
            // until the shield drops. The test expects one enemy shot to cost 5 and start the
            // shake.
            call(placeEnemy(c, 0, 150, 0, -400), "fire");
            e.active = false;
            e.unlink();
            // The frames run here, under the lock, so no paint ends the shake before it is read.
            for (int i = 0; i < 200 && c.shield == 100; i++)
            {
                call(c, "updateState");
            }
            shield = c.shield;
            shake = c.shakeTimer;
        }
        assertEquals(95, shield);
        assertTrue("the screen shakes", shake > 0);
        assertNotSame("hit sound", before, sound(m));
    }

    @Test
    public void lastEnemyEndsTheMissionAndTheNinthEndsTheGame() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        synchronized (c)
        {
            // These values show that the next mission resets the shield to 100 and takes bolts
            // from 5 to 7.
            c.photonBolts = 5;
            c.shield = 40;
        }
        killAll(c);
        assertEquals(10, c.kills);
        Object before = sound(m);
        awaitState(c, SpaceCanvas.STATE_LEVELCOMPLETE);
        assertNotSame("level-end music", before, sound(m));
        awaitFrames(c, 1);
        assertEquals("well done", 0x3CAA3C, pixel(c, 88, 110));
        awaitState(c, SpaceCanvas.STATE_BRIEFING);
        assertEquals(2, c.missionNumber);
        assertEquals(7, c.photonBolts);
        assertEquals(100, c.shield);

        awaitState(c, SpaceCanvas.STATE_PLAY);
        synchronized (c)
        {
            // As the last mission, it ends through POSTWARP and WIN instead of another briefing.
            c.missionNumber = SpaceCanvas.MISSION_COUNT;
        }
        killAll(c);
        synchronized (c)
        {
            // Kills and bolts are changed after play has ended and before the win screen draws its
            // score, which must then show 5 digits.
            c.kills = 19;
            c.photonBolts = 1;
        }
        awaitState(c, SpaceCanvas.STATE_POSTWARP);
        before = sound(m);
        awaitState(c, SpaceCanvas.STATE_WIN);
        // The short sleep lets the win music start and the screen be drawn before the player and
        // the pixel are read.
        Thread.sleep(200);
        assertNotSame("game-complete music", before, sound(m));
        assertEquals("win screen", 0x28A05A, pixel(c, 88, 110));
        assertScore(c, 118, 34, 5);

        awaitState(c, SpaceCanvas.STATE_SPLASH);
        // After the win the game returns to the splash by itself, and the sleep shows that it
        // stays there, with bolts back at 12.
        Thread.sleep(500);
        assertEquals("back to the splash", SpaceCanvas.STATE_SPLASH, c.gameState);
        assertEquals(12, c.photonBolts);
    }

    @Test
    public void emptyShieldEndsTheGameWithItsScoreThenAKeyRestarts() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        // Runs twice to show that a game restarted after game over ends the same way as the first.
        for (int round = 0; round < 2; round++)
        {
            synchronized (c)
            {
                c.kills = 3;
                c.shield = 5;
                // With the shield at 5, the test expects one enemy shot (kind 1) placed at 0, 0,
                // -60 to empty it. The game then goes through STATIC to SCORE.
                SpaceCanvas.Shot shot = c.shots[15];
                shot.reset();
                shot.kind = 1;
                shot.active = true;
                shot.x = shot.y = 0;
                shot.z = -60;
                shot.vx = shot.vy = 0;
                shot.vz = -20;
            }
            awaitState(c, SpaceCanvas.STATE_STATIC);
            Object before = sound(m);
            awaitState(c, SpaceCanvas.STATE_SCORE);
            assertNotSame("game-over music", before, sound(m));
            Thread.sleep(200);
            assertEquals("your score", 0xC8C83C, pixel(c, 20, 12));
            assertScore(c, 108, 14, 4);
            // A key on the score screen returns to the splash with missionNumber 0 and bolts at
            // 12. Two more keys then start mission 1 again.
            press('1');
            awaitState(c, SpaceCanvas.STATE_SPLASH);
            assertEquals(0, c.missionNumber);
            assertEquals(12, c.photonBolts);
            press('1');
            awaitState(c, SpaceCanvas.STATE_TITLE);
            press('1');
            awaitState(c, SpaceCanvas.STATE_PLAY);
        }
    }

    @Test
    public void pauseMenuListsItsLinesAndEachFormReturnsToIt() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        press('*');
        List menu = (List) shown(m, List.class);
        assertTrue(c.paused);
        assertEquals("Paused", menu.getTitle());
        String[] lines = {"Continue", "New Game", "Invert joystick", "Sound On", "Support",
                "Credits", "About", "Quit"};
        assertEquals(lines.length, menu.size());
        for (int i = 0; i < lines.length; i++)
        {
            assertEquals(lines[i], menu.getString(i));
        }
        String[] backs = {"supportBackCommand", "creditsBackCommand", "aboutBackCommand"};
        for (int i = 0; i < backs.length; i++)
        {
            choose(m, 4 + i);
            Form form = (Form) shown(m, Form.class);
            assertTrue(form.size() > 0);
            m.commandAction((Command) field(m, backs[i]), form);
            shown(m, List.class);
        }
        // While the menu is up the frames stop, so frameCounter stays the same over 200 ms.
        int frame = c.frameCounter;
        Thread.sleep(200);
        assertEquals("paused", frame, c.frameCounter);
        choose(m, 0);
        shown(m, SpaceCanvas.class);
        awaitFrames(c, 2);

        MIDletBridge.getMIDletAccess(m).pauseApp();
        shown(m, List.class);
        assertTrue(c.paused);
        choose(m, 1);
        awaitState(c, SpaceCanvas.STATE_SPLASH);
        assertSame(c, shown(m, SpaceCanvas.class));
        assertFalse(c.paused);
    }

    @Test
    public void soundSettingIsKeptAtExitAndReadAtTheNextStart() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        press('*');
        choose(m, 3);
        assertEquals("Sound Off", ((List) shown(m, List.class)).getString(3));
        choose(m, 0);
        shown(m, SpaceCanvas.class);
        Object before = sound(m);
        press('7');
        awaitFrames(c, 2);
        assertEquals(11, c.photonBolts);
        assertSame("no sound plays", before, sound(m));
        press('*');
        // Quitting keeps the setting, so the next launch starts with sound off. Turning it back on
        // and quitting again restores it for the launch after that.
        choose(m, 7);

        m = launch();
        assertFalse(m.sound.soundOn);
        MIDletBridge.getMIDletAccess(m).pauseApp();
        assertEquals("Sound Off", ((List) shown(m, List.class)).getString(3));
        choose(m, 3);
        assertEquals("Sound On", ((List) shown(m, List.class)).getString(3));
        choose(m, 7);
        m = launch();
        assertTrue(m.sound.soundOn);
    }

    @Test
    public void quitStopsTheGameAndDestroysTheMidlet() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        press('*');
        // Quit ends the game thread, frees the enemy frames and the HUD image, and shuts down
        // sound. The MIDlet is then no longer the host's current one.
        choose(m, 7);
        assertTrue(c.threadDone);
        assertNull(c.enemyFrames[0][0]);
        assertNull(c.hudImage);
        assertTrue(m.sound.shutDown);
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hudShowsShieldAndKills() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = play(m);
        // At full shield the pixel at 97, 213 is in HUD colour. hudDirty is raised with the new
        // shield so that the next frames redraw the HUD, and the right half of the bar then turns
        // black.
        assertEquals(HUD, pixel(c, 97, 213));
        synchronized (c)
        {
            c.shield = 50;
            c.hudDirty = true;
        }
        awaitFrames(c, 2);
        assertEquals("full half of the bar", HUD, pixel(c, 70, 213));
        assertEquals("lost half of the bar", BLACK, pixel(c, 97, 213));
        assertEquals("kills", DIGIT, pixel(c, 153, 213));
    }

    static void awaitNoShots(final SpaceCanvas c) throws Exception
    {
        // Waits until no player shot (kind 0) is active, so the next step starts with all 8 free.
        await("the shots to leave", new Condition() {
            public boolean holds()
            {
                return count(c, 0) == 0;
            }
        });
    }

    static void awaitLock(final SpaceCanvas c, final SpaceCanvas.Enemy e) throws Exception
    {
        await("a lock", new Condition() {
            public boolean holds()
            {
                return c.lockedTarget == e && c.lockTimer > 0;
            }
        });
    }

    static void awaitSound(final ValteNex m, final Object before) throws Exception
    {
        // sound returns the player now playing or the one played last, so a new sound shows up as
        // a different object.
        await("a new sound", new Condition() {
            public boolean holds()
            {
                return sound(m) != before;
            }
        });
    }

    /** Kills every enemy of the mission, as they come, until it ends. */
    static void killAll(SpaceCanvas c) throws Exception
    {
        // Loops while play lasts because destroyed enemies are replaced from those still to come.
        // Each pass destroys all active enemies under the lock, and the sleep lets the game bring
        // in the next ones or change state.
        while (c.gameState == SpaceCanvas.STATE_PLAY)
        {
            synchronized (c)
            {
                for (int i = 0; i < c.enemies.length; i++)
                {
                    if (c.enemies[i].active)
                    {
                        call(c, "destroyEnemy", c.enemies[i]);
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    /** The score drawn at x, y has this many digits, of at most five. */
    static void assertScore(SpaceCanvas c, int x, int y, int digits)
    {
        // Digits are 10 pixels apart and each is sampled 5, 4 into its cell. The cell after the
        // last must be black, so the count is exact; for x 118, digit 2 is read at 143.
        for (int i = 0; i < digits; i++)
        {
            assertEquals("digit " + i, DIGIT, pixel(c, x + 10 * i + 5, y + 4));
        }
        if (digits < 5)
        {
            assertEquals("no digit " + digits, BLACK, pixel(c, x + 10 * digits + 5, y + 4));
        }
    }
}
