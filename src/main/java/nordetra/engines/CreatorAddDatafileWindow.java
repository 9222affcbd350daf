/*
 * Shows a small frame that confirms a data file path and hash supplied by the caller, together
 * with an offset typed by the user. The owner creates the window with its CreatorMainengine, fills
 * the path and hash through set_filelocationpath and set_filehash, and then shows it. Pressing Use
 * reads the offset field. If the check passes, it hands path, offset and hash to the engine in
 * that order and disposes the frame. Discard and the title-bar close button both dispose the frame
 * without calling the engine.
 */
package nordetra.engines;

import java.nio.file.Path;

public class CreatorAddDatafileWindow extends javax.swing.JFrame {

    /**
     * Receiver of the confirmed entry; it is reached only from the Use handler, and only after the
     * offset check passes.
     */
    private final CreatorMainengine creatormainwngine;

    /**
     * initComponents has to run first because the labels and the text field the setters write to
     * are created there; the icon is then loaded from the classpath.
     */
    public CreatorAddDatafileWindow(CreatorMainengine _creatormainwngine) {

        creatormainwngine = _creatormainwngine;

        initComponents();
        
        
        setIconImage(this.getToolkit().getImage(this.getClass().getClassLoader().getResource("resources/gfx/icon.png"))); 
        
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        main_PN = new javax.swing.JPanel();
        top_PN = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        centre_PN = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        filepath_LB = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        filehash_LB = new javax.swing.JLabel();
        fileoffset_TF = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        bottom_PN = new javax.swing.JPanel();
        use_BT = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        discard_BT = new javax.swing.JButton();

        // DO_NOTHING_ON_CLOSE hands the close button to formWindowClosing, which disposes the
        // frame, so closing the window behaves exactly like Discard.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setLocation(new java.awt.Point(200, 200));
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        main_PN.setLayout(new java.awt.BorderLayout());

        top_PN.setBackground(java.awt.Color.darkGray);
        top_PN.setForeground(java.awt.Color.darkGray);

        jLabel1.setFont(new java.awt.Font("Noto Sans", 0, 24));
        jLabel1.setForeground(new java.awt.Color(255, 255, 255));
        jLabel1.setText("Add datafile");

        javax.swing.GroupLayout top_PNLayout = new javax.swing.GroupLayout(top_PN);
        top_PN.setLayout(top_PNLayout);
        top_PNLayout.setHorizontalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addContainerGap(550, Short.MAX_VALUE))
        );
        top_PNLayout.setVerticalGroup(
            top_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(top_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addContainerGap())
        );

        main_PN.add(top_PN, java.awt.BorderLayout.NORTH);

        centre_PN.setBackground(java.awt.Color.white);

        jLabel2.setText("File location:");

        filepath_LB.setFont(new java.awt.Font("Noto Sans", 0, 14));
        // Placeholder shown until set_filelocationpath replaces it.
        filepath_LB.setText("-");

        jLabel3.setText("Hash:");

        // Placeholder shown until set_filehash replaces it.
        filehash_LB.setText("-");

        jLabel4.setText("Offset:");

        jLabel5.setFont(new java.awt.Font("Noto Sans", 0, 14));
        jLabel5.setForeground(new java.awt.Color(255, 0, 0));
        // Fixed red hint; the offset check never changes it, so it reads the same whatever is
        // typed.
        jLabel5.setText("Please enter Offset");

        javax.swing.GroupLayout centre_PNLayout = new javax.swing.GroupLayout(centre_PN);
        centre_PN.setLayout(centre_PNLayout);
        centre_PNLayout.setHorizontalGroup(
            centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(centre_PNLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(centre_PNLayout.createSequentialGroup()
                        .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(filehash_LB, javax.swing.GroupLayout.PREFERRED_SIZE, 604, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(filepath_LB, javax.swing.GroupLayout.PREFERRED_SIZE, 604, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(fileoffset_TF, javax.swing.GroupLayout.PREFERRED_SIZE, 244, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jLabel5))
                .addContainerGap())
        );
        centre_PNLayout.setVerticalGroup(
            centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(centre_PNLayout.createSequentialGroup()
                .addGap(15, 15, 15)
                .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(filepath_LB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(filehash_LB))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(centre_PNLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(fileoffset_TF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addGap(29, 29, 29)
                .addComponent(jLabel5)
                .addContainerGap())
        );

        main_PN.add(centre_PN, java.awt.BorderLayout.CENTER);

        bottom_PN.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        use_BT.setText("Use");
        use_BT.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                use_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(use_BT);

        // Ten spaces act as a spacer between Use and Discard in the left-aligned FlowLayout.
        jLabel6.setText("          ");
        bottom_PN.add(jLabel6);

        discard_BT.setText("Discard");
        discard_BT.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                discard_BTActionPerformed(evt);
            }
        });
        bottom_PN.add(discard_BT);

        main_PN.add(bottom_PN, java.awt.BorderLayout.SOUTH);

        getContentPane().add(main_PN, java.awt.BorderLayout.CENTER);

        // Sizes the frame to the preferred sizes of the three panels, including the 604-pixel
        // label columns of the centre layout.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shared exit path for Use, Discard and the close button; dispose releases the frame's native
     * window resources.
     */
    private void exitWindow() {
        this.dispose();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        exitWindow();
    }//GEN-LAST:event_formWindowClosing

    /**
     * Worked case: the field holds "0x400", so the check returns it, the engine receives
     * (filePath, "0x400", fileHash) and the window closes. With "400" the check returns null,
     * nothing is sent, and the window stays open with the typed text left in place for correction.
     */
    private void use_BTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_use_BTActionPerformed
        String fileOffset = getAndCheckOffset();
        if (fileOffset != null) {
            creatormainwngine.addDatafileFromRequester(filePath, fileOffset, fileHash);
            exitWindow();
        }
    }//GEN-LAST:event_use_BTActionPerformed

    /**
     * Leaves the engine untouched, so the path and hash given to this window are simply dropped.
     */
    private void discard_BTActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_discard_BTActionPerformed
        exitWindow();
    }//GEN-LAST:event_discard_BTActionPerformed

    /**
     * Hold the values last passed to the setters; Use forwards whatever they hold at the moment it
     * is pressed.
     */
    private String fileHash = "";
    private Path filePath;

    /**
     * Stores the hash for Use and shows it in the hash label; a later call replaces both.
     */
    public void set_filehash(String _filehash) {
        fileHash = _filehash;
        filehash_LB.setText(fileHash);
    }

    /**
     * Stores the path and shows its toString form. A null argument throws NullPointerException at
     * toString after filePath has already been replaced, leaving the label unchanged.
     */
    public void set_filelocationpath(Path _filePath) {
        filePath = _filePath;
        filepath_LB.setText(filePath.toString());
    }

    /**
     * Accepts the typed text only if it contains the substring "0x" anywhere, case-sensitively.
     * For example, "0x1F" and "ab0x" pass, while "0X1F" and "1F" give null. There is no trimming
     * or number parsing, so the returned string is exactly what was typed.
     */
    private String getAndCheckOffset() {
        String fileoffset = fileoffset_TF.getText();

        if (fileoffset.contains("0x")) {
            return fileoffset;
        } else {
            return null;
        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel bottom_PN;
    private javax.swing.JPanel centre_PN;
    private javax.swing.JButton discard_BT;
    private javax.swing.JLabel filehash_LB;
    private javax.swing.JTextField fileoffset_TF;
    private javax.swing.JLabel filepath_LB;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel main_PN;
    private javax.swing.JPanel top_PN;
    private javax.swing.JButton use_BT;
    // End of variables declaration//GEN-END:variables
}
