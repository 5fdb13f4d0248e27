package util;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
*	<p><b>SoundManager</b> plays the MIDI sounds and keeps the sound setting in a record store</p>
*	<p> and implements PlayerListener to track sound state</p>
*/

public class SoundManager implements PlayerListener {
    public boolean shutDown = false;
    public boolean soundOn = true ;
    /**
     * Fields read by player callbacks on another thread are volatile so changes are seen across
     * threads.
     */
    protected volatile int		playState = 0;
    protected volatile int	playPriority = 0;
    private String recordName;

    Player player;

    public SoundManager(String recordName)
    {
        this.recordName = recordName;
	// Defaults to on when nothing is stored or the store cannot be read.
	this.soundOn = loadSetting();
    }

    public final void playTitleMusic()
    {
	// Priority 5 is above every effect, so music interrupts effects, but a priority-1 enemy sound
	// cannot interrupt a hit at 4.
	this.playMidi(5, "/sound/SND_TITLE.mid");
    }

    public final void playGameOverMusic()
    {
	this.playMidi(5, "/sound/SND_GAME_OVER.mid");
    }

    public final void playNextLevelMusic()
    {
	this.playMidi(5, "/sound/SND_NEXT_LEVEL.mid");
    }

    public final void playGameCompleteMusic()
    {
	this.playMidi(5, "/sound/SND_GAME_COMPLETE.mid");
    }

    public final void playEnemyDestroyedSound()
    {
	this.playMidi(1, "/sound/SND_ENEMY_DESTROYED.mid");
    }

    public final void playPhoboltFireSound()
    {
	this.playMidi(2, "/sound/SND_PHOBOLT_FIRE.mid");
    }

    public final void playHitSound()
    {
	this.playMidi(4, "/sound/SND_HIT.mid");
    }

    //	Player Listener
    public void playerUpdate ( Player p, String event, Object eventData )
    {
        if( event.equals( PlayerListener.END_OF_MEDIA ) )
        {
	    // Resetting the priority to 0 lets any sound play next; until media ends, equal or lower
	    // priorities are dropped. A replaced player that ends late leaves the new one's priority.
	    if (p == this.player)
	    {
		this.playPriority = 0;
	    }
            // Closes the player that ended, which may be one that playMidi has already replaced.
            p.close();
        }
    }

    protected  synchronized void setPlayState(int ps)
    {
	this.playState = ps;
    }

    public void setSoundOn(boolean on)
    {
        this.soundOn = on;
    }

    public void shutdown()
    {
        this.shutDown = true;
	if( this.player != null )
        {
		this.player.close();
        }
	this.saveSetting(this.soundOn);
    }

    // plays only when the priority is higher than that of the sound playing
    protected void playMidi(int priority, String name)
    {
        // After shutdown nothing plays, even if sound is turned back on.
        if(soundOn && !shutDown)
        {
            if(priority > this.playPriority)
            {
                try{
                    // The player being replaced is closed first, so its END_OF_MEDIA never
                    // resets the priority of the new one.
                    if (this.player != null)
                    {
                        this.player.close();
                    }
                    this.player =  Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
                    this.player.setLoopCount(1);
                    this.player.prefetch();
                    this.player.addPlayerListener(this);
                    this.player.start();
                    this.setPlayState(Player.STARTED);

                    // Set only after start succeeds, so a failed attempt does not block later
                    // sounds.
                    this.playPriority = priority;
                }
                catch(Exception e)
                {
                    if (this.player != null)
                    {
                        this.player.close();
                    }
                    this.player = null;
                    // 0 matches no Player state constant, which marks that nothing is playing.
                    this.setPlayState(0); // invalid state
                    this.playPriority = 0;
                    System.gc();
                }
            }
        }
    }

    protected void saveSetting(boolean sound)
    {
        try{
	    try {
		// Deleting and recreating the store keeps exactly one record, which loadSetting reads as
		// the first one enumerated.
		RecordStore.deleteRecordStore(this.recordName+"SOUND");
	    }
	    catch(Exception e)
            {

		// May happen if first time install
	    }
	    RecordStore rs = RecordStore.openRecordStore(this.recordName+"SOUND", true);
	    if(rs != null)
            {
		// Stores the text "true" or "false"; loadSetting treats anything other than "false" as on.
		byte[] data = String.valueOf(sound).getBytes();
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	    }
	}
	catch(Exception e){
	}
    }

    protected boolean loadSetting()
    {
	boolean ret = true;
	try
        {
	    // Passing false means no store is created on first run; the exception leaves the default
	    // of true.
	    RecordStore rs = RecordStore.openRecordStore(this.recordName+"SOUND", false);

	    try
            {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
		byte[] data = re.nextRecord();
		if((new String(data)).trim().equals("false"))
                {
		   ret = false;
		}
	    }
            catch(Exception e)
            {
		// May happen
	    }
	    rs.closeRecordStore();
	}
	catch(Exception e)
        {
	}
	return ret;
    }
}
