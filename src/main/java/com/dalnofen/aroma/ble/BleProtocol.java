package com.dalnofen.aroma.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The diffuser's wire protocol. Every frame, in both directions, is {@code head, data…, checksum},
 * where the checksum is the sum of all bytes before it, & 0xFF. Multi-byte numbers are big-endian.
 *
 * <pre>
 * head  command                 app -> machine                       machine -> app
 * 0x02  power                   02 on/off cs                         same layout (echo type 1)
 * 0x03  fan                     03 on/off cs                         same layout (echo type 2)
 * 0x04  factory reset           04 cs                                04 cs (acknowledgement)
 * 0x05  read clock and settings 05 cs                                clock frame, then power, fan,
 *                                                                    workday, 3 stage schedules and
 *                                                                    3 stage cycles
 * 0x06  workday mask            06 mask cs (bit n = weekday n)       same layout (echo type 3)
 * 0x08  clock                   08 weekday h m s cs (weekday 0=Sun)  same layout
 * 0x09  stage cycle             09 stage spray(2) pause(2) cs        same layout (echo type 5)
 * 0x0A  stage schedule          0A stage enabled sh sm eh em cs      same layout (echo type 4)
 * 0x0B  rename                  0B length name(UTF-8, 1..16) cs      0B cs (acknowledgement)
 * </pre>
 */
public final class BleProtocol {
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00" + BASE_UUID_SUFFIX);
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000ae01" + BASE_UUID_SUFFIX);
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ae02" + BASE_UUID_SUFFIX);
    /**
     * Older modules expose a single 0xFFE0 service whose 0xFFE1 characteristic notifies.
     */
    public static final UUID LEGACY_SERVICE_UUID = UUID.fromString("0000ffe0" + BASE_UUID_SUFFIX);
    public static final UUID LEGACY_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1" + BASE_UUID_SUFFIX);

    private static final int HEAD_POWER = 0x02;
    private static final int HEAD_FAN = 0x03;
    private static final int HEAD_RESET = 0x04;
    private static final int HEAD_READ_TIME = 0x05;
    private static final int HEAD_WORKDAY = 0x06;
    private static final int HEAD_TIME = 0x08;
    private static final int HEAD_STAGE_CYCLE = 0x09;
    private static final int HEAD_STAGE_SCHEDULE = 0x0A;
    private static final int HEAD_RENAME = 0x0B;
    private static final int MAX_NAME_BYTES = 16;
    private static final int MAX_SPRAY_SECONDS = 300;
    private static final int MAX_PAUSE_SECONDS = 1800;

    private BleProtocol() {
    }

    /**
     * The 16-bit part of a UUID on the Bluetooth base, as four lower-case hex digits.
     */
    public static String shortUuid(UUID uuid) {
        return String.format(Locale.US, "%04x", (uuid.getMostSignificantBits() >>> 32) & 0xFFFF);
    }

    public static boolean isCompatibleWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCompatibleNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
    }

    public static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] fixedCommand(String name) {
        switch (name) {
            case "power_on":
                return frame(HEAD_POWER, 1);
            case "power_off":
                return frame(HEAD_POWER, 0);
            case "fan_on":
                return frame(HEAD_FAN, 1);
            case "fan_off":
                return frame(HEAD_FAN, 0);
            case "reset":
                return frame(HEAD_RESET);
            case "read_time":
                return frame(HEAD_READ_TIME);
            default:
                throw new IllegalArgumentException("Unknown command: " + name);
        }
    }

    public static byte[] syncTimeCommand(int weekday, int hour, int minute, int second) {
        return frame(HEAD_TIME, inRange(weekday, 6, "weekday"), inRange(hour, 23, "hour"),
                inRange(minute, 59, "minute"), inRange(second, 59, "second"));
    }

    public static byte[] workdayCommand(int mask) {
        return frame(HEAD_WORKDAY, inRange(mask, 0x7F, "workday mask"));
    }

    public static byte[] saveScheduleCommand(int stage, int startHour, int startMinute, int endHour, int endMinute) {
        return frame(HEAD_STAGE_SCHEDULE, stage(stage), 1, inRange(startHour, 23, "start hour"),
                inRange(startMinute, 59, "start minute"), inRange(endHour, 23, "end hour"),
                inRange(endMinute, 59, "end minute"));
    }

    public static byte[] disableScheduleCommand(int stage) {
        return frame(HEAD_STAGE_SCHEDULE, stage(stage), 0, 0, 0, 0, 0);
    }

    public static byte[] saveScentCycleCommand(int stage, int spraySeconds, int pauseSeconds) {
        int spray = inRange(spraySeconds, MAX_SPRAY_SECONDS, "spray seconds");
        int pause = inRange(pauseSeconds, MAX_PAUSE_SECONDS, "pause seconds");
        return frame(HEAD_STAGE_CYCLE, stage(stage), spray >> 8, spray & 0xFF, pause >> 8, pause & 0xFF);
    }

    public static byte[] clearScentCycleCommand(int stage) {
        return frame(HEAD_STAGE_CYCLE, stage(stage), 0, 0, 0, 0);
    }

    public static byte[] renameDeviceCommand(String name) {
        byte[] encoded = name == null ? new byte[0] : name.trim().getBytes(StandardCharsets.UTF_8);
        if (encoded.length < 1 || encoded.length > MAX_NAME_BYTES) {
            throw new IllegalArgumentException("Name must be 1-" + MAX_NAME_BYTES + " UTF-8 bytes: " + name);
        }
        byte[] frame = new byte[encoded.length + 3];
        frame[0] = (byte) HEAD_RENAME;
        frame[1] = (byte) encoded.length;
        System.arraycopy(encoded, 0, frame, 2, encoded.length);
        frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * Returns null for any head that is not an echo, a wrong length or a bad checksum.
     */
    public static EchoFrame parseEcho(byte[] bytes) {
        if (bytes == null || bytes.length < 2
                || checksum(bytes, bytes.length - 1) != (bytes[bytes.length - 1] & 0xFF)) {
            return null;
        }
        int[] v = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            v[i] = bytes[i] & 0xFF;
        }
        EchoFrame frame = new EchoFrame();
        switch (v[0]) {
            case HEAD_POWER:
            case HEAD_FAN:
                if (v.length != 3) {
                    return null;
                }
                frame.type = v[0] == HEAD_POWER ? 1 : 2;
                frame.enabled = v[1] != 0;
                return frame;
            case HEAD_WORKDAY:
                if (v.length != 3) {
                    return null;
                }
                frame.type = 3;
                frame.workdayMask = v[1];
                return frame;
            case HEAD_STAGE_SCHEDULE:
                if (v.length != 8) {
                    return null;
                }
                frame.type = 4;
                frame.stage = v[1];
                frame.enabled = v[2] != 0;
                frame.startHour = v[3];
                frame.startMinute = v[4];
                frame.endHour = v[5];
                frame.endMinute = v[6];
                return frame;
            case HEAD_STAGE_CYCLE:
                if (v.length != 7) {
                    return null;
                }
                frame.type = 5;
                frame.stage = v[1];
                frame.spraySeconds = (v[2] << 8) | v[3];
                frame.pauseSeconds = (v[4] << 8) | v[5];
                return frame;
            default:
                return null;
        }
    }

    public static int decodeTimeWeekday(int raw) {
        return inRange(raw, 6, "weekday");
    }

    public static int workdayBit(int weekday) {
        return 1 << weekday;
    }

    public static double concentrationRatio(int spraySeconds, int pauseSeconds) {
        int cycle = spraySeconds + pauseSeconds;
        return cycle <= 0 ? 0 : (double) spraySeconds / cycle;
    }

    public static double oilUsed(double mlPerSecond, long seconds) {
        return mlPerSecond * seconds;
    }

    private static int stage(int stage) {
        if (stage < 1 || stage > 3) {
            throw new IllegalArgumentException("stage out of range: " + stage);
        }
        return stage;
    }

    private static int inRange(int value, int max, String field) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException(field + " out of range: " + value);
        }
        return value;
    }

    private static byte[] frame(int head, int... data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) head;
        for (int i = 0; i < data.length; i++) {
            frame[i + 1] = (byte) data[i];
        }
        frame[frame.length - 1] = (byte) checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * One echo decoded. Types: 1 power, 2 fan, 3 workday mask, 4 stage schedule, 5 stage cycle;
     * only the fields of the frame's type are set.
     */
    public static final class EchoFrame {
        public int type;
        public int stage;
        public boolean enabled;
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;
        public int spraySeconds;
        public int pauseSeconds;
        public int workdayMask;
    }
}
