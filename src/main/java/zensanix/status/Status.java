/*
 * Names each flashing and encryption stage the status engine reacts to; unknwon is the starting
 * value and the value a waitingfordevice step resets to.
 */
package zensanix.status;

public enum Status {
    unknwon,
    init,
    dataSuccessfulExtracted,
    dataSuccesfulCopied,
    dataSuccesfulIntepreted,
    waitingfordevice,
    fatalconnectionerror,
    writingtodevice,
    flashstarted,
    readyflashing,
    errorencrypted,
    flash_is_empty,
    startting_to_encrypt,
    busy_encrypting,
    encryption_completed,
    reboot_after_encryption
}
