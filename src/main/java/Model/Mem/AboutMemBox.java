/*
 * Supplies the fixed texts and links that the inherited about box shows for the MEM program. Each
 * override returns a constant, and nothing is computed at run time.
 */
package Model.Mem;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutMemBox extends AboutBox 
{
//------------------------------------------------------------------------------
//------  INHERITED  METHOD  OVERRIDES
//------------------------------------------------------------------------------   

protected String getAboutTitle()
{  return("About");
}

protected String getProduct()
{  return("MEM");}

protected String getVersion()
{  return("Version 1.00 (20.11.2004)");}

protected String getCopyright()
{  return("Copyright (C) 2004 Example Institute");}

protected String getCopyright1()
{  return("All rights reserved.");}

protected String getAuthor()
{  return("Author(s): Alex Sample (Example Institute)");}

protected String getContact()
{  return("E-mail: alex.sample@institute.example");}

/**
 * Home page and license are both empty strings; the link itself comes from getHomeUrl below.
 */
protected String getHomePage()
{  return("");}

protected String getLicense()
{  return("");}


public String getAppTitle()
{  return("MEM");}

/**
 * Returns null, so whatever shows the application icon gets no image from this class.
 */
public ImageIcon getAppIcon()
{  return(null);}

public String getHomeUrl()
{  return("http://www.institute.example/");}

}
