/*
 * Checks the game's building blocks directly, often by calling private methods through Phone.call
 * while holding the canvas lock. The subjects are FixedMath's table and square root, aimShot's
 * lock-on solution, the depth-sorted doubly linked object list, SoundManager's priority rule and
 * startMission's totals. Tests that need a live canvas take it from pausedGame, which leaves the
 * game in the pause menu so that its frames stop.
 */
package valtenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static valtenex.Phone.*;

import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletBridge;

import util.SoundManager;

/**
 * The rules that the game rests on: the engine's maths, the lock-on aim, the depth-sorted object
 * list, the sound priorities and the mission set-up.
 */
public class RulesTest
{
    @Test
    public void fixedMathSinCosAndSquareRoots()
    {
        // For -4, angle & 255 gives 252, and 252 > 128 returns -sin(124). Then 124 > 64 folds to
        // 128 - 124 = 4, so the result is -quarterSine[4] = -1606. cos(-4) is sin(60) = 16305.
        int[] angles = {0, 64, 128, 192, -4};
        int[] sines = {0, 16384, 0, -16384, -1606};
        int[] cosines = {16384, 0, -16384, 0, 16305};
        for (int i = 0; i < angles.length; i++)
        {
            assertEquals("sin " + angles[i], sines[i], FixedMath.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], FixedMath.cos(angles[i]));
        }
        // Roots are rounded down: 624 is one under 25 squared, so it gives 24. Integer.MAX_VALUE
        // gives 46340 because 46341 squared is over it. The long cases need the starting bit 1L <<
        // 62 to reach roots past the int range; 3037000499 is the floor root of Long.MAX_VALUE.
        assertEquals(0, FixedMath.sqrt(0));
        assertEquals(1, FixedMath.sqrt(1));
        assertEquals(25, FixedMath.sqrt(625));
        assertEquals(24, FixedMath.sqrt(624));
        assertEquals(46340, FixedMath.sqrt(Integer.MAX_VALUE));
        assertEquals(3000000000L, FixedMath.sqrtLong(9000000000000000000L));
        assertEquals(3037000499L, FixedMath.sqrtLong(Long.MAX_VALUE));
    }

    @Test
    public void lockOnAimsAtTheTargetAndFailsForOneOutOfReach() throws Exception
    {
        SpaceCanvas c = pausedGame();
        synchronized (c)
        {
            // The shot sits at 40, -40, 0 and the still target sits at 0, 0, -400, so an aimed
            // velocity must have negative x, positive y and forward z.
            SpaceCanvas.Shot shot = c.shots[0];
            SpaceCanvas.Enemy target = c.enemies[0];
            shot.kind = 0;
            shot.x = 40;
            shot.y = -40;
            shot.z = 0;
            target.x = target.y = 0;
            target.z = -400;
            target.vx = target.vy = target.vz = 0;
            assertTrue((Boolean) call(c, "aimShot", shot, target));
            assertTrue("toward the target", shot.vx < 0 && shot.vy > 0 && shot.vz + 40 < 0);
            // The speed is measured with 40 added to vz. The rest of the velocity must be about 80
            // long, with 3 allowed for integer rounding.
            int speed = FixedMath.sqrt(shot.vx * shot.vx + shot.vy * shot.vy
                    + (shot.vz + 40) * (shot.vz + 40));
            assertTrue("at the sphere's radius", Math.abs(speed - 80) <= 3);

            // With vx 300 the target outruns a shot of that speed, so aimShot finds no meeting
            // point and returns false.
            target.vx = 300;
            assertFalse((Boolean) call(c, "aimShot", shot, target));
        }
    }

    @Test
    public void objectListStaysSortedFarthestFirst() throws Exception
    {
        ValteNex m = launch();
        // This canvas is made here and never shown, so its list holds only these objects, as
        // assertOrder confirms.
        SpaceCanvas list = new SpaceCanvas(m);
        // Farthest first means most negative z first. The two objects at -500 keep their insertion
        // order, 1 before 3, so a new object goes after others of equal depth.
        int[] depths = {-100, -500, -300, -500};
        SpaceObject[] objects = new SpaceObject[depths.length];
        for (int i = 0; i < depths.length; i++)
        {
            objects[i] = new SpaceObject(list);
            objects[i].active = true;
            objects[i].z = depths[i];
            call(list, "insertSorted", objects[i]);
        }
        assertOrder(list, objects[1], objects[3], objects[2], objects[0]);

        // sortByZ re-places an object whose z has changed; at -1000, objects[0] moves from the
        // tail to the head.
        objects[0].z = -1000;
        objects[0].sortByZ();
        assertOrder(list, objects[0], objects[1], objects[3], objects[2]);

        objects[0].unlink();
        objects[2].unlink();
        // A second unlink of the same object must leave the list intact. An unlinked object's next
        // link is cleared.
        objects[2].unlink();
        assertOrder(list, objects[1], objects[3]);
        assertNull(objects[0].next);

        // insertSorted leaves out an object that is not active.
        SpaceObject inactive = new SpaceObject(list);
        call(list, "insertSorted", inactive);
        assertOrder(list, objects[1], objects[3]);
    }

    @Test
    public void soundPlaysOnlyAboveThePriorityPlayingAndAReplacedOneIsClosed() throws Exception
    {
        ValteNex m = pausedGame().game;
        final SoundManager sound = m.sound;
        // Waits for the splash music to end, so that playPriority is 0 before the test sounds
        // start.
        awaitSilence(sound);

        // The hit sound outranks the enemy-destroyed sound, with priority 4 as read below. It
        // therefore replaces the first player, and that player must be closed.
        sound.playEnemyDestroyedSound();
        Player first = (Player) sound(m);
        sound.playHitSound();
        Player second = (Player) sound(m);
        assertEquals("the interrupted sound is closed", Player.CLOSED, first.getState());
        // A late END_OF_MEDIA from the closed player must not stop the player that replaced it.
        sound.playerUpdate(first, PlayerListener.END_OF_MEDIA, null);
        assertEquals("a late end closes only its own player", Player.STARTED, second.getState());
        final boolean[] ended = new boolean[1];
        second.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data)
            {
                ended[0] |= PlayerListener.END_OF_MEDIA.equals(event);
            }
        });
        assertEquals(4, field(sound, "playPriority"));
        await("the interrupting sound to end", new Condition() {
            public boolean holds()
            {
                return ended[0];
            }
        });

        // Once the manager is silent, an equal or lower sound is dropped while the hit plays. A
        // sound can therefore only be cut off by a strictly higher one. After silence returns, the
        // lower sound plays again.
        awaitSilence(sound);
        sound.playHitSound();
        Player hit = (Player) sound(m);
        sound.playEnemyDestroyedSound();
        assertSame("lower is dropped", hit, sound(m));
        sound.playHitSound();
        assertSame("equal is dropped", hit, sound(m));
        awaitSilence(sound);
        sound.playEnemyDestroyedSound();
        assertNotSame(hit, sound(m));
    }

    @Test
    public void missionsSetTheirTotalsAndBolts() throws Exception
    {
        SpaceCanvas c = pausedGame();
        // mission, bolts before, bolts after, enemies to destroy
        int[][] missions = {{1, 5, 7, 10}, {2, 11, 12, 15}, {8, 3, 12, 10}, {9, 0, 2, 45}};
        synchronized (c)
        {
            for (int i = 0; i < missions.length; i++)
            {
                c.missionNumber = missions[i][0];
                c.photonBolts = missions[i][1];
                c.shield = 30;
                c.startMission();
                assertEquals("bolts, mission " + missions[i][0], missions[i][2], c.photonBolts);
                // Enemies already in the field plus those still to come make up the mission total,
                // and enemiesTotal must hold the same figure.
                assertEquals("total, mission " + missions[i][0], missions[i][3],
                        c.enemiesLeft + c.enemyCount);
                assertEquals(c.enemiesTotal, c.enemiesLeft + c.enemyCount);
                assertEquals(100, c.shield);
            }
        }
    }

    /** A fresh game held in the pause menu once its start values are set. */
    static SpaceCanvas pausedGame() throws Exception
    {
        ValteNex m = launch();
        SpaceCanvas c = canvas(m);
        awaitState(c, SpaceCanvas.STATE_SPLASH);
        // Pauses through the emulator's access object, as the device would. shown then waits for
        // the pause List before the canvas is handed back.
        MIDletBridge.getMIDletAccess(m).pauseApp();
        shown(m, List.class);
        return c;
    }

    static void awaitSilence(final SoundManager sound) throws Exception
    {
        // playPriority is read through Phone.field and is 0 only when nothing plays.
        await("no sound playing", new Condition() {
            public boolean holds()
            {
                return ((Integer) field(sound, "playPriority")) == 0;
            }
        });
    }

    static void assertOrder(SpaceCanvas list, SpaceObject... order)
    {
        // Walks next from firstObject and checks each prev link back, so the two directions must
        // agree. The walk must end exactly after the last object given.
        SpaceObject o = list.firstObject;
        assertNull(o.prev);
        for (int i = 0; i < order.length; i++)
        {
            assertSame("place " + i, order[i], o);
            o = o.next;
            if (o != null)
            {
                assertSame(order[i], o.prev);
            }
        }
        assertNull(o);
    }
}
