/*
 * Short-lived particles kept in the MainCanvas pool. init places one at a pixel position stored in
 * sixteenths of a pixel. update moves it by its velocity each frame and frees it once its
 * millisecond lifetime, reduced by frameDelta, drops below zero. draw renders it as a dot or a
 * vertical line.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{
    private final MainCanvas owner;
    public int state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int dx;
    public int dy;
    public int lifeTime;
    public static final int STATE_NONE=0;
    public static final int STATE_LINE=1;
    public static final int STATE_SEGMENT=2;
    Sprite(MainCanvas outer)
    {
        owner=outer;
        state=-1;
    }
    void init(int state,int x,int y,int velX,int velY,int dy,int lifeTime)
    {
        this.state=state;
        posX=x<<4;
        posY=y<<4;
        this.velX=velX;
        this.velY=velY;
        this.lifeTime=lifeTime;
        switch(this.state)
        {
            case STATE_NONE:
            case STATE_SEGMENT:
                this.dx=0;
                this.dy=dy;
                break;
            default:
                break;
        }
    }
    void update()
    {
        lifeTime-=(int)owner.frameDelta;
        if (lifeTime<0)
        {
            state=-1;
            return;
        }
        if ((velX!=0)||(velY!=0))
        {
            posX+=velX;
            posY+=velY;
        }
    }
    void draw(Graphics g)
    {
        switch(state)
        {
            case STATE_LINE:
                // Positions are shifted back to whole pixels, while the segment's dx and dy
                // offsets are already in pixels.
                g.drawLine(posX>>4,posY>>4,posX>>4,posY>>4);
                return;
            case STATE_SEGMENT:
                g.drawLine(posX>>4,posY>>4,(posX>>4)+dx,(posY>>4)+dy);
                return;
            default:
                return;
        }
    }
}
