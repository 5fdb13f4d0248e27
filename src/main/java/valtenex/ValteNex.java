/*
 * Reads device layout values from the application properties, builds the pause menu and the
 * support, credits and about forms, and shows the game canvas on first start. Every menu pick and
 * every Menu button on a form arrives in commandAction, which decides what to do from the list's
 * selected index. The menu's sound label and the SoundManager share the soundOn flag, so
 * updateSoundMenu must run after each change. Pausing always leads to the pause menu, and quitting
 * goes through destroyApp so that the sound setting gets saved.
 */
package valtenex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import util.SoundManager;

/**
 * This is the application entry point
 */
public class ValteNex extends MIDlet implements CommandListener
{
    // constants
    private final static int    MENU_CONTINUE   = 0;
    /**
     * commandAction switches on pauseMenu.getSelectedIndex(), so if MenuItems.items is reordered
     * and these values are not, a pick runs the wrong action.
     */
    private final static int    MENU_NEW_GAME   = 1;
    private final static int    MENU_INVERT_JOYSTICK = 2;
    private final static int    MENU_SOUND      = 3;
    private final static int    MENU_SUPPORT    = 4;
    private final static int    MENU_CREDITS    = 5;
    private final static int    MENU_ABOUT      = 6;
    private final static int    MENU_QUIT       = 7;

    // screen-defined (device dependent) values, read from the application properties

    boolean statusBarHorizontal;
    /**
     * Holds the raw statusbar.orient text. statusBarHorizontal is true only when the trimmed text
     * is exactly "h", so "v" or "H" gives false.
     */
    String  statusOrient;
    // selects the shorter credits text
    boolean shortCredits = false;

    /**
     * These layout values are filled by loadSettings through getIntProperty and keep its default
     * when the property is missing or not a plain integer.
     */
    int statusBarWidth;
    int statusBarImageGap;
    int phoboltsX;
    int phoboltsY;
    int phoboltsWidth;
    int phoboltsHeight;
    int shieldX;
    int shieldY;
    int shieldWidth;
    int shieldHeight;
    int numFontWidth;
    int numFontHeight;
    int killsX;
    int killsY;
    int starCount;
    int phoboltKey;

    /**
     * Set by loadSettings and read by buildAboutForm, so loadSettings has to run before the about
     * form is built.
     */
    String appVersion = null;

    private Display         display;

    // menu handling
    private List            pauseMenu;
    private Command         selectCommand;

    // support / credits / about screen
    private Form            creditsForm;
    private Command         creditsBackCommand;

    private Form            supportForm;
    private Command         supportBackCommand;

    private Form            aboutForm;
    private Command         aboutBackCommand;

    // main game canvas
    private SpaceCanvas     game;

    // used for initialize
    private boolean firstRun;

    // sound manager
    public SoundManager sound;

    public ValteNex()
    {

        // Runs first, because SpaceCanvas is built below, and its static enemySlotCount and
        // explosionPieces are overwritten here from the properties.
        loadSettings();

        // The SoundManager reads the stored sound setting in its constructor, and it must exist
        // before updateSoundMenu reads sound.soundOn.
        sound = new SoundManager("ValteNexGOLD");
        // create the game canvas

        display = Display.getDisplay(this);
        game    = new SpaceCanvas(this);

        // create a menu
        pauseMenu = new List("Paused", List.IMPLICIT, MenuItems.items, null);
        // The list starts with the raw "Sound <SOUND_KEYWORD>" label, and this call replaces it
        // with On or Off before the menu is first shown.
        updateSoundMenu();
        selectCommand = new Command("Select", Command.SCREEN, 1);
        pauseMenu.addCommand(selectCommand);
        pauseMenu.setCommandListener(this);

        // create a setup data screen
        supportBackCommand = new Command("Menu", Command.SCREEN, 1);
        // Each form is created before its build method, because that method appends items and
        // commands to the field.
        supportForm = new Form("Support");
        buildSupportForm();

        creditsBackCommand = new Command("Menu", Command.SCREEN, 1);
        creditsForm = new Form("Credits");
        buildCreditsForm();

        aboutBackCommand = new Command("Menu", Command.SCREEN, 1);
        aboutForm = new Form("About");
        buildAboutForm();

        // setup a flag to initialize the canvas
        firstRun = true;
    }

    /**
     * startApp runs again after every resume. The firstRun guard keeps sprites from being loaded
     * twice and leaves the pause menu on screen after a pause.
     */
    public void startApp()
    {
        // initialize the sprite Image objects in the SpaceCanvas
        if (firstRun)
        {
            display.setCurrent(game);
            game.initSprites();
            firstRun = false;
        }
    }

    /**
     * The game is paused and the pause menu shown before the platform is told the MIDlet is
     * paused.
     */
    public void pauseApp()
    {
        pauseGame();
        notifyPaused();
    }

    /**
     * The unconditional flag is ignored. sound.shutdown closes any playing player and writes the
     * soundOn flag to the record store.
     */
    public void destroyApp(boolean unconditional)
    {
        game.releaseResources();
        sound.shutdown();
    }

    // replaces the sound keyword in the menu with the current sound state
    public void updateSoundMenu()
    {
        int i;
        // Every item that holds the keyword gets its label rebuilt. MenuItems.items itself is
        // never changed, so the keyword is still found on later calls.
        for( i = 0 ; i < MenuItems.items.length ; i++)
        {
            if( MenuItems.items[i].indexOf("<SOUND_KEYWORD>") != -1)
            {
                if( sound.soundOn )
                {
                    // For "Sound <SOUND_KEYWORD>" the text before the keyword is "Sound ", which
                    // gives "Sound On".
                    String label = MenuItems.items[i].substring(0,MenuItems.items[i].indexOf("<SOUND_KEYWORD>")) + "On";
                    pauseMenu.set( i, label, null);
                }
                else
                {
                    String label = MenuItems.items[i].substring(0,MenuItems.items[i].indexOf("<SOUND_KEYWORD>")) + "Off";
                    pauseMenu.set( i, label, null);
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // An IMPLICIT list sends List.SELECT_COMMAND when an item is picked directly, and
        // selectCommand comes from the soft key, so both go through the same switch.
        if ((c == List.SELECT_COMMAND) || (c == selectCommand))
        {
            switch (pauseMenu.getSelectedIndex())
            {
                case MENU_CONTINUE:
                {
                    // bring the game window back and take it out of pause mode
                    display.setCurrent(game);
                    game.setPaused(false);
                    break;
                }

                case MENU_NEW_GAME:
                {
                    // restart the game and bring the game window back
                    game.restart();
                    display.setCurrent(game);
                    break;
                }

                case MENU_INVERT_JOYSTICK:
                {

                   // toggleSteer is called before the canvas comes back, so the game resumes with
                   // the new steering.
                   game.toggleSteer();

                    // bring the game window back and take it out of pause mode
                    display.setCurrent(game);
                    game.setPaused(false);
                    break;
                }

                case MENU_SOUND:
                {
                    // Only the in-memory flag changes here. It reaches the record store when
                    // sound.shutdown runs in destroyApp. The pause menu stays shown, so the user
                    // sees the new label at once.
                    sound.setSoundOn( !sound.soundOn );
                    updateSoundMenu();
                    break;
                }

                case MENU_SUPPORT:
                {
                    display.setCurrent(supportForm);
                    break;
                }

                case MENU_CREDITS:
                {
                    display.setCurrent(creditsForm);
                    break;
                }

                case MENU_ABOUT:
                {
                    display.setCurrent(aboutForm);
                    break;
                }

                // exitApp calls destroyApp, so quitting from the menu also saves the sound
                // setting.
                case MENU_QUIT:
                {
                    // free any resources allocated
                    game.releaseResources();
                    exitApp();
                    break;
                }

            }
        }
        else if ((c == creditsBackCommand) || (c == aboutBackCommand) || (c == supportBackCommand))
            display.setCurrent(pauseMenu);

    }

    /**
     * MIDP does not call destroyApp after notifyDestroyed, so the cleanup has to happen here,
     * before the MIDlet signals that it has ended.
     */
    void exitApp()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    void pauseGame()
    {
        game.setPaused(true);
        display.setCurrent(pauseMenu);

    }

    /**
     * Picks the text by shortCredits and adds a Menu command, which commandAction turns into a
     * return to the pause menu.
     */
    final void buildCreditsForm()
    {
        StringItem msg;


        // short or full credits text
        if(shortCredits)
            msg = new StringItem(null,
            "Created by\n" +
            "   Jordan P. Reed\n" +
            "GOLD Version by\n" +
            "   Northgate Studio\n" +
            "Engineering by\n" +
            "   Jordan P. Reed\n" +
            "   T. Whitfield\n" +
            "Art & Production\n" +
            "   R. Castellan\n" +
            "\n" +
            "ValteNex GOLD Copyright 2004\n" +
            "Example Games, Inc.");
        else
             msg = new StringItem(null,
                "Created by\n" +
                "   Jordan P. Reed\n" +
                "GOLD Version by\n" +
                "   Northgate Studio\n" +
                "Engineering by\n" +
                "   Jordan P. Reed\n" +
                "   Tessa Whitfield\n" +
                "Art & Production\n" +
                "   Rowan Castellan\n" +
                "\n" +
                "ValteNex GOLD Copyright 2004\n" +
                "Example Games, Inc.");

        creditsForm.append(msg);

        creditsForm.addCommand(creditsBackCommand);
        creditsForm.setCommandListener(this);
    }

    /**
     * The support address is added as a second StringItem after the prompt. Its Menu command
     * returns to the pause menu through commandAction.
     */
    final void buildSupportForm()
    {
        StringItem msg;

        msg = new StringItem(null,
                             "For support on this product\n"   +
                             "please email:\n");

        supportForm.append(msg);

        msg = new StringItem(null,
        "support@studio.example");
        supportForm.append(msg);

        supportForm.addCommand(supportBackCommand);
        supportForm.setCommandListener(this);
    }

    final void buildAboutForm()
    {
        StringItem msg;

        // appVersion is never null here, because loadSettings falls back to "1.0".
        msg = new StringItem(null,      "Valtenex GOLD Version \n"+appVersion);
        aboutForm.append(msg);

        msg = new StringItem(null,  "\nMove left, right, up, down and \n");
        aboutForm.append(msg);

        msg = new StringItem(null,  "try to lock the enemies to shoot them down.\n");
        aboutForm.append(msg);
        
        msg = new StringItem(null,  "Fire the phobolt when you get in trouble.\n");
        aboutForm.append(msg);       
        
       // This sentence is split across two StringItems, and the form shows them one after the
       // other.
       msg = new StringItem(null,  "For each level you will recive 2");
        aboutForm.append(msg);
    
       msg = new StringItem(null,  "new phobolts and the sheild will go back to max.\n");
        aboutForm.append(msg);        
        
        
        msg = new StringItem(null,  "\nVendor: Sample Publisher\n");
        aboutForm.append(msg);  

        msg = new StringItem(null,      "For Support Email: support@publisher.example\n");
        aboutForm.append(msg);

        msg = new StringItem(null,      "Copyright 2004 Sample Publisher\n");
        aboutForm.append(msg);

        aboutForm.addCommand(aboutBackCommand);
        aboutForm.setCommandListener(this);
    }

    /**
     * Runs before any form or the canvas is built. Each value is read once, and a missing or
     * unparsable property falls back to the default given in the call.
     */
    final void loadSettings()
    {
        // load app definitions, using defaults when not defined
        // do this here rather than within the entities
        // so that it can be reused

        statusBarWidth      = getIntProperty("statusbar.width",  10);
        statusBarImageGap   = getIntProperty("statusbar.imagegap", 2);
        phoboltsX           = getIntProperty("phobolts.x",      93);
        phoboltsY           = getIntProperty("phobolts.y",       3);
        phoboltsWidth       = getIntProperty("phobolts.w",       7);
        phoboltsHeight      = getIntProperty("phobolts.h",       7);
        shieldX             = getIntProperty("shield.x",        62);
        shieldY             = getIntProperty("shield.y",        13);
        shieldWidth         = getIntProperty("shield.w",        60);
        shieldHeight        = getIntProperty("shield.h",         8);
        numFontWidth        = getIntProperty("numfont.w",       10);
        numFontHeight       = getIntProperty("numfont.h",        9);
        killsX              = getIntProperty("kills.x",        151);
        killsY              = getIntProperty("kills.y",         13);
        starCount           = getIntProperty("stars.count",     40);
        phoboltKey          = getIntProperty("key.phobolt",      0);


        // The current static value is passed as the default, so when enemy.count or
        // explosion.pieces is absent, SpaceCanvas keeps its own initial value.
        SpaceCanvas.enemySlotCount  = getIntProperty("enemy.count",      SpaceCanvas.enemySlotCount);
        SpaceCanvas.explosionPieces = getIntProperty("explosion.pieces", SpaceCanvas.explosionPieces);

        // status bar orientation, horizontal when not defined
        try
        {
           // getAppProperty returns null when the property is absent, and trim() on null throws a
           // NullPointerException. The catch turns that into a horizontal status bar.
           statusOrient = getAppProperty("statusbar.orient");
           statusBarHorizontal = "h".equals(statusOrient.trim());
        }
        catch (Exception E)
        {
           statusOrient = "h";
           statusBarHorizontal = true;
        }

        // The version comes from the standard MIDlet-Version attribute. If it is absent, "1.0" is
        // used.
        appVersion = getAppProperty("MIDlet-Version");
        if(appVersion == null)
            appVersion = "1.0";
    }

    /**
     * Integer.parseInt(null) throws a NumberFormatException, so a missing property and a bad value
     * both return def. For example, "12" gives 12, while " 12" with a space, "abc" or no property
     * gives def.
     */
    final int getIntProperty(String property, int def)
    {
        int n;

        String value;

        value = getAppProperty(property);

        try
        {
           n = Integer.parseInt(value);
        }
        catch (NumberFormatException E)
        {
           n = def;
        }

        return (n);
    }
}
