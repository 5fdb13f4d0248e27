package valtenex;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for the whole game: one game thread advances the state machine and draws into a back
 * buffer, and paint() only copies that buffer to the screen. Game state is read and written by the
 * game thread and the input callbacks without a shared lock.
 */
public class SpaceCanvas extends Canvas implements Runnable {
    // game state values
    static final int STATE_LOADING = 0;
    static final int STATE_SPLASH = 1;
    static final int STATE_PRETITLE = 4;
	static final int STATE_TITLE = 5;
    static final int STATE_NEXTMISSION = 10;
    static final int STATE_INTRO = 20;
    static final int STATE_BRIEFING = 30;
    static final int STATE_PLAY = 40;
    static final int STATE_LEVELEND = 50;
    static final int STATE_RETURN = 60;
    static final int STATE_TALLY = 70;
    static final int STATE_LEVELCOMPLETE = 80;
    static final int STATE_WARP = 90;
    static final int STATE_PRESTART = 100;
    static final int STATE_START = 110;
    static final int STATE_POSTWARP = 120;
    static final int STATE_DAMAGED = 130;
    static final int STATE_STATIC = 140;
    static final int STATE_CLEARNOISE = 150;
    static final int STATE_GAMEOVERFADE = 160;
    static final int STATE_SCORE = 170;
    static final int STATE_WIN = 180;

    /**
     * Missions run from 1 to MISSION_COUNT; STATE_NEXTMISSION moves to STATE_WIN once
     * missionNumber passes it.
     */
    static final int MISSION_COUNT = 9;

    public SpaceCanvas(ValteNex parent)
    {
        super();
        setFullScreenMode(true);
        game = parent;

        gameState = STATE_LOADING;

        // Every frame is drawn into this buffer first, so paint() only has to blit one image.
        backBuffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = backBuffer.getGraphics();
        publisherSplash = null;
        gameSplash = null;

        clipper = new ClipSaver();

        // start with a black screen
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, getWidth(), getHeight());

        random = new Random();

        monochrome = false;
        invertSteer = true;

        // scaleShift ends up as floor(log2) of the shorter screen side, e.g. 176 gives 7, so
        // 1<<scaleShift is the projection scale in x << scaleShift / distance.
        int size = Math.min(getWidth(), getHeight());
        scaleShift = -1;
        while (size != 0) {
            size >>= 1;
            scaleShift++;
        }
        fireIndex = 0;

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        viewWidth = getWidth();
        viewHeight = getHeight();
        kills = 0;
        // The status bars take statusBarWidth on both sides of one axis, and the 3D viewport is
        // what is left between them.
        if (game.statusBarHorizontal) {
            viewX = 0;
            viewY = game.statusBarWidth;
            viewHeight -= 2 * game.statusBarWidth;
        } else {
            viewX = game.statusBarWidth;
            viewY = 0;
            viewWidth -= 2 * game.statusBarWidth;
        }
    }

    void toggleSteer()
    {
        invertSteer = !invertSteer;
    }

    /**
     * Resuming wakes the game thread, which waits on this monitor while paused is set.
     */
    synchronized void setPaused(boolean p)
    {
        if (paused != p) {
            paused = p;

            if (!paused) {
                this.notifyAll();
            }
        }
    }

	boolean touchHeld = false;
    /**
     * Lifting the finger stops all steering, because a touch only sets the input and never clears
     * it.
     */
    protected void pointerReleased(int x, int y)
    {
		verticalInput=0;
		horizontalInput=0;
		touchHeld = false;
	}

	/**
	 * On the menu-like screens a touch does the same as any key in keyPressed; during play it
	 * steers, and a second touch fires.
	 */
	protected void pointerPressed(int x, int y)
    {
		if ( gameState == STATE_SPLASH )
		{
			splashEndTime = 0;
			splashSwapTime = 0;
			return;
		}
		else
		if ( gameState == STATE_TITLE )
		{
			gameState = STATE_NEXTMISSION;
			return;
		}
		else
		if ( gameState == STATE_SCORE )
		{
			// Restarting from the score screen resets the same values gameLoop sets before the
			// first splash.
			missionNumber = 0;
			shield = 100;
			photonBolts = 12;
			// handle splash timing outside
			// of the state machine since it's only used here
			splashEndTime = System.currentTimeMillis() + 6500;
			splashSwapTime = splashEndTime - 3250;
			gameState = STATE_SPLASH;
			game.sound.playTitleMusic();
			return;
		}

		// steer according to where the screen was touched,
		// taking the player's steering preference into account

		int midpointWidth = getWidth()/2;
		int midpointHeight= getHeight()/2;

		// if two touches within 0.2s, fire.
		long timeNow = System.currentTimeMillis();
		// A touch within 200 ms of the last recorded one fires and returns early, so lastTouchTime
		// and the steering input stay unchanged.
		if ( 200 + lastTouchTime > timeNow )
		{
			fireRequested = true;
			return;
		}
		lastTouchTime = timeNow;
		touchX = x;
		touchY = y;

		// touches left or right of the middle steer horizontally
		if (x< midpointWidth-30)
		{
			horizontalInput=1;
		}
		if (x> midpointWidth+30)
		{
			horizontalInput=-1;
		}
		if ( y< midpointHeight-15)
		{
			verticalInput = invertSteer ? 1 : -1;
		}
		if ( y> midpointHeight+15)
		{
			verticalInput = invertSteer ? -1 : 1;
		}
	}

    /**
     * The handling mirrors pointerPressed: splash, title and score react to any key, and other
     * states map keys to steering, fire and the photon bolt.
     */
    protected void keyPressed(int keyCode)
    {
        if (gameState == STATE_SPLASH)
        {
            splashEndTime = 0;
            splashSwapTime = 0;
        }
        else if (gameState == STATE_TITLE)
        {
            gameState = STATE_NEXTMISSION;
        }
        else if (gameState == STATE_SCORE)
        {
            missionNumber = 0;
            shield = 100;
            photonBolts = 12;
            // handle splash timing outside
            // of the state machine since it's only used here
            splashEndTime = System.currentTimeMillis() + 6500;
            splashSwapTime = splashEndTime - 3250;
            gameState = STATE_SPLASH;
            game.sound.playTitleMusic();
        }
        else
        {
            // '*' pauses, then falls through to normal handling, so it may also match a game
            // action.
            if (keyCode == '*')
            {
                game.pauseGame();
            }

            // A platform-specific photon bolt key, when set (nonzero), takes priority over the
            // game-action mapping.
            if (game.phoboltKey != 0 && keyCode == game.phoboltKey)
            {
                photonBoltRequested = true;
                return;
            }

            int action = getGameAction(keyCode);
            // '7' is forced to its key code so that a device game action mapped to it cannot take
            // it over. Keys with no game action use their raw code, which is why digit cases sit
            // next to the actions.
            if (action == 0 || keyCode == '7')
            {
                action = keyCode;
            }

            switch (action)
            {
                case LEFT:
                case '4':
                    horizontalInput = 1;
                    break;
                case RIGHT:
                case '6':
                    horizontalInput = -1;
                    break;
                case UP:
                case '2':
                    verticalInput = invertSteer ? 1 : -1;
                    break;
                case DOWN:
                case '8':
                    verticalInput = invertSteer ? -1 : 1;
                    break;
                case FIRE:
                case '5':
                    fireRequested = true;
                    break;
                // GAME_A and '7' fire the photon bolt only when no dedicated phoboltKey is
                // configured.
                case GAME_A:
                case '7':
                    if (game.phoboltKey == 0)
                    {
                        photonBoltRequested = true;
                    }
                    break;
            }
        }
    }

    /**
     * Releasing a steering key zeroes only its own axis, so a held key on the other axis keeps
     * working.
     */
    protected void keyReleased( int keyCode )
    {
        int action = getGameAction(keyCode);
        // keys without a game action are handled by their key code
        if (action == 0)
        {
            action = keyCode;
        }

        switch (action)
        {
            case LEFT:
            case '4':
            case RIGHT:
            case '6':
                horizontalInput = 0;
                break;
            case UP:
            case '2':
            case DOWN:
            case '8':
                verticalInput = 0;
                break;
            default:
                return;
        }
    }

    /**
     * Builds the starfield and all pooled objects, then starts the game thread. releaseResources
     * must have stopped any earlier thread first, and restart() does that.
     */
    synchronized void initSprites()
    {
        // initialize the background stars at random positions and colors
        for (int i = 0; i < game.starCount; i++) {
            // Coordinates from the % remainder are signed, so stars spread on both sides of the
            // view axis: x and y in ±863, z in ±1727.
            starX[i] = (random.nextInt() % (864));
            starY[i] = (random.nextInt() % (864));
            starZ[i] = (random.nextInt() % (1728));

            // Each colour channel is an even value from 0 to 254.
            starRed[i] = (random.nextInt() & 0x7F) << 1;
            starGreen[i] = (random.nextInt() & 0x7F) << 1;
            starBlue[i] = (random.nextInt() & 0x7F) << 1;
        }

        // instantiate the enemy objects
        // (actual monster type assigned later)
        for (int i = 0; i < enemySlotCount; i++) {
            // Enemy behaviour is defined inline so it can reach the canvas fields directly.
            enemies[i] = new Enemy() {
                void reset()
                {
                    phase = 0;
                    targetX = targetY = targetZ = 0;
                    cooldown = 0;
                    mode = 0;
                    kind = 0;
                }

                final void update()
                {
                    // The locked enemy freezes while the lock timer runs, so it neither fires nor
                    // moves on its own.
                    if (lockedTarget == this && lockTimer > 0) {
                        return;
                    }

                    if (cooldown > 0) {
                        --cooldown;
                    }

                    // Only enemies more than 200 units in front of the camera, and inside the view
                    // cone (the same test as projection to the screen edge), may fire.
                    if (z < -200)
                    {
                        // enemy within shooting range and centered enough?
                        if ((cooldown <= 0)
                                && (Math.abs(x << scaleShift) < -centerX * z)
                                && (Math.abs(y << scaleShift) < -centerY * z)) {
                            // fire at player by probability
                            if ((random.nextInt() & 0xFF) < (8 << (missionNumber - 1))) {
                                fire();
                                switch (kind) {
                                    case 0:
                                        if (missionNumber == MISSION_COUNT) {
                                            cooldown = 1;
                                            break;
                                        }
                                        // Kind 0 cooldown shrinks 15 frames per mission, e.g. 160
                                        // on mission 3 and 115 on mission 6. The last mission
                                        // forces 1.
                                        cooldown = 160 - ((missionNumber - 3) * 15);
                                        break;

                                    case 1:
                                        // Kind 1 starts 40 frames shorter, and the clamp to 1
                                        // keeps a negative value from letting it fire every frame.
                                        cooldown = 120 - ((missionNumber - 3) * 15);
                                        if (cooldown < 0) {
                                            cooldown = 1;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                    // move toward a random destination
                    move();
                }

                // A small state machine: pick a point (0), fly to it (1), circle (2), dive at the
                // player (3), then coast past (4).
                final void move()
                {
                    int dx, dy, dz, vmax;
                    int speed, turnX, turnY, turnZ;
                    switch (mode)
                    {
                        // start state: pick random destination
                        case 0:
                            // The destination is 300–699 units ahead, with x and y limited by the
                            // view cone at that depth so the point stays on screen.
                            int distance = Math.abs(random.nextInt() % 400) + 300;
                            targetZ = -distance;
                            targetX = (random.nextInt() % ((centerX * distance) >> scaleShift));
                            targetY = (random.nextInt() % ((centerY * distance) >> scaleShift));
                            mode = 1;
                            // Time allowed to reach the point: 200 frames on mission 1, 25 fewer
                            // per mission, and negative from mission 9, which sends the enemy
                            // straight to circling.
                            modeTimer = 200 - ((missionNumber - 1) * 25);
                            // start moving toward it at once
                        // mode 1: move to destination
                        case 1:
                            --modeTimer;
                            if ((modeTimer < 0)
                                    || ((Math.abs(x - targetX) < 100)
                                    && (Math.abs(y - targetY) < 100)
                                    && (Math.abs(z - targetZ) < 100))) {
                                // waited too long, or we're close to destination
                                mode = 2;
                                break;
                            }

                            // find the difference and normalize it
                            dx = x + vx;
                            dy = y + vy;
                            // The +40 is the world's drift toward the camera each frame, also
                            // added in updateEnemies. The steering aims at where the enemy will
                            // really be.
                            dz = z + vz + 40;
                            dx = targetX - dx;
                            dy = targetY - dy;
                            dz = targetZ - dz;

                            // The steering step has length about 3 in the direction of the target.
                            // Division by vmax assumes the predicted point never lands exactly on
                            // the target.
                            vmax = FixedMath.sqrt(dx * dx + dy * dy + dz * dz);
                            turnX = (dx * 3) / vmax;
                            turnY = (dy * 3) / vmax;
                            turnZ = (dz * 3) / vmax;

                            // add the normalized difference to the object's velocity
                            vx += turnX;
                            vy += turnY;
                            vz += turnZ;

                            // limit the object's top speed
                            speed = vx * vx + vy * vy + (vz + 40) * (vz + 40);
                            if (speed > 625) {
                                speed = FixedMath.sqrt(speed);
                                vx = (vx * 25) / speed;
                                vy = (vy * 25) / speed;
                                vz = ((vz + 40) * 25) / speed - 40;
                            }
                            break;

                        // mode 2: circle while on screen, until chance picks another mode
                        case 2:
                            // Each of the two chances is 8*missionNumber out of 256, so higher
                            // missions leave the circle sooner and dive more often.
                            if ((random.nextInt() & 0xFF) < (8 * missionNumber)) {
                                mode = 3;
                                break;
                            }

                            if ((random.nextInt() & 0xFF) < (8 * missionNumber))
                            {
                                mode = 0;
                                break;
                            }

                            // if enemy is out of view, pick a new destination
                            if ((z > 0)
                                    || (z < -1728)
                                    || (Math.abs(x << scaleShift) > (-centerX * z))
                                    || (Math.abs(y << scaleShift) > (-centerY * z))) {
                                mode = 0;
                                break;
                            }

                            // Above speed 25 the velocity is cut: x halved, y quartered,
                            // drift-relative z halved.
                            dz = vz + 40;
                            if (vx * vx + vy * vy + dz * dz > 625) {
                                vx >>= 1;
                                vy >>= 2;
                                vz = (dz >> 1) - 40;
                            }

                            // turn a little
                            dx = FixedMath.cos(8);
                            dy = FixedMath.sin(8);
                            turnX = vx * dx - dz * dy;
                            turnZ = vx * dy + dz * dx;
                            vx = turnX >> 14;
                            vz = (turnZ >> 14) - 40;
                            break;

                        // mode 3: dive toward the player until passing the camera
                        case 3:
                            // Once the enemy passes the camera (z > 0) it coasts 32 frames in mode
                            // 4. Before that it keeps speeding toward the player.
                            if (z > 0) {
                                modeTimer = 32;
                                mode = 4;
                            } else {
                                // Adds 3 to vz each frame, so the enemy keeps speeding up toward
                                // the player.
                                vz += 3;
                                break;
                            }
                        // mode 4: keep going for a while, then pick a new destination
                        case 4:
                            --modeTimer;
                            if (modeTimer <= 0) {
                                mode = 0;

                                break;
                            }
                            vz += 3;
                            break;
                    }
                }

                // Takes the first free shot slot from the shared pool of 16. If all are in flight
                // the enemy just doesn't fire.
                final void fire() {
                    Shot freeShot = null;
                    for (int i = 0; i < 16; i++) {
                        Shot shot = shots[i];
                        if (!shot.active) {
                            freeShot = shot;
                            break;
                        }
                    }

                    // check for no available Shot
                    if (freeShot == null) {
                        return;
                    }

                    // initialize the monster shot
                    freeShot.reset();
                    freeShot.kind = 1;
                    freeShot.active = true;
                    freeShot.x = x;
                    freeShot.y = y;
                    freeShot.z = z;
                    // Shot speed toward the camera grows 20 per mission: 30 on mission 1, 190 on
                    // mission 9. The 40 drift is removed because updateShots adds it back.
                    int speed = 30 + ((missionNumber - 1) * 20);
                    freeShot.vz = speed - 40;
                    // Scaling x and y by speed/z aims the shot along the line to the camera. z is
                    // below -200 when fire() is called, so it is never 0.
                    freeShot.vx = (x * speed) / z;
                    freeShot.vy = (y * speed) / z;
                    insertSorted(freeShot);
                }

                void draw()
                {
                    int sx, sy, size, i;
                    int distance = -z;
                    // don't draw us if behind camera
                    if (distance <= 0) {
                        return;
                    }

                    // project enemy into 2D screen space
                    // and plot it there.
                    if (monochrome) {
                        bufferGraphics.setGrayScale(0);
                    } else {
                        bufferGraphics.setColor(0xFF0000);
                    }

                    // Perspective projection: screen offset = world offset * 2^scaleShift / depth.
                    // Screen y grows downward, hence the subtraction.
                    sx = ((x << scaleShift) / distance) + centerX;
                    sy = centerY - ((y << scaleShift)/ distance);

                    size = (40 << scaleShift)/ distance;
                    if ((sx <= getWidth())
                            && (sx + size >= 0)
                            && (sy <= getHeight())
                            && (sy + size >= 0)) {
                        // draw the image, or a dot if it's too far away
                        if (distance > 1036)
                        {
                            bufferGraphics.fillRect(sx - 1, sy - 1, 3, 3);
                        }
                        else
                        {
                            // The sprite column grows with distance, 0 near to 10 at 864. Beyond
                            // 864 the index is clamped to the last column.
                            i = (distance * (enemyFrames[0].length - 1))/864;
                            if (i < 0) {
                                i = 0;
                            }
                            if (i >= enemyFrames[kind].length) {
                                i = (enemyFrames[kind].length - 1);
                            }

                            bufferGraphics.drawImage(enemyFrames[kind][i], sx, sy,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }

                        // if near center of screen, lock on to this target
                        if ((sx < centerX + 32)
                                && (sx > centerX - 32)
                                && (sy < centerY + 32)
                                && (sy > centerY - 32)) {
                            // prefer the nearer enemy
                            if ((lockedTarget == null)
                                    || (lockedTarget.z <= z)) {
                                lockedTarget = this;
                                lockX = sx;
                                lockY = sy;
                            }
                        }
                        else if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                    }
                    else
                    {
                        if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                    }
                }

            };
        }

        // instantiate the shot objects
        for (int i = 0; i < 16; i++)
        {
            shots[i] = new Shot() {
                void reset()
                {
                    frame = 0;
                    kind = 0;
                    lifetime = 9999;
                }

                // Unlinking a player shot frees one of the eight in-flight slots counted by
                // playerShotCount. The clamp keeps repeated unlinks from driving it negative.
                void unlink()
                {
                    super.unlink();
                    if (kind == 0)
                    {
                        --playerShotCount;
                        if (playerShotCount < 0)
                        {
                            playerShotCount = 0;
                        }
                    }
                }

                void draw()
                {
                    int sx, sy, sr, c;
                    int distance = -z;
                    // don't draw us if behind camera
                    if (distance <= 0) {
                        return;
                    }

                    // project Shot into 2D screen space
                    // and draw it there.
                    sx = ((x << scaleShift) / distance) + centerX;
                    sy = centerY - ((y << scaleShift) / distance);
                    sr = (shotSizes[kind] << scaleShift) / distance;
                    // Brightness falls with depth: 0 at 40 units and 255 at 1728. It is then
                    // clamped because depth can fall outside that range.
                    c = ((distance - 40) * 255) / (1728 - 40);

                    if (c < 0) {
                        c = 0;
                    }
                    if (c > 255) {
                        c = 255;
                    }

                    // animate the shot by cycling
                    // through the color table
                    if (!monochrome)
                    {
                        // frame cycles 0..3 through the colorTable columns, so the shot flickers
                        // each frame.
                        frame++;
                        if (frame >= colorTable[0].length)
                        {
                            frame = 0;
                        }

                        c = 255 - c;
                        int r = 0, g = 0, b = 0;

                        // r, g and b pick rows of colorTable, which gives each shot kind its own
                        // tint.
                        switch (kind)
                        {
                            case 0: // player-fired shot
                                r = 0;
                                g = 2;
                                b = 3;
                                break;
                            case 1: // enemy-fired shot
                                r = 3;
                                g = 2;
                                b = 0;
                                break;
                            case 2: // player photon bolt
                                r = 0;
                                g = 1;
                                b = 2;
                                break;
                        }

                        // when close, draw a dimmer outer glow first
                        if (distance < (1728/2))
                        {
                            bufferGraphics.setColor(
                                    (colorTable[r][frame] * c)>>9,
                                    (colorTable[g][frame] * c)>>9,
                                    (colorTable[b][frame] * c)>>9
                            );
                            bufferGraphics.fillArc(sx - sr, sy - sr, sr<<1, sr<<1, 0, 360);

                            sr = (sr * 3)/4;
                        }
                        bufferGraphics.setColor(
                                (colorTable[r][frame] * c)>>8,
                                (colorTable[g][frame] * c)>>8,
                                (colorTable[b][frame] * c)>>8
                        );
                    }
                    else
                    {
                        bufferGraphics.setGrayScale(c);
                    }
                    bufferGraphics.fillArc(sx - sr, sy - sr, sr<<1, sr<<1, 0, 360);
                }

            };
        }

        // instantiate the particle objects
        for (int i = 0; i < 8; i++)
        {
            particles[i] = new Particle() {
                // Each of the explosionPieces sparks gets a random step of up to ±11 px per frame
                // and a lifetime of 10–59 frames.
                void reset()
                {
                    for (int j = 0; j < explosionPieces; j++)
                    {
                        offX[j] = offY[j] = 0;
                        stepX[j] = random.nextInt() % 12;
                        stepY[j] = random.nextInt() % 12;
                        life[j] = Math.abs(random.nextInt() % 50) + 10;
                    }

                    age = 0;
                }

                void update()
                {
                    age++;
                    // After 60 frames every spark has expired (longest life is 59), so the
                    // particle leaves the list.
                    if (age > 60)
                    {
                        active = false;
                        unlink();
                        return;
                    }

                    for (int j = 0; j < explosionPieces; j++)
                    {
                        offX[j] += stepX[j];
                        offY[j] += stepY[j];
                    }
                }

                void draw()
                {
                    int distance = -z;
                    // don't draw us if behind camera
                    if (distance <= 0) {
                        return;
                    }

                    // Spark size scales with depth but is never below 2 px.
                    int s = (8 << scaleShift)/ distance;
                    if (s < 2) {
                        s = 2;
                    }
                    for (int i = 0; i < explosionPieces; i++)
                    {
                        if (age < life[i])
                        {
                            int sx = ((x + offX[i]) << scaleShift) / distance + centerX;
                            int sy = centerY - ((y + offY[i]) << scaleShift) / distance;
                            // Spark colour goes from 0 at birth to 255 at the end of its life.
                            // life is at least 10, so life-1 is never 0.
                            int c = (age * 255) / (life[i] - 1);
                            if (c < 0) {
                                c = 0;
                            }
                            if (c > 255) {
                                c = 255;
                            }

                            if (monochrome) {
                                bufferGraphics.setGrayScale(c);
                            }
                            else
                            {
                                // The colour fades from yellow through red toward black as c
                                // rises; green is gone once c passes 63.
                                bufferGraphics.setColor(255 - c, (c > 63) ? 0 : (255 - (c << 2)), 0);
                            }
                            bufferGraphics.fillRect(sx - (s >> 1), sy - (s >> 1), s, s);
                        }
                    }
                }

            };
        }

        // instantiate the blast objects
        for (int i = 0; i < 3; i++)
        {
            blasts[i] = new Blast() {
                void reset()
                {
                    size = 0;
                    stage = 0;
                    age = 0;
                }

                // Stage 0 is a growing three-ring fireball. Stage 1 is a shell of radius 350 with
                // a black hole that widens to 350, its colour fading toward the palette base.
                void draw()
                {
                    int distance = -z;
                    // don't draw us if behind camera
                    if (distance <= 0) {
                        return;
                    }
                    int sx = (x << scaleShift)/ distance + centerX;
                    int sy = centerY - (y << scaleShift)/ distance;
                    int sr = (size << scaleShift) / distance;
                    if (stage == 0) {
                        int[] colors = monochrome ?
                                SpaceCanvas.grayPalette : SpaceCanvas.colorPalette;
                        // Uses palette entries 0–2, 3–5 and 6–8 as rings, each 7/8 the size of the
                        // last.
                        for (int i = 0; i <= 6; i += 3) {
                            bufferGraphics.setColor(colors[i], colors[i+1], colors[i+2]);
                            bufferGraphics.fillArc(sx - sr, sy - sr, sr<<1, sr<<1, 0, 360);
                            sr = (sr * 7)/8;
                        }
                        return;
                    }
                    else
                    {
                        int base = monochrome ? 255 : 0;
                        int[] colors = monochrome ?
                                SpaceCanvas.grayPalette : SpaceCanvas.colorPalette;
                        int r = colors[6] + ((base - colors[6]) * size / 350);
                        int g = colors[7] + ((base - colors[7]) * size / 350);
                        int b = colors[8] + ((base - colors[8]) * size / 350);
                        bufferGraphics.setColor(r, g, b);
                        sr = (350 << scaleShift) / distance;
                        bufferGraphics.fillArc(sx - sr, sy - sr, sr<<1, sr<<1, 0, 360);
                        bufferGraphics.setColor(0, 0, 0);
                        sr = (size << scaleShift) / distance;
                        bufferGraphics.fillArc(sx - sr, sy - sr, sr<<1, sr<<1, 0, 360);
                        return;
                    }
                }

                // Stage 0 grows 100 per frame until size reaches 175, then 50, so it passes 350 in
                // 5 frames. Stage 1 grows 50 per frame and ends after 8 more.
                void update()
                {
                    age++;
                    size += 50;
                    if ((stage == 0) && (size < 175)) {
                        size += 50;
                    }
                    if (size > 350) {
                        if (stage == 0)
                        {
                            size = 0;
                            stage = 1;
                            return;
                        } else {
                            unlink();
                            active = false;
                            return;
                        }
                    }
                }

                // In stage 1 the blast area covers the full 350 radius.
                int radius()
                {
                    return (stage == 0) ? size : 350;
                }

            };
        }

        // Reset here because restart() calls initSprites() for a new game.
        activeBolts = 0;
        kills = 0;
        endSoundPending = true;
        frameCounter = 0;
        hudDirty = true;

        threadDone = false;
        // A fresh thread each time. gameLoop exits once gameThread no longer refers to it.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Stops the game thread and drops the large images. Holding the monitor across wait() is fine
     * because wait releases it, and the game thread needs it to set threadDone.
     */
    synchronized void releaseResources()
    {
        // Unpauses first, so a paused thread wakes and sees that gameThread has changed.
        setPaused(false);

        // stop the game thread
        try
        {
            gameThread = null;

            while (!threadDone)
            {
                this.wait();
            }

            for (int i = 0; i < 2; i++)
            {
                for (int j = 0; j < 11; j++)
                {
                    enemyFrames[i][j] = null;
                }
            }

            publisherSplash = null;
            gameSplash = null;
            upArrowImage = null;
            leftArrowImage = null;
            hudImage = null;
            hudLightImage = null;
            digitImage = null;
            gameOverImage = null;

            // These images are only loaded when shortCredits is off, the same condition as in
            // loadAssets.
            if (!game.shortCredits)
            {
                scoreLabelImage = null;
                pressKeyImage = null;
                endGameImage = null;
                keymapImage = null;
                wellDoneImage = null;
                lockIconImage = null;
                mission1Image = null;
                mission2Image = null;
                mission3Image = null;
                mission4Image = null;
                mission5Image = null;
                mission6Image = null;
                mission7Image = null;
                mission8Image = null;
                mission9Image = null;
            }
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Order matters: the old thread must be fully stopped before initSprites starts another.
     */
    void restart()
    {
        releaseResources();
        initSprites();
    }

    /**
     * Keeps the list ordered by ascending z (farthest first, as z is negative ahead), so
     * drawObjects paints back to front. Equal z goes after existing entries.
     */
    private final void insertSorted(SpaceObject obj)
    {
        // never insert an inactive object
        if (!obj.active) {
            return;
        }

        // find the sorted place for this object in the linked list.
        int distance = obj.z;
        SpaceObject backref = null;
        SpaceObject iter = firstObject;
        while ((iter != null)
                && (distance >= iter.z)) {
            backref = iter;
            iter = iter.next;
        }

        // insert it between these two links
        obj.prev = backref;
        if (backref != null) {
            backref.next = obj;
        }
        obj.next = iter;
        if (iter != null) {
            iter.prev = obj;
        }

        // if inserted before the old head, it becomes the new head
        if (firstObject == iter) {
            firstObject = obj;
        }
    }

    /**
     * Enemies and shots only; inactive ones are skipped by insertSorted.
     */
    private final void relinkAll()
    {
        firstObject = null;
        for (int i = 0; i < enemySlotCount; i++) {
            insertSorted(enemies[i]);
        }

        for (int i = 0; i < 16; i++) {
            insertSorted(shots[i]);
        }
    }

    private final void clearObjects()
    {
        // walk down the list, clearing each item
        SpaceObject iter = firstObject;
        while (iter != null) {
            SpaceObject item = iter;
            iter = iter.next;
            item.active = false;
            item.unlink();
        }

        firstObject = null;
    }

    public void paint(Graphics g)
    {
        // During loading, paint draws directly, because the game thread is busy in loadAssets and
        // not producing frames.
        if (gameState == STATE_LOADING)
        {
            // loading screen
				if (publisherSplash == null)
				{
					g.setGrayScale(0xFE);
					g.fillRect(0, 0, getWidth(), getHeight());
					g.setGrayScale(0x00);
					g.drawString("Loading...", 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
            bufferGraphics.setGrayScale(0);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
				if ( System.currentTimeMillis() >= splashSwapTime )
				{
					bufferGraphics.drawImage(gameSplash, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					bufferGraphics.drawImage(publisherSplash, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
				}
				if ( game.shortCredits )
				{
					// shortCredits builds blink "Loading..." on every other image loaded, drawn
					// twice with a 1 px offset as a shadow.
					if ( (splashFrame &1 ) == 1 )
					{
						bufferGraphics.setGrayScale(0);
						bufferGraphics.drawString("Loading...", getWidth()+1, 1, Graphics.RIGHT | Graphics.TOP);
						bufferGraphics.setGrayScale(0xFE);
						bufferGraphics.drawString("Loading...", getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
					}
				}
            // draw the rendered frame to the screen
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // otherwise, draw the recently rendered Image to the screen
            if (shakeTimer > 0)
            {
                // Shake moves the frame down by 0–7 px for shakeTimer paints.
                g.drawImage(backBuffer, 0, random.nextInt() & 0x07, Graphics.TOP | Graphics.LEFT);
                shakeTimer--;
            }
            else
            {
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void run()
    {
        try
        {
            gameLoop();
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Main loop: about 20 frames per second (50 ms steps), with each state update run under the
     * canvas monitor so pause and release can sync with it.
     */
    void gameLoop()
            throws InterruptedException
    {
        loadAssets();

        missionNumber = 0;
        shield = 100;
        photonBolts = 12;

        // loading is done, show the splash screen
        gameState = STATE_SPLASH;

        try
        {
            // cache the current Thread, so we can quit
            // without another call into Thread
            Thread me = Thread.currentThread();

            // releaseResources sets gameThread to null, which ends this loop.
            while (gameThread == me)
            {
                synchronized (this)
                {
                    // Waits for setPaused(false), which calls notifyAll.
                    while (paused)
                    {
                        this.wait();
                    }
                    updateState();
                }

                repaint();
                // A hidden canvas does not wait for its paint: the host paints on its event
                // thread, which may be the one waiting in releaseResources for this loop to end.
                if (isShown())
                {
                    serviceRepaints();
                }

                long nowTime = System.currentTimeMillis();
                // If the frame ran late, the schedule resets to now+1 instead of trying to catch
                // up, which also keeps the sleep time positive.
                if (nowTime > nextFrameTime)
                {
                    nextFrameTime = nowTime + 1;
                }
                Thread.sleep(nextFrameTime - nowTime);

                nextFrameTime += 50;
            }

            // Signals releaseResources, which waits for threadDone.
            synchronized (this)
            {
                threadDone = true;
                this.notifyAll();
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private final void loadAssets()
    {
        // loading screen
        gameState = STATE_LOADING;
        splashFrame = 0;

        repaint();
        serviceRepaints();

        try
        {
            // Both splash images show for 3.25 s each, 6.5 s in total. Failing to load either
            // leaves it null and is ignored.
            splashEndTime = System.currentTimeMillis() + 6500;
            splashSwapTime = splashEndTime - 3250;

            publisherSplash = Image.createImage("/tgsplash03.png");
            gameSplash = Image.createImage("/valtenex_splash.png");
            game.sound.playTitleMusic();
        }
        catch(Exception e) {
        }

        // enemy images: one row per enemy kind, one column per distance
        StringBuffer enemyFile = new StringBuffer("/  .png");
        for (int j = 0; j < 2; j++)
        {
            for (int i = 0; i < 11; i++)
            {
                // Images kept from an earlier run are not loaded again.
                if (enemyFrames[j][i] == null)
                {
                    enemyFile.setCharAt(1, (char) ('A' + i));
                    enemyFile.setCharAt(2, (char) ('0' + j));

                    enemyFrames[j][i] = loadImage(enemyFile.toString());
                }
            }
        }

        upArrowImage = loadImage("/uparrow.png");
        leftArrowImage = loadImage("/leftarrow.png");
        hudImage = loadImage("/ValteNex_HUD" + (game.statusBarHorizontal ? "h" : "v") + ".png");
        hudLightImage = loadImage("/ValteNex_HUD_PhoBoltLights.png");
        digitImage = loadImage("/ValteNex_HUD_BigNumbers.png");
        gameOverImage = loadImage("/Game_Over.png");

        if (!game.shortCredits)
        {
            scoreLabelImage = loadImage("/yourscore.png" );
            pressKeyImage = loadImage("/presskey.png" );
            endGameImage = loadImage("/endgame.png" );
            keymapImage = loadImage("/keymap.png");
            wellDoneImage = loadImage("/welldone.png");
            lockIconImage = loadImage("/lock.png");
            mission1Image = loadImage("/mission1.png");
            mission2Image = loadImage("/mission2.png");
            mission3Image = loadImage("/mission3.png");
            mission4Image = loadImage("/mission4.png");
            mission5Image = loadImage("/mission5.png");
            mission6Image = loadImage("/mission6.png");
            mission7Image = loadImage("/mission7.png");
            mission8Image = loadImage("/mission8.png");
            mission9Image = loadImage("/mission9.png");
        }
    }

    /**
     * Returns null if an image can't be loaded, so drawing code may receive null images.
     */
    private final Image loadImage(String imgName)
    {
        Image result = null;
        // exception-safe loading of graphics files
        try
        {
            result = Image.createImage(imgName);
        }
        catch (Exception ex)
        {
            System.out.println("imgName=" + imgName);
        }

        // increment the loading screen meter
        if (gameState == STATE_LOADING)
        {
            splashFrame++;
            repaint();
            serviceRepaints();
        }

        return result;
    }

    private final void updateState()
    {
        switch (gameState)
        {
            case STATE_SPLASH:
					// wait until the timer is up, then
					// change to the pre-title screen
					if ( System.currentTimeMillis() >= splashEndTime )
					{
						// Frees memory after the splash images before gameplay starts.
						System.gc();
                    gameState = STATE_PRETITLE;
						return;
					}
					bufferGraphics.setGrayScale(0);
					bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
					if ( System.currentTimeMillis() >= splashSwapTime )
					{
						bufferGraphics.drawImage(gameSplash, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
					}
					else
					{
						bufferGraphics.drawImage(publisherSplash, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
					}
				return;

            case STATE_PRETITLE:
					updateFrame();
					if (System.currentTimeMillis() > stateDeadline)
					{
						gameState = STATE_TITLE;
					}
					return;

            // Title keeps resetting mission and kills until a key or touch moves to
            // STATE_NEXTMISSION.
            case STATE_TITLE:
					updateFrame();
					missionNumber = 0;
					kills = 0;
					drawControls();
					return;

            case STATE_NEXTMISSION:
					// STATE_NEXTMISSION runs for one frame only: it moves to the next mission, or to
					// the win screen after the last one.
					missionNumber++; // +1 level
					if (missionNumber > MISSION_COUNT)
					{
					    // game is completed!
						stateDeadline = System.currentTimeMillis() + 5000;
						gameState = STATE_WIN;
						return;
					}
					// set up the level
					startMission();

					// let current level take over for 4.0s
					stateDeadline = System.currentTimeMillis() + 4000;
					gameState = STATE_INTRO;
    				return;

            case STATE_INTRO:
					// The briefing lasts 4 s from here, replacing the deadline set in
					// STATE_NEXTMISSION.
					stateDeadline = System.currentTimeMillis() + 4000;
					updateFrame();
					// draw the mission briefing
					drawBriefing();
					gameState = STATE_BRIEFING;
					return;

            case STATE_BRIEFING:
            	// Astro images for the mission are loaded once during the briefing. A failed load
            	// stays null and is skipped when drawing.
            	if ( astroImages[0] == null )
            	{
		    	    for ( int i = 0; i < astroCount; i++ )
		    	    {
			            try
						{
			            	astroImages[i] = Image.createImage(astroPaths[i]);
						}
			            catch(Exception e)
			            {
			            	astroImages[i] = null;
			            }
				    }
			    }


					// once the wait time is over,
					// continue to next state.
					if (System.currentTimeMillis() > stateDeadline)
					{
						// clear any pending fire buttons,
						fireRequested = false;
						photonBoltRequested = false;
						// No return: the first STATE_PLAY frame runs in the same update.
						gameState = STATE_PLAY;
					}
					else
					{
						updateFrame();
						drawBriefing();
						return;
					}

            case STATE_PLAY:
					// allow user to pilot this bird
					handleInput();

					// update physics engine to next state
					updateFrame();

					// and draw the results to the screen
					drawCockpit();
					return;

            // LEVELEND, TALLY, WARP, START, DAMAGED and CLEARNOISE each set a timer once and fall
            // through into the state they start.
            case STATE_LEVELEND:
					stateDeadline = System.currentTimeMillis() + 2000;
					gameState = STATE_RETURN;

            case STATE_RETURN:
					// allow user to pilot this bird
					handleInput();
					updateFrame();
					drawCockpit();
					if (System.currentTimeMillis() > stateDeadline)
					{
						game.sound.playNextLevelMusic();
						gameState = STATE_TALLY;
					}
					return;

            case STATE_TALLY:
					stateDeadline = System.currentTimeMillis() + 5000;
					gameState = STATE_LEVELCOMPLETE;

            case STATE_LEVELCOMPLETE:
					// allow user to pilot this bird
					handleInput();

					updateFrame();
					drawLevelComplete();
					if (System.currentTimeMillis() > stateDeadline )
					{
						gameState = STATE_WARP;
					}
					return;

            case STATE_WARP:
					stateTimer = 0;
					gameState = STATE_PRESTART;
					astroCount = 0;
					astroImages[0] = astroImages[1] = null;  // release the memory for graphics

            // PRESTART draws the warp, updating the world twice per frame and four times from
            // frame 11 to 39. It ends after 51 frames.
            case STATE_PRESTART:
					stateTimer++;
					updateFrame();

					// a nice visual effect: warp speed!
					// (just update twice during these times)
					updateFrame();

					// and four times in the middle of the warp
					if (stateTimer > 10)
					{
						if (stateTimer < 40)
						{
							updateFrame();
							updateFrame();
						}
					}

					// draw the warp flash
					drawMissionClear();
					if (stateTimer > 50)
					{
						gameState = STATE_START;
					}
					return;

            case STATE_START:
					stateDeadline = System.currentTimeMillis() + 2000;
					gameState = STATE_POSTWARP;

            case STATE_POSTWARP:
					// allow user to pilot this bird
					handleInput();
					updateFrame();
					drawCockpit();

					// after 2 seconds, go on to the next mission
					if (System.currentTimeMillis() > stateDeadline)
					{
						gameState = STATE_NEXTMISSION;
					}
					return;

            // Shield gone: 85 frames of static, coloured for the first 55 and then flat.
            case STATE_DAMAGED:
					stateTimer = 85;
					gameState = STATE_STATIC;

            case STATE_STATIC:
					// show static on the screen
					drawStaticNoise();
					if (--stateTimer <= 0)
					{
						gameState = STATE_CLEARNOISE;
					}
					return;

            case STATE_CLEARNOISE:
					stateTimer = 80;
					gameState = STATE_GAMEOVERFADE;
					astroImages[0] = astroImages[1] = null;

            // An 80-frame fade-in of the game-over image while the view spins one step every other
            // frame.
            case STATE_GAMEOVERFADE:
					// slowly spin the view
					if ( (stateTimer&1) == 0 )	rotateHorizontal(1);

					// fade in the game over screen
					drawGameOverFade();
					if (--stateTimer <= 0)
					{
						gameState = STATE_SCORE;
					}
					return;

            // The score stays until a key or touch restarts at the splash.
            case STATE_SCORE:
					// spin it around a bit
					if ( (stateTimer&1) == 0 )	rotateHorizontal(1);
					drawScoreScreen();
					stateTimer++;
					return;


            // After the 5 s win screen the game returns to the splash, but missionNumber and score
            // are not reset here.
            case STATE_WIN:
						drawWinScreen();
					if ( System.currentTimeMillis() > stateDeadline )
					{
						photonBolts = 12;
						splashEndTime = System.currentTimeMillis() + 6500;
						splashSwapTime = splashEndTime - 3250;
						gameState = STATE_SPLASH;
						game.sound.playTitleMusic();
					}
					return;
        }
    }

    private final void drawStaticNoise()
    	{
				if ( stateTimer > 30 )
				{
						bufferGraphics.setColor(
							random.nextInt() & 0xFF,
							random.nextInt() & 0xFF,
							random.nextInt() & 0xFF );
			    }
			    else
			    {
				    bufferGraphics.setGrayScale( monochrome ? 0x00 : 0xFE );
			    }
				bufferGraphics.fillRect(0,0,getWidth(),getHeight());
		}

    private final void drawGameOverFade()
	{
		// stateTimer counts 80 down to 1, so c goes from 255 toward 3; monochrome reverses the
		// direction.
		int c = (stateTimer * 255)/80;
		if ( monochrome )
		{
			c = 255-c;
		}
		bufferGraphics.setGrayScale(c);
		bufferGraphics.fillRect(0,0,getWidth(),getHeight());
		drawStarfield();
		bufferGraphics.drawImage(gameOverImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		if ( endSoundPending )
		{
			game.sound.playGameOverMusic();
			endSoundPending = false;
		}
	}

	private final void drawScoreScreen()
	{
		// Each kill scores 500.
		int score = 500 * kills;
		bufferGraphics.setGrayScale(monochrome ? 0xFE : 0x00);
		bufferGraphics.fillRect(0,0,getWidth(),getHeight());

		drawStarfield();

		bufferGraphics.drawImage(gameOverImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);

		if ( game.shortCredits )
		{
			bufferGraphics.setFont(hudFont);
			bufferGraphics.setGrayScale(monochrome ? 0x00 : 0xFE);
			int offset = hudFont.getHeight();
			bufferGraphics.drawString("Your Score "+score, centerX, offset, Graphics.TOP | Graphics.HCENTER);
			bufferGraphics.drawString("PRESS ANY KEY", getWidth()/2,getHeight()*3/4, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			bufferGraphics.drawImage(scoreLabelImage, 18, 10, Graphics.TOP | Graphics.LEFT);
			drawScore(score, 108, 14);
			bufferGraphics.drawImage(pressKeyImage, getWidth()/2, (getHeight()*3)/4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private final void drawWinScreen()
	{
		// The win score adds 1000 per unused photon bolt.
		int score = 500 * kills + (1000 * photonBolts);
		drawCockpit();
		if ( endSoundPending )
		{
			game.sound.playGameCompleteMusic();
			endSoundPending = false;
		}
		clipper.saveClip(bufferGraphics);
		bufferGraphics.setClip(viewX,viewY,viewWidth,viewHeight);

		if ( game.shortCredits )
		{
			bufferGraphics.setFont(hudFont);
			bufferGraphics.setGrayScale(monochrome ? 0x00 : 0xFE);
			int offset = centerY + hudFont.getHeight()*2;
			bufferGraphics.drawString("All enemy ", centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
			offset += hudFont.getHeight();
			bufferGraphics.drawString("fighters destroyed! ", centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
			offset += hudFont.getHeight();
			bufferGraphics.drawString("Your Score "+score, centerX, offset, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			bufferGraphics.drawImage(scoreLabelImage, 24, 30, Graphics.TOP | Graphics.LEFT);
			drawScore(score, 118, 34);
			bufferGraphics.drawImage(endGameImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		}
		clipper.restoreClip();
    }

    /**
     * Called from STATE_NEXTMISSION after missionNumber has been raised to 1..9.
     */
    void startMission()
    {
        // initialize the objects and variables for this level
        hitFlash = 0;
        shakeTimer = 0;
        endSoundPending = true;
        shield = 100;
        // Mission 8 refills all 12 bolts. Other missions add 2, up to 12.
        if (missionNumber == 8) {
            photonBolts = 12;
        } else {
            photonBolts += 2;
            photonBolts = Math.min(photonBolts, 12);
        }
        hudDirty = true;

        // re-initialize all enemies.
        clearObjects();

        for (int i = 0; i < enemySlotCount; i++) {
            enemies[i].active = true;
            // Starting enemies are scattered through the whole cube, ±1727 on each axis.
            enemies[i].x = (random.nextInt() % 1728);
            enemies[i].y = (random.nextInt() % 1728);
            enemies[i].z = (random.nextInt() % 1728);

            enemies[i].vx = random.nextInt() % 25;
            enemies[i].vy = random.nextInt() % 25;
            enemies[i].vz = random.nextInt() % 6;

            // A shift of 60 on an int is 28 (only the low 5 bits count), so the result is -8..7
            // and becomes 0..8 after abs. Kind 1 chance rises after mission 5.
            int nextEnemyKind = random.nextInt() >> 60;
            if (nextEnemyKind < 0) {
                nextEnemyKind *= -1;
            }

            if (nextEnemyKind < (missionNumber - 5)) {
                enemies[i].kind = 1;
            } else {
                enemies[i].kind = 0;
            }
        }
        // All slots start active, so the starting enemies count toward this mission's total.
        enemyCount = enemySlotCount;

        lockedTarget = null;
        lastLockedTarget = null;
        lockAnimTimer =0;

        // set number of enemies, background scrollers,
        // and instantly re-sort the object list
        switch ( missionNumber )
        {
				case 1:
		        	astroCount = 2;
		        	astroX[0] = 1728;
		        	astroY[0] = 864;
		        	astroZ[0] = 1728;
		        	astroX[1] = -1728;
		        	astroY[1] = -864;
		        	astroZ[1] = -1728;
		        	astroPaths[0] = ("/NuS_Astro01.png");
		        	astroPaths[1] = ("/NuS_Astro02.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 10;
					enemiesTotal = enemiesLeft;
					break;
				case 2:
		        	astroCount = 2;
		        	astroX[0] = 864;
		        	astroY[0] = 864;
		        	astroZ[0] = 1728;
		        	astroX[1] = -864;
		        	astroY[1] = -864;
		        	astroZ[1] = -1728;
		        	astroPaths[0] = ("/NuS_Astro03.png");
		        	astroPaths[1] = ("/NuS_Astro04.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 15;
					enemiesTotal = enemiesLeft;
					break;
				case 3:
		        	astroCount = 2;
		        	astroX[0] = 432;
		        	astroY[0] = 864;
		        	astroZ[0] = 1728;
		        	astroX[1] = -432;
		        	astroY[1] = -864;
		        	astroZ[1] = -1728;
		        	astroPaths[0] = ("/NuS_Astro05.png");
		        	astroPaths[1] = ("/NuS_Astro06.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 20;
					enemiesTotal = enemiesLeft;
					break;
				case 4:
		        	astroCount = 2;
		        	astroX[0] = 0;
		        	astroY[0] = -864;
		        	astroZ[0] = 1728;
		        	astroX[1] = 0;
		        	astroY[1] = 864;
		        	astroZ[1] = -1728;
		        	astroPaths[0] = ("/NuS_Astro07.png");
		        	astroPaths[1] = ("/NuS_Astro08.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 25;
					enemiesTotal = enemiesLeft;
					break;
				case 5:
		        	astroCount = 2;
		        	astroX[0] = 864;
		        	astroY[0] = -864;
		        	astroZ[0] = 864;
		        	astroX[1] = -864;
		        	astroY[1] = 864;
		        	astroZ[1] = -864;
		        	astroPaths[0] = ("/NuS_Astro09.png");
		        	astroPaths[1] = ("/NuS_Astro10.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 30;
					enemiesTotal = enemiesLeft;
					break;
				case 6:
		        	astroCount = 2;
		        	astroX[0] = 432;
		        	astroY[0] = -432;
		        	astroZ[0] = 864;
		        	astroX[1] = -432;
		        	astroY[1] = 432;
		        	astroZ[1] = -864;
		        	astroPaths[0] = ("/NuS_Astro11.png");
		        	astroPaths[1] = ("/NuS_Astro12.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 35;
					enemiesTotal = enemiesLeft;
					break;
				case 7:
		        	astroCount = 2;
		        	astroX[0] = 432;
		        	astroY[0] = -432;
		        	astroZ[0] = 864;
		        	astroX[1] = -432;
		        	astroY[1] = 432;
		        	astroZ[1] = -864;
		        	astroPaths[0] = ("/NuS_Astro11.png");
		        	astroPaths[1] = ("/NuS_Astro12.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 40;
					enemiesTotal = enemiesLeft;
					break;
				case 8:
		        	astroCount = 2;
		        	astroX[0] = 432;
		        	astroY[0] = -432;
		        	astroZ[0] = 864;
		        	astroX[1] = -432;
		        	astroY[1] = 432;
		        	astroZ[1] = -864;
		        	astroPaths[0] = ("/NuS_Astro11.png");
		        	astroPaths[1] = ("/NuS_Astro12.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 10;
					enemiesTotal = enemiesLeft;
					break;
				case 9:
		        	astroCount = 2;
		        	astroX[0] = 0;
		        	astroY[0] = -432;
		        	astroZ[0] = 864;
		        	astroX[1] = 0;
		        	astroY[1] = 432;
		        	astroZ[1] = -864;
		        	astroPaths[0] = ("/NuS_Astro13.png");
		        	astroPaths[1] = ("/NuS_Astro14.png");
		        	astroImages[0] = astroImages[1] = null;
		            enemiesLeft = 45;
					enemiesTotal = enemiesLeft;
					break;
        }
        // enemiesLeft becomes the number still to spawn after the ones already in the field.
        enemiesLeft -= enemyCount;
        // Rebuilds the draw list from the reactivated enemies. Shots were cleared and are skipped.
        relinkAll();

        fireRequested = false;
        photonBoltRequested = false;
        activeBolts = 0;
        playerShotCount = 0;
    }

    private final void drawBriefing()
    {
        bufferGraphics.setGrayScale(monochrome ? 0xFE : 0x00);
        bufferGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);

        drawStarfield();

        drawHud();

			if ( game.shortCredits )
			{
				bufferGraphics.setGrayScale( monochrome ? 0x00 : 0xFE );
				String level;
				bufferGraphics.setFont(hudFont);
				switch ( missionNumber )
				{
					case 1: 	level = "Earth Defense"; break;
					case 2: 	level = "Operation: Phobos"; break;
					case 3: 	level = "Jovian Conquest"; break;
					case 4: 	level = "Battle of the Rings"; break;
					case 5: 	level = "Uranian Ambush"; break;
					case 6: 	level = "Pluto Station"; break;
					case 7: 	level = "Expans"; break;
					case 8: 	level = "Triton Intercept"; break;
					case 9: 	level = "Enemy Mothership"; break;
					default: 	level = ""; break;
				}
				int offset = centerY - hudFont.getHeight();
				bufferGraphics.drawString("MISSION "+missionNumber+":", centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
				offset += hudFont.getHeight();
				bufferGraphics.drawString(level, centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
				offset += hudFont.getHeight();
				bufferGraphics.setFont(hudFont);
				bufferGraphics.drawString("You must destroy ", centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
				offset += hudFont.getHeight();
				// enemiesLeft+enemyCount gives back the mission total shown to the player.
				bufferGraphics.drawString((enemiesLeft+enemyCount) + " enemies to advance.", centerX, offset, Graphics.BASELINE | Graphics.HCENTER);
			}
			else
			{
				switch ( missionNumber )
				{
				case 1:
					bufferGraphics.drawImage(mission1Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 2:
					bufferGraphics.drawImage(mission2Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 3:
					bufferGraphics.drawImage(mission3Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 4:
					bufferGraphics.drawImage(mission4Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 5:
					bufferGraphics.drawImage(mission5Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 6:
					bufferGraphics.drawImage(mission6Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 7:
					bufferGraphics.drawImage(mission7Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 8:
					bufferGraphics.drawImage(mission8Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				case 9:
					bufferGraphics.drawImage(mission9Image, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);    	break;
				}
			}

    }

    /**
     * Applies requests from the input callbacks once per frame on the game thread.
     */
    private final void handleInput()
    {
        if (fireRequested)
        {
            fireRequested = false;
            // fire a shot
            fireShot(0);

            // if we're locked on, auto-burst 3 more shots
            if ((lockedTarget != null) && (lockTimer > 0))
            {
                fireShot(0);
                fireShot(0);
                fireShot(0);
            }
        }

        if (photonBoltRequested)
        {
            photonBoltRequested = false;
            // The bolt sound plays even when no bolt is available.
            game.sound.playPhoboltFireSound();
            if (photonBolts > 0)
            {
                // Only one photon bolt may be in flight or bursting at once; updateBlasts lowers
                // the count when its blast ends. A bolt that could not be fired is not spent.
                if ((activeBolts == 0) && fireShot(2))
                {
                    activeBolts++;
                    photonBolts--;
                    hudDirty = true;
                }
            }
        }

        // skip this if keys were not pressed
        if ((verticalInput == 0)
                && (horizontalInput == 0)) {
			return;
		}

		// we have requested movement-- but while
		// a target lock is running, don't move!
		if (lockedTarget != null && lockTimer > 0 )
		{
			return;
		}

		// turn the view
		if ( verticalInput != 0 )
		{
			// ±1 input gives a rotation step of 4 angle units per frame.
			rotateVertical(verticalInput * 256 / 64);
		}
		if ( horizontalInput != 0 )
		{
			rotateHorizontal(horizontalInput * 256 / 64);
		}
	}

    /**
     * Turning the view is done by rotating the whole world about the x axis in the opposite
     * direction. Positions and velocities use 2^14 fixed-point cos and sin.
     */
    private final void rotateVertical(int amount)
    {
        int cos, sin, newY, newZ;

        // move basis vectors for starfield
        cos = FixedMath.cos(amount);
        sin = FixedMath.sin(amount);
        for (int i = 0; i < game.starCount; i++)
        {
            newY = (starY[i] * cos) + (starZ[i] * sin);
            newZ = (starY[i] * -sin) + (starZ[i] * cos);

            starY[i] = newY >> 14;
            starZ[i] = newZ >> 14;
        }

        // move basis vectors for astros
        for (int i = 0; i < astroCount; i++)
        {
            newY = (astroY[i] * cos) + (astroZ[i] * sin);
            newZ = (astroY[i] * -sin) + (astroZ[i] * cos);

            astroY[i] = newY >> 14;
            astroZ[i] = newZ >> 14;
        }

        // move basis vectors for objects
        SpaceObject iter = firstObject;
        while (iter != null) {
            SpaceObject item = iter;
            // Takes next before sortByZ can move this item in the list.
            iter = iter.next;

            // skip items that don't render
            if (!item.active) {
                continue;
            }

            // move position coordinates
            newY = (item.y * cos) + (item.z * sin);
            newZ = (item.y * -sin) + (item.z * cos);

            item.y = newY >> 14;
            item.z = newZ >> 14;

            // move velocity vectors
            newY = (item.vy * cos) + (item.vz * sin);
            newZ = (item.vy * -sin) + (item.vz * cos);

            item.vy = newY >> 14;
            item.vz = newZ >> 14;

            item.sortByZ();
        }
    }

    /**
     * Same as rotateVertical, but about the y axis.
     */
    private final void rotateHorizontal(int amount)
    {
        int cos, sin, newX, newZ;

        // move basis vectors for starfield
        cos = FixedMath.cos(amount);
        sin = FixedMath.sin(amount);
        for (int i = 0; i < game.starCount; i++)
        {
            newX = (starX[i] * cos) - (starZ[i] * sin);
            newZ = (starX[i] * sin) + (starZ[i] * cos);

            starX[i] = newX >> 14;
            starZ[i] = newZ >> 14;
        }

        // move basis vectors for astros
        for (int i = 0; i < astroCount; i++)
        {
            newX = (astroX[i] * cos) - (astroZ[i] * sin);
            newZ = (astroX[i] * sin) + (astroZ[i] * cos);

            astroX[i] = newX >> 14;
            astroZ[i] = newZ >> 14;
        }

        // move basis vectors for objects
        SpaceObject iter = firstObject;
        while (iter != null) {
            SpaceObject item = iter;
            // skip items that don't render
            if (!item.active) {
                iter = item.next;
                continue;
            }

            // move position coordinates
            newX = (item.x * cos) - (item.z * sin);
            newZ = (item.x * sin) + (item.z * cos);

            item.x = newX >> 14;
            item.z = newZ >> 14;

            // move velocity vectors
            newX = (item.vx * cos) - (item.vz * sin);
            newZ = (item.vx * sin) + (item.vz * cos);

            item.vx = newX >> 14;
            item.vz = newZ >> 14;

            // Saves next before re-sorting so the walk is not disturbed by the move.
            iter = item.next;
            item.sortByZ();
        }
    }

    /**
     * Moves the world while the camera stays fixed. z changes may reorder objects, so each one is
     * re-sorted.
     */
    private final void shiftWorld(int vx, int vy, int vz)
    {
        // shift the starfield by this much
        for (int i = 0; i < game.starCount; i++)
        {
            starX[i] += vx;
            starY[i] += vy;
            starZ[i] += vz;
        }

        // move back astros
        for (int i = 0; i < astroCount; i++)
        {
            astroX[i] += vx;
            astroY[i] += vy;
            astroZ[i] += vz;
        }

        // move all active objects
        SpaceObject iter = firstObject;
        while (iter != null) {
            SpaceObject object = iter;
            // skip items that don't render
            if (!object.active) {
                iter = object.next;
                continue;
            }

            object.x += vx;
            object.y += vy;
            object.z += vz;

            iter = object.next;
            object.sortByZ();
        }
    }

    /**
     * Player weapons: kind 0 shot or kind 2 photon bolt. The playerShotCount cap of eight also
     * stops bolts when reached. Returns whether a shot was fired.
     */
    private final boolean fireShot(int kind)
    {
        // enemy shots are not fired from here
        if (kind == 1) {
            return false;
        }

        // at most eight player shots in flight
        if (playerShotCount >= 8) {
            return false;
        }

        Shot availableShot = null;
        // find an inactive shot
        for (int i = 0; i < 16; i++) {
            Shot shot = shots[i];

            if (!shot.active) {
                availableShot = shot;
                break;
            }
        }

        // check for no available Shot
        if (availableShot == null) {
            return false;
        }

        // initialize the shot
        availableShot.reset();
        availableShot.kind = kind;
        availableShot.active = true;
        if (kind == 0) {
            // Shots leave from the four gun positions in turn, fireIndex cycling 0..3.
            availableShot.x = shotOffsetX[fireIndex];
            availableShot.y = shotOffsetY[fireIndex];
            fireIndex++;
            fireIndex &= 3;
        } else {
            availableShot.x = 0;
            availableShot.y = -40;
        }
        availableShot.z = 0;

        // when locked on, aim the shot at the target
        boolean aimed = false;
        if ((lockedTarget != null) && (lockTimer > 0))
        {
            aimed = aimShot(availableShot, lockedTarget);
        }
        if (!aimed)
        {
            availableShot.vx = 0;
            availableShot.vy = 0;
            if (kind == 0)
            {
                // Unaimed speeds are relative to the world drift, which updateShots adds: a shot
                // moves -80 per frame and a bolt -120. A bolt lasts 5 frames.
                availableShot.vz = -120;
            }
            else
            {
                availableShot.vz = -160;
            }
            availableShot.lifetime = shotLifetimes[kind];
        }

        // insert shot into the object list
        insertSorted(availableShot);
        if (availableShot.kind == 0) {
            ++playerShotCount;
        }
        return true;
    }

    /**
     * Solves where along the line to the target the shot meets a sphere round the target's next
     * position, and sets the shot's velocity from there. Returns false when there is no usable
     * root, and the caller then fires straight.
     */
    private final boolean aimShot(Shot shot, SpaceObject target)
    {
        // estimate the position of the target
        // one frame ahead
        int px = target.x + target.vx;
        int py = target.y + target.vy;
        int pz = target.z + target.vz + 40;

        // find the radius of a sphere, with our target at the center,
        // that the projectile will hit during this update
        int sphereRadius = (shot.kind == 1) ? 30 : 80;

        // find the point on that sphere that we will hit
        // using a parametric equation and the quadratic equation
        long a, b, c;
        // a is computed in int and can overflow for far targets before it widens to long.
        a = ((shot.x - target.x) * (shot.x - target.x)
                + (shot.y - target.y) * (shot.y - target.y)
                + (shot.z - target.z) * (shot.z - target.z));
        b = 2 * ((long) (shot.x - target.x) * (target.x - px)
                + (long) (shot.y - target.y) * (target.y - py)
                + (long) (shot.z - target.z) * (target.z - pz));
        c = ((target.x - px) * (target.x - px)
                + (target.y - py) * (target.y - py)
                + (target.z - pz) * (target.z - pz)
                - (sphereRadius * sphereRadius));

        // the line misses the sphere
        if (b * b - (4 * a * c) < 0) {
            return false;
        }

        long i1, i2, i = 0;

        // if the two roots are equal, the line is tangent to
        // the target's sphere-- there is only one root
        if (b * b - (4 * a * c) == 0) {
            // The root is kept in 8.8 fixed point (<<8) and scaled back with >>8 below.
            i = (-(b << 8) / (2 * a));
        } else
        {
            // use the smaller non-negative root of the two
            long r = FixedMath.sqrtLong(b * b - (4 * a * c));
            i1 = ((-b + r) << 8) / (2 * a);
            i2 = ((-b - r) << 8) / (2 * a);
            if ((i1 < 0) && (i2 < 0)) {
                return false;
            }
            if (i1 < 0) {
                i = i2;
            } else if (i2 < 0) {
                i = i1;
            } else {
                i = Math.min(i1, i2);
            }
        }

        // find the point on the target sphere at which we hit
        int hx = (int) (target.x + ((i * (shot.x - target.x)) >> 8));
        int hy = (int) (target.y + ((i * (shot.y - target.y)) >> 8));
        int hz = (int) (target.z + ((i * (shot.z - target.z)) >> 8));

        // the shot's velocity is the vector from
        // this point on the sphere to the predicted target position.
        shot.vx = px - hx;
        shot.vy = py - hy;
        shot.vz = pz - hz - 40;
        return true;
    }

    /**
     * Uses a free particle, or takes over the oldest one when all eight are busy.
     */
    private final void spawnParticle(SpaceObject source)
    {
        // if all particles are in use, the oldest
        // particle is used again
        Particle oldest = particles[0];
        Particle availableParticle = null;
        // find an inactive particle
        for (int i = 0; i < 8; i++) {
            Particle particle = particles[i];

            if (!particle.active) {
                availableParticle = particle;
                break;
            } else if (particle.age > oldest.age) {
                oldest = particle;
            }
        }

        // check for no available particle
        if (availableParticle == null) {
            availableParticle = oldest;
            availableParticle.unlink();
        }

        // initialize the particle
        availableParticle.reset();
        availableParticle.active = true;
        availableParticle.x = source.x;
        availableParticle.y = source.y;
        availableParticle.z = source.z;
        availableParticle.vx = source.vx;
        availableParticle.vy = source.vy;
        availableParticle.vz = source.vz;

        // insert particle into the object list
        insertSorted(availableParticle);
    }

    /**
     * Brings one more enemy in at depth 1296 from the limited slots, counting it out of the number
     * still to spawn.
     */
    private final void spawnEnemy()
    {
        Enemy availableEnemy = null;
        // find an inactive enemy
        for (int i = 0; i < enemySlotCount; i++) {
            Enemy enemy = enemies[i];
            if (!enemy.active) {
                availableEnemy = enemy;
                break;
            }
        }
        // cannot spawn if maximum already in field
        if (availableEnemy == null) {
            return;
        }

        // initialize the enemy
        availableEnemy.reset();
        availableEnemy.active = true;
        availableEnemy.phase = frameCounter;
        availableEnemy.x = (random.nextInt() % 864);
        availableEnemy.y = (random.nextInt() % 864);
        availableEnemy.z = -1296;

        availableEnemy.vx = random.nextInt() % 25;
        availableEnemy.vy = random.nextInt() % 25;
        availableEnemy.vz = random.nextInt() % 6;

        // Same kind roll as startMission, 0..8, but compared with missionNumber, so kind 1 enemies
        // appear from mission 1.
        int nextEnemyKind = random.nextInt() >> 60;
        if (nextEnemyKind < 0) {
            nextEnemyKind *= -1;
        }
        if (nextEnemyKind < missionNumber) {
            availableEnemy.kind = 1;
        } else {
            availableEnemy.kind = 0;
        }

        // insert enemy into the object list
        insertSorted(availableEnemy);

        // count the new enemy
        enemyCount++;
        enemiesLeft--;
    }

    /**
     * A bolt bursts into a blast. When all three blast slots are busy, the oldest is reused.
     */
    private final void spawnBlast(SpaceObject source)
    {
        // flash screen for collision
        hitFlash = 1;

        // if all blasts are in use, the oldest
        // blast is used again
        Blast oldest = blasts[0];
        Blast availableBlast = null;
        // find an inactive blast
        for (int i = 0; i < 3; i++) {
            Blast blast = blasts[i];
            if (!blast.active) {
                availableBlast = blast;
                break;
            } else if (blast.age > oldest.age) {
                oldest = blast;
            }
        }
        // check for no available blast
        if (availableBlast == null) {
            availableBlast = oldest;
            availableBlast.unlink();
        }

        // initialize the blast
        availableBlast.reset();
        availableBlast.active = true;
        availableBlast.x = source.x;
        availableBlast.y = source.y;
        availableBlast.z = source.z;
        availableBlast.vx = source.vx;
        availableBlast.vy = source.vy;
        availableBlast.vz = -40;

        // insert blast into the object list
        insertSorted(availableBlast);
    }

    private final void resolveHit(Enemy enemy, SpaceObject shot)
    {
        // remove this shot
        shot.active = false;
        shot.unlink();

        destroyEnemy(enemy);
    }

    /**
     * Any kill path arrives here. The level ends once nothing is left in the field or still to
     * spawn.
     */
    private final void destroyEnemy(Enemy enemy)
    {
        // spawn a particle where it used to be
        spawnParticle(enemy);

        // deactivate and remove the enemy from processing
        enemy.active = false;
        enemy.unlink();

        // enemy count counts down, kills count up
        enemyCount--;
        kills++;
        game.sound.playEnemyDestroyedSound();

        // did we kill the last one?  then it's the level-end state
        if ((enemyCount == 0) && (enemiesLeft == 0)) {
            // a dead player never goes to the level end
            if (gameState != STATE_DAMAGED) {
                gameState = STATE_LEVELEND;
            }
        }

        // if it was the locked target, unlock the target
        if (enemy == lockedTarget)
        {
            lockedTarget = null;
        }
        hudDirty = true;
    }

    private final void playerHit(Shot shot)
    {
        // shot hit the player -- shake the screen a bit
        hitFlash = 3;
        shakeTimer = 3;
        // deactivate and unlink the shot
        shot.active = false;
        shot.unlink();
        game.sound.playHitSound();

        // on destroyed, set level
        shield -= 5;
        if (shield <= 0) {
            shield = 0;
            gameState = STATE_DAMAGED;
        }
        hudDirty = true;
    }

    private final void updateParticles() {
        for (int i = 0; i < 8; i++) {
            Particle particle = particles[i];
            if (!particle.active) {
                continue;
            }

            // age the particle, maybe ending it
            particle.update();

            // and move it by correct velocity
            if (particle.active) {
                particle.x += particle.vx;
                particle.y += particle.vy;
                particle.z += particle.vz + 40;
                if ((Math.abs(particle.x) > 1728)
                        || (Math.abs(particle.y) > 1728)
                        || (Math.abs(particle.z) > 1728)) {
                    particle.active = false;
                    particle.unlink();
                } else {
                    particle.sortByZ();
                }
            }
        }
    }

    private final void updateBlasts()
    {
        for (int i = 0; i < 3; i++) {
            Blast blast = blasts[i];
            if (!blast.active) {
                continue;
            }

            // maybe grow the blast out, or kill it off
            blast.update();

            if (blast.active) {
                // move it by correct velocity
                blast.x += blast.vx;
                blast.y += blast.vy;
                blast.z += blast.vz + 40;
                blast.sortByZ();
            } else {
                // A blast that has finished frees the one-bolt limit.
                --activeBolts;
                continue;
            }

            // and damage anything within the sphere,
            // including the player
            int radius = blast.radius();
            int radiusSq = radius * radius;

            int j;
            // first the enemies...
            for (j = 0; j < enemySlotCount; j++) {
                Enemy enemy = enemies[j];
                if (!enemy.active) {
                    continue;
                }

                int dx = enemy.x - blast.x;
                int dy = enemy.y - blast.y;
                int dz = enemy.z - blast.z;
                if ((dx * dx + dy * dy + dz * dz) <= radiusSq) {
                    enemy.active = false;
                    enemy.unlink();
                    destroyEnemy(enemy);
                }
            }
            // then the player
            if ((blast.x * blast.x + blast.y * blast.y + blast.z * blast.z) <= radiusSq) {
                hitFlash = 1;
                shakeTimer = 1;
                --shield;
                if (shield <= 0) {
                    shield = 0;
                    gameState = STATE_DAMAGED;
                }
            }
        }
    }

    /**
     * While slots and reserves remain, a new enemy spawns with chance 85/256 per frame.
     */
    private final void updateEnemies()
    {
        // is it time to spawn another enemy?
        // the rate is decided by chance
        if ((enemyCount < enemySlotCount)
                && (enemiesLeft > 0)
                && ((random.nextInt() & 0xFF) < 85)) {
            spawnEnemy();
        }

        for (int i = 0; i < enemySlotCount; i++)
        {
            Enemy enemy = enemies[i];
            if (!enemy.active) {
                continue;
            }

            // enemy AI
            enemy.update();
            // move by current velocity vector
            enemy.x += enemy.vx;
            enemy.y += enemy.vy;
            enemy.z += enemy.vz + 40;
            enemy.sortByZ();
        }
    }

    private final void updateShots()
    {
        // perform movement calculations
        for (int i = 0; i < 16; i++)
        {
            Shot shot = shots[i];
            if (!shot.active) {
                continue;
            }
            // move it by current velocity vector
            shot.x += shot.vx;
            shot.y += shot.vy;
            shot.z += shot.vz + 40;

            // unlink and disable shots that leave the field; a photon bolt bursts there
            if ((Math.abs(shot.x) > 1728)
                    || (Math.abs(shot.y) > 1728)
                    || (Math.abs(shot.z) > 1728)) {
                if (shot.kind == 2) {
                    spawnBlast(shot);
                }
                shot.active = false;
                shot.unlink();
                continue;
            } else {
                // A bolt that runs out of lifetime bursts where it is.
                if (--shot.lifetime <= 0) {
                    // photon bolt bursts at the end of its life
                    if (shot.kind == 2) {
                        spawnBlast(shot);
                    }
                    shot.active = false;
                    shot.unlink();
                } else
                if (shot.active) {
                    // reposition shot on screen
                    shot.sortByZ();
                }
            }
        }

        // check for hits
        for (int i = 0; i < 16; i++)
        {
            Shot shot = shots[i];
            if (!shot.active) {
                continue;
            }

            // player shots and bolts hit enemies
            if (shot.kind != 1)
            {
                for (int j = 0; j < enemySlotCount; j++)
                {
                    Enemy enemy = enemies[j];
                    if (!enemy.active) {
                        continue;
                    }

                    // check distance to shot
                    if ((Math.abs(shot.x - enemy.x) <= 15)
                            && (Math.abs(shot.y - enemy.y) <= 15)
                            && (Math.abs(shot.z - enemy.z) <= 60)) {
                        // photon bolt bursts on any hit
                        if (shot.kind == 2) {
                            spawnBlast(shot);
                        }
                        resolveHit(enemy, shot);
                        break;
                    }
                }
            }
            else
            {
                // check for a hit on the player
                if ((Math.abs(shot.x) <= 15)
                        && (Math.abs(shot.y) <= 15)
                        && (Math.abs(shot.z) <= 15)) {
                    playerHit(shot);
                }
            }

            // player and enemy shots that meet destroy each other
            if (shot.active) {
                // Only later indices are checked, so each pair is tested once.
                for (int j = i + 1; j < 16; j++) {
						// inactive shots and shots of the same side don't matter
						Shot coshot = shots[j];
						if (!coshot.active) {
							continue;
						}
						if ((coshot.kind == 1) == (shot.kind == 1)) {
							continue;
						}
						// bounds checking
						if ((Math.abs(shot.x - coshot.x) > 15)
							|| (Math.abs(shot.y - coshot.y) > 15)
							|| (Math.abs(shot.z - coshot.z) > 60)) {
							continue;
						}

						// photon bolt bursts on impact
						if ((shot.kind == 2) || (coshot.kind == 2)) {
						    spawnBlast(shot);
						}

						// deactivate both shots
						spawnParticle(coshot);
						shot.active = false;
						shot.unlink();
						coshot.active = false;
						coshot.unlink();
						break;
					}
            }

        }
    }

    /**
     * One world step: lock drift, stars, enemies (play only), shots, particles, then blasts. Enemy
     * shots come from enemy updates, so the order affects what is hit this frame.
     */
    private final void updateFrame() {
        ++frameCounter;

        if ((lockedTarget != null)
                && (lockTimer > 0)) {
            decayLock();
        }

        moveStars();
        if ((gameState == STATE_PLAY)) {
            updateEnemies();
        }
        updateShots();
        updateParticles();
        updateBlasts();
    }

    /**
     * While the lock holds, the world shifts against the target's x/y velocity to keep it centred.
     */
    private final void decayLock() {
        --lockTimer;
        if (lockTimer <= 0) {
            lockTimer = 0;
        } else {
            shiftWorld(-lockedTarget.vx, -lockedTarget.vy, 0);
        }
    }

    private final void moveStars() {
        // update positions of stars only.
        for (int i = 0; i < game.starCount; i++) {
            starZ[i] += 40;
            // return to the far horizon if the star has drifted too close
            if (starZ[i] > 1728) {
                starX[i] = (random.nextInt() % 864);
                starY[i] = (random.nextInt() % 864);
                starZ[i] = -1728;
            }
        }
    }

    /**
     * Draws the viewport inside a clip, then redraws the HUD only when its values changed.
     */
    private final void drawCockpit()
    {
        clipper.saveClip(bufferGraphics);
        bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);

        // flash the screen on a hit
        int c = monochrome ? 255 : 0;
        if (hitFlash > 0) {
            c = 255 - c;
        }
        bufferGraphics.setGrayScale(c);
        bufferGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);

        drawStarfield();
        drawObjects();
        drawReticle();

        clipper.restoreClip();

        if (hudDirty) {
            drawHud();
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
    }

    private final void drawControls()
	{
		bufferGraphics.setGrayScale( monochrome ? 0xFE : 0x00 );
		bufferGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);

		drawStarfield();

		drawHud();

		if ( game.shortCredits )
		{
			bufferGraphics.setGrayScale( monochrome ? 0x00 : 0xFE );
			bufferGraphics.setFont(hudFont);
			int y = 25;
			bufferGraphics.drawString("CONTROLS", centerX, y, Graphics.BASELINE | Graphics.HCENTER);
			y += hudFont.getHeight();
			bufferGraphics.drawString("CONTROLS", 3, y, Graphics.TOP | Graphics.LEFT);
			y += hudFont.getHeight()+2;
			bufferGraphics.drawString("Steer: nav keys", 3, y, Graphics.TOP | Graphics.LEFT);
			y += hudFont.getHeight()+2;
			bufferGraphics.drawString("...or 2, 8, 4, 6", 3, y, Graphics.TOP | Graphics.LEFT);
			y += hudFont.getHeight()+2;
			bufferGraphics.drawString("5 = Fire", 3, y, Graphics.TOP | Graphics.LEFT);
			y += hudFont.getHeight()+2;
	   		bufferGraphics.drawString("7 = Photon Bolt", 3, y, Graphics.TOP | Graphics.LEFT);
			y += hudFont.getHeight()+2;
			bufferGraphics.drawString("* = Pause/Menu", centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			bufferGraphics.drawImage(keymapImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		}
		// drawControls never calls saveClip itself; the restore relies on the last save made,
		// which is drawHud's.
		clipper.restoreClip();
	}

    private final void drawLevelComplete()
	{
		drawCockpit();

		// use graphics context's clip to prevent
		// over-drawing the edges of the screen
		clipper.saveClip(bufferGraphics);
		bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);

		if ( game.shortCredits )
		{
			bufferGraphics.setFont(bigFont);
			bufferGraphics.setGrayScale(monochrome ? 0x00 : 0xFE);
			int y = centerY - bigFont.getHeight();
			bufferGraphics.drawString("Well Done!", centerX, y, Graphics.BASELINE | Graphics.HCENTER);
			bufferGraphics.setFont(hudFont);
		   	y += bigFont.getHeight()*2;
			bufferGraphics.drawString("Mission", centerX, y, Graphics.BASELINE | Graphics.HCENTER);
		    y += hudFont.getHeight();
			bufferGraphics.drawString("Accomplished!", centerX, y, Graphics.BASELINE | Graphics.HCENTER);
			y += hudFont.getHeight();
			bufferGraphics.drawString("PREPARE FOR WARP...", centerX, y, Graphics.BASELINE | Graphics.HCENTER);
		}
		else
		{
			bufferGraphics.drawImage(wellDoneImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
		}
		clipper.restoreClip();
	}

    private final void drawMissionClear()
    {
        clipper.saveClip(bufferGraphics);
        bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        // The flash is brightest at stateTimer 25: intensity 25 there and 150 at 0 and 50.
        int intensity = (25 + (5 * Math.abs(stateTimer - 25)));
        bufferGraphics.setGrayScale(monochrome ? intensity : 255 - intensity);
        bufferGraphics.fillRect(viewX, viewY, viewWidth, viewHeight);

        drawStarfield();
        drawObjects();
        drawReticle();

        clipper.restoreClip();

        drawHud();
    }

    private final void drawStarfield()
    {
        int cx = centerX;
        int cy = centerY;
        int dist, sx, sy, sr;

        if (monochrome) {
            bufferGraphics.setGrayScale(0);
        }

        // draw the astros
        if (hitFlash == 0) {
            for (int i = 0; i < astroCount; i++) {
                dist = -astroZ[i];
                // don't draw us if behind camera
                if (dist <= 0) {
                    continue;
                }

                // project astro into 2D screen space
                // and draw it there, center aligned
                sx = ((astroX[i] << scaleShift) / dist) + cx;
                sy = cy - (astroY[i] << scaleShift) / dist;
                if (!monochrome) {
                    bufferGraphics.setColor(0x400000);
                }
                // Bounds test uses one scale unit as margin and viewport sizes in screen
                // coordinates.
                sr = 1 << scaleShift;
                // only draw in bounds
                if (((sx - sr) < (viewWidth))
                        && ((sx + sr) >= 0)
                        && ((sy - sr) < (viewHeight))
                        && ((sy + sr) >= 0)
                        && (astroImages[i] != null))
                {
                    bufferGraphics.drawImage(astroImages[i], sx, sy, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        // draw the stars
        for (int i = 0; i < game.starCount; i++)
        {
            dist = -starZ[i];
            // don't draw us if behind camera
            if (dist <= 0) {
                continue;
            }

            // project star into 2D screen space
            // and draw it there
            sx = ((starX[i] << scaleShift) / dist) + cx;
            sy = cy - (starY[i] << scaleShift) / dist;
            // Stars leaving the viewport are moved to the far plane again rather than drawn.
            if ((sx < viewX) || (sx > viewX + viewWidth) || (sy < viewY) || (sy > viewY + viewHeight))
            {
                // reset off-screen stars to the far horizon
                starX[i] = (random.nextInt() % 864);
                starY[i] = (random.nextInt() % 864);
                starZ[i] = -1728;
            }
            else
            {
                if (!monochrome) {
                    bufferGraphics.setColor(starRed[i], starGreen[i], starBlue[i]);
                }
                sr = (dist > 864) ? 2 : 3;
                bufferGraphics.fillRect(sx, sy, sr, sr);
            }
        }
    }

    private final void drawObjects()
    {
        SpaceObject iter = firstObject;
        while (iter != null)
        {
            iter.draw();
            iter = iter.next;
        }
    }

    /**
     * The HUD is drawn twice from one image: the second copy is offset so its other half shows in
     * the opposite bar. Positions come from the game's layout fields.
     */
    private final void drawHud()
    {
        int x, y, i;

        hudDirty = false;
        clipper.saveClip(bufferGraphics);

        if (game.statusBarHorizontal) {
            bufferGraphics.setGrayScale(monochrome ? 0xFF : 0x00);
            // erase, then clip the top viewport
            bufferGraphics.fillRect(0, 0, getWidth(), game.statusBarWidth);
            bufferGraphics.setClip(0, 0, getWidth(), game.statusBarWidth);

            // draw the top status bar
            bufferGraphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // overlay lights on the spent photon bolt slots
            i = 12 - photonBolts;
            x = game.phoboltsX + (photonBolts * game.phoboltsWidth);
            while (i-- > 0) {
                bufferGraphics.drawImage(hudLightImage, x, game.phoboltsY, Graphics.TOP | Graphics.LEFT);
                x += game.phoboltsWidth;
            }

            // erase, then clip the bottom viewport
            bufferGraphics.fillRect(0, getHeight() - game.statusBarWidth, getWidth(), game.statusBarWidth);
            bufferGraphics.setClip(0, viewY + viewHeight, getWidth(), game.statusBarWidth);

            // then the bottom status bar
            bufferGraphics.drawImage(hudImage, 0, viewY + viewHeight - game.statusBarWidth - game.statusBarImageGap, Graphics.TOP | Graphics.LEFT);

            // and the battery
            x = game.shieldX;
            y = (game.shieldY - game.statusBarWidth - game.statusBarImageGap) + (viewY + viewHeight);
            // The unfilled part of the shield bar is erased from the right (or top) in proportion
            // to lost shield.
            i = (shield * game.shieldWidth) / 100;
            bufferGraphics.fillRect(x + i, y, (game.shieldWidth - i), game.shieldHeight);

            x = game.killsX;
            y = (game.killsY - game.statusBarWidth - game.statusBarImageGap) + (viewY + viewHeight);
            // Kills this mission = total - in field - still to spawn.
            drawTwoDigits(enemiesTotal - enemyCount - enemiesLeft, x, y);
        } else {
            // clear the left status area
            bufferGraphics.setGrayScale( monochrome ? 0xFF : 0x00 );
            bufferGraphics.fillRect(0, 0, game.statusBarWidth, getHeight());

            // clip it, then draw the graphic
            bufferGraphics.setClip(0, 0, game.statusBarWidth, getHeight());
            bufferGraphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // overlay lights on the spent photon bolt slots
            i = 12 - photonBolts;
            x = game.phoboltsX;
            y = game.phoboltsY;
            while (i-- > 0)
            {
                bufferGraphics.drawImage(hudLightImage, x, y, Graphics.TOP | Graphics.LEFT);
                y += game.phoboltsHeight;
            }

            // clear the right status area
            bufferGraphics.fillRect(viewX + viewWidth, 0, game.statusBarWidth, getHeight());

            // clip it, then draw the graphic
            bufferGraphics.setClip(viewX + viewWidth, 0, game.statusBarWidth, getHeight());
            bufferGraphics.drawImage(hudImage, viewX + viewWidth - game.statusBarWidth - game.statusBarImageGap, 0, Graphics.TOP | Graphics.LEFT);

            // draw the battery
            x = game.shieldX;
            y = game.shieldY;
            x = (x - game.statusBarWidth - game.statusBarImageGap) + (viewX + viewWidth);
            bufferGraphics.setGrayScale(monochrome ? 0xFF : 0x00);
            i = (shield * game.shieldHeight) / 100;
            bufferGraphics.fillRect(x, y, game.shieldWidth, game.shieldHeight - i);

            x = game.killsX;
            y = game.killsY;
            x = (x - game.statusBarWidth - game.statusBarImageGap) + (viewX + viewWidth);
            drawTwoDigits(enemiesTotal - enemyCount - enemiesLeft, x, y);
        }

        clipper.restoreClip();
    }

    private final void drawReticle()
    {
        int x, y, x2, y2;
        // reticle
        bufferGraphics.setGrayScale(monochrome ? 0x00 : 0xFF);

        x = 20;
        y = 12;
        bufferGraphics.drawLine(
                centerX - x, centerY,
                centerX - (x - 12), centerY);

        bufferGraphics.drawLine(
                centerX + x, centerY,
                centerX + (x - 12), centerY);

        bufferGraphics.drawLine(
                centerX, centerY - y,
                centerX, centerY - (y - 8));

        bufferGraphics.drawLine(
                centerX, centerY + y,
                centerX, centerY + (y - 8));

        // With no target, the lock timers reset, so a new target has to be locked again.
        if (lockedTarget == null)
        {
            lastLockedTarget = null;
            lockTimer = 0;
            return;
        }

        bufferGraphics.setFont(hudFont);
        bufferGraphics.setGrayScale(0x80);

        if (lastLockedTarget != lockedTarget)
        {
            // initialize the lock animation
            lockAnimTimer = 8;
            lastLockedTarget = lockedTarget;
            lockTimer = 0;
        }

        // The lock engages once the target is within ±20 of the view axis, and holds for 40
        // frames.
        if ((Math.abs(lockedTarget.x) <= 20)
                && (Math.abs(lockedTarget.y) <= 20)
                && (lockTimer == 0)) {
            // if target is locked in, set lock timer
            lockTimer = 40;
            lockAnimTimer = 0;
        }
        if (lockAnimTimer > 0) {
            --lockAnimTimer;
        }

        x = centerX + 45;
        if (lockAnimTimer > 0) {
            int limit = viewWidth;
            if (viewWidth > (viewHeight * 2)) {
                limit = (viewHeight * 2);
            }
            // For 8 frames the lock scale slides in from the edge toward its place.
            x = x + ((limit - x) * lockAnimTimer) / 8;
        }

        // vertical
        bufferGraphics.drawLine(x, centerY - 32, x, centerY + 32);
        for (y2 = centerY - 32; y2 <= (centerY + 32); y2 += 16)
        {
            bufferGraphics.drawLine(x - 4, y2, x, y2);
        }
        bufferGraphics.drawImage(leftArrowImage, x, lockY, Graphics.RIGHT | Graphics.VCENTER);
        if (lockAnimTimer == 0)
        {
            if (game.shortCredits)
            {
                String valueText;
                if (lockTimer == 0) {
                    valueText = Integer.toString(lockedTarget.y);
                } else {
                    valueText = "LOCK";
                }
                bufferGraphics.setColor(monochrome ? 0x000000 : 0xFF0000);
                bufferGraphics.drawString(valueText, x + 8, lockY, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setGrayScale(0x80);
            }
            else if (lockTimer != 0)
            {
                bufferGraphics.drawImage(lockIconImage, centerX, centerY + 45, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // horizontal
        y = centerY + 40;
        if (lockAnimTimer > 0)
        {
            y = y + (((viewHeight - y) * lockAnimTimer) / 8);
        }

        bufferGraphics.drawLine(centerX - 32, y, centerX + 32, y);
        for (x2 = centerX - 32; x2 <= (centerX + 32); x2 += 16)
        {
            bufferGraphics.drawLine(x2, y - 4, x2, y);
        }

        bufferGraphics.drawImage(upArrowImage, lockX, y, Graphics.BOTTOM | Graphics.HCENTER);
        if ((lockAnimTimer == 0) && (game.shortCredits))
        {
            String valueText;
            if (lockTimer == 0) {
                valueText = Integer.toString(lockedTarget.x);
            } else {
                valueText = "LOCK";
            }
            bufferGraphics.setColor(monochrome ? 0x000000 : 0xFF0000);
            bufferGraphics.drawString(valueText, lockX, y + 8, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.setGrayScale(0x80);
        }
    }

    /**
     * digitImage is a strip of 0–9. Each digit is cut out by clipping a cell and moving the strip
     * left by digit*width. Only 0..99 displays correctly. The clip is left changed for the caller
     * to restore.
     */
    private final void drawTwoDigits(int value, int x, int y)
	{
		int sx;
		bufferGraphics.setGrayScale( monochrome ? 0xFF : 0x00 );
		bufferGraphics.fillRect(x, y, 2*game.numFontWidth, 2*game.numFontHeight);

		sx = (value/10)*game.numFontWidth;
		bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
		bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);

		sx = (value%10)*game.numFontWidth;
		bufferGraphics.setClip(x+game.numFontWidth,y,game.numFontWidth,game.numFontHeight);
		bufferGraphics.drawImage(digitImage, x-sx+game.numFontWidth, y, Graphics.TOP | Graphics.LEFT);
	}

    /**
     * Shows up to five digits, skipping leading zeros, with the ones digit always drawn.
     */
    private final void drawScore(int value, int x, int y)
	{
		boolean wrotedigit = false;	// used to skip leading zeroes
		int sx;

		// clear the total rectangle first,
		// then clip each digit to its own cell
		bufferGraphics.setGrayScale( monochrome ? 0xFF : 0x00 );
		bufferGraphics.fillRect(x, y, 5*game.numFontWidth, 2*game.numFontHeight);

		sx = (value/10000%10)*game.numFontWidth;
		if (sx != 0)
		{
			clipper.saveClip(bufferGraphics);
			bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
			bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);
			clipper.restoreClip();
			wrotedigit = true;
			x += game.numFontWidth;
		}

		sx = (value/1000%10)*game.numFontWidth;
		if (sx != 0 || wrotedigit)
		{
			clipper.saveClip(bufferGraphics);
			bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
			bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);
			clipper.restoreClip();
			wrotedigit = true;
			x += game.numFontWidth;
		}

		sx = (value/100%10)*game.numFontWidth;
		if (sx != 0 || wrotedigit)
		{
			clipper.saveClip(bufferGraphics);
			bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
			bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);
			clipper.restoreClip();
			wrotedigit = true;
			x += game.numFontWidth;
		}

		sx = (value/10%10)*game.numFontWidth;
		if (sx != 0 || wrotedigit)
		{
			clipper.saveClip(bufferGraphics);
			bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
			bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);
			clipper.restoreClip();
			wrotedigit = true;
			x += game.numFontWidth;
		}

		sx = (value%10)*game.numFontWidth;
		clipper.saveClip(bufferGraphics);
		bufferGraphics.setClip(x, y, game.numFontWidth, game.numFontHeight);
		bufferGraphics.drawImage(digitImage, x-sx, y, Graphics.TOP | Graphics.LEFT);
		clipper.restoreClip();
	}

    // an enemy fighter; its behavior is supplied in initSprites()
    abstract class Enemy extends SpaceObject {
        int phase;
        int targetX, targetY, targetZ;
        byte mode;
        int modeTimer;
        int cooldown;
        // enemy type, also selects the sprite row
        int kind;

        Enemy() {
            super(SpaceCanvas.this);
            phase = 0;
        }

        abstract void reset();

        abstract void update();
    }

    // a player shot, enemy shot or photon bolt
    abstract class Shot extends SpaceObject {
        int frame;
        int kind;
        int lifetime;

        Shot() {
            super(SpaceCanvas.this);
        }

        abstract void reset();
    }

    // a burst of debris
    abstract class Particle extends SpaceObject {
        int age;
        int[] offX = new int[explosionPieces];
        int[] offY = new int[explosionPieces];
        int[] stepX = new int[explosionPieces];
        int[] stepY = new int[explosionPieces];
        int[] life = new int[explosionPieces];

        Particle() {
            super(SpaceCanvas.this);
        }

        abstract void reset();

        abstract void update();
    }

    // the blast of a photon bolt
    abstract class Blast extends SpaceObject {
        int size;
        int age;
        int stage;

        Blast() {
            super(SpaceCanvas.this);
        }

        abstract void reset();

        abstract void update();

        abstract int radius();
    }

    /**
     * Rows are colour levels chosen per shot kind (r/g/b row numbers); the four columns are
     * animation frames.
     */
    final static int[][] colorTable =
            {
                    {0, 0, 0, 0},
                    {0xFF, 0x80, 0x00, 0x80},
                    {0x00, 0x80, 0xFF, 0x80},
                    {0xFF, 0xFF, 0xFF, 0xFF},
                    {0x00, 0x55, 0xAA, 0xFF}
            };

    static Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    ValteNex game;

    boolean paused;

    // a thread used to manage calling rendering and data update tasks
    Thread gameThread;

    // time at which the next frame is due
    long nextFrameTime;

    // set when the game thread has finished
    volatile boolean threadDone;

    // a graphics buffer for drawing without flicker
    Image backBuffer;
    Graphics bufferGraphics;

    ClipSaver clipper;

    // other state-global variables

    // -- state control --
    // counter used for loading screen only
    int splashFrame;
    // time at which the splash screen ends
    long splashEndTime;
    // time at which the second splash image is shown
    long splashSwapTime;
    int gameState;
    // a counter for game frames
    int frameCounter;
    // current level number
    int missionNumber;

    // -- physics engine --
    // set for a few frames on a hit-- used to flash and shake the screen
    int hitFlash, shakeTimer;
    // health, photon bolts left
    int shield, photonBolts;
    int kills;

    // enemies left to spawn this level, and the level's total
    int enemiesLeft, enemiesTotal;

    // a timer and timestamp used to delay
    // state transitions
    int stateTimer;
    long stateDeadline;

    // -- Rendering --
		Image publisherSplash, gameSplash;
    // enemy sprites:  two kinds * 11 distances
    Image[][] enemyFrames = new Image[2][11];

    // enemies currently in the field
    int enemyCount;

    // set to use grayscale only
    boolean monochrome;
    // set to invert control direction
    boolean invertSteer;

    // screen center and scale for 3D projection:
    int centerX, centerY;
    int scaleShift;

    // coordinate and dimensions of 3D viewport:
    int viewX, viewY;
    int viewWidth, viewHeight;

    // alternates between the four gun positions
    int fireIndex;

		int[] starX = new int[40], starY = new int[40], starZ = new int[40];
		int[] starRed = new int[40], starGreen = new int[40], starBlue = new int[40];
		int[] astroX = new int[2], astroY = new int[2], astroZ = new int[2];
		Image[] astroImages = new Image[2];
		String[] astroPaths = new String[2];
		int astroCount;

    // head of the list of active objects, sorted by depth
    SpaceObject firstObject = null;

    /**
     * Enemy slots; at most this many enemies are in the field at once.
     */
    static int enemySlotCount = 4;
    Enemy[] enemies = new Enemy[enemySlotCount];

    Shot[] shots = new Shot[16];

    // used to rate-limit the number of player shots in flight
    int playerShotCount;

    Particle[] particles = new Particle[8];
    Blast[] blasts = new Blast[3];

    // used to allow only one photon bolt at a time
    int activeBolts;

    // the enemy under the reticle
    Enemy lockedTarget;
    // screen position of the locked target
    int lockX, lockY;
    int lockTimer, lockAnimTimer;
    Image upArrowImage;
    Image leftArrowImage;
    Enemy lastLockedTarget;

    // HUD images
    Image hudImage, hudLightImage, digitImage;
    boolean hudDirty;

    // -- User Input --
    // set if player has pressed fire or the photon bolt key
    boolean fireRequested, photonBoltRequested;
    int verticalInput, horizontalInput;

    // -- Assets --
    Image gameOverImage, scoreLabelImage, pressKeyImage, endGameImage, keymapImage, wellDoneImage, lockIconImage;
    Image mission1Image, mission2Image, mission3Image, mission4Image;
    Image mission5Image, mission6Image, mission7Image, mission8Image,mission9Image;

    // util objects
    Random random;
	int touchX, touchY;					// last touch position

    private long lastTouchTime;
    // one-shot sound for the end screens
    private boolean endSoundPending = true;

    private final static int[] shotOffsetX =
            {
                    40, -40, -40, 40
            };
    private final static int[] shotOffsetY =
            {
                    -40, -40, 40, 40
            };

    final static int[] shotSizes =
            {20, 20, 8};
    final static int[] shotLifetimes =
            {150, 100, 5};

    static int explosionPieces = 16;

    final static int[] colorPalette =
            {
                    0, 64, 64, 64,
                    128, 128, 128, 255, 255
            };

    final static int[] grayPalette =
            {
                    255, 255, 255, 128, 128, 128, 0, 0, 0
            };

}
