/*
 * Describes one flash image entry: a name, an offset string and an md5 value. The offset may be
 * one hex offset or several joined by commas. Entries sort by the first offset read as
 * hexadecimal, and both compare and compareTo use that one parse.
 */
package zensanix.structs;

import java.util.Comparator;

public class FlashData_struct implements Comparator<FlashData_struct>, Comparable<FlashData_struct> {

    private String data_name;
    private String data_offset;
    private String data_md5;

    public FlashData_struct() {

    }

    public FlashData_struct(String _data_name, String _data_offset, String _data_md5) {
        data_name = _data_name;
        data_offset = _data_offset;
        data_md5 = _data_md5;

    }

    public String get_data_name() {
        return data_name;
    }

    /**
     * Returns the raw offset text, including any comma-joined extra offsets.
     */
    public String get_data_offset() {
        return data_offset;
    }

    public void set_data_address(String _data_address) {
        data_offset = _data_address;
    }

    public void set_data_md5(String _data_md5) {
        data_md5 = _data_md5;
    }

    public String get_data_md5() {
        return data_md5;
    }

    /**
     * Adds another offset after a comma. It needs an offset already set, otherwise it throws.
     */
    public void append_data_address(String _data_address_to_append) throws Exception {
        if (data_offset != null) {
            data_offset = data_offset + "," + _data_address_to_append;
        } else {
            throw new Exception("data_address NULL");

        }
    }

    @Override
    public int compare(FlashData_struct object1b, FlashData_struct object2b) {
        // A null on either side counts as equal rather than failing.
        if (object1b == null || object2b == null) {
            //passing null objects to be compared
            return 0;
        }

        Integer value1 = object1b.get_data_address_as_Integer();
        Integer value2 = object2b.get_data_address_as_Integer();

        return value1.compareTo(value2);

    }

    @Override
    public int compareTo(FlashData_struct otherobj) {
        if (otherobj == null) {
            return 0;
        }

        Integer value1 = get_data_address_as_Integer();
        Integer value2 = otherobj.get_data_address_as_Integer();

        return value1.compareTo(value2);
    }

    /**
     * Parses only the first comma-separated offset as hex. For example, "0x1000,0x8000" becomes
     * "1000", which is 4096. A null or unparsable offset returns 0, so it sorts first.
     */
    private Integer get_data_address_as_Integer() {
        try {
            String value_str = get_data_offset();

            if (value_str != null) {
                int indexOfremainder = value_str.indexOf(",");
                if (indexOfremainder != -1) {
                    value_str = value_str.substring(0, indexOfremainder);
                }
                value_str = value_str.replaceAll("0x", "");
                // offsets are hexadecimal
                return Integer.parseInt(value_str, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
