/*
 * Converts a baudrate string, such as one chosen in the serial console's combobox, into its
 * integer value by matching it against a fixed set of known rates.
 */
package belteria;

public class SerialUtils 
{
    /**
     * A string outside the listed rates, such as "250000" or "115200 " with a trailing space,
     * reaches the default and yields 115200, so callers cannot tell an unknown rate from a real
     * 115200. A null argument makes the string switch throw NullPointerException.
     */
    public static int get_baudrate(String baudstr)
     {
        int return_baudrate;
        
        switch(baudstr)
        {
            case "110":
                return_baudrate=110;
                break;
            case "300":
                return_baudrate=300;
                break;
            case "600":
                return_baudrate=600;
                break;
            case "1200":
                return_baudrate=1200;
                break;
            case "2400":
                return_baudrate=2400;
                break;
            case "4800":
                return_baudrate=4800;
                break;
            case "9600":
                return_baudrate=9600;
                break;
            case "14400":
                return_baudrate=14400;
                break;
            case "19200":
                return_baudrate=19200;
                break;
            case "38400":
                return_baudrate=38400;
                break;
            case "57600":
                return_baudrate=57600;
                break;
            case "128000":
                 return_baudrate=128000;
                 break;
            case "230400":
                 return_baudrate=230400;
                 break;
                case "256000":
                    return_baudrate=256000;
                    break;
                case "460800":
                    return_baudrate=460800;
                    break;
                case "921600":
                    return_baudrate=921600;
                    break;
                case "1500000":
                    return_baudrate=1500000;
                    break;
                    
            // "115200" shares the default branch, so it is both a listed rate and the fallback
            // value.
            case "115200":
            default:
                return_baudrate=115200;
                break;
        }
    return return_baudrate;  
     }
}
