package valtenex;

/**
 * The menu item names
 */
public class MenuItems {
    
    /**
     * Order matters: ValteNex's MENU_ constants index this array. "<SOUND_KEYWORD>" is replaced
     * with On or Off on display.
     */
    public static final String [] items = {"Continue", "New Game", "Invert joystick",
	"Sound <SOUND_KEYWORD>", "Support", "Credits", "About", "Quit"};
    
}
