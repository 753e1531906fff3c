/*
 * The about box of a program, also shown without buttons as the splash while the program loads
 * (FrameType == _FrameLoading). Subclasses give the texts, the title and the icon.
 */
package Algorithms.Panels;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends JDialog
{
   public static final int _FrameAbout=0,_FrameLoading=1;
   public int FrameType=_FrameAbout;

   protected String getAboutTitle(){return("About");}
   protected String getProduct(){return("");}
   protected String getVersion(){return("");}
   protected String getCopyright(){return("");}
   protected String getCopyright1(){return("");}
   protected String getAuthor(){return("");}
   protected String getContact(){return("");}
   protected String getHomePage(){return("");}
   protected String getLicense(){return("");}
   public String getAppTitle(){return("");}
   public ImageIcon getAppIcon(){return(null);}
   public String getHomeUrl(){return("");}

   /**
    * Builds the box for the given frame type and shows it: modal with an OK button as the about
    * box, without buttons and decorations as the loading splash, which the caller disposes.
    */
   public void ShowBox(Frame owner,int frameType)
   {
     FrameType=frameType;
     getContentPane().removeAll();
     setTitle(getAboutTitle());
     JPanel jPanelText=new JPanel(new GridLayout(0,1));
     jPanelText.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
     if(FrameType==_FrameLoading)jPanelText.add(new JLabel(getAboutTitle()));
     String[] texts={getProduct(),getVersion(),getCopyright(),getCopyright1(),getAuthor(),getContact(),getHomePage(),getLicense()};
     for(String s:texts)if(s!=null && s.length()>0)jPanelText.add(new JLabel(s));
     getContentPane().add(jPanelText,BorderLayout.CENTER);
     if(getAppIcon()!=null)getContentPane().add(new JLabel(getAppIcon()),BorderLayout.WEST);
     if(FrameType==_FrameLoading)
     {
       setUndecorated(true);
       jPanelText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),jPanelText.getBorder()));
     }
     else
     {
       setModal(true);
       JButton jButtonOK=new JButton("OK");
       jButtonOK.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){dispose();}});
       JPanel jPanelButtons=new JPanel();
       jPanelButtons.add(jButtonOK);
       getContentPane().add(jPanelButtons,BorderLayout.SOUTH);
     }
     pack();
     setLocationRelativeTo(owner);
     setVisible(true);
   }
}
