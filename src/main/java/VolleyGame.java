/*
 * Runs a two-sided volleyball game on a soft-key canvas, from menus and settings through serves,
 * rallies, scoring and sets. The constructor loads text, persisted toggles and tone sounds, and
 * initGame and loadImages then fill the image table while a progress bar is painted. Each frame,
 * run calls pollInput with the key bits it has collected and then requestRedraw. pollInput is a
 * state machine on the static state field: it steps ball and player physics in IN_GAME and FALL
 * and advances the score in POINT, CHANGE_ENDS and GAME_OVER. drawScreen paints from the same
 * static arrays, paintingScreen and inputLocked keep painting and input handling apart, and a
 * match must begin through startMatch or resetMatch, which call resetRound, so no rally data
 * carries over.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on the parent canvas for the soft-key bar fields and for the methods called here
 * (setSoftLabels, getSoftLabels, paintSoftKeys, paintIcon, takePressedFlags, resetKeys), and keeps
 * almost all game data in static fields so that pollInput, drawScreen and the reset methods share
 * one copy.
 */
public class VolleyGame extends SoftKeyCanvas
{
    /**
     * State codes stored in state. Several tests compare ranges rather than single values, for
     * example state > SERVE && state < SETTINGS covers IN_GAME through CAREER_OVER, so the
     * numeric order of these constants is part of the logic. No constant has the value 4, so the
     * range between LEVEL_SELECT and POINT holds only SERVE, IN_GAME and FALL.
     */
    private final int MAIN_MENU = 0;
    private final int LEVEL_SELECT = 1;
    private final int SERVE = 2;
    private final int IN_GAME = 3;
    private final int FALL = 5;
    private final int POINT = 6;
    private final int CHANGE_ENDS = 7;
    private final int GAME_OVER = 8;
    private final int CAREER_OVER = 9;
    private final int SETTINGS = 10;
    private final int SETTING_2 = 11;
    private final int TOGGLES = 12;
    private final int HELP = 13;
    private final int CREDITS = 14;
    private final int EXIT = 15;
    
    /**
     * The text resource name is built from this as "/" + language + ".txt"; the constructor fixes
     * it before the Localizer loads, and the credits screen appends it to the version line.
     */
    public static String language;
    public static Localizer textTable;
   
    /**
     * Captured once in the constructor from the canvas size and used for centring text, for
     * clipping and for the court offsets.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Loading bar state: drawScreen fills 65*loadDone/(loadTotal+1)+1 pixels. loadDone starts at 1
     * and gains one per loop pass, so after file 40 it is 42 and the bar is 65*42/42+1 = 66
     * pixels, its full width, at the moment start.png replaces the bar.
     */
    public static int loadTotal;
    public static int loadDone;
    /**
     * Help text wrapped to 155 pixels. helpScroll is the first line shown, and the HELP input
     * handler keeps it between 0 and helpLines.length - helpPageSize; helpPageSize lines are drawn
     * per page.
     */
    public static String[] helpLines;
    public static int helpScroll = 0;
    public static int helpPageSize = 9;
    
    /**
     * Set while paint runs. paint returns at once if it is entered again meanwhile, and pollInput
     * keeps re-reading the pressed flags until this is clear, so a key sample is never taken
     * during a paint.
     */
    public static boolean paintingScreen = false;
    /**
     * True while the in-game pause message is shown. pause sets it, and resume and leaving to the
     * menu clear it; pollInput drops all game input while it is set.
     */
    public static boolean messageShown = false;
    /**
     * Main menu cursor, kept in 0..3 by wrapping: stepping past 3 gives 0 and below 0 gives 3.
     * startMatch also reads it, choosing a quick match for 0 and career mode for any other value.
     */
    public static int menuIndex = 0;
    /**
     * Level-select cursor, kept between 0 and unlockedLevel and never above maxLevel - 1; starting
     * a match sets selectedLevel to this value plus one.
     */
    public static int levelIndex = 0;
    /**
     * Settings cursor in 0..4. Entries 0..2 open TOGGLES, HELP and CREDITS, entry 3 returns to
     * the menu and entry 4 exits.
     */
    public static int optionIndex = 0; 
    /**
     * Cursor on the toggle list. The handler forces it back to 0 after every move, which matches
     * the single entry in optionToggles.
     */
    public static int toggleIndex = 0;
    /**
     * One persisted switch per entry, stored in record i + 1. Entry 0 gates both playSound and
     * stopSounds, and drawScreen shows each entry as ON or OFF.
     */
    public static boolean optionToggles[] = new boolean[1];
    
    /**
     * Tone sounds built in the constructor from resource bytes. Any of them stays null if its
     * resource fails to load, and playSound swallows the resulting exception.
     */
    private Sound sBeach = null;
    private Sound sMatch = null;
    private Sound sHit = null;
    
    /**
     * Time in milliseconds at which the current frame began. run keeps sampling keys until
     * FRAME_CAP_MS has passed since then, so a frame lasts at least 70 ms.
     */
    public static int frameStart;
    private static final int FRAME_CAP_MS = 70;
    /**
     * palette holds ten packed colours set in the constructor. labels holds localized strings
     * indexed by their key number, so slots for keys that initGame does not list stay null.
     */
    public static int[] palette;
    public static String[] labels;
        
    /**
     * Points in the current set, index 0 for the player and index 1 for the opponent. A set is won
     * by reaching winTarget with a lead of two, or by reaching matchPoint.
     */
    public static int points[] = new int[4];
    /**
     * Re-entry guard for pollInput. It is set on entry and cleared by run after pollInput returns,
     * so a second call during one of pollInput's long sleeps returns at once.
     */
    public static boolean inputLocked = false;
    /**
     * Seeded from the clock in initGame and used by randomInt, so initGame must run before any
     * code draws a random number.
     */
    public static Random random;
    
    /**
     * Starts at -1, so the first setState(MAIN_MENU) sees a previous state that is not above
     * MAIN_MENU and skips stopSounds.
     */
    public static int state = -1;
    public static int frameDuration;
    /**
     * Replaced by a 72-slot array in loadImages, where file n.png goes into slot n + 2. drawScreen
     * and the physics read images and sprite sizes from fixed slots.
     */
    public static Image[] images = new Image[63];
    
    public static String scoreText;
    public static int[] courtBounds = new int[4];
    /**
     * Horizontal view offset in tenths of a pixel at index 0; index 1 holds the previous frame's
     * value.
     */
    public static int[] cameraX = new int[2];
    /**
     * Key bits gathered by run during the wait at the end of a frame and passed into the next
     * pollInput call.
     */
    public static int collectedKeys;
    /**
     * Held action bits per side: index 0 is the player's sampled key state and index 1 is what the
     * opponent logic chooses each frame. newKeyPresses holds only the newly pressed bits for the
     * player, and the opponent's chosen presses at index 1.
     */
    public static int[] actionBits = {0, 0};
    public static int prevKeyState;
    public static int[] newKeyPresses = {0, 0};
    /**
     * The last two key codes from onKeyEvent, used to spot the same key pressed twice in quick
     * succession.
     */
    public static int[] keyHistory = {0, 0, 0, 0};
    /**
     * 0 when there is no double tap, otherwise 1 or 2 depending on which group of key codes was
     * tapped twice; a type-1 key event clears it.
     */
    public static int tapGesture;
    /**
     * Records which positioning branch the opponent logic took this frame (1 or 2); it is reset to
     * 0 at the start of each FALL frame.
     */
    public static int opponentApproach;
    public static int lastTapTime;
    
    // Variables for the engine     
    public static boolean[] stateFlags = new boolean[20];
    /**
     * Per-side int fields, side 0 the player and side 1 the opponent. Going by the code: [0],[1]
     * position in tenths of a pixel with 600 as ground level, [2],[3] velocity, [4] motion mode,
     * [5] charge 0..480, [8] frames of an open hit window, [9] touches this rally, [10] animation
     * counter, [12] sprite pose, [13] lock frames, [14] a level kept across sets, [15] 1 to stop
     * the charge changing, [16] aim.
     */
    public static int[][] players = new int[2][20];
    /**
     * Ball fields in tenths of a pixel: [0],[1] position, [2],[3] velocity, [5] mode (2 while in
     * flight), [6],[7] previous position, [8] the side that last touched the ball and serves next,
     * [12],[13] special-shot sprite flags, [15] frames to the predicted landing, and [16],[17] the
     * predicted landing point.
     */
    public static int[] ball = new int[20];
    /**
     * careerMode is chosen by startMatch. rallyFrames counts frames since the point started and
     * drives serve timing and sprite blinking. aiLevel, from 0 to 3, picks the opponent's
     * behaviour.
     */
    public static boolean careerMode;
    public static int rallyFrames;
    public static int aiLevel;
    
    /**
     * serveFlag is set by a spike and cleared by other touches. loading stays true until
     * loadImages ends. specialServe marks a charged serve whose next touch gets stronger speeds.
     */
    public static boolean serveFlag;
    public static boolean loading = true;
    public static boolean specialServe;
    /**
     * specialServeLandings counts landed special serves; after the second one the serve passes to
     * the other side. spikeTimer counts down the frames during which a marker is drawn above the
     * ball.
     */
    public static int specialServeLandings;
    public static int spikeTimer;
    /**
     * defenseTimer is set when the opponent makes a charged first touch and then counts down;
     * aiLevel 2 and 3 jump when it reaches 0. effectPos holds an effect position and, at index 2,
     * its remaining frames.
     */
    public static int defenseTimer;
    public static int[] effectPos = new int[3];
    /**
     * Set rules: a side wins with at least winTarget points and a lead of two, or with matchPoint
     * points. For example 11-9 ends the set, 11-10 does not, and 21-20 ends it through matchPoint.
     * setLength 3 means a match needs more than 3/2 = 1 set.
     */
    public static int winTarget = 11;
    public static int matchPoint = 21;
    public static int setLength = 3;
    
    /**
     * Sets won in the current career match, reset by resetMatch; the match ends once either count
     * exceeds setLength / 2.
     */
    public static int playerSetWins = 0;
    public static int opponentSetWins = 0;
    /**
     * roundNumber is shown in the career serve banner. unlockedLevel is persisted in record 10 and
     * limits level select. selectedLevel scales the opponent's accuracy.
     */
    public static int roundNumber = 1;
    public static int maxLevel = 9;
    public static int unlockedLevel = 0;
    public static int selectedLevel = 1;
    
    /**
     * Prepares everything that does not need images: text, persisted toggles, tone sounds,
     * soft-bar colours and the court offsets. initGame must follow, because labels, random and
     * images are filled there.
     */
    public VolleyGame()
    {  
        Runtime.getRuntime().gc();
        
        language = "de";       
        try{
            // A failure to load the text table asks the application to exit, because every label
            // and the help text come from it.
            textTable = new Localizer(Beach.getInstance(),"/"+language+".txt");
        }catch(Exception e){Beach.getInstance().requestExit();}
        
        
        // Reads each toggle from record i + 1. When the read fails the toggle defaults to true and
        // is written back, so the record exists on the next start.
        for(int i=0;i<optionToggles.length;i++){
            
            try{
             optionToggles[i]=RecordStoreHelper.readBoolean(i+1);
            }catch(Exception ex){
             optionToggles[i]=true;
             RecordStoreHelper.writeBoolean(i+1,optionToggles[i]);
            }
        }
                
        // create the sounds
       try{ sMatch = new Sound(readResource("/theme.ott"), Sound.FORMAT_TONE);
           // Each file is read whole by readResource. A failure stops the remaining sound
           // creations and leaves those fields null.
           sBeach = new Sound(readResource("/start.ott"), Sound.FORMAT_TONE);
           sHit = new Sound(readResource("/hit.ott"), Sound.FORMAT_TONE);
        }catch (Exception ex){}
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      softBarHeight = 17;
      softBarLineColor = packRgb(0,0,0);
      softBarColor = packRgb(255,255,255);
      labelColor = packRgb(0,0,0);
      softBarFillColor = packRgb(255,255,255);
      setSoftLabelMargins(18,5);
      
      palette = new int[10];
      // The court offsets centre a 120 by 120 pixel area: on a 176 by 208 screen they are 28 and
      // 44. On a screen narrower or shorter than 120, the negative result is clamped to 0.
      courtBounds[2] = screenWidth;
      courtBounds[0] = (screenWidth - 120) / 2;
      if(courtBounds[0] < 0)courtBounds[0]=0;
      courtBounds[1] = (screenHeight - 120) / 2;
      if(courtBounds[1] < 0)courtBounds[1]=0;

      Runtime.getRuntime().gc();
      // paint does nothing while font is null, so this must be set before the first repaint.
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // Ten fixed colours; of these, the drawing code here reads only palette[3], for the full
        // power bar.
        palette[0] = 28159;
        palette[1] = 14211096;
        palette[2] = 28159;
        palette[3] = 16777215;
        palette[4] = 16711680;
        palette[5] = 11974314;
        palette[6] = 0;
        palette[7] = 16767744;
        palette[8] = 16053248;
        palette[9] = 16730453;

         Runtime.getRuntime().gc();
    }
    
    /**
     * Finishes setup: seeds random from the clock, wraps the help text to 155 pixels, fills labels
     * for the listed keys, reads the unlocked level and loads all images. It blocks until loading
     * finishes, repainting along the way.
     */
    public void initGame()
    {    
        random = new Random((new Date()).getTime());
        Runtime.getRuntime().gc();

        helpLines = textTable.getWrappedLines("instructions",0,font,155);
        
        labels = new String[50];
        // Only these key numbers are filled: for key n, labels[n] holds the text for "game." + n.
        // Other indices stay null, so drawing code must use keys from this list.
        int[] labelKeys = {1,2,3,4,5,6,11,12,13,14,15,16,17,19,23,29,30,31,32,33,34,35,36,37,38
        ,39,40,41,42,43,45,46,47 };
        for(int i=0;i<labelKeys.length;i++)labels[labelKeys[i]]=textTable.getString("game."+labelKeys[i]);
        
        
        try{
         // A failed read leaves unlockedLevel at 0, so only the first level can be chosen.
         unlockedLevel=RecordStoreHelper.readInt(10);
        }catch(Exception ex){}
        
        // Load all images
        loadImages();
        messageShown = false;
        stateFlags[0] = true;
        Runtime.getRuntime().gc();
    }
    
    /**
     * Fills the image table and repaints after each file so the progress bar advances, then plays
     * the start sound and enters the menu. loading stays true until the end, so in the meantime
     * drawScreen shows either the bar or the start picture.
     */
    public void loadImages()
    {
     int num = 0;
     images = new Image[72];
     images[1] = null;
        
     try
      {
        images[0] = Image.createImage("/loading.png");
       
        loadTotal = 41;
        loadDone = 1;
        // Entering MAIN_MENU while loading is true makes drawScreen show the progress screen, and
        // setState skips the soft label and the specialServeLandings reset until loading ends.
        setState(MAIN_MENU);
        Runtime.getRuntime().gc();
        
        // images 0, 3, 6, 8, 9 and 10 have no file
        for(int i=0; i < 64;i++)
        {
              // File i lands in slot i + 2, so the skipped numbers leave slots 2, 8, 10, 11 and 12
              // empty. Slot 5 instead receives the image already in slot 4 (file 2), which makes
              // the two ball animation frames, images[4] and images[5], identical.
              if(i==0||i==3||i==6||i==8||i==9||i==10)
                {
                    if(i==3)images[5]=images[4];
                    loadDone += 1;    
                    requestRedraw();
                    continue;
                }
                else
                {
                    images[i + 2] = Image.createImage("/" + i + ".png"); 
                }
                loadDone += 1;
                
                // At file 40 the loading picture is dropped and start.png is loaded into slot 1.
                // drawScreen shows slot 1 whenever it is set, so the progress bar disappears just
                // as it becomes full (see loadTotal).
                if(i == 40)
                    {
                    images[0] = null;                    
                    Runtime.getRuntime().gc();
                    images[1] = Image.createImage("/start.png");
                    }                
                requestRedraw();
            }
            // The full-screen pictures drawn by the MAIN_MENU, LEVEL_SELECT, SETTINGS and in-game
            // screens go into slots 66 to 70.
            images[66] = Image.createImage("/menu.png");
            images[67] = Image.createImage("/loc0.png");
            images[68] = Image.createImage("/loc1.png");
            images[69] = Image.createImage("/options.png");
            images[70] = Image.createImage("/ingame.png");
      
      // The start picture is released after loading; from then on the menu picture is drawn.
      images[1] = null;       
      Runtime.getRuntime().gc();
            
      }catch(Exception e)
      {           
      }
    // A load failure skips the remaining files but still reaches this point, so the game leaves
    // the loading screen either way.
    loading = false;
    
    // playSound returns without playing when toggle 0 is off.
    playSound(sBeach, 1);
    // Entering MAIN_MENU again, now that loading is false, sets the menu soft label and resets
    // specialServeLandings.
    setState(MAIN_MENU);
    }
    
    /**
     * Undoes pause in the game states IN_GAME through CAREER_OVER. It restores the in-game soft
     * labels and clears messageShown, so pollInput handles game input again.
     */
    public void resume()
    {
        if ((state > SERVE) && (state < SETTINGS))
        {
            setSoftLabels(labels[1], labels[16]);
            messageShown = false;
        }
        
    }
    /**
     * Clears held keys and stops the music. Only IN_GAME and FALL (the states between SERVE and
     * POINT) also show the pause label, freeze the animation and repaint at once. hideNotify calls
     * this, so hiding the canvas pauses a rally.
     */
    public void pause()
    {
        resetKeys();
        stopSounds();
        if((state > SERVE) && (state < POINT))
        {
            messageShown = true;
            setSoftLabels(labels[2], labels[16]);
            resetAnimation();
            requestRedraw();
        }        
    }
    
    public void showNotify()
    {
    }
    public void hideNotify()
    {
        pause();
    }
    
    /**
     * Switches state and does the entry work for the target state: soft labels, cursor resets and
     * saving toggles. The old state is kept in previous, so the entry work can depend on where the
     * switch came from, and the method always ends with a synchronous repaint. Several paths in
     * pollInput assign state directly instead and skip this entry work.
     */
    public void setState(int s)    
    {      
        int previous = state;
        state = s;
        switch (s)        {
        case MAIN_MENU:
            
        // Leaving any real state (a previous value above MAIN_MENU) stops the music.
        if (previous > MAIN_MENU)
                {stopSounds();}
            if(!loading){
            specialServeLandings = 0;    
            setSoftLabels(labels[5], null);
            }
            menuIndex = 0;
            break;
        case LEVEL_SELECT:
            // Bounds the level cursor before the level screen is drawn, because drawScreen indexes
            // a 9-entry table with it.
            if(levelIndex>maxLevel-1)levelIndex=maxLevel-1;
            setSoftLabels(labels[5], labels[15]);
            break;       
        case CAREER_OVER:
            setSoftLabels(labels[30], labels[31]);
            break;        
        case SETTINGS:
            // Coming from MAIN_MENU resets the cursor. Coming back from TOGGLES writes every
            // toggle to its record, so toggle changes are saved only when that screen is left.
            // Returning from HELP or CREDITS keeps the cursor.
            if (previous == MAIN_MENU)
            {
                optionIndex = 0;
            }
            else if (previous == TOGGLES)
            {
                for(int i=0;i<optionToggles.length;i++)
                {
                 RecordStoreHelper.writeBoolean(i+1,optionToggles[i]);
                }
            }
            setSoftLabels(labels[5], labels[16]);
            break;
        // SETTING_2 and TOGGLES reset toggleIndex and fall through. HELP resets helpScroll and
        // falls through, and all four then show only the back label.
        case SETTING_2:
        case TOGGLES:
            toggleIndex = 0;
        case HELP:
            helpScroll = 0;
        case CREDITS:            
            setSoftLabels(null, labels[15]);
            break;
        case EXIT:
            // EXIT has no screen of its own; the application object is asked to end.
            Beach.getInstance().requestExit();
          break;  
        }
        // Repaints and waits for the paint, so the new state's screen is visible when setState
        // returns.
        requestRedraw();
    }
    
    /**
     * Double-tap detector that acts only in FALL. A type-0 event pushes the key code into
     * keyHistory. When the code equals the previous one and arrives within 360 ms of the last
     * type-0 event, tapGesture becomes 1 or 2 according to the code's group; a different code
     * clears it.
     */
    public void onKeyEvent(int event, int button)
    {
        if (state != FALL)
        {
            return;
        }
        if ((event == 1) && (tapGesture != 0))
        {
            tapGesture = 0;
        }
        if (event == 0)
        {
            keyHistory[1] = keyHistory[0];
            keyHistory[0] = button;
            if (keyHistory[1] == keyHistory[0])
            {
                // same key pressed twice within 360 ms
                if (lastTapTime + 360 > (int) System.currentTimeMillis())
                {
                    if ((keyHistory[0] == 16) || (keyHistory[0] == 4) || (keyHistory[0] == 17) || (keyHistory[0] == 2))
                    {
                        tapGesture = 1;
                        // Clearing the newest code means an immediate third tap of the same key
                        // does not pair with the second; it needs another tap after it.
                        keyHistory[0] = 0;
                    }
                    if ((keyHistory[0] == 18) || (keyHistory[0] == 6) || (keyHistory[0] == 8) || (keyHistory[0] == 19))
                    {
                        tapGesture = 2;
                        keyHistory[0] = 0;
                    }
                }
            }
            else
            {
                tapGesture = 0;
            }
            // lastTapTime is updated on every type-0 event, whether or not it matched, so the 360
            // ms window always counts from the previous press.
            lastTapTime = (int) System.currentTimeMillis();
        }
    }
        
    /**
     * Handles one frame of input and game logic. It samples keys, works out the newly pressed
     * bits, then checks the state blocks in sequence; most blocks return after a state change. The
     * SERVE block and the scoring blocks sleep on the calling thread, which stretches the frame,
     * and any exception, including an interrupted sleep, ends the call quietly.
     */
    public void pollInput(int userInput)
    {        
        if (inputLocked)
        {
            return;
        }
        // Set before any other work. run clears it after pollInput returns, so this guard only
        // matters if pollInput is entered again from elsewhere in the meantime.
        inputLocked = true;
        prevKeyState = actionBits[0];
        // The do-while re-reads the parent's pressed flags for as long as paint is running, ORing
        // in the bits run collected, so the sample is taken while no paint is in progress.
        do actionBits[0] = userInput|takePressedFlags();
        while(paintingScreen);
        // Keeps only the bits set now but not in the previous sample: with a previous state of
        // 0x20 and a new one of 0x24, only 0x04 counts as a new press.
        newKeyPresses[0] = (actionBits[0] & ~prevKeyState);
            
        try
        {
            if (state == MAIN_MENU)
            {
                // Any of the three confirm bits acts on the highlighted entry: 0 starts a quick
                // match, 1 opens level select, 2 opens settings and 3 exits.
                if (((newKeyPresses[0] & 0x100000) != 0) || ((newKeyPresses[0] & 32) != 0)||((newKeyPresses[0] & 0x200000) != 0))
                {
                    switch (menuIndex)
                    {
                    case 0:
                        // careerMode is set here, but startMatch sets it again from menuIndex,
                        // which is 0 on this path.
                        careerMode = false;
                        startMatch();
                        break;
                    case 1:
                        setState(LEVEL_SELECT);
                        break;
                    case 2:
                        setState(SETTINGS);
                        break;
                    case 3:
                        Beach.getInstance().requestExit();
                        break;
                    }
                    // Returning keeps the later state blocks from reacting to this same key press
                    // in the state just entered.
                    return;
                }
                if (((newKeyPresses[0] & 0x20000) != 0) || ((newKeyPresses[0] & 4) != 0))
                {
                    menuIndex -= 1;
                }
                else if (((newKeyPresses[0] & 0x80000) != 0) || ((newKeyPresses[0] & 256) != 0))
                {
                    menuIndex += 1;
                }
                if (menuIndex > 3)
                {
                    menuIndex = 0;
                }
                if (menuIndex < 0)
                {
                    menuIndex = 3;
                }
            }
             
                
                // Level select: the 0x400000 bit returns to the menu, the up and down bits move
                // levelIndex, and a confirm bit starts a career match at levelIndex + 1.
                if (state == LEVEL_SELECT)
                {                     
                    if (((newKeyPresses[0] & 0x400000) != 0))
                      {                           
                          setState(MAIN_MENU);
                          return;
                      }                     
                     else  if (((newKeyPresses[0] & 0x20000) != 0) || ((newKeyPresses[0] & 4) != 0))
                    {
                        levelIndex -= 1;
                    }
                    else if (((newKeyPresses[0] & 0x80000) != 0) || ((newKeyPresses[0] & 256) != 0))
                    {
                        levelIndex += 1;
                    }                    
                    else if ((( newKeyPresses[0] & 0x100000) != 0) || ((newKeyPresses[0] & 32) != 0)||((newKeyPresses[0] & 0x200000) != 0))
                    {
                        // startMatch sets careerMode from menuIndex, which is still 1 on this
                        // path, so a match started here is always a career match.
                        selectedLevel = levelIndex+1;
                        startMatch();
                        return;                        
                    }                    
                    // Wraps within the unlocked range: with unlockedLevel 2, moving down from 2
                    // gives 0 and moving up from 0 gives 2. The last check caps the cursor at
                    // maxLevel - 1 = 8, because unlockedLevel can reach 9.
                    if (levelIndex>unlockedLevel)
                    {
                        levelIndex = 0;
                    }
                    if (levelIndex < 0)
                    {
                        levelIndex = unlockedLevel;
                    }
                    if(levelIndex>maxLevel-1)levelIndex=maxLevel-1;
                  requestRedraw();
                }
             
                // Settings list with five entries, using the same keys as level select.
                if (state == SETTINGS)
                {                     
                    if (((newKeyPresses[0] & 0x400000) != 0))
                      {                           
                          setState(MAIN_MENU);
                          return;
                      }                     
                     else  if (((newKeyPresses[0] & 0x20000) != 0) || ((newKeyPresses[0] & 4) != 0))
                    {
                        optionIndex -= 1;
                    }
                    else if (((newKeyPresses[0] & 0x80000) != 0) || ((newKeyPresses[0] & 256) != 0))
                    {
                        optionIndex += 1;
                    }                    
                    else if ((( newKeyPresses[0] & 0x100000) != 0) || ((newKeyPresses[0] & 32) != 0)||((newKeyPresses[0] & 0x200000) != 0))
                    {
                        // Entries 0..2 map to the states TOGGLES + optionIndex, that is 12, 13
                        // and 14: the toggle screen, help and credits. Entry 3 goes back to the
                        // menu and entry 4 exits.
                        if (optionIndex < 3)
                        {
                              setState(TOGGLES + optionIndex);
                        }
                        else if(optionIndex == 3)                        
                             {
                              setState(MAIN_MENU);
                             }
                        else {setState(EXIT);
                        }
                        return;
                    }                    
                    // Wraps the cursor over the five entries: 5 becomes 0 and -1 becomes 4.
                    if (optionIndex>4)
                    {
                        optionIndex = 0;
                    }
                    if (optionIndex < 0)
                    {
                        optionIndex = 4;
                    }
                  requestRedraw();
                }
             
                // The sub-screens SETTING_2 through CREDITS all return to the settings list on the
                // 0x400000 bit. When that happens in TOGGLES, setState also saves the toggles.
                if ((state > SETTINGS) && (state < EXIT))
                {
                    if (((newKeyPresses[0] & 0x400000) != 0))
                      {
                          setState(SETTINGS);
                          return;
                      }               
                    else
                    {
                        if (state == TOGGLES)
                        {
                            if (((newKeyPresses[0] & 0x20000) != 0) || ((newKeyPresses[0] & 4) != 0))
                            {
                                toggleIndex--;
                            }
                            else if (((newKeyPresses[0] & 0x80000) != 0) || ((newKeyPresses[0] & 256) != 0))                            {
                                toggleIndex++;
                            }
                            else if (((newKeyPresses[0] & 0x100000) != 0) || ((newKeyPresses[0] & 32) != 0) || ((newKeyPresses[0] & 65536) != 0) || ((newKeyPresses[0] & 262144) != 0))
                            {
                                // Any of four bits flips the selected toggle. The new value is
                                // persisted only when the screen is left.
                                if(optionToggles[toggleIndex] == true) { optionToggles[toggleIndex] = false; }
                                else { optionToggles[toggleIndex] = true; }
                            
                                requestRedraw();
                                return;
                            }
                            // Both bounds are 0 because optionToggles has a single entry, so every
                            // move lands back on it.
                            if (toggleIndex>0)
                            {
                                toggleIndex = 0;
                            }
                            if (toggleIndex < 0)
                            {
                                toggleIndex = 0;
                            }
                            requestRedraw();
                        }
                        else if (state == HELP)
                        {
                            // Scrolls one line per press. helpScroll stops at helpLines.length -
                            // helpPageSize: with 15 lines and a page of 9 it ranges over 0..6.
                            // With fewer lines than a page the upper bound is negative and the
                            // text never scrolls.
                            if (((newKeyPresses[0] & 0x20000) != 0) || ((newKeyPresses[0] & 4) != 0))
                            {
                                if (helpScroll > 0)
                                {
                                    helpScroll -= 1;
                                }
                            }
                            else if (((newKeyPresses[0] & 0x80000) != 0) || ((newKeyPresses[0] & 256) != 0))
                            {
                                if (helpScroll < helpLines.length - helpPageSize)
                                {
                                    helpScroll += 1;
                                }
                            }
                        }
                    }
                    
                }
                // Serve banner sequence, run inside one call. The banner chosen by stateFlags[1]
                // shows for 1.2 s. The flag is then cleared, so drawScreen shows the second banner
                // text for 0.8 s, and play starts in IN_GAME. These two seconds block the frame
                // loop.
                if (state == SERVE)
                {
                    requestRedraw();
                    Thread.sleep(1200L);
                    stateFlags[1] = false;
                    stateFlags[2] = (stateFlags[3] = true);
                    setSoftLabels(labels[1], labels[16]);
                    requestRedraw();
                    Thread.sleep(800L);
                    state = IN_GAME;
                    return;
                }
                
                // For SERVE, IN_GAME and FALL: the 0x400000 bit abandons the match, the 0x200000
                // bit toggles pause, and while paused every other input is ignored by returning
                // early.
                if ((state > LEVEL_SELECT) && (state < POINT))
                {
                    if (((newKeyPresses[0] & 0x400000) != 0))
                    {
                        messageShown = false;
                        Runtime.getRuntime().gc();
                        setState(MAIN_MENU);
                        return;
                    }
                    else if(((newKeyPresses[0] & 0x200000) != 0))
                    {
                      if(messageShown==true){resume();}
                      else{pause();}
                      return;                    
                    }
                    else if (messageShown)
                    {
                        return;
                    }
                }
                
                // Pre-serve phase of each point. The server's charge cycles, the opponent decides
                // when to serve according to aiLevel, and a confirm press, or 41 frames passing,
                // launches the ball and switches to FALL.
                if (state == IN_GAME)
                {
                    rallyFrames += 1;
                    // Clears ball fields 0..9 every frame but keeps ball[8], the serving side; the
                    // position is set again below.
                    for (int i = 0; i < 10; i++)
                    {
                        if (i != 8)
                        {
                            ball[i] = 0;
                        }
                    }
                    int sideIndex = ball[8];
                    // Side 1 serves toward smaller x, so its speeds are negated.
                    int direction = 1;
                    if (sideIndex == 1)
                    {
                        direction = -1;
                    }
                    
                    cameraX[0] = (courtBounds[0] * 10);
                    
                    newKeyPresses[1] = 0;
                    if (sideIndex == 1)
                    {
                        // For side 1 the view jumps to the right limit 1840 - courtBounds[2]*10 +
                        // courtBounds[0]*10: on a 176 pixel wide screen with offset 28 that is
                        // 1840 - 1760 + 280 = 360.
                        cameraX[0] = (1840 - courtBounds[2] * 10 + courtBounds[0] * 10);
                        // Opponent serve timing per aiLevel. Level 0 presses with chance 1 in 8
                        // during the first 11 frames of every 20, and level 1 during the first 15.
                        // Level 2 presses with chance 1 in 20 in any frame, and level 3 with
                        // chance 1 in 2 only in frames 18 and 19. The frame on which it presses
                        // fixes the charge it serves with.
                        if ((aiLevel == 0) && ((rallyFrames % 20 < 11) && (randomInt(8) == 0)))
                        {
                            newKeyPresses[sideIndex] = 1048576;
                        }
                        if ((aiLevel == 1) && ((rallyFrames % 20 < 15) && (randomInt(8) == 0)))
                        {
                            newKeyPresses[sideIndex] = 1048576;
                        }
                        if ((aiLevel == 2) && (randomInt(20) == 0))
                        {
                            newKeyPresses[sideIndex] = 1048576;
                        }
                        if ((aiLevel == 3) && ((rallyFrames % 20 > 17) && (randomInt(2) == 0)))
                        {
                            newKeyPresses[sideIndex] = 1048576;
                        }
                    }
                
                    // The serve charge rises 24 per frame and wraps to 0 after passing 480: 0, 24,
                    // ..., 480, then 504 becomes 0, a cycle of 21 frames. The charge divided by 96
                    // picks the serve type.
                    players[sideIndex][5] += 24;
                    if (players[sideIndex][5] > 480)
                    {
                        players[sideIndex][5] = 0;
                    }
                    players[sideIndex][12] = 0;
                
                    ball[0] = (160 + sideIndex * 1440);
                    ball[1] = 680;
                    // After 41 frames a serve is forced for either side, so a point cannot stall.
                    if (rallyFrames > 41)
                    {
                        newKeyPresses[sideIndex] = 1048576;
                    }
                    
         
                    if (((newKeyPresses[sideIndex] & 0x100000) != 0) || ((newKeyPresses[sideIndex] & 32) != 0))
                    {
                        // A charge below 288 (charge / 96 < 3) gives a normal serve with
                        // horizontal speed (75 + 12 * charge / 96) * direction; at charge 192 that
                        // is 75 + 24 = 99. Setting the server's touch count to 2 means it cannot
                        // touch the ball again this rally, and the 4 lock frames block new
                        // actions.
                        if (players[sideIndex][5] / 96 < 3)
                        {
                            ball[2] = ((75 + 12 * players[sideIndex][5] / 96) * direction);
                            ball[3] = -90;
                            ball[5] = 2;
                            ball[13] = 0;
                            ball[8] = sideIndex;
                        
                            players[sideIndex][4] = 0;
                            players[sideIndex][9] = 2;
                        
                            players[sideIndex][12] = 15;
                            players[sideIndex][13] = 4;
                        }
                        else
                        {
                            // A charge of 288 or more gives a special serve: the ball goes
                            // straight up from a higher point. The server keeps touch count 1, so
                            // its next contact takes the second-touch or spike path, where
                            // specialServe replaces the normal ball speeds.
                            specialServe = true;
                        
                            ball[1] = 550;
                            ball[2] = 0;
                            ball[3] = -90;
                            ball[5] = 2;
                            ball[8] = sideIndex;
                        
                            players[sideIndex][4] = 0;
                            players[sideIndex][8] = 0;
                            players[sideIndex][9] = 1;
                            players[sideIndex][12] = 0;
                        }
                    
                        // Assigned directly rather than through setState, so the soft labels stay
                        // unchanged and no repaint happens here.
                        state = FALL;
                        stateFlags[2] = (stateFlags[3] = true);
                        return;
                    }
                
                    if (ball[5] == 2)
                    {
                        ball[0] += ball[2];
                        ball[1] += ball[3];
                    
                        int newBallSpeed = ball[2] * 95 / 100;                        
                        if (Math.abs(newBallSpeed) > 20)
                        {
                            ball[2] = newBallSpeed;
                        }
                        ball[3] += 10;
                    }                
                }
                // Rally phase, one frame per call. It stores the camera and the previous ball
                // position and predicts the landing point. Then the opponent chooses its actions,
                // actions and contacts are applied for both sides, players and ball move, and the
                // view scrolls. Finally the net and ground are tested; a landing ends the rally by
                // updating the score and setting POINT.
                if (state == FALL)
                {   
                    cameraX[1] = cameraX[0];
                    
                    if (((newKeyPresses[0] & 0x400000) != 0))
                    {
                        Runtime.getRuntime().gc();
                        setState(MAIN_MENU);
                        stateFlags[2] = (stateFlags[3] = true);
                        points[0] = 9;
                        return;
                    }                
                    
                    
                    // spikeTimer and effectPos[2] are decremented unconditionally, so they go
                    // negative after reaching zero; drawing only tests whether they are above 0.
                    rallyFrames += 1;
                    spikeTimer -= 1;
                    effectPos[2] -= 1;
                    
                    actionBits[1] = 0;
                    
                    // The previous position feeds the net-crossing test and the camera direction
                    // below.
                    ball[6] = ball[0];
                    ball[7] = ball[1];
                    // predictBall fills ball[15], ball[16] and ball[17] before the opponent logic
                    // reads them.
                    predictBall();
                    
                    // Opponent accuracy: errorRoll = randomInt(40) / (selectedLevel + 2). At
                    // level 1 it spans 0..13, so majorError (above 5) is true whenever the draw
                    // is 18 or more, 22 times in 40, and the opponent then skips most actions this
                    // frame. At level 9 the divisor is 11, the value is at most 3, and both flags
                    // are always false.
                    int errorRoll = randomInt(40) / (selectedLevel + 2);
                    boolean minorError = (errorRoll > 3);
                    boolean majorError = errorRoll > 5;
                    opponentApproach = 0;
                    
                    defenseTimer -= 1;
                    // computer controlled player
                    for (int side = 1; side < 2; side++)
                    {
                        // When the ball lands within 3 frames and the landing point (ball[16]+40)
                        // is more than 120 left of the opponent's centre (x+80), or right of it,
                        // the opponent steps toward it and marks opponentApproach 1 or 2.
                        // Otherwise it drifts left when the landing is at least 90 to its left on
                        // its own half (beyond 960), or right when the landing is right of its
                        // centre. Bits 65536 and 262144 are the ones the move-left and move-right
                        // blocks below test.
                        if ((ball[15] < 3) && ((ball[16] + 40 - (players[side][0] + 80) < -120)
                                || ((ball[16] + 40 - (players[side][0] + 80) > 0))))
                        {
                            if ((ball[5] == 2) && ((players[side][0] - ball[16] > 40) 
                                    && ((players[side][5] / 96 != 5) && (ball[16] > 960))))
                            {
                                opponentApproach = 1;
                                if (!majorError)
                                {
                                    actionBits[side] = 65536;
                                }
                            }
                            else if ((ball[5] == 2) && ((players[side][0] - ball[0] < -160) && (ball[16] > 960)))
                            {
                                opponentApproach = 2;
                                if (!majorError)
                                {
                                    actionBits[side] = 262144;
                                }
                            }
                        }
                        else if ((ball[16] + 40 - (players[side][0] + 80) <= -30 * 3) && (ball[16] + 40 > 960))
                        {
                            if (!majorError)
                            {
                                actionBits[side] = 65536;
                            }
                        }
                        else if ((ball[16] + 40 - (players[side][0] + 80) >= 0) && (!majorError))
                        {
                            actionBits[side] = 262144;
                        }
                        
                        // One frame before the predicted landing, the opponent presses hit.
                        if ((ball[15] == 1) && (!majorError))
                        {
                          newKeyPresses[side] = 1048576;
                        }
                        
    
                        // aiLevel 0 presses hit whenever the ball is up to 120 in front of the
                        // opponent's centre and within 160 of it vertically.
                        if (aiLevel == 0)
                        {
                          if ((ball[0] + 40 - (players[side][0] + 80) > -120)
                            && (side == 1)
                            && (ball[0] + 40 - (players[side][0] + 80) < 0)
                            && (Math.abs(ball[1] + 40 - (players[side][1] + 120)) < 160))
                            {
                                if (!majorError)
                                {
                                    newKeyPresses[side] = 1048576;
                                }
                            }
                        }
                        else if (aiLevel == 1)
                        {
                          // aiLevel 1, in the same zone: on the ground it hits. In the air it
                          // steps left near the net with chance 1 in 3, sends the 0x20000 press (a
                          // lob aim) when far back beyond 1240, and otherwise hits or steps right
                          // with equal chance. Gating on minorError (above 3) makes it skip more
                          // often than the majorError checks do.
                          if ((ball[0] + 40 - (players[side][0] + 80) > -120)
                            && (side == 1)
                            && (ball[0] + 40 - (players[side][0] + 80) < 0)
                            && (Math.abs(ball[1] + 40 - (players[side][1] + 120)) < 160))
                            {
                                if (players[side][4] != 1)
                                {
                                    if (!minorError)
                                    {
                                        newKeyPresses[side] = 1048576;
                                    }
                                }
                                else if ((players[side][0] < 960 + 80) && (randomInt(3) == 0))
                                {                                
                                    if (!minorError)
                                    {
                                        actionBits[side] = 65536;
                                    }
                                }
                                else if (players[side][0] > 1240)
                                {                               
                                    if (!minorError)
                                    {
                                        newKeyPresses[side] = 131072;
                                    }
                                }
                                else if (randomInt(2) == 0)
                                {                                
                                    if (!minorError)
                                    {
                                        newKeyPresses[side] = 1048576;
                                    }
                                }
                                else
                                {
                                    if (!minorError)
                                    {
                                        actionBits[side] = 262144;
                                    }
                                }
                            }

                          // Level 1 also jumps (action bit 0x20000) when the ball rises slowly
                          // near the predicted landing x and is high (y below 300), as long as the
                          // opponent is not too far back.
                          if (
                            (Math.abs(players[side][0] - ball[16]) < 40)
                            && (Math.abs(ball[2]) < 20)
                            && (ball[3] < 0)
                            && (ball[1] < 400)
                            && (players[side][0] < 1340)
                            && (ball[1] < 300)
                            )
                            {  
                              if (!minorError)
                              {
                                  actionBits[side] = 131072;
                              }
                            }
                        }
                        else if (aiLevel == 2)
                        {
                          // aiLevel 2 repeats level 1's choices with a back limit of 1300 and the
                          // looser majorError check. It also jumps when defenseTimer reaches 0,
                          // which happens a set number of frames after its own charged first
                          // touch, and when the ball is exactly 10 frames from landing within 240
                          // of it.
                          if ((ball[0] + 40 - (players[side][0] + 80) > -120)
                            && (side == 1)
                            && (ball[0] + 40 - (players[side][0] + 80) < 0)
                            && (Math.abs(ball[1] + 40 - (players[side][1] + 120)) < 160))
                            {
                              if (!majorError)
                              {
                                  if (players[side][4] != 1)
                                  {
                                      newKeyPresses[side] = 1048576;
                                  }
                                  else if ((players[side][0] < 960 + 80) && (randomInt(3) == 0))
                                  {
                                      actionBits[side] = 65536;
                                  }
                                  else if (players[side][0] > 1300)
                                  {
                                      newKeyPresses[side] = 131072;
                                  }
                                  else if (randomInt(2) == 0)
                                  {
                                      newKeyPresses[side] = 1048576;
                                  }
                                  else {actionBits[side] = 262144;}
                              }
                            }
                          if ((defenseTimer == 0) 
                            && (!minorError))
                            {
                              actionBits[side] = 131072;
                            }
                          if ((Math.abs(players[side][0] + 120 - (ball[16] + 40)) < 240) 
                            && (Math.abs(ball[2]) < 60) 
                            && (ball[15] == 10)
                            && (players[side][0] < 1340)
                            && (ball[1] < 300)
                            )
                            {  
                              if (!minorError)
                              {
                                  actionBits[side] = 131072;
                              }
                            }
                        }
                        else if (aiLevel == 3)
                        {                            
                          // aiLevel 3 uses a back limit of 1350 and jumps on defenseTimer 0
                          // without any accuracy check.
                          if ((ball[0] + 40 - (players[side][0] + 80) > -120)
                            && (side == 1)
                            && (ball[0] + 40 - (players[side][0] + 80) < 0)
                            && (Math.abs(ball[1] + 40 - (players[side][1] + 120)) < 160))
                            {                             
                              if (!majorError)
                              {
                                  if (players[side][4] != 1)
                                  {
                                      newKeyPresses[side] = 1048576;
                                  }
                                  else if ((players[side][0] < 960 + 80) && (randomInt(3) == 0))
                                  {
                                      actionBits[side] = 65536;
                                  }
                                  else if (players[side][0] > 1350)
                                  {
                                      newKeyPresses[side] = 131072;
                                  }
                                  else if (randomInt(2) == 0)
                                  {
                                      newKeyPresses[side] = 1048576;
                                  }
                                  else {actionBits[side] = 262144;}
                              }
                            }
                         if (defenseTimer == 0)
                            {
                              actionBits[side] = 131072;
                            }
                        }  
                    }
                    
                    for (int side = 0; side < 2; side++)
                    {                        
                        players[side][6] = players[side][0];
                        players[side][7] = players[side][1];
                        
                        // Mode 4 marks a single step and lasts one frame, so the player is back in
                        // mode 0 before the movement blocks test the mode again.
                        if (players[side][4] == 4)
                        {
                            players[side][4] = 0;
                        }
                        // Counts frames for the idle and walk animation, whose pose changes every
                        // 5 ticks.
                        players[side][10] += 1;
                        
                        // Hit
                        if ((((newKeyPresses[side] & 0x100000) != 0)
                                || ((newKeyPresses[side] & 32) != 0))
                                && (players[side][8] <= 0)
                                && (players[side][13] == 0))
                        {
                            // A hit press opens a 3-frame hit window when none is open and the
                            // player is not locked. The contact test below checks this window; it
                            // closes on contact or counts down to 0.
                            players[side][8] = 3;
                            if (players[side][4] == 0)
                            {
                                players[side][12] = 12;
                            }
                            if (players[side][4] == 1)
                            {
                                players[side][12] = 14;
                                players[side][16] = 1;
                            }
                        }
                        // The 0x20000 press opens a window only in the air, and always sets aim 3,
                        // which turns a spike into a lob toward the net.
                        if (((newKeyPresses[side] & 0x20000) != 0)
                                || ((newKeyPresses[side] & 4) != 0))
                        {
                            if ((players[side][8] <= 0)
                                    && (players[side][13] == 0)
                                    && (players[side][4] == 1))
                            {
                                players[side][8] = 3;
                                players[side][12] = 14;
                            }
                            players[side][16] = 3;
                        }

                        // Jump
                        if ((((actionBits[side] & 0x20000) != 0)
                                || ((actionBits[side] & 4) != 0))
                                && ((players[side][4] == 0)
                                || (players[side][4] == 2))
                                && (players[side][13] == 0))
                        {
                            // Jump speed grows with charge: -140 - ((charge/96 - 1)/3*15). At
                            // charge 0, Java truncates (-1)/3 to 0, giving -140; at charge 480 it
                            // is 4/3 = 1, giving -155. Setting [15] to 1 freezes the charge during
                            // the jump.
                            players[side][3] = (-140 - ((players[side][5] / 96 - 1) / 3 * 15));
                            players[side][4] = 1;
                            players[side][12] = 0;
                            players[side][15] = 1;
                        }
                        if (((actionBits[side] & 0x80000) != 0)
                                || ((actionBits[side] & 256) != 0))
                        {
                            if ((players[side][8] <= 0)
                                    && (players[side][13] == 0)
                                    && (players[side][4] == 1))
                            {
                                players[side][8] = 3;
                                players[side][12] = 14;
                            }
                            // Aim 1 is one of the targets used by the spike formula below.
                            players[side][16] = 1;
                        }

                        // Move or dive left
                        int diveLeft = 0;
                        // Bits 2 or 0x80 request a dive, and 0x10000 or 0x10 request a step. Both
                        // start in this block; a dive adds a sliding speed on top of the step.
                        if (((actionBits[side] & 2) != 0)
                                || ((actionBits[side] & 0x80) != 0))
                        {
                            diveLeft = 1;
                        }
                        if ((diveLeft != 0) || ((actionBits[side] & 0x10000) != 0)
                                || ((actionBits[side] & 0x10) != 0))
                        {
                            if ((players[side][8] <= 0)
                                    && (players[side][13] == 0)
                                    && (players[side][4] == 1))
                            {
                                players[side][8] = 3;
                                players[side][12] = 14;
                            }
                            players[side][16] = 0;
                            if ((players[side][4] == 0
                                    || (players[side][4] == 2))
                                    && (players[side][13] == 0))
                            {
                                players[side][12] = 0;
                                // A step moves 40 units (4 pixels) and resets the charge. It
                                // happens only on the ground (mode 0 or 2) and when the player is
                                // not locked.
                                players[side][0] -= 5 * 8;
                                players[side][4] = 4;
                                players[side][15] = 0;
                                players[side][5] = 0;
                                if (diveLeft != 0)
                                {
                                    // A dive drops the player to ground level minus the sprite
                                    // height and sets a slide speed aimed at reaching the
                                    // predicted landing in the frames left: (landing - x)/ball[15]
                                    // - 10, kept in -80..0 or else set to -80. ball[15] is at
                                    // least 1 after predictBall, so the division is defined. With
                                    // landing 540, x 700 and 5 frames, the speed is -32 - 10 =
                                    // -42, and the 10 lock frames hold mode 5 while the slide
                                    // runs.
                                    players[side][1] = (850 - images[32].getHeight()
                                            * 10);
                                    players[side][2] = -80;
                                    if (diveLeft != 0)
                                    {
                                        players[side][2] = (ball[16] + 40 - (players[side][0] + 200 * (side + 1) % 2))
                                                / ball[15] - 10;
                                        if ((players[side][2] < -80)
                                                || (players[side][2] > 0))
                                        {
                                            players[side][2] = -80;
                                        }
                                    }
                                    players[side][4] = 5;
                                    players[side][13] = 10;
                                }
                            }
                        }

                        // Move or dive right
                        int diveRight = 0;
                        // Mirror of the left block: bits 8 or 512 dive and 0x40000 or 64 step. The
                        // slide speed is (landing - x)/ball[15] + 10, kept in 0..80 or else set to
                        // 80, and the aim becomes 2.
                        if (((actionBits[side] & 8) != 0)
                                || ((actionBits[side] & 512) != 0))
                        {
                            diveRight = 1;
                        }
                        if ((diveRight != 0) || ((actionBits[side] & 0x40000) != 0)
                                || ((actionBits[side] & 64) != 0))
                        {
                            if ((players[side][8] <= 0)
                                    && (players[side][13] == 0)
                                    && (players[side][4] == 1))
                            {
                                players[side][8] = 3;
                                players[side][12] = 14;
                            }
                            players[side][16] = 2;
                            if ((players[side][4] == 0
                                    || (players[side][4] == 2))
                                    && (players[side][13] == 0))
                            {
                                players[side][12] = 0;
                                players[side][0] += 5 * 8;
                                players[side][4] = 4;
                                players[side][15] = 0;
                                players[side][5] = 0;
                                if (diveRight != 0)
                                {
                                    players[side][1] = (850 - images[32].getHeight()
                                            * 10);
                                    players[side][2] = 80;
                                    if (diveRight != 0)
                                    {
                                        players[side][2] = (ball[16] + 40 - (players[side][0] + 200 * (side + 1)
                                                % 2))
                                                / ball[15] + 10;
                                        if ((players[side][2] > 80)
                                                || (players[side][2] < 0))
                                        {
                                            players[side][2] = 80;
                                        }
                                    }
                                    players[side][4] = 5;
                                    players[side][13] = 10;
                                }
                            }
                        }
                        
                        // Collide player & ball
                        if ((Math.abs(ball[0] + 40 - (players[side][0] + 80)) < 140)
                                && (Math.abs(ball[1] + 40
                                - (players[side][1] + 120)) < 160))
                        {
                            // Contact box: the ball centre (position + 40) must be within 140
                            // horizontally and 160 vertically of the player centre (x + 80, y +
                            // 120). direction is +1 for side 0 and -1 for side 1, so shots always
                            // head toward the other half.
                            int direction = 1;
                            if (side == 1)
                            {
                                direction = -1;
                            }
                            // Any contact resets the other side's touch count, so each side's
                            // count starts fresh once the ball reaches it.
                            players[((side + 1) % 2)][9] = 0;

                            // A struck contact needs an open hit window and either the ball in
                            // front of the player (right of centre for side 0, left of centre for
                            // side 1) or the player in the air. Otherwise the dig branch below may
                            // still catch the ball.
                            if ((players[side][8] > 0)
                                    && ((ball[0] + 40
                                    - (players[side][0] + 80) < 140)
                                    && (side == 0)
                                    && (ball[0] + 40
                                    - (players[side][0] + 80) > 0)
                                    || (ball[0] + 40
                                    - (players[side][0] + 80) > -140)
                                    && (side == 1)
                                    && (ball[0] + 40
                                    - (players[side][0] + 80) < 0)
                                    || (players[side][4] == 1))
                                    && (players[side][4] != 60))
                            {
                                // Second touch from the ground
                                if ((players[side][9] == 1)
                                        && (players[side][4] == 0))
                                {
                                    // Used when the player's count is 1 and the player is
                                    // standing: the ball goes up and toward the middle with
                                    // horizontal speed (920 - x)/6, so from x 320 it is 100. After
                                    // a special serve the speed is instead a fixed 99 toward the
                                    // opponent.
                                    if (side == 0)
                                    {
                                        playHit(250);
                                    }
                                    ball[13] = 0;
                                    ball[12] = 0;
                                    ball[2] = ((920 - ball[0]) / 6);
                                    ball[3] = -100;
                                    ball[5] = 2;
                                    players[side][9] += 1;
                                    ball[8] = side;
                                    
                                    players[side][12] = 10;
                                    players[side][13] = 4;
                                    players[side][15] = 0;
                                    players[side][5] = 0;
                                    ball[14] = 1;
                                    serveFlag = false;
                                    if (specialServe)
                                    {
                                        ball[2] = (99 * direction);
                                        ball[3] = -90;
                                        specialServe = false;
                                    }
                                    ball[13] = 0;
                                    ball[12] = 0;
                                }
                                // Spike
                                else if (((players[side][9] < 2)
                                        && (players[side][4] == 1)))
                                {
                                    // A player in the air with fewer than 2 touches sends the ball
                                    // down toward the other half. Aim 3 lobs to the middle; other
                                    // aims target 920 + (120 + 240*aim)*direction, so for side 0
                                    // with aim 1 and the ball at x 800 the speed is (920 + 360 -
                                    // 800)/6 = 80. Full charge (480/96 = 5) sets both special-shot
                                    // flags, and ball[14] takes charge/96 - 1.
                                    if (side == 0)
                                    {
                                        playHit(200);
                                    }
                                    ball[2] = (120 * direction);
                                    ball[3] = 40;
                                    spikeTimer = 0;
                                    if (players[side][5] / 96 == 5)
                                    {
                                        ball[13] = 1;
                                        ball[12] = 1;
                                    }
                                    if (players[side][16] == 3)
                                    {
                                        ball[2] = ((920 - ball[0]) / 6);
                                        ball[3] = -20;
                                    }
                                    else
                                    {
                                        ball[2] = ((920 + (120 + 240 * players[side][16])
                                                * direction - ball[0]) / 6);
                                        ball[3] = 60;
                                    }
                                    
                                    ball[14] = (players[side][5] / 96 - 1);
                                    ball[5] = 2;
                                    players[side][9] += 1;
                                    ball[8] = side;
                                    
                                    players[side][12] = 15;
                                    players[side][13] = 4;
                                    players[side][15] = 0;
                                    serveFlag = true;
                                    if (specialServe)
                                    {
                                        ball[2] = (150 * direction);
                                        ball[3] = 0;
                                        ball[14] = 1;
                                        if (players[side][5] / 96 == 5)
                                        {
                                            ball[2] = (210 * direction);
                                            ball[3] = 40;
                                            ball[12] = 1;
                                            ball[13] = 0;
                                            ball[14] = 2;
                                        }
                                        specialServe = false;
                                    }
                                    players[side][5] = 0;
                                }
                                // First touch from the ground
                                else if ((players[side][9] == 0)
                                        && ((players[side][4] == 0)
                                        || (players[side][4] == 2)))
                                {
                                    // First touch from the ground against a normal ball. A charge
                                    // of 192 or more (charge/96 - 1 > 0) sends the ball straight
                                    // up at -90 - ((charge/96 - 1)/3*5) and starts spikeTimer; for
                                    // the opponent it also arms defenseTimer, so aiLevel 2 and 3
                                    // jump in time to hit it. A lower charge bumps the ball
                                    // forward at 20*direction and -55, straight up if it is within
                                    // 400 of the middle, or straight up at -80 when it had no
                                    // vertical speed.
                                    if (ball[13] == 0)
                                    {
                                        if (players[side][5] / 96 - 1 > 0)
                                        {
                                            ball[2] = 0;
                                            ball[3] = (-90 - ((players[side][5] / 96 - 1)
                                                    / 3 * 5));
                                            if (side == 1)
                                            {
                                                defenseTimer = (10 + (players[side][5] / 96 - 1) / 3 * 2);
                                            }
                                            ball[14] = 1;
                                            spikeTimer = (14 + (players[side][5] / 96 - 1) / 3 * 2);
                                        }
                                        else
                                        {
                                            if (ball[3] != 0)
                                            {
                                                ball[2] = (20 * direction);
                                                ball[3] = -55;
                                                ball[14] = 1;
                                                if (Math.abs(920 - ball[0]) < 400)
                                                {
                                                    ball[2] = 0;
                                                }
                                            }
                                            else {
                                                ball[2] = 0;
                                                ball[3] = -80;
                                                ball[14] = 1;
                                            }
                                        }
                                        players[side][12] = 13;
                                        players[side][13] = 4;
                                    }
                                    else if (players[side][5] / 96 >= 1)
                                    {
                                        // Against a special shot (ball[13] set), the player needs
                                        // a charge of at least 96 to return it, and the same speed
                                        // rules apply one charge band lower.
                                        ball[2] = (20 * direction);
                                        ball[3] = -55;
                                        ball[14] = 1;
                                        if (Math.abs(920 - ball[0]) < 400)
                                        {
                                            ball[2] = 0;
                                        }

                                        if (players[side][5] / 96 - 2 > 0)
                                        {
                                            ball[2] = 0;
                                            ball[3] = (-90 - ((players[side][5] / 96 - 2)
                                                    / 3 * 5));
                                            if (side == 1)
                                            {
                                                defenseTimer = (10 + (players[side][5] / 96 - 2) / 3 * 2);
                                            }
                                            ball[14] = 1;
                                            spikeTimer = (14 + (players[side][5] / 96 - 2) / 3 * 2);
                                        }

                                        players[side][12] = 13;
                                        players[side][13] = 4;
                                    }
                                    else
                                    {
                                        // Without that charge a standing player is knocked back in
                                        // mode 6 and the ball pops away. The touch count is raised
                                        // here and again below, so this side cannot touch the ball
                                        // again in the rally.
                                        if (players[side][4] == 0)
                                        {
                                            players[side][2] = (-50 * direction);
                                            players[side][3] = 0;
                                            players[side][4] = 6;
                                            players[side][12] = 3;
                                            players[side][13] = 4;
                                            ball[2] = (24 * direction);
                                            ball[3] = -50;
                                        }
                                        effectPos[0] = ball[0];
                                        effectPos[1] = ball[1];
                                        effectPos[2] = 2;
                                        stateFlags[3] = true;
                                        players[side][9] += 1;
                                        players[side][5] = 0;
                                    }
                                    ball[13] = 0;
                                    ball[12] = 0;
                                    players[side][15] = 1;
                                    serveFlag = false;
                                    ball[5] = 2;
                                    players[side][9] += 1;
                                    ball[8] = side;
                                }
                                // The window closes after any struck contact, so one press gives
                                // at most one hit.
                                players[side][8] = 0;
                            }
                            // Dig
                            else if ((ball[8] != side)
                                    && (players[side][9] < 2)
                                    && (Math.abs(ball[0] + 40
                                    - (players[side][0] + 80)) < 80)
                                    && (Math.abs(ball[1] + 40
                                    - (players[side][1] + 120)) < 120))
                            {
                                // With no struck contact, a ball last touched by the other side is
                                // dug automatically when it comes within a tighter box (80 by 120)
                                // and the side has touched it fewer than 2 times. A standing
                                // player recoils farther than a jumping one, and both give the
                                // ball the same pop of 24*direction and -50.
                                spikeTimer = 0;
                                if (players[side][4] == 0)
                                {
                                    players[side][2] = (-50 * direction);
                                    players[side][3] = 0;
                                    players[side][4] = 6;
                                    players[side][12] = 3;
                                    players[side][13] = 4;
                                    ball[2] = (24 * direction);
                                    ball[3] = -50;

                                    effectPos[0] = ball[0];
                                    effectPos[1] = ball[1];
                                    effectPos[2] = 2;
                                }
                                if (players[side][4] == 1)
                                {
                                    players[side][2] = (-20 * direction);
                                    players[side][3] = -10;
                                    players[side][4] = 6;
                                    players[side][12] = 4;
                                    players[side][13] = 4;
                                    ball[2] = (24 * direction);
                                    ball[3] = -50;

                                    effectPos[0] = ball[0];
                                    effectPos[1] = ball[1];
                                    effectPos[2] = 2;
                                }

                                ball[13] = 0;
                                ball[12] = 0;
                                stateFlags[3] = true;

                                ball[8] = side;

                                players[side][9] += 1;

                                players[side][5] = 0;
                            }
                        }
                        // Timers count down once per frame. In mode 6 the lock is held at 1 until
                        // the player has landed (vertical speed 0), and when the lock reaches 0
                        // the pose returns to idle.
                        if (players[side][8] > 0)
                        {
                            players[side][8] -= 1;
                        }
                        if (players[side][13] > 0)
                        {
                            players[side][13] -= 1;

                            if (players[side][4] == 6)
                            {
                              if ((players[side][3] != 0)
                                && (players[side][13] == 0))
                              {
                                players[side][13] += 1;
                              }
                            }
                            if (players[side][13] == 0)
                            {
                              players[side][12] = 0;
                            }
                        }
                    }

                    // Ball mode 0 or 1 means the ball is held: it follows that side's player at an
                    // offset of 90 or 30.
                    if (ball[5] == 0)
                    {
                      ball[0] = (players[0][0] + 90);
                      ball[1] = players[0][1];
                    }
                    if (ball[5] == 1)
                    {
                      ball[0] = (players[1][0] + 30);
                      ball[1] = players[1][1];
                    }
                    // ball[11] and ball[9] are two countdowns. When the first reaches 0 it stops
                    // the ball (mode 3), and the second then relaunches it with speeds 50 and 10.
                    if (ball[11] > 0)
                    {
                      ball[11] -= 1;
                      if (ball[11] == 0)
                    {
                        ball[2] = 0;
                        ball[3] = 0;
                        ball[5]= 3;
                      }
                    }
                    if ((ball[11] == 0) && (ball[9] > 0))
                    {
                      ball[9] -= 1;
                      if ((ball[9] == 0) && (ball[5] == 3))
                      {
                          ball[2] = 50;
                          ball[3] = 10;
                          ball[5] = 2;
                      }
                    }
                             
                    
                    // Mode 1 (jump) adds speed to position and 32 of gravity per frame, and ends
                    // when y passes 600. From -140, y goes 600, 460, 352, 276, 232, 220, then
                    // falls through 240, 292, 376 and 492, and lands on the tenth frame.
                    for (int side = 0; side < 2; side++)
                    {
                      if (players[side][4] == 1)
                      {
                          players[side][1] += players[side][3];
                          players[side][3] += 32;
                        if (players[side][1] > 600)
                        {
                          players[side][1] = 600;
                          players[side][12] = 0;
                          players[side][4] = 0;
                          players[side][15] = 0;
                        }
                      }
                      // Mode 3 drifts with 5% horizontal damping and 8 of gravity until it reaches
                      // the ground.
                      if (players[side][4] == 3)
                      {
                        players[side][0] += players[side][2];
                        players[side][1] += players[side][3];
                        players[side][2] = players[side][2] * 95 / 100;
                        players[side][3] += 8;
                        if (players[side][1] > 600)
                        {
                          players[side][1] = 600;
                          players[side][4] = 0;
                        }
                      }
                      // Mode 5 (dive) slides while more than 3 lock frames remain, with damping,
                      // and keeps each side in its half (the player up to 660, the opponent from
                      // 1000). During the slide, a ball inside the dive box is saved upward if the
                      // side has fewer than 2 touches and the ball is not a special shot; on the
                      // second touch it goes toward the middle instead. When the lock ends the
                      // player stands at ground level.
                      if (players[side][4] == 5)
                      {
                        if (players[side][13] > 3)
                        {
                          players[side][0] += players[side][2];
                          players[side][2] = players[side][2] * 95 / 100;
                          if (players[0][0] > 660)
                          {
                            players[0][0] = 660;
                          }
                          if (players[1][0] < 1000)
                          {
                            players[1][0] = 1000;
                          }
                          if ((players[side][9] < 2) && (ball[13] != 1) && (
                              (players[side][0] - 80 < ball[0])
                              && (players[side][0] + 240 > ball[0])
                              && (players[side][1] - 80 < ball[1])
                              && (players[side][1] + 160 > ball[1] + 60)))
                          {
                            if (side == 0)
                            {
                                 playHit(250);
                            }
                            ball[13] = 0;
                            ball[12] = 0;
                            ball[14] = 1;
                            ball[2] = 0;
                            ball[3] = -85;
                            if (players[side][9] == 1)
                            {
                              ball[2] = ((920 - ball[0]) / 6);
                              ball[3] = -100;
                            }
                            players[side][9] += 1;
                          }
                        }
                        if (players[side][13] == 0)
                        {
                          players[side][1] = 600;
                          players[side][4] = 0;
                        }
                      }
                      // Mode 6 (recoil) moves like mode 3 but returns to mode 0 only once the lock
                      // is over.
                      if (players[side][4] == 6)
                      {
                        players[side][0] += players[side][2];
                        players[side][1] += players[side][3];
                        players[side][2] = players[side][2] * 95 / 100;
                        players[side][3] += 8;
                        if (players[side][1] > 600)
                        {
                          players[side][1] = 600;
                          players[side][3] = 0;
                          if (players[side][13] == 0)
                          {
                              players[side][4] = 0;
                          }
                        }
                      }
                      // Charge builds 36 per frame, up to 480, while the player is within 180 of
                      // the predicted landing (measured from x + 100) and is not jumping, and it
                      // drops to 0 when the player is farther away. From 0 it reaches the cap
                      // after 14 frames (14*36 = 504, held at 480). A special serve freezes all
                      // charging.
                      if ((players[side][15] == 0) && (!specialServe))
                      {
                            if (Math.abs(ball[16] + 40 - (players[side][0] + 100)) < 180)
                            {
                                players[side][5] += 36;
                                if (players[side][5] > 480)
                                {
                                    players[side][5] = 480;
                                }
                            }
                           else
                           {
                               players[side][5] = 0;
                           }
                       }
                    }

                    // Keeps each side in its half during play: the player at most 700, the
                    // opponent at least 960.
                    if (players[0][0] > 700)
                    {
                      players[0][0] = 700;
                    }
                    if (players[1][0] < 960)
                    {
                      players[1][0] = 960;
                    }
                    
                    // In flight the ball moves by its speed, and its horizontal speed shrinks by
                    // 5% unless the result would be 20 or less in size. Its vertical speed grows
                    // by 10 per frame. For example 99 becomes 94 (99*95/100 truncated), while 21
                    // stays 21 because 19 would fall under the limit; predictBall uses the same
                    // rules.
                    if (ball[5] == 2)
                    {
                      ball[0] += ball[2];
                      ball[1] += ball[3];
                      
                      int newBallSpeed = ball[2] * 95 / 100;
                      if (Math.abs(newBallSpeed) > 20)
                        {
                            ball[2] = newBallSpeed;
                      }
                      
                      // scroll the view along with the ball
                      if (ball[6] - ball[0] < 0)
                      {
                      // Moving right, the view follows once the ball is within 800 units (500 plus
                      // a 300 border) of the view's right edge. It shifts at most 180 per frame
                      // and never past the right limit used at serve time.
                      int fwBorder = 300;
                        if (ball[0] - cameraX[0] > (courtBounds[2] - courtBounds[0]) * 10 - (500 + fwBorder))
                        {
                            int addedX = (courtBounds[2] - courtBounds[0]) * 10 - (500 + fwBorder) - (ball[0] - cameraX[0]);
                            if (addedX < -18 * 10)
                            {
                                addedX = -18 * 10;
                            }
                          cameraX[0] -= addedX;
                          if (cameraX[0] > 1840 - courtBounds[2] * 10 + courtBounds[0] * 10)
                          {
                            cameraX[0] = (1840 - courtBounds[2] * 10 + courtBounds[0] * 10);
                          }
                        }
                      }
                      if (ball[6] - ball[0] > 0)
                      {
                      // Moving left, the mirror case: the view follows within 800 of the left
                      // edge, shifts at most 180 per frame and never goes below courtBounds[0]*10.
                      int fwBorder = 300;
                        if (ball[0] - cameraX[0] < courtBounds[0] * 10 + (500 + fwBorder))
                        {
                            int addedX = courtBounds[0] * 10 + (500 + fwBorder) - (ball[0] - cameraX[0]);
                            if (addedX > 18 * 10)
                            {
                                addedX = 18 * 10;
                            }
                          cameraX[0] -= addedX;
                          if (cameraX[0] < 0 + courtBounds[0] * 10)
                          {
                            cameraX[0] = (courtBounds[0] * 10);
                          }
                        }
                      }
                      ball[3] += 10;
                      
                      // net
                      if (checkBallHit(9, 900, 580, 4, ball[0], ball[1], ball[6],
                          ball[7]))
                        {
                            // A side hit on the net (slot 9 at x 900, y 580) puts the ball just
                            // outside the net on the side it came from, 840 or 940, and reverses
                            // its horizontal speed. A hit on the net top is handled inside
                            // checkBallHit, which returns false.
                            if(ball[2]>0){ball[0]=84*10;}
                            if(ball[2]<0){ball[0]=94*10;}
                            ball[12] = 0;
                        ball[2] = (-ball[2]);
                      }
                      
                      // ball touches the ground
                      if (ball[1] > 850 - images[4].getHeight() * 10
                          + 3 * 10
                          && ball[4] == 0)
                      {
                        // The ground test uses ground level 850 - ball height*10 plus 30, while
                        // predictBall stops at the level without the 30, so the real landing comes
                        // slightly after the predicted one. On landing the ball is placed exactly
                        // on the ground line and stopped.
                        ball[13] = 0;
                       ball[12] = 0;
                        ball[4] = 0;
                      ball[1] = (850 - images[4].getHeight() * 10);
                      ball[2] = 0;
                      ball[3] = 0;
                      stateFlags[3] = true;
                      
                        // A special serve that lands scores for nobody. specialServeLandings
                        // counts it, and after the second such landing the serve passes to the
                        // other side (ball[8] flips) and the count resets.
                        if (specialServe)
                        {
                            state = POINT;
                            if (specialServe)
                            {
                                specialServeLandings += 1;
                                if (specialServeLandings > 1)
                                {
                                    ball[8] = ((ball[8] + 1) % 2);
                                    specialServeLandings = 0;
                                }
                            }
                            else {
                                ball[8] = ((ball[8] + 1) % 2);
                            }
                            return;
                        }
                        specialServeLandings = 0;
                        // The ball is in when |x + 40 - 940| < 720, that is, when x + 40 lies
                        // between 221 and 1659. In bounds, a landing beyond 920 (the opponent's
                        // half) scores for the player, who then serves, and anything else scores
                        // for the opponent. Out of bounds the opposite holds: x 1700 gives 1740 -
                        // 940 = 800, which is out, and since it is above 920, points[1] rises.
                        if (Math.abs(ball[0] + 40 - 940) < 720)
                        {
                          if (ball[0] > 920)
                          {
                            ball[8] = 0;
                            ball[5] = 0;
                            players[0][9] = 0;
                            points[0] += 1;
                            state = POINT;
                            return;
                          }
                        ball[8] = 1;
                        ball[5] = 1;
                        players[0][9] = 0;
                        points[1] += 1;
                        state = POINT;
                        return;
                    }
                    else if (ball[0] > 920)
                    {
                        ball[8] = 1;
                        ball[5] = 1;
                        players[0][9] = 0;
                        points[1] += 1;
                        state = POINT;
                        return;
                    }
                    ball[8] = 0;
                    ball[5] = 0;
                    players[0][9] = 0;
                    points[0] += 1;
                    state = POINT;
                    return;
                }
            }
            // After the state blocks, the opponent's presses are cleared and the players are kept
            // within 0..680 and 980..1600, tighter than the in-rally limits.
            newKeyPresses[1] = 0;
            
            if (players[0][0] > 680)
            {
                players[0][0] = 680;
            }
            if (players[1][0] < 980)
            {
                players[1][0] = 980;
            }
            if (players[0][0] < 0)
            {
                players[0][0] = 0;
            }
            if (players[1][0] > 1600)
            {
                players[1][0] = 1600;
            }
        }
        // Resets both players for the next point. While both scores are at most winTarget - 2 (9),
        // it waits one second and goes straight to IN_GAME; otherwise it passes through
        // CHANGE_ENDS, which decides whether the set is over.
        if (state == POINT)
        {
            resetKeys();
        
            stateFlags[2] = (stateFlags[3] = true);
                    
            effectPos[0] = (effectPos[1] = effectPos[2] = 0);
            for (int side = 0; side < 2; side++)
            {
                players[side][1] = 600;
                players[side][4] = 0;
                players[side][9] = 0;
                players[side][12] = 0;
            }
            players[0][5] = (players[1][5] = 0);
            rallyFrames = 0;
            if ((points[0] <= winTarget - 2) && (points[1] <= winTarget - 2))
            {
             Thread.sleep(1000L);
            state = IN_GAME;
            int direction = 1;
            if (ball[8] == 1)
            {
              direction = -1;
            }
            players[0][0] = 80;
            players[1][0] = 1600;
            // The server stands at its end (80 or 1600), and the receiver is placed at 780 +
            // 480*direction: 1260 for the opponent when side 0 serves, and 300 for the player when
            // side 1 serves.
            players[((ball[8] + 1) % 2)][0] = 780 + 480 * direction;
            // Each test draws a new number, so aiLevel is 0 with chance 0.4, 1 with 0.6*0.3 =
            // 0.18, 2 with 0.6*0.7*0.2 = 0.084, and 3 with the remaining 0.336.
            if (randomInt(10) < 4)
              {aiLevel = 0;}
            else if (randomInt(10) < 3)
              {aiLevel = 1;}
            else if (randomInt(10) < 2)
              {aiLevel = 2;}
            else {aiLevel = 3;}
        
            return;
        }
        Thread.sleep(1000L);
        state = CHANGE_ENDS;
        // The match theme plays only when the player has just won the set.
        if (((points[0] > winTarget - 1)
                && (points[0] - points[1] > 1))
                || (points[0] > matchPoint - 1))
        {
            stopSounds();
          if (points[0] > points[1]) {playSound(sMatch, 1);}
        }
        return;
       }
       // Decides between continuing the set and ending it, and in career mode first credits the
       // set to its winner. The set continues while both sides are at most winTarget - 1 or the
       // gap is at most 1, and both are below matchPoint. So 11-10 continues, 12-10 ends, 20-20
       // continues and 21-20 ends.
       if (state == CHANGE_ENDS)
        {
          if (careerMode)
          {
            if (((points[0] > winTarget - 1)
                    && (points[0] - points[1] > 1))
                    || (points[0] > matchPoint - 1))
            {
              playerSetWins += 1;
            }            
            else if (((points[1] > winTarget - 1)
                    && (points[0] - points[1] < -1))
                    || (points[1] > matchPoint - 1))
            {
              opponentSetWins += 1;
            }
          }
          if ((((points[0] <= winTarget - 2)
                  && (points[1] <= winTarget - 2))
                  || (Math.abs(points[0] - points[1]) <= 0))
                  && (points[0] <= matchPoint - 1)
                  && (points[1] <= matchPoint - 1))
          {
            // A tie at 10 or more makes the opponent harder: aiLevel 2 with chance 4/10, otherwise
            // 3. When one side leads at 10 or more, or has reached matchPoint, the levels are
            // drawn with the reverse of POINT's weights, favouring 3.
            if (((points[0] > winTarget - 2)
                    || (points[1] > winTarget - 2))
                    && (points[0] - points[1] == 0))
            {
              if (randomInt(10) < 4)
              {aiLevel = 2;}
              else {aiLevel = 3;}
            }
          }
          else if (randomInt(10) < 4)
          {aiLevel=3;}
          else if (randomInt(10) < 3)
          {aiLevel=2;}
          else if (randomInt(10) < 2)
          {aiLevel=1;}
          else {aiLevel=0;}
          
          if ((((points[0] <= winTarget - 1)
                  && (points[1] <= winTarget - 1))
                  || (Math.abs(points[0] - points[1]) <= 1))
                  && (points[0] <= matchPoint - 1)
                  && (points[1] <= matchPoint - 1))
          {
            if (((points[0] <= winTarget - 2)
                    && (points[1] <= winTarget - 2))
                    || (Math.abs(points[0] - points[1]) < 1))
            {
              if ((((points[0] <= winTarget - 2)
                      && (points[1] <= winTarget - 2))
                      || (points[0] - points[1] != 0))
                      && (points[0] <= matchPoint - 1)
                      && (points[1] <= matchPoint - 1))
                      {state = IN_GAME;
              int direction = 1;
              if (ball[8] == 1){direction = -1;}
              players[0][0] = 80;
              players[1][0] = 1600;
              players[((ball[8] + 1) % 2)][0] = 780 + 480 * direction;
               return;
              }
             // A set that continues waits one second, then serves again with positions, charges
             // and rallyFrames reset.
             Thread.sleep(1000L);
             state = IN_GAME;
             int direction = 1;
             if (ball[8] == 1)
            {
              direction = -1;
            }
             players[0][0] = 80;
             players[1][0] = 1600;
             players[((ball[8] + 1) % 2)][0] = 780 + 480 * direction;
             players[0][5] = (players[1][5] = 0);
             rallyFrames = 0;
             return;
            }
            else
            {
             Thread.sleep(1000L);
             state = IN_GAME;
             int direction = 1;
             if (ball[8] == 1)
            {
              direction = -1;
            }
             players[0][0] = 80;
             players[1][0] = 1600;
             players[((ball[8] + 1) % 2)][0] = 780 + 480 * direction;
             players[0][5] = (players[1][5] = 0);
             rallyFrames = 0;
             return;
            }
          }
          else
          {
           Thread.sleep(1000L);
          
           if ( (careerMode) && (((points[0] > winTarget - 1) 
                && (points[0] - points[1] > 1) 
                || ((points[0] > matchPoint - 1)))))
            {
                // A career set win raises the player's kept level [14] by 2, up to 12; resetRound
                // keeps this value for the next set.
                int bonus = players[0][14] + 2;
                if (bonus > 12)
                {
                    bonus = 12;
                }
                players[0][14] = bonus;
                stateFlags[3] = true;
            }
            // scroll the view to the side of the ball
            for (int i = 0; i < 30; i++)
            {
                // Pans the view toward the serving side over up to 30 steps of 100 ms each, moving
                // at most 180 units per step. It stops at the court limit, or as soon as no shift
                // is needed.
                requestRedraw();
                Thread.sleep(100L);
                
                int fwBorder = 0;
                if ((1840 - cameraX[0] > (courtBounds[2] - courtBounds[0]) * 10 - (500 + fwBorder)) 
                    && (ball[8] == 1))
                  {
                      int addedX = (courtBounds[2] - courtBounds[0]) * 10 - (500 + fwBorder) - (1840 - cameraX[0]);
                    if (addedX < -18 * 10)
                    {
                        addedX = -18 * 10;
                    }
                    
                    cameraX[0] -= addedX;
                    if (cameraX[0] > 1840 - courtBounds[2] * 10 + courtBounds[0] * 10)
                    {
                        cameraX[0] = (1840 - courtBounds[2] * 10 + courtBounds[0] * 10);
                        break;
                    }
                  }
                  else
                  {
                    if (!((0 - cameraX[0] < courtBounds[0] * 10 + (500 + fwBorder)) 
                      && (ball[8] == 0))) break;
                    
                      int addedX = courtBounds[0] * 10 + (500 + fwBorder) - (0 - cameraX[0]);
                      if (addedX > 18 * 10)
                      {
                          addedX = 18 * 10;
                      }
                      
                    cameraX[0] -= addedX;
                    if (cameraX[0] < 0 + courtBounds[0] * 10)
                    {
                      cameraX[0] = (courtBounds[0] * 10);
                      break;
                    }                    
                    
                  }
            }

            if (points[0]>points[1])
            {
             // A player set win holds the screen for 5 more seconds.
             Thread.sleep(5000L);
            }
            state = GAME_OVER;
            return;
            }
         }
        // Quick matches return to the menu after the first set. In career mode the match ends once
        // either side has more than setLength/2 sets; otherwise the next set starts with
        // roundNumber raised and fresh set scores.
        if (state == GAME_OVER)
        {
          if (!careerMode)
          {
            Thread.sleep(2000L);
            setState(MAIN_MENU);
            return;
          }
          if ((playerSetWins > setLength / 2) 
            || (opponentSetWins > setLength / 2))
          {
              if (playerSetWins > opponentSetWins)
              {
                  // Winning a level above the saved one unlocks it and stores it in record 10:
                  // with unlockedLevel 0, winning level 1 makes it 1, so level select then offers
                  // two rows. Reaching maxLevel returns to the menu instead of level select.
                  if(selectedLevel>unlockedLevel)
                  {
                       unlockedLevel = selectedLevel;
                       
                      RecordStoreHelper.writeInt(10, unlockedLevel);
                      
                       if(unlockedLevel>=maxLevel)
                       {
                       unlockedLevel=maxLevel;
                       Thread.sleep(4000L);
                       setState(MAIN_MENU);
                      return;
                       }
                  }                  
                  Thread.sleep(2000L);
                  setState(LEVEL_SELECT);
              }
              else
              {
                 Thread.sleep(2000L);
                 setState(CAREER_OVER);
              }
              Runtime.getRuntime().gc();
              return;
          }
          roundNumber += 1;
          // resetRound clears ball[8], so side 0 serves first in each new set.
          resetRound();
          Thread.sleep(2000L);
          state = SERVE;
          return;
        }
        if (state == CAREER_OVER)
        {
          // The 0x400000 bit returns to the menu, while the 0x200000 bit restarts the career match
          // at the same selectedLevel through resetMatch.
          if (((newKeyPresses[0] & 0x400000) != 0))
            {                           
                          setState(MAIN_MENU);
            }
            else if(((newKeyPresses[0] & 0x200000) != 0))
          {
            resetMatch();
            state = SERVE;
          }
          return;
        }
      
      }
      catch(Exception e)
      {
        // Ends the call for any exception, including an interrupted sleep; run still clears
        // inputLocked afterwards.
        return;
      }    
    }
    /**
     * Starts a match from the menu or from level select. It hides the soft labels, clears both
     * players and sets the banner flag. It then picks careerMode from menuIndex (0 for a quick
     * match, any other value for career), resets the scores through resetMatch and enters SERVE
     * directly, so the serve banner appears on the next frame.
     */
    public void startMatch()
    {
      setSoftLabels(null, null);
      requestRedraw();
      for (int i = 0; i < 20; i++)
      {
        players[0][i] = (players[1][i] = 0);
      }
      effectPos[0] = (effectPos[1] = effectPos[2] = 0);
      
        stateFlags[2] = (stateFlags[3] = stateFlags[1] = true);
    
      if (menuIndex == 0)
        {careerMode = false;}
      else
        {careerMode = true;}  
        resetMatch();
        state = SERVE;
      return;
    }

    /**
     * Prepares a new set. Both scores go to 0, and every player and ball field is cleared except
     * the player's kept level [14], while the opponent's level is fixed at 12. The players stand
     * at their ends on the ground, the ball is at the player's serve spot and the camera at the
     * left limit; the serve banner is enabled and aiLevel is drawn at random from 0..3.
     */
    public void resetRound()
    {
      points[1] = points[0] = 0;
      
      int savedLevel = players[0][14];
      
      for (int i = 0; i < 20; i++)
      {
        players[0][i] = (players[1][i] = ball[i] = 0);
      }
      players[0][0] = 80;
      players[1][0] = 1600;
      
       players[0][1] = (players[1][1] = 600);
      
      players[0][14] = savedLevel;
      players[1][14] = 12;
      
      cameraX[0] = (courtBounds[0] * 10);
      ball[0] = 160;
      ball[1] = 680;
      
      stateFlags[1] = true;
      
      players[0][5] = (players[1][5] = 0);
      rallyFrames = 0;
      aiLevel = randomInt(4);

    
    }
    
    /**
     * Prepares a new match: round 1, no sets won, the player serving and both kept levels at 12,
     * then resetRound for the first set.
     */
    public void resetMatch()
    {
      roundNumber = 1;
      playerSetWins = (opponentSetWins = 0);
      
      ball[8] = 0;
      
      players[1][14] = players[0][14] = 12;
      
      resetRound();
    }
    
    // One frame: handle input, redraw, then collect keys until the frame time is up
    public void run() 
    {    
        // Frame timing example: if input and painting take 30 ms, the loop spins for the remaining
        // 40 ms collecting key bits. Past 70 ms the loop is skipped, and only the single sample
        // taken after painting counts.
        frameStart = (int) System.currentTimeMillis();
        pollInput(collectedKeys);
        // Cleared here rather than inside pollInput, because pollInput returns from many places.
        inputLocked = false;
        requestRedraw();
        collectedKeys = takePressedFlags();
        while ((frameStart + FRAME_CAP_MS > (int) System.currentTimeMillis()))
        {
          collectedKeys |= takePressedFlags();
        }
        frameDuration = (int) System.currentTimeMillis() - frameStart;
    }
    
    /**
     * Moves the origin to the absolute point (x, y) by undoing the current translation first, so
     * repeated calls do not add up.
     */
    private void translate(Graphics g, int x, int y)
    {
      g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    /**
     * Draws two horizontal lines across the screen, at y and y + gap.
     */
    public void drawBand(Graphics g, int y, int gap)
    {
      g.setColor(0,0,150);
      g.drawLine(0, y, screenWidth, y);
      g.drawLine(0, y + gap, screenWidth, y + gap);
    }
    
    /**
     * Paints the current screen, then the soft-key bar, then an icon for each label, chosen by
     * comparing the label text with labels entries; the same text in two entries would draw both
     * icons. paintingScreen blocks a nested paint and makes pollInput wait.
     */
    public void paint(Graphics screenG)
    {
       if ( font== null ) return; // no paint before the font is set
       if ( paintingScreen ) return;
       paintingScreen = true;
       drawScreen(screenG);
              
      // end here if there are no soft key labels
       if ( ( leftCommand == null ) &&
              ( rightCommand == null ) )
         { paintingScreen = false;
           return;
         }
       
       screenG.setFont( font );
       paintSoftKeys( screenG );
       
       String[] softLabels = getSoftLabels();      
       int redPainted  = packRgb( 160, 0   ,0 );
       int greenPainted = packRgb( 0, 160, 0 );
       for (int i=0;i<2;i++)
       {
        if(softLabels[i]!=null)
        {
          if ( softLabels[i].equals( labels[1] ) )          
            { paintIcon( screenG, 1, greenPainted,0 );}
          if ( softLabels[i].equals( labels[2] )  ||  softLabels[i].equals( labels[5] )  )          
            {paintIcon( screenG, 2, greenPainted,0 );}
          if ( softLabels[i].equals( labels[11] ) )          
            {paintIcon( screenG, 6, redPainted,1 );}
          if ( softLabels[i].equals( labels[3] ) )          
            {paintIcon( screenG, 4, redPainted,1 );}
          if ( softLabels[i].equals( labels[4] ) )          
            {paintIcon( screenG, 2, greenPainted,0 );}
          if ( softLabels[i].equals( labels[16] ) )          
            {paintIcon( screenG, 5, redPainted,1 );}
          if ( softLabels[i].equals( labels[15] ) )          
            {paintIcon( screenG, 0, redPainted,1 );}
          if ( softLabels[i].equals( labels[30] ) )          
            {paintIcon( screenG, 3, greenPainted,0 );}
          if ( softLabels[i].equals( labels[31] ) )          
            {paintIcon( screenG, 5, redPainted,1 );}
        }
       }
      paintingScreen = false;
       
    }
    
    /**
     * repaint queues a paint and serviceRepaints waits until it has run. Callers therefore see the
     * screen updated when this returns, and the calling thread is blocked while the paint runs.
     */
    public void requestRedraw()
    {
      repaint();
      serviceRepaints();
    }
    
    /**
     * Draws the screen for the current state. Menu screens draw fixed pictures with a cursor
     * image. Game states draw the court, scores, power bars, set markers, both players, effects,
     * the ball and an outlined banner, dividing positions in tenths by 10 and shifting them 4
     * pixels left. Some banner branches also change game state.
     */
    public void drawScreen(Graphics screenG)
  {
    
    screenG.setFont(font);
    
    if (state == MAIN_MENU)
    {
      translate(screenG, 0, 0);
      // While loading, the start picture takes precedence when present; otherwise the loading
      // picture is centred and the bar is drawn 83 and 54 pixels into it.
      if (loading)
      {
        if(images[1]==null){}
        else
        {screenG.drawImage(images[1], 0, 0,
        Graphics.TOP | Graphics.LEFT);
         return; 
        }         
        
        if(images[0]==null){return;}
        
         int w = images[0].getWidth();
         int h = images[0].getHeight(); 
         screenG.drawImage(images[0], (screenWidth - w) / 2, (screenHeight - h) / 2, Graphics.TOP | Graphics.LEFT); 
         screenG.setColor(215,180,14);
         int x=65*loadDone/(loadTotal+1)+1;screenG.fillRect(((screenWidth - w) / 2)+83,((screenHeight - h) / 2)+54, x,7);         
        return;
      }
      screenG.drawImage(images[66], 0, 0,
       Graphics.TOP | Graphics.LEFT);
      
      // The first two entries use cursor image 62 at y 36 and 52; entries 2 and 3 use image 63 at
      // 53 + 15*index, which is y 83 and 98.
      if(menuIndex<2){screenG.drawImage(images[62],82, 36+16*menuIndex,Graphics.TOP | Graphics.LEFT);
      }
      else{screenG.drawImage(images[63],82, 53+15*menuIndex,Graphics.TOP | Graphics.LEFT);}
    }
    else if (state == LEVEL_SELECT)
    {
      screenG.drawImage(images[67], 0, 0,
       Graphics.TOP | Graphics.LEFT);
       
      // The clip reveals one 14-pixel row of the level picture per unlocked level: with
      // unlockedLevel 2 the height is 14*3 - 1 = 41 pixels. The clip is then restored to the full
      // screen.
      screenG.setClip(1 + 78, 28+12,   110,14 * (unlockedLevel+1) - 1);
      screenG.drawImage(images[68], 1 + 78, 28+12,
       Graphics.TOP | Graphics.LEFT);
      screenG.setClip(0,0,screenWidth,screenHeight);
      // The cursor x is facesX[levelIndex] + 11 (the -27+80-2-40 offsets), and y steps 14 per
      // level. The table has 9 entries, matching the cap of maxLevel - 1 on levelIndex.
      int[] facesX={65,68,70,53,65,67,66,51,58};
      screenG.drawImage(images[63],
      facesX[levelIndex]-27+80-2-40,42+14*levelIndex,
      Graphics.TOP | Graphics.LEFT);
    }
    else if (state == SETTINGS)
    {
       screenG.drawImage(images[69], 0, 0,
       Graphics.TOP | Graphics.LEFT);
       
      // Entries 0..2 use image 62 at y 39 + 14*index; entries 3 and 4 use image 63 at 71 +
      // 13*index, which is y 110 and 123.
      if(optionIndex <3)
      {
       screenG.drawImage(images[62],68,39+14*optionIndex,Graphics.TOP | Graphics.LEFT);
      }
      else{
       screenG.drawImage(images[63],68,71+13*optionIndex,Graphics.TOP | Graphics.LEFT);
      }
      
    }
    else if (state == TOGGLES)
    {
      int setY = 70;
      int rowHeight = 15;
      int labelX = screenWidth / 10;
      
      int valueX = 4 * screenWidth / 5;
      
      drawBackground(screenG);
      
      drawBand(screenG, setY-14, 40);
      
          for (int i = 0; i < optionToggles.length; i++)
          {        
          // Each toggle row shows its label from labels[12 + i] and then ON in (0,170,0) or OFF in
          // (170,0,0). The cursor brackets the value of row 0 when that row is selected.
          screenG.setColor(40, 0, 32);
          screenG.drawString(labels[12 + i], labelX, setY + rowHeight
            * i, Graphics.TOP | Graphics.LEFT);
            String str;
            if(optionToggles[i] == true){str = "ON";}
            else{str = "OFF";}
          int width = font.stringWidth(str)+6;
          int onOff = optionToggles[i] ? 1 : 0;            
          screenG.setColor((1 - onOff) * 170, onOff * 170, 0);
          screenG.drawString(str, valueX, setY + rowHeight
            * i, Graphics.TOP | Graphics.HCENTER);            
            switch (i)
            {            
            case 0:          
            {
              if (toggleIndex == i)
              {drawCursor(screenG,width, valueX + width / 2, setY + rowHeight * i);}
              break;
            }
            }
        }
      return;
    }
    else if (state == HELP)
    {
      int setY = 20;
      int rowHeight = 15;
      drawBackground(screenG);
      
      screenG.setColor(40, 0, 32);
      
      // Draws up to helpPageSize lines, starting at helpScroll, 15 pixels apart and centred; the
      // arrows appear only when there is more text above or below.
      for (int i = 0; i < helpPageSize; i++)
      {
        if (helpScroll + i < helpLines.length)
        {
          screenG.drawString(helpLines[(helpScroll + i)], screenWidth / 2,
            setY + 3 + i * rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
      }
      // arrow up
      if ((helpScroll != 0) && (helpLines.length > helpPageSize))
      {
        screenG.drawLine(screenWidth / 2 - 2, setY + 8 - 2 - 7,
          screenWidth / 2 + 3, setY + 8 - 2 - 7);
        screenG.drawLine(screenWidth / 2 - 1, setY + 8 - 3 - 7,
          screenWidth / 2 + 2, setY + 8 - 3 - 7);
        screenG.drawLine(screenWidth / 2, setY + 8 - 4 - 7, screenWidth / 2 + 1,
          setY + 8 - 4 - 7);
      }
      // arrow down
      if (helpScroll < helpLines.length - helpPageSize)
      {
        screenG.drawLine(screenWidth / 2 - 2,
          setY + rowHeight * helpPageSize + 2, screenWidth / 2 + 3,
          setY + rowHeight * helpPageSize + 2);
        screenG.drawLine(screenWidth / 2 - 1, setY + rowHeight * helpPageSize
          + 3 , screenWidth / 2 + 2,
          setY + rowHeight * helpPageSize + 3);
        screenG.drawLine(screenWidth / 2, setY + rowHeight * helpPageSize + 4 , screenWidth / 2 + 1,
          setY + rowHeight * helpPageSize + 4);
      }
      return;
    }
    else if (state == CREDITS)
    {
      int setY = 32;
      int rowHeight = 15;
      
      drawBackground(screenG);
      
      // The credits text is fixed, except the version line, which is built from the MIDlet-Version
      // application property and the language code.
      String[] creditLines = new String[5];
      creditLines[0] = "  Example Studio presents: ";
      creditLines[1] = "DoA Xtreme BeachVolleyball";
      creditLines[2] = "Version: " 
        + Beach.getInstance().getAppProperty("MIDlet-Version")+
        language;
      creditLines[3] = " (c) Example Games 2003 ";
      creditLines[4] = "   www.games.example  ";
      
      drawBand(screenG, setY + 4, 7 * 13);
      
      screenG.setColor(40, 0, 32);
      
      for (int i = 0; i < creditLines.length; i++)
      {
        screenG.drawString(creditLines[i], screenWidth / 2, 15 + setY+  rowHeight * i,
          Graphics.TOP | Graphics.HCENTER);
      }
      return;
    }
    else if (state >= SERVE && state <= CAREER_OVER)
    {
        if (stateFlags[2])
        {
          stateFlags[2] = false;
        }

        int courtTop = 45;
      
        translate(screenG, 0, 0);

        screenG.drawImage(images[70], -4, 0,
          Graphics.TOP | Graphics.LEFT);
      
        // Everything after this is drawn 45 pixels lower, so the y values below are relative to
        // that origin.
        translate(screenG, 0, courtTop);

        screenG.setFont(font);
        screenG.setColor(255, 255, 255);
      
        scoreText = String.valueOf(points[0]);
        screenG.drawString(scoreText, 82 - 4, 109, Graphics.TOP | Graphics.HCENTER);
        
      
        scoreText = String.valueOf(points[1]);
        screenG.drawString(scoreText, 147 - 4, 109, Graphics.TOP | Graphics.HCENTER);
        
      // ball shadow
      if (ball[1] < 270)
      {
        // The shadow picture depends on the ball's height: image 60 above y 270, image 59 above
        // 590, and image 61 lower down. It is drawn at a fixed height under the ball's x.
        screenG.drawImage(images[60], ball[0] / 10 - 4,
          85 - images[3].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
      else
      {
        if (ball[1] < 590)
        {
          screenG.drawImage(images[59], ball[0] / 10 - 4,
                85 - images[3].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          screenG.drawImage(images[61], ball[0] / 10 - 4,
            85 - images[3].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
      }
      
      
      for (int i = 0; i < 2; i++)
        {      
      if ((-courtBounds[0] <= 20 + i * 144 - 4)
          && (screenWidth - courtBounds[0] > 20 + i * 144 - 4))
      {
      }
      
      
      int[] statsX={59, 124};
      int statsY=97;
      int statWidth=23 * 2;
      // power bar
      if (i == 0)
      {
        // The bar width is charge/10 - 2, so charge 240 gives 22 pixels. At charge 480 the width
        // would reach 46, so a full 46-pixel bar blinks instead, shown on 2 of every 4 values of
        // rallyFrames.
        if (statWidth - (players[i][5] / 10 - 2) > 0)
        {
          screenG.setColor(100, 100, 150);
          screenG.fillRect(statsX[0] - 4, statsY, players[i][5] / 10
            - 2, 4);
        }
        else if (rallyFrames / 2 % 2 == 0)
        {
          screenG.setColor(palette[3]);
          screenG.fillRect(statsX[0] - 4, statsY, 46, 4);
        }
      }
      
      if (i == 1)
      {
        if (statWidth - (players[i][5] / 10 - 2) > 0)
        {
          screenG.setColor(100, 100, 150);
          screenG.fillRect(statsX[1] - 4, statsY, players[i][5] / 10
            - 2, 4);
        }
        else if (rallyFrames / 2 % 2 == 0)
        {
          screenG.setColor(palette[3]);
          screenG.fillRect(statsX[1] - 4, statsY, 46, 4);
        }
      }
        
    // One marker is drawn per set won, 10 pixels apart; the first setLength/2 markers use image 64
    // and later ones image 65.
    for (int l = 0; l < (i == 0 ? playerSetWins : opponentSetWins); l++)
      {
        if (l < setLength / 2)
        {
          screenG.drawImage(images[64], statsX[i] + l * 5 * 2 - 4, statsY
            + 4 * 7, Graphics.TOP
            | Graphics.LEFT);
        }
        else
        {
          screenG.drawImage(images[65], statsX[i] + l * 5 * 2 - 4, statsY
            + 4 * 7, Graphics.TOP
            | Graphics.LEFT);
        }
      }
      
      
      // The pose depends on the mode. Standing alternates poses 0 and 1 every 5 animation ticks
      // unless a pose is set, a step uses 7 or 8, and a dive 19 (left) or 20 (right). A jump uses
      // 5 or its set pose, and a recoil its set pose. The image is 13 + side*21 + pose, so the
      // opponent's sprites sit 21 slots after the player's.
      int pose = 0;
      if (players[i][4] == 0)
      {
        pose = 0 + players[i][10] / 5 % 2;
        if (players[i][12] != 0)
        {
          pose = players[i][12];
        }
      }
      if (players[i][4] == 4)
      {
          pose = 7 + players[i][10] / 5 % 2;
      }
      if (players[i][4] == 5)
      {
        pose = 19;
          
        if (players[i][2] > 0)
        {
          pose = 20;
        }
      }
      if (players[i][4] == 1)
      {
          pose = 5;
          
         if (players[i][12] != 0)
         {
            pose = players[i][12];
         }
        // A jumping player also gets a shadow image at ground height.
        screenG.drawImage(images[59], players[i][0] / 10 - 4 + images[59].getWidth() / 2, 85 - images[3].getHeight() , Graphics.TOP | Graphics.LEFT);
      }
      if (players[i][4] == 6)
      {
        pose = players[i][12];
      }
      // After the rally (states past FALL), once a set is decided, both players take fixed poses
      // from slot 30 + side*21. The side not in ball[8] uses the slot 11 earlier, and a kept level
      // below 1 uses slot 31 + side*21 instead.
      if ((state > FALL)
                && (((points[0] > winTarget - 1) && (points[0] - points[1] > 1))
                  || (points[0] > matchPoint - 1) || ((points[1] > winTarget - 1) 
                  && (points[0] - points[1] < -1)) || (points[1] > matchPoint - 1)))
                  {
                            int slotShift = 0;
                        if (i != ball[8])
                    {
                        slotShift = -11;
                    }
                     if (players[i][14] < 1)
                     slotShift = 1;
                    
                    screenG.drawImage(images[30 + i * 21 + slotShift],
                    players[i][0] / 10 - 4, 85 - images[30 + i * 21 + slotShift].getHeight(), Graphics.TOP | Graphics.LEFT);
                  }
              else
              {
                    screenG.drawImage(images[13 + i * 21 + pose],
                    players[i][0] / 10 - 4, players[i][1] / 10,
                    Graphics.TOP | Graphics.LEFT);
              }
              
        }
      
             if (effectPos[2] > 0)
              {
                // The effect image alternates between slots 6 and 7 with the parity of its
                // remaining frames.
                screenG.drawImage(images[6 + effectPos[2] % 2],
                  effectPos[0] / 10 - 4, effectPos[1] / 10, Graphics.TOP | Graphics.LEFT);
              }
              
               if (ball[12] == 0)
              {
                // The ball alternates between slots 4 and 5 with rallyFrames, and those slots hold
                // the same picture (see loadImages); special shots alternate slots 55 and 56.
                screenG.drawImage(images[4 + rallyFrames
                  % 2], ball[0] / 10 - 4, ball[1] / 10, Graphics.TOP
                  | Graphics.LEFT);
              }
              else
              {
                screenG.drawImage(images[55 + rallyFrames
                  % 2], ball[0] / 10 - 4, ball[1] / 10, Graphics.TOP
                  | Graphics.LEFT);
              }
              // While spikeTimer is above 0, a marker is drawn at the top of the court, above the
              // ball's x.
              if (spikeTimer > 0)
              {
                screenG.drawImage(images[57],
                  ball[0] / 10 - 4 - 4, 20, Graphics.TOP
                  | Graphics.LEFT);
              }
        
         if (state == SERVE)
          {            
              if (stateFlags[1])
              {
                // The career banner reads labels[32] followed by the set number, and a quick match
                // shows labels[19]. After the first 1.2 s the SERVE block clears stateFlags[1],
                // which switches the banner to labels[33].
                if (careerMode)
                {
                  scoreText = labels[32] + " " + roundNumber;
                  drawOutlinedText(screenG, scoreText, 15);
                }
                else
                {
                  drawOutlinedText(screenG, labels[19], 15);
                }
              }
              else
              {
                drawOutlinedText(screenG, labels[33], 15);
              }
          }
          if (state == POINT)
          {
            // Painting this banner clears specialServe, so the special-serve state ends with the
            // first paint in POINT.
            if (specialServe)
            {
              if (specialServeLandings == 0)
              {
                drawOutlinedText(screenG, labels[34], 15);
              }
              else
              {
                drawOutlinedText(screenG, labels[35],15);
              }
              specialServe = false;
            }
            else if ((players[0][14] >= 1)
              && (players[1][14] >= 1))
            {
              // The in/out wording uses the same bounds test as the scoring code.
              if (Math.abs(ball[0] + 40 - 940) < 720)
              {
                drawOutlinedText(screenG, labels[37], 15);
              }
              else
              {
                drawOutlinedText(screenG, labels[38], 15);
              }
            }
          }
          if (state == CHANGE_ENDS)
          {        
            // The set-end wording depends on who won and whether the match is over. While the set
            // is still in play, a tie at 10 or more shows labels[42], and a lead shows labels[41]
            // when winning the set would decide the match, else labels[29]. These branches also
            // reassign aiLevel on every paint.
            if (((points[0] > winTarget - 1) 
              && (points[0] - points[1] > 1))
              || ((points[0] > matchPoint - 1)))
              {
                if (playerSetWins > setLength / 2)
                {
                  drawOutlinedText(screenG, labels[46], 15);
                }
                else
                {
                  drawOutlinedText(screenG, labels[39], 15);
                }
              }
            else if (((points[1] > winTarget - 1) 
                      && (points[0] - points[1] < -1)) 
              || ((points[1] > matchPoint - 1)))
            {
              if (opponentSetWins > setLength / 2)
              {
                drawOutlinedText(screenG, labels[47], 15);
              }
              else
              {
                drawOutlinedText(screenG, labels[40], 15);
              }
            }
            else if ((players[0][14] >= 1) 
                     && (players[1][14] >= 1))
            {
              if (((points[0] <= winTarget - 2)
                    && (points[1] <= winTarget - 2))
                  || (Math.abs(points[0] - points[1]) <= 0))
              {
                if (((points[0] > winTarget - 2) 
                     || (points[1] > winTarget - 2)) 
                  && (points[0] - points[1] == 0))
                {
                  drawOutlinedText(screenG, labels[42], 15);
                  
                  if (randomInt(10) < 4)
                  {
                  aiLevel = 2;
                  }
                  else
                  {
                  aiLevel = 3;
                  }
                }
              }
              else {
                if (((points[0] > points[1])
                     && (playerSetWins + 1 > setLength / 2)) 
                  || ((points[1] > points[0])
                      && (opponentSetWins + 1 > setLength / 2)))
                {
                  drawOutlinedText(screenG, labels[41], 15);
                }
                else
                {
                  drawOutlinedText(screenG,labels[29], 15);
                }
                
                if (randomInt(10) < 4)
                {
                    aiLevel = 3;
                }
                else if (randomInt(10) < 3)
                {
                    aiLevel = 2;
                }
                else if (randomInt(10) < 2)
                {
                    aiLevel= 1;
                }
                else
                {
                    aiLevel= 0;
                }
              }
            }
          }
          if (state == GAME_OVER)
          {        
            // In career mode the wording depends on whether either side has won the match;
            // otherwise labels[43] announces the next set. A quick match shows a win or a loss
            // according to the final score.
            if (careerMode)
            {
              if ((playerSetWins > setLength / 2) 
                || (opponentSetWins > setLength / 2))
              {
                if (points[0] > points[1])
                {
                  drawOutlinedText(screenG, labels[46], 15);
                }
                else
                {
                  drawOutlinedText(screenG, labels[47],15);
                }
              }
              else
              {
                drawOutlinedText(screenG, labels[43], 15);
              }
            }
            else if (points[0] > points[1])
            {
              drawOutlinedText(screenG, labels[46], 15);
            }
            else
            {
              drawOutlinedText(screenG, labels[47], 15);
            }
          }
          if (state == CAREER_OVER)
          {
            drawOutlinedText(screenG, labels[45], 15);
          }
      return;
    }
     
  }
    
    /**
     * Clears the screen, then shows the bottom 40 pixels of the settings picture as a footer; the
     * fill that follows is limited by the same clip. It then restores the full clip and leaves the
     * text colour set for the caller.
     */
    public void drawBackground(Graphics g){
      
        g.setColor(255,255,255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip( 0,screenHeight-40,screenWidth,40);
        g.drawImage(images[69],0,0, Graphics.TOP | Graphics.LEFT);       
        g.fillRect(7*8+1,10*8,8*8,29);        
        g.setClip( 0,0,screenWidth,screenHeight);
        g.setColor(40, 0, 32);
    }
    
    // Follows the ball until it reaches the ground and stores the landing point in ball[16], ball[17]
    public void predictBall()
    {  
      // Steps a copy of the ball under the flight rules until it falls below the ground line,
      // counting frames in ball[15] (at least 1) and storing the landing point in ball[16] and
      // ball[17]. The loop can only return while the copied mode is 2, so a ball in flight is
      // required.
      int[] flight = new int[5];
      flight[0] = ball[0];
      flight[1] = ball[1];
      flight[2] = ball[2];
      flight[3] = ball[3];
      flight[4] = ball[5];
      ball[15] = 0;
      for (;;)
      {
        ball[15] += 1;
        if (flight[4] == 2)
        {
          flight[0] += flight[2];
          flight[1] += flight[3];
          
          int newBallSpeed = flight[2] * 95 / 100;
          if (Math.abs(newBallSpeed) > 20)
          {
           flight[2] = newBallSpeed;
          }   
          flight[3] += 10;
          if (flight[1] > 850 - images[4].getHeight() * 10)
          {
                ball[16] = flight[0];
                ball[17] = flight[1];
                return;
          }
        }
      }
    }
    /**
     * Tests whether the ball's move from (imgBallX2, imgBallY2) to (imgBallX, imgBallY) crossed an
     * edge of the obstacle image imgID at (imgX, imgY), grown by the ball image's size; all values
     * are in tenths. Crossing a side face returns true so the caller reverses the ball. Crossing
     * the top or bottom edge pops the ball up to y 450 at 20 in its travel direction and -55, and
     * returns false; both cases clear the special-shot flags.
     */
    public boolean checkBallHit(int imgID, int imgX, int imgY, int imgBall, int imgBallX, int imgBallY, int imgBallX2, int imgBallY2)
    {   
      // side of the obstacle
      if ((imgY - images[imgBall].getHeight() * 10 <= imgBallY)
          && (imgY + images[imgID].getHeight() * 10 >= imgBallY)
          && ((imgX - images[imgBall].getWidth() * 10 >= imgBallX2)
              && (imgX - images[imgBall].getWidth() * 10 <= imgBallX)
              || (imgX + images[imgID].getWidth() * 10 <= imgBallX2)
              && (imgX + images[imgID].getWidth() * 10 >= imgBallX)))
      {
        // Side case: the ball is within the obstacle's vertical span and has moved from left of
        // the left face to past it, or from right of the right face to past it.
        ball[13] = 0;
        ball[12] = 0;
        ball[14] = 1;
        return true;
      }
      // top of the obstacle
      if ((imgX - images[imgBall].getWidth() * 10 <= imgBallX)
          && (imgX + images[imgID].getWidth() * 10 >= imgBallX)
          && ((imgY - images[imgBall].getHeight() * 10 >= imgBallY2)
              && (imgY - images[imgBall].getHeight() * 10 <= imgBallY)
              || (imgY + images[imgID].getHeight() * 10 <= imgBallY2)
              && (imgY + images[imgID].getHeight() * 10 >= imgBallY)))
      {
        ball[1] = 450;
        ball[13] = 0;
        ball[12] = 0;
        ball[14] = 1;
        int direction = 1;
        if (ball[2] < 0)
        {
          direction = -1;
        }
        ball[2] = (20 * direction);
        ball[3] = -55;
      }
      return false;
    }
    
    /**
     * Draws text centred at y as a halo: fourteen pale copies offset by up to 3 pixels, then three
     * copies in a middle shade, one darker copy, and the dark text on top. It restores the shared
     * font afterwards.
     */
    public void drawOutlinedText(Graphics g, String text, int y)
  { 
    Font bannerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);    
      
      g.setFont(bannerFont);
      g.setColor(235,235,248);
      g.drawString(text, screenWidth / 2, y-2, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2, y+2, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+2, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-2, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+1, y-1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-1, y+1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+1, y+1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-1, y-1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+2, y-1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-2, y+1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+2, y+1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-2, y-1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2+3, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-3, y, Graphics.TOP | Graphics.HCENTER);
      g.setColor(190, 190, 255);
      g.drawString(text, screenWidth / 2, y+1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2, y-1, Graphics.TOP | Graphics.HCENTER);
      g.drawString(text, screenWidth / 2-1, y, Graphics.TOP | Graphics.HCENTER);
      g.setColor(120, 120, 255);
      g.drawString(text, screenWidth / 2+1, y, Graphics.TOP | Graphics.HCENTER);
      g.setColor(50, 50, 90);
      g.drawString(text, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      g.setFont(font);
    }
    /**
     * The remainder of nextInt by bound is smaller than bound in size, so Math.abs gives
     * 0..bound-1; bound must not be 0.
     */
    public int randomInt(int bound){
       return  Math.abs(random.nextInt() % bound);
    }
    
     /**
      * Draws two small three-line brackets around a value: one ending width + 3 pixels left of
      * x and one starting 3 pixels right of it, spanning y + 3..8.
      */
     public void drawCursor(Graphics g, int width, int x, int y)
    {
      g.drawLine(x - width - 5, y + 5, x - width - 5, y + 6);
      g.drawLine(x - width - 4, y + 4, x - width - 4, y + 7);
      g.drawLine(x - width - 3, y + 3, x - width - 3, y + 8);
      g.drawLine(x + 5, y + 5, x + 5, y + 6);
      g.drawLine(x + 4, y + 4, x + 4, y + 7);
      g.drawLine(x + 3, y + 3, x + 3, y + 8);
    }
    
     /**
      * Plays the hit tone once through playSound, so the sound toggle applies.
      */
     private void playHit(int animTime) 
     {
        playSound(sHit, 1);
     }
     
    /**
     * Reads a resource fully in 1024-byte chunks. For a missing resource the stream is null and
     * the read throws, which the constructor's catch absorbs.
     */
    private byte[] readResource( String name) throws IOException
     {
               InputStream in = getClass().getResourceAsStream( name);
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();
               int length = -1;
               byte[] data = new byte[1024];
               while( (length = in.read( data)) != -1)
                        buffer.write( data, 0, length);
               
               in.close();
               return buffer.toByteArray();
      }
      
      /**
       * Plays only while toggle 0 is on; any exception from playing, including one from a null
       * sound, is swallowed.
       */
      private void playSound(Sound s, int loopCount)
      {
      if(optionToggles[0]==false)return;
      
        try
        {
            s.play(loopCount);
        }
        catch (Exception e)
        {}
        return;
      }
      /**
       * Stops both music sounds, but only while toggle 0 is on; the hit tone is not stopped here.
       */
      public void stopSounds()
    {
     if(optionToggles[0]==false)return;
        try
        {
            sBeach.stop();
            sMatch.stop();
        }
        catch (Exception e)
        {}
    }
}
