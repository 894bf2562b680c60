import com.fazecast.jSerialComm.SerialPort;
import com.jalvivo.g2.lib.DeviceService;

/**
 * Runs each job of DeviceService on the port named first; a payload's hex and a key's hex may follow.
 */
public class Example {

    /**
     * Opens the port, prints each job's result on a line of its own, and closes it.
     */
    public static void main(String[] args) {
        SerialPort port = SerialPort.getCommPort(args[0]);
        if (!port.openPort()) throw new IllegalStateException("cannot open " + args[0]);
        DeviceService service = new DeviceService();
        System.out.println("serial number: " + service.getSerialNumber(port));
        System.out.println("key info: " + service.getEncryptionKey(port));
        System.out.println("new key: " + service.generateAndUpdateKey(port));
        System.out.println("key info: " + service.getEncryptionKey(port));
        System.out.println("erased: " + service.eraseKey(port));
        System.out.println("key info: " + service.getEncryptionKey(port));
        if (args.length > 2) System.out.println("plaintext: " + service.processEncryptedPayloadHex(args[1], args[2]));
        port.closePort();
    }
}
