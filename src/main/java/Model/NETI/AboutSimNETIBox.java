/*
 * Supplies the fixed text strings and icon for an about box. Unlike the other two boxes, the title
 * ignores FrameType, and getHomeUrl is not overridden, so the inherited version applies.
 */
package Model.NETI;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutSimNETIBox extends AboutBox {

  protected String getAboutTitle()     { return  "Simulator NETI: About"; } 
  protected String getProduct()        { return  "Simulator NETI"; }
  protected String getVersion()        { return  "Version 1.2 Demo (15.05.2007)"; }  
  protected String getCopyright()      { return  "Copyright (C) 2005-2007 Example Institute"; }
  protected String getCopyright1()     { return  "All rights reserved."; }
  protected String getAuthor()         { return  "Author(s): John Doe (Example Institute)"; }
  protected String getContact()        { return  "E-mail: John.Doe@institute.example"; }
  protected String getHomePage()       { return  "Home page: http://bioinfo.institute.example/projects/reverse-engineering/"; }
  protected String getLicense()        { return  "This software is free for non-commercial use" ; }
  public    String getAppTitle()       { return  "Simulator NETI"; }
  public    ImageIcon getAppIcon()      { return  new ImageIcon(AboutSimNETIBox.class.getResource("SimNETI.png")); }

}
