/*
 * Records text-drawing calls as Runnables and replays them on the wrapped DataDrawer when flush
 * runs, in the order they were added. The caller must call flush after the images are drawn, or
 * the text is never painted.
 */
package com.prinodex.h4j;

import java.util.LinkedList;
import java.util.List;

/**
* helper class to ensure that text
* appears after images
*
*/
public class DrawingQueue implements IDrawer
{

 private final DataDrawer dd;
 List<Runnable> queue= new LinkedList<Runnable>();

 public DrawingQueue( DataDrawer dd )
 {
     this.dd= dd;
 }

 public void flush()
 {
     for (Runnable r: queue)
         r.run();
     // Clearing the queue after the replay means a second flush draws nothing.
     queue.clear();
 }

 public void drawString( final String str, final double x, final double y )
 {
     queue.add( new Runnable(){
         public void run()
         {
             dd.drawString( str,   x, y );
         }}
     );
 }

 public void drawStringCentered( final String string, final double x, final double y )
 {
     queue.add( new Runnable(){
         public void run()
         {
             dd.drawStringCentered( string,   x, y );
         }   } );
 }

}
