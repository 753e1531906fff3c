/*
 * The model chooser of a program: a combo of the model types s_Types; the chosen one is created by
 * reflection as the class s_Path + s_Model + type (Model.Mem. + Mem + Exponential gives
 * Model.Mem.MemExponential) and hosted here, and everything the frame asks is passed on to it.
 * Subclasses set the three fields in jbInit before calling this one. A new model takes over the
 * settings and the loaded data of the one before it.
 */
package Model;

import Algorithms.MainFrame;
import Algorithms.Universal;
import Algorithms.Panels.AboutBox;
import Algorithms.Panels.BasePanel;

import Main.AppMainFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class PIBaseModel extends BasePanel
{
   protected String[] s_Types=new String[0];
   protected String s_Path="";
   protected String s_Model="";

   private String s_Type="ModelType";protected int _Type=0;
   private String sSection="";
   private TreeMap<String,String> Map=new TreeMap<String,String>();

   protected BaseModel Model=null;
   private JPanel jPanelType=new JPanel(new FlowLayout(FlowLayout.LEFT));
   protected JComboBox jComboBoxType=new JComboBox();

   public PIBaseModel()
   {
     try{jbInit();}catch(Exception e){e.printStackTrace();}
   }

   protected void jbInit() throws Exception
   {
     setLayout(new BorderLayout());
     for(String type:s_Types)jComboBoxType.addItem(type);
     jPanelType.add(new JLabel("Model:"));
     jPanelType.add(jComboBoxType);
     add(jPanelType,BorderLayout.NORTH);
     setModel(0);
     jComboBoxType.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){jComboBoxType_actionPerformed();}});
   }

   public BaseModel getModel(){return(Model);}

   /**
    * Replaces the hosted model by a new one of the given type, handing on the settings and, through
    * its binary form, the data of the old one.
    */
   private void setModel(int iType) throws Exception
   {
     BaseModel newModel=(BaseModel)Class.forName(s_Path+s_Model+s_Types[iType]).getDeclaredConstructor().newInstance();
     byte[] data=null;
     if(Model!=null)
     {
       Model.setUpFields();
       // the old model's present values, not those of the start, go to the new one
       TreeMap<String,String> present=new TreeMap<String,String>();
       Model.SetDefaultMap(sSection,present);Map.putAll(present);
       if(Model.getBaseData()!=null && Model.getBaseData().isDataReady)
       {
         ByteArrayOutputStream bos=new ByteArrayOutputStream();
         ObjectOutputStream oos=new ObjectOutputStream(bos);
         Model.getBaseData().writeBinData(oos);oos.close();
         data=bos.toByteArray();
       }
       Model.destroyFrame();
       remove(Model);
     }
     _Type=iType;
     Model=newModel;
     add(Model,BorderLayout.CENTER);
     Model.SetDefaultMap(sSection,Map);
     // the first model gets its fields from the frame's LoadSettings, once it is placed in it
     if(getTopLevelAncestor()!=null)Model.setInFields();
     if(data!=null && Model.getBaseData()!=null)
     {
       Model.getBaseData().readBinData(new ObjectInputStream(new ByteArrayInputStream(data)));
       Model.getBaseData().openData();
     }
     if(jComboBoxType.getSelectedIndex()!=iType)jComboBoxType.setSelectedIndex(iType);
     revalidate();repaint();
   }

   void jComboBoxType_actionPerformed()
   {
     int iType=jComboBoxType.getSelectedIndex();
     if(iType==_Type || iType<0)return;
     try{setModel(iType);}catch(Exception e){e.printStackTrace();}
     if(getTopLevelAncestor() instanceof AppMainFrame)((AppMainFrame)getTopLevelAncestor()).MakeUpMenus();
   }

   public void SetDefaultMap(String sSection,TreeMap<String,String> MapFields) throws Exception
   {
     this.sSection=sSection;Map=MapFields;
     int iType=Universal.MapValue(MapFields,sSection,getClassName(),s_Type,_Type);
     Model.SetDefaultMap(sSection,MapFields);
     if(iType!=_Type && iType>=0 && iType<s_Types.length)setModel(iType);
   }
   public void setInFields() throws Exception{Model.setInFields();}
   public void setUpFields() throws Exception{Model.setUpFields();}
   public void writeBinData(ObjectOutputStream oos) throws Exception
   {
     oos.writeObject(new Integer(_Type));
     Model.writeBinData(oos);
   }
   public void readBinData(ObjectInputStream ois) throws Exception
   {
     int iType=(Integer)ois.readObject();
     if(iType!=_Type)setModel(iType);
     Model.readBinData(ois);
   }

   public void FillInMenuFile(JMenu jMenu){Model.FillInMenuFile(jMenu);}
   public void FillInMenuLoad(JMenu jMenu){Model.FillInMenuLoad(jMenu);}
   public void FillInMenuSave(JMenu jMenu){Model.FillInMenuSave(jMenu);}
   public void FillInMenuRun(JMenu jMenu){Model.FillInMenuRun(jMenu);}
   public void FillInMenuOptions(JMenu jMenu){Model.FillInMenuOptions(jMenu);}
   public void FillInBatchMenuOptions(JMenu jMenu){Model.FillInBatchMenuOptions(jMenu);}
   public void FillInMenuHelp(JMenu jMenu){Model.FillInMenuHelp(jMenu);}
   public void FillInToolBar(JToolBar jToolBar){Model.FillInToolBar(jToolBar);}
   public void FillInBatchToolBar(JToolBar jToolBar){Model.FillInBatchToolBar(jToolBar);}
   public void FillInStatusBar(JPanel jStatusBar){Model.FillInStatusBar(jStatusBar);}
   public void FillInBatchStatusBar(JPanel jStatusBar){Model.FillInBatchStatusBar(jStatusBar);}
   public void FillInSaveOnExit(ArrayList<Component> componentsArray){Model.FillInSaveOnExit(componentsArray);}
   public String DoSaveOnExit(){return(Model.DoSaveOnExit());}
   public AboutBox getAboutBox(){return(Model.getAboutBox());}

   public void setControlEnabled()
   {
     jComboBoxType.setEnabled(!((MainFrame)getTopLevelAncestor()).getRunning());
     Model.setControlEnabled();
   }
   public void destroyFrame(){Model.destroyFrame();}
}
