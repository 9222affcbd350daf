/*
 * Receives the edited list from a StringArrayBuilderWindow when the user saves it.
 */
package common.stringarraybuilder;

import java.util.ArrayList;

public interface StringArrayBuilderListner {

    void putStringArrayBuilderData(StringArrayType _type, ArrayList<String> _list);
}
