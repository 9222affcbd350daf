/*
 * Builds the serial console frame for a BelteRiaEngine: the engine passes itself in, and the
 * window sends port toggles and baudrate changes back to it while showing received text in a
 * ConsolePanel. The baudrate list comes from Constants.possible_flash_baudrates, and each
 * selection is stored through PreferencesEngine, so a new window selects the last choice again.
 * After construction the engine pushes console text, status and toggle-button appearance through
 * the public methods. The title-bar close, the Exit button and the Exit menu item all call
 * exitWindow, which disposes the frame.
 */
package belteria;

import common.ConsolePanel;
import common.PreferencesEngine;

import zensanix.start.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;

public class BelteRiaWindow extends JFrame 
{
    /**
     * Receives the port toggle and baudrate change requests made from this window's controls.
     */
    private final BelteRiaEngine serialengine;
    /**
     * Created after initComponents because it is placed into centre_PN, which only exists once
     * initComponents has run.
     */
    private final ConsolePanel console_PN;
    
    public BelteRiaWindow(BelteRiaEngine _serialengine)
    {
        // Must be assigned before the baudrate items are added below, because the first addItem
        // fires baudrate_CBActionPerformed, which calls serialengine.baudRateChanged().
        serialengine= _serialengine;
        
        // Creates every control and wires its listener; none of those listeners fires here, since
        // the baudrate list is still empty.
        initComponents();
   
       console_PN = new ConsolePanel();
      
       // The centre of a BorderLayout takes all space left between the title strip and the bottom
       // controls, so the console grows with the frame.
       centre_PN.add(console_PN,BorderLayout.CENTER);
       
       //Read the stored baudrate before filling the list, adding items fires the combobox listener which stores the selection
       String stored_baudrate = PreferencesEngine.getInstance().get_consoleBaudrate();
       
       //Set items to list baudrate combobox
       for(String bautrate : Constants.possible_flash_baudrates)
        {  
            // Adding the first item to the empty list selects it, which fires the listener and
            // notifies the engine of a baudrate change before the window is ever shown.
            baudrate_CB.addItem(bautrate);
        }
       
        //Select the stored baudrate
       baudrate_CB.setSelectedItem(stored_baudrate);
       
       //set the window icon
       setIconImage(getToolkit().getImage(getClass().getClassLoader().getResource("resources/gfx/icon.png")));
       
       //Define the windows size
       Dimension d = new Dimension (800, 400);
  
       // Both sizes are set because pack already ran inside initComponents: the preferred size
       // guides any later pack, and setSize replaces the size pack chose.
       this.setPreferredSize(d);
       this.setSize(d);
       
       //Adjust button based on port state
       disble_open_port_button(serialengine.get_serialportstatus_isOpen());
    }
    
    /**
     * Generated layout: a dark title strip on top, centre_PN in the middle for the console, a
     * left-aligned row of controls at the bottom and a Console menu, with each listener only
     * forwarding to a matching handler method.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        main_PN = new javax.swing.JPanel();
        top_PN = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        centre_PN = new javax.swing.JPanel();
        bottom_PN = new javax.swing.JPanel();
        exit_BT = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        enable_BT = new javax.swing.JToggleButton();
        jLabel4 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        baudrate_CB = new javax.swing.JComboBox<>();
        jLabel5 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        block_scrolling_CB = new javax.swing.JCheckBox();
        status_LB = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        clearconsole_MI = new javax.swing.JMenuItem();
        copyToClipboard_MI = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        exit_MI = new javax.swing.JMenuItem();

        // The title-bar close does nothing by default; the window listener added next routes it to
        // exitWindow instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocation(new java.awt.Point(400, 400));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        main_PN.setLayout(new java.awt.BorderLayout());

        top_PN.setBackground(java.awt.Color.darkGray);

        jLabel1.setFont(new java.awt.Font("Segoe UI", 0, 24)); // NOI18N
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Serial console");

        javax.swing.GroupLayout top_PNLayout = new javax.swing.GroupLayout(top_PN);
        top_PN.setLayout(top_PNLayout);
        // The trailing gap prefers 474 pixels and may grow up to Short.MAX_VALUE, so extra width
        // goes to the right of the 305-pixel title and keeps it on the left.
        top_PNLayout.setHorizontalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 305, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(474, Short.MAX_VALUE))
        );
        top_PNLayout.setVerticalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addContainerGap())
        );

        main_PN.add(top_PN, java.awt.BorderLayout.PAGE_START);

        centre_PN.setBackground(new java.awt.Color(255, 255, 255));
        centre_PN.setLayout(new java.awt.BorderLayout());
        main_PN.add(centre_PN, java.awt.BorderLayout.CENTER);

        // Controls sit in one row starting from the left and flow onto a new row if the frame
        // becomes too narrow.
        bottom_PN.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        exit_BT.setText("Exit");
        exit_BT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exit_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(exit_BT);

        // Labels holding only spaces act as spacers between groups of controls.
        jLabel6.setText("       ");
        bottom_PN.add(jLabel6);

        enable_BT.setText("Open port");
        enable_BT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enable_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(enable_BT);

        jLabel4.setText("       ");
        bottom_PN.add(jLabel4);

        jLabel2.setText("Baudrate");
        bottom_PN.add(jLabel2);

        // A fixed 150-pixel width keeps the combobox from resizing to fit its longest rate.
        baudrate_CB.setMaximumSize(new java.awt.Dimension(150, 32767));
        baudrate_CB.setMinimumSize(new java.awt.Dimension(150, 22));
        baudrate_CB.setPreferredSize(new java.awt.Dimension(150, 22));
        baudrate_CB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                baudrate_CBActionPerformed(evt);
            }
        });
        bottom_PN.add(baudrate_CB);

        jLabel5.setText("     ");
        bottom_PN.add(jLabel5);

        jLabel3.setText("Block scrolling");
        bottom_PN.add(jLabel3);

        // The checkbox text is only spaces; its visible caption is jLabel3, added just before it.
        block_scrolling_CB.setText("     ");
        block_scrolling_CB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                block_scrolling_CBActionPerformed(evt);
            }
        });
        bottom_PN.add(block_scrolling_CB);

        status_LB.setText("Idle");
        // A fixed 200-pixel width keeps the row from reflowing when the engine sets status texts
        // of different lengths.
        status_LB.setMaximumSize(new java.awt.Dimension(200, 16));
        status_LB.setMinimumSize(new java.awt.Dimension(200, 16));
        status_LB.setPreferredSize(new java.awt.Dimension(200, 16));
        bottom_PN.add(status_LB);

        main_PN.add(bottom_PN, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(main_PN, java.awt.BorderLayout.CENTER);

        jMenu1.setText("Console");

        clearconsole_MI.setText("Clear console");
        clearconsole_MI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearconsole_MIActionPerformed(evt);
            }
        });
        jMenu1.add(clearconsole_MI);

        copyToClipboard_MI.setText("Copy to clipboard");
        copyToClipboard_MI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyToClipboard_MIActionPerformed(evt);
            }
        });
        jMenu1.add(copyToClipboard_MI);
        jMenu1.add(jSeparator1);

        exit_MI.setText("Exit");
        exit_MI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exit_MIActionPerformed(evt);
            }
        });
        jMenu1.add(exit_MI);

        jMenuBar1.add(jMenu1);

        setJMenuBar(jMenuBar1);

        // Sizes the frame to the preferred sizes of its parts; the constructor then replaces this
        // with 800 by 400.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    private void enable_BTActionPerformed(java.awt.event.ActionEvent evt) 
     {                                                
        // Only asks the engine to toggle; the button's text and colours change just when something
        // calls set_enableBT_function.
        serialengine.toglePortState();             //Toggle port state     
    }                                               
    
    //<editor-fold defaultstate="collapsed" desc="Private functions">
    private void clearConsole()
    {
       console_PN.clear();
    }
    //</editor-fold>
    
    private void exit_BTActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_exit_BTActionPerformed 
    {//GEN-HEADEREND:event_exit_BTActionPerformed
        exitWindow();//Exit the window
    }//GEN-LAST:event_exit_BTActionPerformed

    private void baudrate_CBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_baudrate_CBActionPerformed 
    {//GEN-HEADEREND:event_baudrate_CBActionPerformed
        // The cast holds because the combobox is typed to String.
        String baudrate=(String)baudrate_CB.getSelectedItem();  //Get selected baudrate
        
        // Runs on every selection event, including the one fired while the constructor fills the
        // list, so the stored value follows the current selection.
        PreferencesEngine.getInstance().set_consoleBaudrate(baudrate);//Store the baudrate in preferences
        
        ///Send info about baudrate change to serial engine
        serialengine.baudRateChanged();
    }//GEN-LAST:event_baudrate_CBActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing 
    {//GEN-HEADEREND:event_formWindowClosing
       // With DO_NOTHING_ON_CLOSE this handler is what closes the frame when the title-bar close
       // is used.
       exitWindow();//Exit the window
    }//GEN-LAST:event_formWindowClosing

    private void clearconsole_MIActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearconsole_MIActionPerformed 
    {//GEN-HEADEREND:event_clearconsole_MIActionPerformed

       clearConsole();//Clear the console
    }//GEN-LAST:event_clearconsole_MIActionPerformed

    private void exit_MIActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_exit_MIActionPerformed 
    {//GEN-HEADEREND:event_exit_MIActionPerformed
       exitWindow(); //Exit window
    }//GEN-LAST:event_exit_MIActionPerformed

    private void copyToClipboard_MIActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_copyToClipboard_MIActionPerformed 
    {//GEN-HEADEREND:event_copyToClipboard_MIActionPerformed
        console_PN.copyToClipboard();//Copy console text to clipboard
    }//GEN-LAST:event_copyToClipboard_MIActionPerformed

    private void block_scrolling_CBActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_block_scrolling_CBActionPerformed 
    {//GEN-HEADEREND:event_block_scrolling_CBActionPerformed
        // Passes the checkbox state straight through: checked blocks scrolling, unchecked permits
        // it.
        console_PN.set_disableScrollingPermision(block_scrolling_CB.isSelected()); //Permit or block the scrolling
    }//GEN-LAST:event_block_scrolling_CBActionPerformed

    //<editor-fold defaultstate="collapsed" desc="Exposed class functions">
    public void exitWindow()
    {
       // Releases the frame; nothing in this method touches the engine or the serial port.
       this.dispose(); //Exit window
    }
    
    public String get_selectedBaudRate()
    {
       // Returns null if the list has no items, otherwise one of the strings from
       // Constants.possible_flash_baudrates, the form SerialUtils.get_baudrate accepts.
       return (String) baudrate_CB.getSelectedItem(); //Return baudrate
    }
    
    public void print_consoleData(String s)
    {
        // Null input is ignored; text is added in green with no line break, so consecutive chunks
        // continue on the same line.
        if(s!=null)
        {
           console_PN.add_txt_no_return(s, Color.GREEN);
        }
    }
    
    public void add_txt_with_return(String _txt,Color _color)
    {
        // Unlike print_consoleData, the caller picks the colour, a line break follows the text,
        // and null is passed on unchecked.
        console_PN.add_txt_with_return(_txt,_color);
    }
    
    public void set_status(String _status,Color _color)
    {
        status_LB.setText(_status);
        status_LB.setForeground(_color);
    }
    
    public void set_enableBT_function(String function,Color _foreground,Color _background)
    {
       // Lets the engine restyle the toggle; initComponents only gives it the initial text "Open
       // port".
       enable_BT.setForeground(_foreground);
       enable_BT.setBackground(_background);
       enable_BT.setText(function);
    }
    
    public final void disble_open_port_button(boolean b)
    {
        // true disables the button and false enables it, so when the constructor passes an
        // open-port status of true the button starts disabled; declared final because the
        // constructor calls it and a subclass must not override it.
        if(b)
        {
          enable_BT.setEnabled(false);
        }else
        {
            enable_BT.setEnabled(true);
        }
    }
    
    //Set the console KEY listner from serialengine
    void set_consoleKeyListner(BelteRiaEngine _listner)
    {
        // Guards against a call made before console_PN is assigned; after the constructor the
        // final field holds the panel created there.
        if(console_PN!=null)
        {
           console_PN.set_consoleKeyListner(_listner);
        }
    }
    //</editor-fold>
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<String> baudrate_CB;
    private javax.swing.JCheckBox block_scrolling_CB;
    private javax.swing.JPanel bottom_PN;
    private javax.swing.JPanel centre_PN;
    private javax.swing.JMenuItem clearconsole_MI;
    private javax.swing.JMenuItem copyToClipboard_MI;
    /**
     * Sends open and close requests to the engine; set_enableBT_function and
     * disble_open_port_button change its label, colours and enabled state.
     */
    private javax.swing.JToggleButton enable_BT;
    private javax.swing.JButton exit_BT;
    private javax.swing.JMenuItem exit_MI;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPanel main_PN;
    private javax.swing.JLabel status_LB;
    private javax.swing.JPanel top_PN;
    // End of variables declaration//GEN-END:variables
}
