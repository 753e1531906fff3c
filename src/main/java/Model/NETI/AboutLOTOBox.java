/*
 * Supplies the fixed text strings for an about box. The title drops the ": About" suffix when
 * FrameType equals _FrameLoading. This variant returns no icon and empty license and home URL
 * strings.
 */
package Model.NETI;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutLOTOBox extends AboutBox {
  protected String getAboutTitle()     { return  (FrameType==_FrameLoading) ? "LOTO 1.1" : "LOTO 1.1: About"; }  
  protected String getProduct()        { return  "LOTO"; }
  protected String getVersion()        { return  "Version 1.1 Demo (01.01.2007)"; }  
  protected String getCopyright()      { return  "Copyright (C) John Doe"; }
  protected String getCopyright1()     { return  "All rights reserved."; }
  protected String getAuthor()         { return  "Author(s): John Doe"; }
  protected String getContact()        { return  "E-mail: John.Doe@*.*"; }
  protected String getHomePage()       { return  "LOTO home page: http://www.google.fr"; }
  protected String getLicense()        { return  ""; }
  public    String getAppTitle()       { return  "LOTO11"; }
  public    ImageIcon getAppIcon()     { return  null; }
  public    String getHomeUrl()        { return  ""; }
}
