/*
 * The frame type that the panels cast their top-level ancestor to: it knows whether a job is
 * running and tells the panels it holds to enable or disable their controls.
 */
package Algorithms;

import Algorithms.Panels.BasePanel;

import java.util.ArrayList;

import javax.swing.JFrame;

public class MainFrame extends JFrame
{
   private boolean isRunning=false;
   /**
    * The panels whose setControlEnabled runs on each setControl.
    */
   protected ArrayList<BasePanel> Panels=new ArrayList<BasePanel>();

   public boolean getRunning(){return(isRunning);}

   public void setRunning(boolean isRunning)
   {
     this.isRunning=isRunning;
     setControl();
   }

   public void setControl()
   {
     for(BasePanel panel:Panels)panel.setControlEnabled();
   }
}
