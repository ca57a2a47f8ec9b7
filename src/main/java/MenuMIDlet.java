/*
 * Stores screen size, soft-key codes and the resource root as BaseCanvas statics. On first start
 * it creates the canvas class named SnakeGame2 by reflection, shows it and starts it. Later
 * startApp() calls either pause or resume it depending on the paused flag and lastStartTime, while
 * pauseApp() and destroyApp() forward to pause() and shutdown().
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet implements Runnable {
   private BaseCanvas game;
   private int phase;
   private int sdkResult;

   public void run() {
      phase = 0;
   }

   public void startApp() {
      BaseCanvas.resourceRoot = "/";
      BaseCanvas.debug = false;
      BaseCanvas.screenHeight = 160;
      BaseCanvas.screenWidth = 128;
      BaseCanvas.leftSoftKey = -6;
      BaseCanvas.rightSoftKey = -7;
      BaseCanvas.clearKey = -8;

      if (game == null) {
         BaseCanvas.setMidlet(this);

         try {
            game = (BaseCanvas)Class.forName("SnakeGame2").newInstance();
         } catch (Exception e) {
            e.printStackTrace();
         }

         Display.getDisplay(this).setCurrent(game);
         game.start();
      } else {
         long currentTime = System.currentTimeMillis();
         // More than five seconds since the last start: record the time and pause instead of resuming
         if (!game.paused && currentTime - BaseCanvas.lastStartTime > 5000L) {
            BaseCanvas.lastStartTime = currentTime;
            game.pause();
         } else {
            game.prepareResume();
            game.paused = false;
            game.resume();
         }

      }
   }

   public void pauseApp() {
      if (game != null && !game.paused) {
         // Setting paused first makes the next startApp() take the resume branch.
         game.paused = true;
         game.pause();
      }

   }

   public void destroyApp(boolean unconditional) {
      game.shutdown();
   }
}
