// Stand-in for the type-3 (BLE 4S) lock as a BLE device: text commands in parentheses,
// "(code,1,001,BASE,5)" (state query) and "(code,1,001,ELOCK,5,1,password)" (open).
// It checks code against its own MAC (decimal text of the MAC's 12 hex digits, as utils.MacCodec
// makes it), not the password: the app sends two different passwords.
package locks;

public class Ble4SLock extends Lock {

    // text of a command still arriving
    private transient StringBuilder received = new StringBuilder();

    @Override
    public void onWrite(byte[] packet, Link link) {
        received.append(new String(packet));
        int end = received.indexOf(")");
        if (end < 0) {
            return;
        }
        String command = received.substring(0, end + 1);
        received.delete(0, end + 1);
        onCommand(command, link);
    }

    private void onCommand(String command, Link link) {
        String[] fields = command.substring(command.indexOf('(') + 1, command.length() - 1).split(",");
        String code = fields[0];
        String name = fields.length > 3 ? fields[3] : "";
        if (!code.equals(String.valueOf(Integer.parseInt(mac.replace(":", ""), 16)))) {
            reply(link, "(" + code + ",1,001," + name + ",ERROR)");
        } else if (name.equals("BASE")) {
            // fields split on commas: 3 "Battery:NN%", 5 "Lock Closed" or "Lock Open"
            reply(link, "(" + code + ",1,001,Battery:" + battery + "%,BASE," + (closed ? "Lock Closed" : "Lock Open") + ",5)");
        } else if (name.equals("ELOCK")) {
            closed = false;
            reply(link, "(" + code + ",1,001,ELOCK,OK)");
        } else {
            reply(link, "(" + code + ",1,001," + name + ",ERROR)");
        }
    }

    private static void reply(Link link, String text) {
        link.notify(text.getBytes());
    }
}
