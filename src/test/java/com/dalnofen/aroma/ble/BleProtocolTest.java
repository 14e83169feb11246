/*
 * Fixes the byte format of the commands that BleProtocol builds, along with its checksum, range
 * checks, echo parsing, UUID and characteristic matching, and small usage formulas. Expected
 * frames are written as hex through toHex so each one can be checked by hand. A frame is a head
 * byte, then data bytes, then a checksum byte equal to the low byte of the sum of all earlier
 * bytes.
 */
package com.dalnofen.aroma.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleProtocolTest {
    @Test
    public void commandsAreFramedWithHeadDataAndChecksum() {
        // power_on is head 02, data 01 and checksum 02+01=03. reset and read_time carry no data,
        // so their checksum equals the head.
        assertEquals("020103", BleProtocol.toHex(BleProtocol.fixedCommand("power_on")));
        assertEquals("030003", BleProtocol.toHex(BleProtocol.fixedCommand("fan_off")));
        assertEquals("0404", BleProtocol.toHex(BleProtocol.fixedCommand("reset")));
        assertEquals("0505", BleProtocol.toHex(BleProtocol.fixedCommand("read_time")));
        // The four arguments follow the head in order, with 14 written as 0E. The checksum is
        // 8+3+14+5+9=39=0x27.
        assertEquals("08030E050927", BleProtocol.toHex(BleProtocol.syncTimeCommand(3, 14, 5, 9)));
        assertEquals("067F85", BleProtocol.toHex(BleProtocol.workdayCommand(0x7F)));
        // The frame is stage 2, an enabled flag 01, then 8:30 to 12:00 as 08 1E 0C 00. The
        // checksum is 10+2+1+8+30+12+0=63=0x3F. A disable frame keeps the same length and fills
        // the fields with zeros.
        assertEquals("0A0201081E0C003F", BleProtocol.toHex(BleProtocol.saveScheduleCommand(2, 8, 30, 12, 0)));
        assertEquals("0A0300000000000D", BleProtocol.toHex(BleProtocol.disableScheduleCommand(3)));
        // Seconds take two big-endian bytes each, so 300 is 01 2C and 1800 is 07 08. The checksum
        // is 9+1+1+44+7+8=70=0x46.
        assertEquals("0901012C070846", BleProtocol.toHex(BleProtocol.saveScentCycleCommand(1, 300, 1800)));
        assertEquals("0902000000000B", BleProtocol.toHex(BleProtocol.clearScentCycleCommand(2)));
        // The name is trimmed to "Hi" and preceded by its byte length 02. The checksum is
        // 11+2+72+105=190=0xBE.
        assertEquals("0B024869BE", BleProtocol.toHex(BleProtocol.renameDeviceCommand("  Hi ")));
        assertEquals("", BleProtocol.toHex(null));
    }

    @Test
    public void checksumIsTheLowByteOfTheSum() {
        // Only the first two bytes are summed: 0xFF+0x02=0x101, whose low byte is 0x01. A length
        // of 0 gives 0.
        assertEquals(0x01, BleProtocol.checksum(new byte[]{(byte) 0xFF, 0x02, 0x77}, 2));
        assertEquals(0, BleProtocol.checksum(new byte[]{0x10}, 0));
    }

    @Test
    public void valuesOutOfRangeAreRefused() {
        // sync_time has its own builder with arguments and is refused as a fixed command.
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.fixedCommand("sync_time"));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.syncTimeCommand(7, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.syncTimeCommand(0, 24, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.workdayCommand(0x80));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.saveScheduleCommand(4, 8, 0, 9, 0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.saveScheduleCommand(1, 8, 60, 9, 0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.saveScentCycleCommand(1, 301, 0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.saveScentCycleCommand(1, 10, 1801));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.disableScheduleCommand(0));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.renameDeviceCommand("   "));
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.renameDeviceCommand(null));
        // Six of these characters take 18 UTF-8 bytes and are refused. Five take 15 bytes and give
        // an 18-byte frame: head, length, 15 name bytes and checksum.
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.renameDeviceCommand("香薰机香薰机"));
        assertEquals(18, BleProtocol.renameDeviceCommand("香薰机香薰").length);
        assertThrows(IllegalArgumentException.class, () -> BleProtocol.decodeTimeWeekday(7));
        assertEquals(0, BleProtocol.decodeTimeWeekday(0));
    }

    @Test
    public void echoFramesParseIntoTheirTypes() {
        BleProtocol.EchoFrame power = BleProtocol.parseEcho(BleProtocol.fixedCommand("power_on"));
        assertEquals(1, power.type);
        assertTrue(power.enabled);
        BleProtocol.EchoFrame fan = BleProtocol.parseEcho(BleProtocol.fixedCommand("fan_off"));
        assertEquals(2, fan.type);
        assertFalse(fan.enabled);
        assertEquals(0x3E, BleProtocol.parseEcho(BleProtocol.workdayCommand(0x3E)).workdayMask);
        BleProtocol.EchoFrame schedule = BleProtocol.parseEcho(BleProtocol.saveScheduleCommand(2, 8, 30, 12, 45));
        assertEquals(4, schedule.type);
        assertEquals(2, schedule.stage);
        assertTrue(schedule.enabled);
        assertEquals(8, schedule.startHour);
        assertEquals(30, schedule.startMinute);
        assertEquals(12, schedule.endHour);
        assertEquals(45, schedule.endMinute);
        BleProtocol.EchoFrame cycle = BleProtocol.parseEcho(BleProtocol.saveScentCycleCommand(3, 300, 1800));
        assertEquals(5, cycle.type);
        assertEquals(3, cycle.stage);
        assertEquals(300, cycle.spraySeconds);
        assertEquals(1800, cycle.pauseSeconds);
    }

    @Test
    public void shortUnknownAndCorruptFramesAreNoEcho() {
        assertNull(BleProtocol.parseEcho(null));
        assertNull(BleProtocol.parseEcho(new byte[]{0x02}));
        // Two bytes with a matching checksum are still too short to be a power echo. Sync-time and
        // reset frames have no echo type at all.
        assertNull(BleProtocol.parseEcho(new byte[]{0x02, 0x02}));
        assertNull(BleProtocol.parseEcho(BleProtocol.syncTimeCommand(1, 2, 3, 4)));
        assertNull(BleProtocol.parseEcho(BleProtocol.fixedCommand("reset")));
        byte[] corrupt = BleProtocol.saveScheduleCommand(1, 8, 0, 12, 0);
        // Raising the last byte breaks the checksum, so the whole frame must be rejected.
        corrupt[corrupt.length - 1]++;
        assertNull(BleProtocol.parseEcho(corrupt));
    }

    @Test
    public void uuidsAndCharacteristicsAreMatchedByTheirRole() {
        assertEquals("ae00", BleProtocol.shortUuid(BleProtocol.SERVICE_UUID));
        assertEquals("ffe0", BleProtocol.shortUuid(BleProtocol.LEGACY_SERVICE_UUID));
        UUID any = UUID.randomUUID();
        // Characteristics are matched by their properties, not their UUID. Write-without-response
        // counts as writable, and indicate counts as a notify channel.
        assertTrue(BleProtocol.isCompatibleWriteCharacteristic(new BluetoothGattCharacteristic(any,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)));
        assertFalse(BleProtocol.isCompatibleWriteCharacteristic(new BluetoothGattCharacteristic(any,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)));
        assertTrue(BleProtocol.isCompatibleNotifyCharacteristic(new BluetoothGattCharacteristic(any,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0)));
        assertFalse(BleProtocol.isCompatibleNotifyCharacteristic(new BluetoothGattCharacteristic(any,
                BluetoothGattCharacteristic.PROPERTY_READ, 0)));
    }

    @Test
    public void usageArithmetic() {
        // workdayBit(day) is 1 << day. concentrationRatio(a, b) is a/(a+b), so 15/(15+45)=0.25,
        // and it gives 0 rather than dividing by zero. oilUsed multiplies, so 0.5*60=30.
        assertEquals(1, BleProtocol.workdayBit(0));
        assertEquals(64, BleProtocol.workdayBit(6));
        assertEquals(0.25, BleProtocol.concentrationRatio(15, 45), 1e-9);
        assertEquals(0.0, BleProtocol.concentrationRatio(0, 0), 1e-9);
        assertEquals(30.0, BleProtocol.oilUsed(0.5, 60), 1e-9);
    }
}
