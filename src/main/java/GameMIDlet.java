/*
 * Runs a MainCanvas under the MIDlet lifecycle: built once in the constructor, shown and started
 * on the first startApp, paused on pauseApp, and stopped through destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{

    public GameMIDlet()
    {
        gameCanvas = new MainCanvas(this);
    }

    public void startApp()
    {
        // After setCurrent, getCurrent is non-null, so later resumes do not restart the game.
        if(Display.getDisplay(this).getCurrent() == null)
        {
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startGame();
        }
    }

    public void pauseApp()
    {
        if(gameCanvas != null)
            gameCanvas.pauseGame();
    }

    public void destroyApp(boolean flag)
    {
        if(gameCanvas != null)
            gameCanvas.stopGame();
    }

    void exitGame()
    {
        destroyApp(false);
        notifyDestroyed();
    }

    public MainCanvas gameCanvas;
}
