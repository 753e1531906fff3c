/*
 * Supplies the fixed text strings and icon for an about box. The title drops the ": About" suffix
 * when FrameType equals _FrameLoading, and the icon is a PNG resource found relative to this
 * class.
 */
package Model.NETI;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutNETIBox extends AboutBox {

  protected String getAboutTitle()     { return  (FrameType==_FrameLoading) ? "NETI 1.2" : "NETI 1.2: About"; } 
  protected String getProduct()        { return  "NETI - Network Inference"; }
  protected String getVersion()        { return  "Version 1.2 Demo (15.05.2007)"; }  
  protected String getCopyright()      { return  "Copyright (C) 2004-2007 Example Institute"; }
  protected String getCopyright1()     { return  "All rights reserved."; }
  protected String getAuthor()         { return  "Author(s): John Doe (Example Institute)"; }
  protected String getContact()        { return  "E-mail: John.Doe@institute.example"; }
  protected String getHomePage()       { return  "NETI home page: http://bioinfo.institute.example/projects/reverse-engineering/"; }
  protected String getLicense()        { return  "This software is free for non-commercial use" ; }
  public    String getAppTitle()       { return  "NETI12"; }
  /**
   * Builds a new ImageIcon on each call by resolving the resource through the class loader.
   */
  public    ImageIcon getAppIcon()     { return  new ImageIcon(AboutNETIBox.class.getResource("NETI.png")); }
  public    String getHomeUrl()        { return  "http://bioinfo.institute.example/projects/reverse-engineering/";}

}
