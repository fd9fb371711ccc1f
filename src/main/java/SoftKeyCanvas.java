/*
 * Provides a full-screen canvas base that keeps a bitmask of held keys, reports each press and
 * release to the onKeyEvent hook, and draws a bar with two soft key labels. keyPressed and
 * keyReleased count presses per slot in keyCounts, then dispatchKey sets or clears keyState bits
 * and, for the soft keys, passes leftCommand or rightCommand to the command listener. Subclasses
 * read the mask through takePressedFlags and draw into the shared static backBuffer, which paint
 * copies to the screen. paintSoftKeys draws the bar, and after startAnimation the bar slides down
 * out of view in steps once its delay has passed.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen canvas that paints two commands/soft keys at the bottom of
 * the screen
 * Also includes full keypad handling, and a command system
 */

public abstract class SoftKeyCanvas extends FullCanvas {

    /**
     * Font used both to draw the soft labels and to measure them for the fill and icon positions.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of the bar in pixels. animationOffset copies this value when the class loads, so
     * changing it later does not change the default step count.
     */
    public static int softBarHeight = 20;
    public static int softBarLineColor = SoftKeyCanvas.packRgb(0,0,0);
    public static int softBarColor = SoftKeyCanvas.packRgb(255,255,255);
    public static int labelColor = SoftKeyCanvas.packRgb(0,0,0);
    /**
     * Starts equal to softBarColor. It is drawn behind each label, so a different value highlights
     * the label areas.
     */
    public static int softBarFillColor = softBarColor;
    /**
     * Delay in milliseconds before a label change makes the bar start sliding away, when
     * animateLabels is set.
     */
    public static int animationDuration = 5000;
    public static boolean animateLabels = false;
    public static int animationOffset = softBarHeight;
    public Command leftCommand = null;
    public Command rightCommand = null;
    /**
     * Bit layout: 0x1 to 0x200 for digits 0 to 9, 0x400 star, 0x800 pound; 0x10000 left, 0x20000
     * up, 0x40000 right, 0x80000 down, 0x100000 fire; 0x200000 and 0x400000 the left and right
     * soft keys.
     */
    private int keyState;
    private CommandListener commandListener = null;
    /**
     * Cleared when a game action is dispatched, so the digit event for the same key is not
     * reported; keyPressed and keyReleased set it again first.
     */
    private boolean keyEventsEnabled = true;
    /**
     * Press counts indexed by mapKeyToAction; slot 0 collects every unmapped key.
     */
    private int[] keyCounts = new int[20];
    /**
     * Set while paint copies the buffer, so a nested paint call returns at once.
     */
    public boolean painting = false;
    /**
     * Static, so all instances share one buffer, sized to the first canvas created.
     */
    public static Image backBuffer = null;

    private long animationEndTime = 0; //0 if not animating
    /**
     * Step count of the slide. It never goes below 1, because startAnimation keeps the old value
     * for a non-positive count, so the divisions in paintSoftKeys and paintIcon never divide by
     * zero.
     */
    private int animationLength = 1;
    /**
     * Current slide step; 0 means the bar is fully visible.
     */
    private int animationStep = 0;
    private int leftLabelMargin = 5;
    private int rightLabelMargin = 5;


    public SoftKeyCanvas(){
        // The image is created only once for all instances.
        if(backBuffer == null)
            backBuffer = Image.createImage(getWidth(),getHeight());
        resetKeys();
    }

    /**
     * Change the soft label for either the left command (side = 0)
     * or the right command (side = 1)
     * @param side side of the command bar to change
     * @param label new label for the soft key
     */
    public final void setSoftLabel(int side, String label){
        // A new Command is made only when the label differs, so an unchanged label neither
        // restarts the animation nor replaces a command set by addCommand. Left commands get
        // priority 1 and right ones 2; any other side value only repaints.
        if(side == 0){
            if(label == null)
                leftCommand = null;
            else if(leftCommand == null) {
                leftCommand = new Command(label,Command.SCREEN,1);
                if(animateLabels)
                    startAnimation(animationDuration, animationOffset);
            }
            else {
                if(!leftCommand.getLabel().equals(label)) {
                    leftCommand = new Command(label,Command.SCREEN,1);
                    if(animateLabels)
                        startAnimation(animationDuration, animationOffset);
                }
            }
        }
        else if(side == 1){
            if(label == null)
                rightCommand = null;
            else if(rightCommand == null){
                rightCommand = new Command(label,Command.SCREEN,2);
                if(animateLabels)
                    startAnimation(animationDuration, animationOffset);
            }
            else {
                if(!rightCommand.getLabel().equals(label)) {
                    rightCommand = new Command(label,Command.SCREEN,2);
                    if(animateLabels)
                        startAnimation(animationDuration, animationOffset);
                }
            }
        }

        repaint();
    }

    /**
     * Change the soft labels for both soft keys
     * @param left new label for the left softkey
     * @param right new label for the right softkey
     */
    public void setSoftLabels(String left, String right){
        setSoftLabel(0, left);
        setSoftLabel(1, right);
    }

    /**
     * Get a list of labels for the softkeys
     * @return two-element array: [0]=left [1]=right
     */
    public String[] getSoftLabels(){
        // An element stays null for a side with no command.
        String[] r = new String[2];
        if(leftCommand != null)
            r[0] = leftCommand.getLabel();
        if(rightCommand != null)
            r[1] = rightCommand.getLabel();
        return r;
    }

    /**
     * Get pressed key flags; pending soft key presses are released
     * @return an integer in which the bits define many different
     * keypad buttons which are currently pressed
     */
    public final int takePressedFlags(){
        // The soft key bits are cleared after being read, with a release event, so each soft key
        // press appears in only one returned value; other bits stay until their key is released.
        // With the left soft key and FIRE held, this returns 0x300000 and leaves 0x100000.
        int flags = keyState;
        if((keyState & 0x200000) != 0) {
            keyState &= ~0x200000;
            onKeyEvent(1, 21);
        }
        if((keyState & 0x400000) != 0) {
            keyState &= ~0x400000;
            onKeyEvent(1, 22);
        }
        return flags;
    }

    /**
     * Reset count and state of all the keys
     */
    public final void resetKeys(){
        for(int i = 0; i < keyCounts.length; i++)
            keyCounts[i] = 0;
        keyState = 0;
    }

    /**
     * If this method is overridden, the super method should be the
     * first thing called in it.
     */
    public void paint(Graphics g){
        if(painting) {
            return;
        }

        painting = true;

        // Only the back buffer is copied; the soft key bar is drawn by paintSoftKeys.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        painting = false;
    }

    public void paintSoftKeys(Graphics g){

        // Undoes any translation left on g, so the bar is placed in screen coordinates.
        g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());

        // Once animationEndTime has passed, each call moves the bar down one step, and after
        // animationLength steps it is not drawn. The slide therefore advances per paint, not per
        // unit of time.
        if(animationEndTime != 0){
            if(System.currentTimeMillis() > animationEndTime){
                animationStep++;
                if(animationStep > animationLength){
                    //Bar has slid out of view
                    return;
                }
            }
        }


        // With screen height 208, bar height 20 and step 5 of 20, the bar starts at 208 - 20 + 5 *
        // 20 / 20 = 193.
        int yoffset = getHeight()-softBarHeight + (animationStep*softBarHeight/animationLength);
        g.setColor(softBarColor);
        g.fillRect(0,yoffset+1,getWidth(),softBarHeight);

        g.setColor(softBarFillColor);

        if(leftCommand != null) {
            //Draw the fill in behind the text now
            g.fillRect(0,yoffset+1,font.stringWidth(leftCommand.getLabel())+(leftLabelMargin*2),softBarHeight);
        }
        if(rightCommand != null) {
            //Draw the fill in behind the text now
            int width = font.stringWidth(rightCommand.getLabel());
            // The right fill is flush with the right edge, as wide as the label plus both margins.
            g.fillRect(getWidth()-width-(rightLabelMargin*2),yoffset+1,width+(rightLabelMargin*2),softBarHeight);
        }

        g.setColor(softBarLineColor);
        // The line sits one pixel below yoffset, on the bar's top edge.
        g.drawLine(0,yoffset+1,getWidth(),yoffset+1);

        paintSoftLabels(g, yoffset);
    }

    public void paintSoftLabels(Graphics g, int yoffset){
        //Paint text now
        g.setFont(font);

        // Text starts at yoffset + 4, three pixels below the bar's top line.
        g.setColor(labelColor);
        if(leftCommand != null)
            g.drawString(leftCommand.getLabel(), leftLabelMargin, yoffset+4, Graphics.TOP | Graphics.LEFT);

        if(rightCommand != null)
            g.drawString(rightCommand.getLabel(), getWidth()-rightLabelMargin, yoffset+4, Graphics.TOP | Graphics.RIGHT);
    }

    public void setSoftLabelMargins(int left, int right){
        // The margins set both the label inset and the fill width, and they move the icons placed
        // by paintIcon.
        leftLabelMargin = left;
        rightLabelMargin = right;
    }

    /**
     * Draws a small shape about 8 pixels across, centred vertically on the bar and following its
     * slide. Icon numbers other than 0 to 6 draw nothing.
     */
    public void paintIcon(Graphics g, int icon, int color, int side){
        int x = 0;
        int y = getHeight()-(softBarHeight/2) + (animationStep*softBarHeight/animationLength);
        if(side == 0){
            // x = leftLabelMargin - 13, so the icon starts on screen only when the margin is over
            // 13; a margin of 25 puts it at x = 12, just before a label at x = 25.
            x = leftLabelMargin-5-8;
        }
        else if(side == 1){
            if(rightCommand != null)
                x = getWidth() - rightLabelMargin - font.stringWidth(rightCommand.getLabel())-5-8-2;
            else
                x = getWidth() - rightLabelMargin-5-8-2;
        }
        g.setColor(color);
        switch(icon){
            case 0:{
                //Triangle pointing left
                for(int i = 0; i < 4; i++) {
                    g.fillRect(x +(i*2),y-1-i, 2, (i*2)+2);
                }
                break;
            }
            case 1:{
                //Two vertical bars
                g.fillRect(x, y-4, 3, 8);
                g.fillRect(x+6, y-4, 3, 8);
                break;
            }
            case 2:{
                //Triangle pointing right
                for(int i = 0; i < 4; i++) {
                    g.fillRect(x +(i*2),y-4+i, 2, 9-(i*2));
                }
                break;
            }
            case 3:{
                //Two thin bars followed by a small triangle
                g.fillRect(x, y-4, 2, 8);
                g.fillRect(x+3, y-4, 2, 8);
                g.drawLine(x+5, y-3, x+5, y+2);
                g.drawLine(x+6, y-2, x+6, y+1);
                g.drawLine(x+7, y-1, x+7, y+0);
                break;
            }
            case 4:{
                //Two rows of dot and line
                for(int i = 0; i < 2; i++) {
                    g.fillRect(x, y-4+(i*5), 2, 2);
                    g.drawLine(x+5, y-3+(i*5), x+9, y-3+(i*5));
                }
                break;
            }
            case 5:{
                //Filled square
                g.fillRect(x, y-4, 7, 7);
                break;
            }
            case 6:{
                //Cross made of dots
                g.fillRect(x, y-4, 2, 2);
                g.fillRect(x, y, 2, 2);
                g.fillRect(x+2, y-2, 2, 2);
                g.fillRect(x+4, y-4, 2, 2);
                g.fillRect(x+4, y, 2, 2);
                break;
            }
                
        }
    }


    public void resetAnimation(){
        // Returns the bar to full view and cancels any pending slide.
        animationEndTime = 0;
        animationLength = 1;
        animationStep = 0;
        repaint();
    }

    public void startAnimation(long millis, int numSteps){
        // The bar stays put for millis, then slides out over numSteps paints; a non-positive
        // numSteps keeps the previous step count.
        animationEndTime = System.currentTimeMillis() + millis;
        if(numSteps > 0)
            animationLength = numSteps;
        animationStep = 0;
        repaint();
    }

    /**
     * Keeps track of pressed keys and dispatches key events and commands
     */
    public final void keyPressed(int key){
        keyEventsEnabled = true;
        int gameAction = mapKeyToAction(key, true);
        int normAction = mapKeyToAction(key, false);
        // Both slots are counted even for a key with no mapping, since such keys land in slot 0.
        keyCounts[gameAction]++;
        keyCounts[normAction]++;
        // The soft key codes are changed only after counting, so dispatchKey sees 21 or 22 while
        // keyCounts used the raw code.
        if(key == -6)
            key = 21; //Left soft key
        else if(key == -7)
            key = 22; //Right soft key

        //Game actions go first; they suppress the plain key events

        dispatchKey(key, true, true);
        dispatchKey(key, true, false);
    }

    /**
     * Keeps track of released keys and dispatches key events
     */
    public final void keyReleased(int key){
        keyEventsEnabled = true;
        int gameAction = mapKeyToAction(key, true);
        int normAction = mapKeyToAction(key, false);
        // A release is dispatched only when the slot's count reaches zero, so two keys sharing a
        // slot report one release. Counts driven negative by unmatched releases are reset to zero.
        keyCounts[gameAction]--;
        keyCounts[normAction]--;

        if(keyCounts[gameAction] <= 0) {
            dispatchKey(key, false, true);
            keyCounts[gameAction] = 0;
        }
        if(keyCounts[normAction] <= 0) {
            dispatchKey(key, false, false);
            keyCounts[normAction] = 0;
        }

        // The raw soft key code matches no case in dispatchKey, so the release is sent again as 21
        // or 22.
        if(key == -6)
            dispatchKey(21, false, false);
        else if(key == -7)
            dispatchKey(22, false, false);

    }

    /**
     * In game action mode, this sets or clears bits 0x10000 to 0x100000, reports buttons 16 to 20
     * and clears keyEventsEnabled. A key that is no game action changes nothing and leaves the
     * flag set. The other mode switches on the raw key code.
     */
    private void dispatchKey(int key, boolean pressed, boolean gameAction){
        if(gameAction){
            try {
                switch(getGameAction(key)){
                    case Canvas.LEFT:{
                        if(pressed) {
                            keyState |= 0x10000;
                            onKeyEvent(0, 16);
                        }
                        else {
                            keyState &= ~0x10000;
                            onKeyEvent(1, 16);
                        }
                        keyEventsEnabled = false;
                        return;
                    }
                    case Canvas.UP:{
                        if(pressed) {
                            keyState |= 0x20000;
                            onKeyEvent(0, 17);
                        }
                        else {
                            keyState &= ~0x20000;
                            onKeyEvent(1, 17);
                        }
                        keyEventsEnabled = false;
                        return;
                    }
                    case Canvas.RIGHT:{
                        if(pressed) {
                            keyState |= 0x40000;
                            onKeyEvent(0, 18);
                        }
                        else {
                            keyState &= ~0x40000;
                            onKeyEvent(1, 18);
                        }
                        keyEventsEnabled = false;
                        return;
                    }
                    case Canvas.DOWN:{
                        if(pressed) {
                            keyState |= 0x80000;
                            onKeyEvent(0, 19);
                        }
                        else {
                            keyState &= ~0x80000;
                            onKeyEvent(1, 19);
                        }
                        keyEventsEnabled = false;
                        return;
                    }
                    case Canvas.FIRE:{
                        if(pressed) {
                            keyState |= 0x100000;
                            onKeyEvent(0, 20);
                        }
                        else {
                            keyState &= ~0x100000;
                            onKeyEvent(1, 20);
                        }
                        keyEventsEnabled = false;
                        return;
                    }
                }
            }
            catch(Exception e){
                //getGameAction throws for key codes it does not know
            }
		}
        else { //Non gaming key
            // Digit, star and pound bits are always updated, but their events are reported only
            // while keyEventsEnabled is set. If the device maps key 2 to UP, a press sets 0x20000
            // and reports 17, then sets 0x4 without reporting button 2.
            switch(key){
                case Canvas.KEY_NUM1: {
                    if(pressed) {
                        keyState |= 0x2;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 1);
                    }
                    else {
                        keyState &= ~0x2;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 1);
                    }
                    return;
                }
                case Canvas.KEY_NUM2: {
                    if(pressed) {
                        keyState |= 0x4;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 2);
                    }
                    else {
                        keyState &= ~0x4;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 2);
                    }
                    return;
                }
                case Canvas.KEY_NUM3: {
                    if(pressed) {
                        keyState |= 0x8;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 3);
                    }
                    else {
                        keyState &= ~0x8;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 3);
                    }
                    return;
                }
                case Canvas.KEY_NUM4: {
                    if(pressed) {
                        keyState |= 0x10;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 4);
                    }
                    else {
                        keyState &= ~0x10;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 4);
                    }
                    return;
                }
                case Canvas.KEY_NUM5: {
                    if(pressed) {
                        keyState |= 0x20;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 5);
                    }
                    else {
                        keyState &= ~0x20;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 5);
                    }
                    return;
                }
                case Canvas.KEY_NUM6: {
                    if(pressed) {
                        keyState |= 0x40;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 6);
                    }
                    else {
                        keyState &= ~0x40;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 6);
                    }
                    return;
                }
                case Canvas.KEY_NUM7: {
                    if(pressed) {
                        keyState |= 0x80;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 7);
                    }
                    else {
                        keyState &= ~0x80;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 7);
                    }
                    return;
                }
                case Canvas.KEY_NUM8: {
                    if(pressed) {
                        keyState |= 0x100;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 8);
                    }
                    else {
                        keyState &= ~0x100;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 8);
                    }
                    return;
                }
                case Canvas.KEY_NUM9: {
                    if(pressed) {
                        keyState |= 0x200;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 9);
                    }
                    else {
                        keyState &= ~0x200;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 9);
                    }
                    return;
                }
                case Canvas.KEY_NUM0: {
                    if(pressed) {
                        keyState |= 0x1;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 0);
                    }
                    else {
                        keyState &= ~0x1;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 0);
                    }
                    return;
                }
                case Canvas.KEY_STAR: {
                    if(pressed) {
                        keyState |= 0x400;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 10);
                    }
                    else {
                        keyState &= ~0x400;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 10);
                    }
                    return;
                }
                case Canvas.KEY_POUND: {
                    if(pressed) {
                        keyState |= 0x800;
                        if(keyEventsEnabled)
                            onKeyEvent(0, 11);
                    }
                    else {
                        keyState &= ~0x800;
                        if(keyEventsEnabled)
                            onKeyEvent(1, 11);
                    }
                    return;
                }
                case 21: { //Left soft key
                    if(pressed) {
                        keyState |= 0x200000;
                        onKeyEvent(0, 21);
                        // The listener gets leftCommand as it stands, null if no left command is
                        // set.
                        if (commandListener != null)
                            commandListener.commandAction(leftCommand, this);
                    }
                    else {
                        keyState &= ~0x200000;
                        onKeyEvent(1, 21);
                    }
                    return;
                }
                case 22: { //Right soft key
                    if(pressed) {
                        keyState |= 0x400000;
                        onKeyEvent(0, 22);
                        // The listener gets rightCommand as it stands, null if no right command is
                        // set.
                        if (commandListener != null)
                            commandListener.commandAction(rightCommand, this);
                    }
                    else {
                        keyState &= ~0x400000;
                        onKeyEvent(1, 22);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Extended classes override this method to respond to state changes
     * (event 0 = pressed, 1 = released)
     */
    public void onKeyEvent(int event, int button){

    }

    public void setCommandListener(CommandListener l){
        // Only one listener is kept; a later call replaces it.
        commandListener = l;
    }

    public void addCommand(Command c){
        if(c != null){
            // Places a command by its type: SCREEN, OK, HELP and ITEM go to the right soft key,
            // while BACK, CANCEL and EXIT go to the left. Other types, such as STOP, are ignored.
            // The command replaces any label set by setSoftLabel.
            switch(c.getCommandType()){
                case Command.SCREEN:
                case Command.OK:
                case Command.HELP:
                case Command.ITEM:
                    rightCommand = c;
                    return;
                case Command.BACK:
                case Command.CANCEL:
                case Command.EXIT:
                    leftCommand = c;
                    return;
            }
        }
    }

    public void removeCommand(Command c){
        if(c != null){
            // Both sides are checked, so a command held on both sides is cleared from both.
            if((rightCommand != null) && (c.equals(rightCommand)))
                rightCommand = null;
            if((leftCommand != null) && (c.equals(leftCommand)))
                leftCommand = null;
        }
    }

    private int mapKeyToAction(int keycode, boolean game){
        // Maps a key to its keyCounts slot: game actions to 1 to 5, digits 0 to 9 to 6 to 15, star
        // to 16, pound to 17, and codes 21 and 22 to 18 and 19. Anything else, including a code
        // getGameAction rejects, goes to slot 0, so the result always fits the 20 slots.
        if(game) {
            try {
                switch (getGameAction(keycode)) {
                    case Canvas.FIRE: {
                        return 5;
                    }
                    case Canvas.LEFT: {
                        return 3;
                    }
                    case Canvas.RIGHT: {
                        return 4;
                    }
                    case Canvas.UP: {
                        return 1;
                    }
                    case Canvas.DOWN: {
                        return 2;
                    }
                }
            } catch (Exception e) {
                //getGameAction throws for key codes it does not know
            }
        }
        else {
            switch(keycode){
                case Canvas.KEY_NUM0: {
                    return 6;
                }
                case Canvas.KEY_NUM1: {
                    return 7;
                }
                case Canvas.KEY_NUM2: {
                    return 8;
                }
                case Canvas.KEY_NUM3: {
                    return 9;
                }
                case Canvas.KEY_NUM4: {
                    return 10;
                }
                case Canvas.KEY_NUM5: {
                    return 11;
                }
                case Canvas.KEY_NUM6: {
                    return 12;
                }
                case Canvas.KEY_NUM7: {
                    return 13;
                }
                case Canvas.KEY_NUM8: {
                    return 14;
                }
                case Canvas.KEY_NUM9: {
                    return 15;
                }
                case Canvas.KEY_STAR:{
                    return 16;
                }
                case Canvas.KEY_POUND:{
                    return 17;
                }
                case 21:{
                    return 18;
                }
                case 22:{
                    return 19;
                }
            }
        }
        return 0;
    }

    public static int packRgb(int r, int g, int b){
        // Packs the channels as 0xRRGGBB, each masked to 8 bits, so (255, 128, 0) gives 0xFF8000.
        return (((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff));
    }
}
