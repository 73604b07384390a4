/*
 * Example: validates the CID block whose Base64 stands on one line of FILE and prints the
 * device's identity. After the build: java -cp target/classes examples/ValidateCid.java FILE
 */
import com.motorola.datablock.CIDValidationException;
import com.motorola.datablock.CIDValidator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class ValidateCid {

    public static void main(String[] args) throws Exception {
        byte[] block;
        try {
            // trim() drops a trailing newline. Input that is not valid Base64 leaves block null
            // instead of aborting, so the validator reports it with its own refusal message.
            block = Base64.getDecoder().decode(new String(Files.readAllBytes(Paths.get(args[0])), "US-ASCII").trim());
        } catch (IllegalArgumentException e) {
            block = null;
        }
        CIDValidator validator = new CIDValidator(block);
        try {
            validator.ValidateCIDBlock();
        } catch (CIDValidationException e) {
            System.out.println(e.getMessage());
            // Exit status 1 marks a refused block. The getters below are only reached once
            // validation has succeeded.
            System.exit(1);
        }
        System.out.println("Device ID:   " + validator.getDeviceID() + " (type " + validator.getDeviceIDType() + ")");
        System.out.println("CID type:    " + validator.getCIDType());
        System.out.println("Hardware ID: " + validator.getDeviceHwID());
        System.out.println("Model:       " + validator.getDeviceModelID());
    }
}
