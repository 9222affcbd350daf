/*
 * Edits a list of strings, such as the model or hardware list of the creator. The window works
 * on its own copy of the list; entries are added from the text field and removed by selection,
 * and Save hands the edited copy to the listener and closes the window. Cancel drops the edits.
 */
package common.stringarraybuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The list model is filled from the caller's list, so edits never touch that list; Save passes a
 * new ArrayList of the model's entries, in display order, with the type given at construction,
 * then disposes the window. Cancel and the title-bar close only dispose, so the listener is not
 * called. Duplicate entries are allowed.
 */
public class StringArrayBuilderWindow extends JFrame {

    private final StringArrayBuilderListner listner;
    private final StringArrayType type;
    private final DefaultListModel<String> listmodel;
    private final JList<String> strings_LS;
    private final JTextField newstring_TF;

    public StringArrayBuilderWindow(StringArrayBuilderListner _listner, StringArrayType _type, ArrayList<String> _list) {
        listner = _listner;
        type = _type;
        listmodel = new DefaultListModel<>();
        // A null list starts the editor empty.
        if (_list != null) {
            listmodel.addAll(_list);
        }
        setTitle("Edit " + _type.name() + " list");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        strings_LS = new JList<>(listmodel);
        newstring_TF = new JTextField(20);
        newstring_TF.setName("newstring_TF");
        JButton add_BT = new JButton("Add");
        JButton remove_BT = new JButton("Remove");
        JButton save_BT = new JButton("Save");
        JButton cancel_BT = new JButton("Cancel");
        add_BT.addActionListener(evt -> add_BTActionPerformed());
        // Pressing Enter in the text field fires its action listener, so it adds just like the Add
        // button.
        newstring_TF.addActionListener(evt -> add_BTActionPerformed());
        remove_BT.addActionListener(evt -> remove_BTActionPerformed());
        save_BT.addActionListener(evt -> save_BTActionPerformed());
        cancel_BT.addActionListener(evt -> dispose());

        JPanel top_PN = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top_PN.add(newstring_TF);
        top_PN.add(add_BT);
        top_PN.add(remove_BT);
        JPanel bottom_PN = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom_PN.add(save_BT);
        bottom_PN.add(cancel_BT);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top_PN, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(strings_LS), BorderLayout.CENTER);
        getContentPane().add(bottom_PN, BorderLayout.SOUTH);
        setSize(new Dimension(450, 300));
        setLocationRelativeTo(null);
    }

    private void add_BTActionPerformed() {
        // "  abc " is added as "abc". Empty or blank input adds nothing, and the field is not
        // cleared, so "   " stays in it.
        String newstring = newstring_TF.getText().trim();
        if (!newstring.isEmpty()) {
            listmodel.addElement(newstring);
            newstring_TF.setText("");
        }
    }

    private void remove_BTActionPerformed() {
        // Removal is by value: each pass removes the first equal entry. Selecting two equal
        // entries therefore runs twice and removes two of them.
        for (String selected : strings_LS.getSelectedValuesList()) {
            listmodel.removeElement(selected);
        }
    }

    private void save_BTActionPerformed() {
        // The listener gets a fresh list rather than the model, so later changes to the model
        // cannot reach it.
        listner.putStringArrayBuilderData(type, new ArrayList<>(Collections.list(listmodel.elements())));
        dispose();
    }
}
