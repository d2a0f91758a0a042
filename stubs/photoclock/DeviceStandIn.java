/*
 * Stand-in for the PhotoClock II programmer box and the lamp timer behind it, for machines that
 * have neither. It is not the real device: it answers the frames that util/COMService sends, on
 * the device end of a socat pseudo-terminal pair, and keeps the timer's 256-byte memory for real,
 * so that what a write puts there a read and a memory dump give back.
 *
 *   socat pty,raw,echo=0,link=/dev/ttyUSB0 pty,raw,echo=0,link=/tmp/device-end &
 *   java stubs/photoclock/DeviceStandIn.java /tmp/device-end [options]
 *
 * Options:
 *   --gps           a non-dimming timer (identity "GPS"; the default is the dimming "GPSD")
 *   --uncalibrated  a timer whose calibration block was never written
 *   --no-timer      the programmer box answers, but no timer is attached to it
 *   --damaged       memory reads come back with a wrong check byte
 *
 * Frames: 0xAA, n, command, n-1 argument bytes, check (the low 8 bits of the sum of all earlier
 * bytes). Replies have the same form and carry 0x06 (acknowledge) after the command byte.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class DeviceStandIn {

    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final int PROGRAMMER_VERSION = 0x0103;

    final byte[] memory = new byte[256];
    final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    final String identity;
    final boolean timerAttached;
    final boolean damaged;
    boolean powered;

    DeviceStandIn(List<String> options) {
        identity = options.contains("--gps") ? "GPS" : "GPSD";
        timerAttached = !options.contains("--no-timer");
        damaged = options.contains("--damaged");
        if (options.contains("--uncalibrated")) {
            Arrays.fill(memory, 0, 7, (byte) 0xFF);
        } else {
            byte[] calibration = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
            int sum = 0;
            for (int i = 0; i < calibration.length; i++) {
                memory[i] = calibration[i];
                sum += calibration[i];
            }
            memory[6] = (byte) ~sum;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java DeviceStandIn.java <device-end> [--gps] [--uncalibrated] [--no-timer] [--damaged]");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(Arrays.asList(args).subList(1, args.length));
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            // Requests sent while no stand-in was running are dropped, as an unplugged device
            // would; only then does it say that it is ready.
            for (int queued = in.available(); queued > 0; queued--) {
                in.read();
            }
            System.out.println("PhotoClock II stand-in on " + args[0] + ": " + device.identity
                    + (device.timerAttached ? "" : ", no timer attached"));
            device.serve(in, out);
        }
    }

    void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) >= 0) {
            if (b != 0xAA) {
                continue;
            }
            int n = in.read();
            byte[] body = new byte[Math.max(n, 0)];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) in.read();
            }
            int check = in.read();
            if (n < 1 || check < 0) {
                return;
            }
            int sum = 0xAA + n;
            for (byte x : body) {
                sum += x;
            }
            int command = body[0] & 0xFF;
            byte[] reply = (sum & 0xFF) == check ? answer(command, body) : frame(command, NAK);
            if (reply != null) {
                out.write(reply);
                out.flush();
            }
        }
    }

    /**
     * The reply to one checked request, or null where the real device would stay silent.
     */
    byte[] answer(int command, byte[] body) {
        switch (command) {
            case 0x02: // programmer enquire
            case 0x20: // power up
            case 0x22: // power down
                if (command != 0x02) {
                    powered = command == 0x20;
                }
                log(command == 0x02 ? "programmer enquire" : powered ? "power up" : "power down");
                return frame(command, ACK);
            case 0xA0:
                log("programmer version");
                return frame(command, PROGRAMMER_VERSION & 0xFF, PROGRAMMER_VERSION >> 8);
            case 0xA1:
                return firmwareChunk(body);
            case 0xA2:
                log("reset after " + firmware.size() + " firmware bytes");
                firmware.reset();
                return frame(command, ACK);
            default:
                break;
        }
        if (!timerAttached || !powered) {
            return null;
        }
        switch (command) {
            case 0x05:
                log("timer enquire");
                return frame(command, ACK);
            case 0x04:
                log("end of transmission");
                return frame(command, ACK);
            case 0x49: {
                log("identify");
                int[] reply = new int[16];
                reply[0] = command;
                reply[1] = ACK;
                byte[] text = identity.getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < 10; i++) {
                    reply[2 + i] = i < text.length ? text[i] : ' ';
                }
                return frame(reply);
            }
            case 0x55: {
                int address = body[1] & 0xFF;
                int count = body[2] & 0xFF;
                log(String.format("read %d bytes at 0x%02X", count, address));
                int[] reply = new int[2 + count];
                reply[0] = command;
                reply[1] = ACK;
                for (int i = 0; i < count; i++) {
                    reply[2 + i] = memory[(address + i) & 0xFF];
                }
                byte[] frame = frame(reply);
                if (damaged) {
                    frame[frame.length - 1]++;
                }
                return frame;
            }
            case 0x44: {
                int address = body[1] & 0xFF;
                int count = body[2] & 0xFF;
                log(String.format("write %d bytes at 0x%02X", count, address));
                for (int i = 0; i < count && 3 + i < body.length; i++) {
                    memory[(address + i) & 0xFF] = body[3 + i];
                }
                return frame(command, ACK);
            }
            default:
                log(String.format("unknown command 0x%02X", command));
                return frame(command, NAK);
        }
    }

    /**
     * A firmware chunk: offset (low, high), count, data. Chunks must come in order.
     */
    byte[] firmwareChunk(byte[] body) {
        int offset = (body[1] & 0xFF) | (body[2] & 0xFF) << 8;
        int count = body[3] & 0xFF;
        if (offset != firmware.size() || body.length < 4 + count) {
            log("firmware chunk out of order at " + offset);
            return frame(0xA1, NAK);
        }
        firmware.write(body, 4, count);
        return frame(0xA1, ACK);
    }

    static byte[] frame(int... body) {
        byte[] frame = new byte[body.length + 3];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) body.length;
        int sum = 0xAA + body.length;
        for (int i = 0; i < body.length; i++) {
            frame[2 + i] = (byte) body[i];
            sum += body[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    static void log(String message) {
        System.out.println(message);
    }
}
