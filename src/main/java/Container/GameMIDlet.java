package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DialogueCanvas;

/**
 * GameMIDlet class is the main and single midlet of the game. It creates the
 * game canvas, makes it current and starts it.
 */
public class GameMIDlet extends MIDlet
{
    public Display display=null;

    // The canvas of the game
    public DialogueCanvas gameCanvas=null;

    /**
     * Constructor needs to creates the Display object and sets the current Canvas
     */
    public GameMIDlet()
    {
        super();

        display=Display.getDisplay(this);

        gameCanvas=new DialogueCanvas(this);
        display.setCurrent(gameCanvas);

        // The canvas is started once, here in the constructor, so startApp stays empty and does
        // not start it again each time the platform calls it.
        gameCanvas.start();
    }

    public void startApp()
    {
    }

    public void pauseApp()
    {
        int i;
        // Only when the scene is the top window; an empty stack gives -1 and is skipped.
        if ((i=gameCanvas.windowStack.size()-1)!=-1 && gameCanvas.windowStack.elementAt(i)==DialogueCanvas.sceneWindow)
            DialogueCanvas.pauseWindow.activate();
    }

    public void destroyApp(boolean unconditional)
    {
      gameCanvas.stop();
        
      notifyDestroyed();
    }
}
