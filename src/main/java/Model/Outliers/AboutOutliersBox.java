package Model.Outliers;

import Algorithms.Panels.AboutBox;

import javax.swing.ImageIcon;

public class AboutOutliersBox extends AboutBox
{
   public AboutOutliersBox() {}

   protected String getAboutTitle() {return "About";}
   protected String getProduct() { return "Global Outliers";}
   protected String getVersion() { return "Version 1.02 (20.11.2004)";}
   protected String getCopyright() { return "Copyright (C) 2004 Example Institute";}
   protected String getCopyright1() { return "All rights reserved.";}
   protected String getAuthor() { return "Author(s): John Example (Example Institute)";}
   protected String getContact() { return "E-mail: john.example@example-institute.example";}
   protected String getHomePage() { return "";}
   protected String getLicense() { return "";}
   
   public String getAppTitle() {return "Outliers";}
   public ImageIcon getAppIcon() {return null;}
   public String getHomeUrl() {return "http://www.example-institute.example/";} 
}
