/*
 * Provides a hideable frame that wraps a ConsolePanel so other code can write coloured text to it.
 * The constructor builds the layout, then creates the panel and places it in the centre area. The
 * two public add methods pass text and colour straight through to the panel. Hide, the close
 * button and the closed event only make the frame invisible, so the console and its text survive
 * and the frame can be shown again; Clear console empties the panel.
 */
package nordetra.engines;

import common.ConsolePanel;

import java.awt.BorderLayout;
import java.awt.Color;

public class CreatorConsoleWindow extends javax.swing.JFrame {

    /**
     * Created once per window and never replaced; all text output goes through it.
     */
    private final ConsolePanel console;

    public CreatorConsoleWindow() {
        // Must come before adding the console because centre_PN exists only after initComponents.
        initComponents();

        console = new ConsolePanel();
        centre_PN.add(console, BorderLayout.CENTER);
setIconImage(this.getToolkit().getImage(this.getClass().getClassLoader().getResource("resources/gfx/icon.png"))); 
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        top_PN = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        centre_PN = new javax.swing.JPanel();
        bottom_PN = new javax.swing.JPanel();
        exit_BT = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        clearconsole_BT = new javax.swing.JButton();

        // The close button is routed to formWindowClosing, which hides the frame instead of
        // disposing it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocation(new java.awt.Point(700, 400));
        setMinimumSize(new java.awt.Dimension(400, 400));
        setPreferredSize(new java.awt.Dimension(850, 100));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabel1.setFont(new java.awt.Font("Segoe UI", 0, 18));
        jLabel1.setText("Creator console");

        javax.swing.GroupLayout top_PNLayout = new javax.swing.GroupLayout(top_PN);
        top_PN.setLayout(top_PNLayout);
        top_PNLayout.setHorizontalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 213, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(491, Short.MAX_VALUE))
        );
        top_PNLayout.setVerticalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addContainerGap())
        );

        getContentPane().add(top_PN, java.awt.BorderLayout.PAGE_START);

        // BorderLayout lets the console added at CENTER in the constructor fill the whole middle
        // area.
        centre_PN.setLayout(new java.awt.BorderLayout());
        getContentPane().add(centre_PN, java.awt.BorderLayout.CENTER);

        bottom_PN.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Labelled Hide because its handler only calls setVisible(false) and keeps the console
        // text.
        exit_BT.setText("Hide");
        exit_BT.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exit_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(exit_BT);

        // Ten spaces act as a spacer between the two buttons in the left-aligned FlowLayout.
        jLabel2.setText("          ");
        bottom_PN.add(jLabel2);

        clearconsole_BT.setText("Clear console");
        clearconsole_BT.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearconsole_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(clearconsole_BT);

        getContentPane().add(bottom_PN, java.awt.BorderLayout.PAGE_END);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void exit_BTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exit_BTActionPerformed
        doAhide();
    }//GEN-LAST:event_exit_BTActionPerformed

    /**
     * A closed event also ends in doAhide, so every route out of the window leaves it in the same
     * hidden state.
     */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        doAhide();
    }//GEN-LAST:event_formWindowClosed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        doAhide();
    }//GEN-LAST:event_formWindowClosing

    private void clearconsole_BTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearconsole_BTActionPerformed
        console.clear();
    }//GEN-LAST:event_clearconsole_BTActionPerformed

    /**
     * Common target for Hide and both window events; the frame keeps its contents and reappears
     * with setVisible(true).
     */
    private void doAhide() {
        this.setVisible(false);
    }

    /**
     * Forwards to the panel method of the same name; the two public methods differ only in which
     * ConsolePanel method they call.
     */
    public void add_txt_no_return(String _consoleTxt, Color _consoleColor) {
        console.add_txt_no_return(_consoleTxt, _consoleColor);
    }

    /**
     * Forwards to add_txt_with_return; this public name differs from the panel method it calls.
     */
    public void add_txtToConsole_with_return(String _consoleTxt, Color _consoleColor) {
        console.add_txt_with_return(_consoleTxt, _consoleColor);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel bottom_PN;
    private javax.swing.JPanel centre_PN;
    private javax.swing.JButton clearconsole_BT;
    private javax.swing.JButton exit_BT;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel top_PN;
    // End of variables declaration//GEN-END:variables
}
