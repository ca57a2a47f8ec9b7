/*
 * Abstract Layer base that leaves setup, loading, release, scoring, focus, view refresh, music and
 * quit handling to subclasses; the sized constructor places the layer at the origin.
 */
import java.io.IOException;

public abstract class Widget extends Layer {

    private static int defaultSize = 128;

    public Widget() {
    }

    public Widget(int width, int height) {
        super(0, 0, width, height);
    }

    public abstract void initialize();

    public abstract void loadGame()
                                        throws IOException;

    public abstract void release();

    public abstract int getScore();

    public abstract void setFocus(boolean focused);
    
    public abstract boolean isFocused();
    
    public abstract void onShow();
    
    public abstract void updateView();
    
    public abstract void startMusic();

    public abstract boolean requestQuit();

}
