/*
 * Drives a serial-connected device and its programmer through a small checksummed packet protocol:
 * finding and opening the port at 9600 8N1, sending fixed command packets, and reading or writing
 * memory blocks. Profile, schedule and override objects are packed into short blocks (a value plus
 * its complement, or data plus a complemented sum) and sent through writeBlock. The read methods
 * fetch blocks through readBlock or readCheckedBlock and unpack the payload from reply byte 4 back
 * into the same objects. Replies are checked by their last byte being the byte sum of the others,
 * by byte 2 repeating the command byte and byte 3 being 0x06, or by both, depending on the call.
 * The caller holds the SerialPort across calls, and because readDefault and readSchedule both set
 * schedule types, whichever runs later decides.
 */
package com.cybenex.gpcp.util;

import com.cybenex.gpcp.model.CustomEvent;
import com.cybenex.gpcp.model.DimType;
import com.cybenex.gpcp.model.HourType;
import com.cybenex.gpcp.model.MonthType;
import com.cybenex.gpcp.model.ProgrammerProfile;
import com.cybenex.gpcp.model.Schedule;
import com.cybenex.gpcp.model.ScheduleDayType;
import com.cybenex.gpcp.model.ScheduleType;
import com.cybenex.gpcp.model.SystemOverride;
import com.cybenex.gpcp.model.TimezoneType;

import jssc.SerialPort;
import jssc.SerialPortList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COMService {

	/**
	 * Indexed by a nibble from 0 to 15 to give its uppercase hex digit; shared by byteToHex and
	 * bytesToHex.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static final Logger LOGGER = LoggerFactory.getLogger(COMService.class);
	/**
	 * In each fixed request, the last byte is the byte sum of the three before it (for example
	 * -0x56 + 0x01 + 0x02 = -0x53), so it passes the same check validateCRC applies to replies.
	 * Byte 2 is the command byte that the matching reply must repeat.
	 */
	public static byte[] PROGRAMMER_ENQUIRE_PACKET = {-0x56, 0x01, 0x02, -0x53};
	public static byte[] PROGRAMMER_RESET_PACKET = {-0x56, 0x01, (byte) 0xA2, 0x4D};
	public static byte[] PROGRAMMER_VERSION_PACKET = {-0x56, 0x01, (byte) 0xA0, 0x4B};

	public static byte[] ENQUIRE = {-0x56, 0x01, 0x05, -0x50};
	public static byte[] IDENTIFY = {-0x56, 0x01, 0x49, -0x0C};

	public static byte[] EOT = {-0x56, 0x01, 0x04, -0x51};
	public static byte[] POWER_UP = {-0x56, 0x01, 0x20, -0x35};

	public static byte[] POWER_DOWN = {-0x56, 0x01, 0x22, -0x33};

	public COMService() {
		LOGGER.debug("Initializing COM Service");
	}

	/**
	 * Adds the first length-1 bytes as signed values and compares the low byte of the sum with
	 * data[length-1]. The remainder by 256 keeps a negative sign, but the byte cast gives the same
	 * low byte either way. Example: AA 01 02 sums to -83, whose byte is 0xAD, matching -0x53. A
	 * shorter array gives false; length 0 would index data[-1] and throw.
	 */
	public static boolean validateCRC(byte[] data, int length) {
		if (data.length < length) {
			return false;
		}
		int crc = 0;
		for (int i = 0; i < (length - 1); i++) {
			crc += data[i];
		}
		crc %= 256;
		return ((byte) crc) == data[length - 1];
	}

	/**
	 * Same sum as validateCRC, returned instead of compared, so callers pass the full frame length
	 * and the last slot is left out of the sum; a too-short array yields 0 rather than an error.
	 */
	public static byte calcCRC(byte[] data, int length) {
		if (data.length < length) {
			return 0;
		}
		int crc = 0;
		for (int i = 0; i < (length - 1); i++) {
			crc += data[i];
		}
		crc %= 256;

		return (byte) crc;
	}

	/**
	 * Masks to 0..255 first so negative bytes map to their two-digit form, e.g. -1 becomes "FF".
	 */
	public static String byteToHex(byte b) {
		char[] hexChars = new char[2];

		int v = b & 0xFF;
		hexChars[0] = hexArray[v >>> 4];
		hexChars[1] = hexArray[v & 0x0F];
		return new String(hexChars);
	}

	/**
	 * Two uppercase digits per byte with no separators; an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Tries ports in the order the library lists them and returns the first whose programmer
	 * answers, or null when none do. Each silent port costs up to the 5-second read timeout plus
	 * the 250 ms close pause.
	 */
	public String scanCOMPort() {
		LOGGER.debug("Scanning COM Ports for active port");
		String[] portNames = SerialPortList.getPortNames();
		for (int i = 0; i < portNames.length; i++) {
			LOGGER.debug("SCANNING NAME: {}", portNames[i]);
			if (testCOMPort(portNames[i])) {
				return portNames[i];
			}
		}
		return null;
	}

	/**
	 * Opens the port itself and closes it in the finally block on every path after a successful
	 * open, so the caller must reopen the returned name with openSerialPort before use.
	 */
	public boolean testCOMPort(String comPort) {
		LOGGER.debug("Testing port {}", comPort);
		SerialPort serialPort = this.openSerialPort(comPort);
		if (serialPort == null) {
			return false;
		}
		boolean found = false;
		try {
			serialPort.writeBytes(PROGRAMMER_ENQUIRE_PACKET);
			// readBytes with a timeout throws when five bytes do not arrive within 5000 ms; the
			// catch below turns that into false.
			byte[] result = serialPort.readBytes(5, 5000);
			if (COMService.validateCRC(result, result.length)) {
				// Byte 2 must repeat the 0x02 command byte of the enquiry and byte 3 must be 0x06.
				found = (result[2] == (byte) 0x02) && (result[3] == (byte) 0x06);
			}
		} catch (Exception ex) {
			LOGGER.error("Exception testing com port", ex);
			return found;
		} finally {
			this.closeSerialPort(serialPort);
		}
		return found;
	}

	/**
	 * Null is accepted so callers can pass whatever openSerialPort returned. Every close waits 250
	 * ms first; errors are logged and swallowed, so the caller never learns that a close failed.
	 */
	public void closeSerialPort(SerialPort serialPort) {
		if (serialPort == null) {
			LOGGER.debug("Serial Port already closed");
			return;
		}
		LOGGER.debug("Closing serial port: {}", serialPort.getPortName());
		try {
			Thread.sleep(250);
			serialPort.closePort();
		} catch (Exception ex) {
			LOGGER.error("Error closing serial port", ex);
		}
	}

	/**
	 * Returns an open, configured port, or null on any failure; callers such as testCOMPort check
	 * for null before writing.
	 */
	public SerialPort openSerialPort(String comPort) {
		try {
			SerialPort serialPort = new SerialPort(comPort);
			serialPort.openPort();
			// 9600 baud, 8 data bits, 1 stop bit, parity 0 (none in jssc).
			serialPort.setParams(9600, 8, 1, 0);
			return serialPort;
		} catch (Exception ex) {
			LOGGER.error("Error opening serial port", ex);
		}
		return null;
	}

	/**
	 * Packs one day's schedule into a 14-byte block. Byte 0 holds the mode flags, bytes 1 to 12
	 * hold up to four events as hour, minute and inverted dim level, and byte 13 holds the
	 * complemented sum; no more than four events fit before the array ends. When seven-day mode is
	 * off, or the day is marked DEFAULT, the profile's DEFAULT slot is written instead, so every
	 * such day stores the same content.
	 */
	public boolean writeSchedule(SerialPort serialPort, ProgrammerProfile programmerProfile, Schedule schedule, byte startLoc) {
		byte[] scheduleBlock = new byte[14];

		if (programmerProfile.isEnableSevenDay()
				&& (schedule.getScheduleType() != ScheduleType.DEFAULT)) {
			if (schedule.getScheduleType() == ScheduleType.DISABLE) {
				// 0x80 disables and 0x07 means dusk to dawn; readSchedule tests 0x80 first, then
				// all three low bits.
				scheduleBlock[0] = (byte) 0x80;
			} else if (schedule.getScheduleType() == ScheduleType.DUSK_TO_DAWN) {
				scheduleBlock[0] = 0x07;
			} else {
				scheduleBlock[0] = 0x00;
				// Custom flags are 0x02 for off at dawn and 0x01 for on at dusk. Both set give
				// 0x03, which readSchedule still reads as custom because bit 0x04 is clear.
				if (schedule.isLightOffAtDawn()) scheduleBlock[0] |= 0x02;
				if (schedule.isLightOnAtDusk()) scheduleBlock[0] |= 0x01;
			}
			// Events follow the flag byte even in the disabled and dusk-to-dawn modes.
			int i = 1;
			for (CustomEvent ce : schedule.getCustomEvents()) {
				scheduleBlock[i++] = (byte) ce.getHour().getHourValue();
				scheduleBlock[i++] = (byte) ce.getMin();
				// The level is stored as 10 minus the dim level, e.g. level 3 becomes 7;
				// readSchedule undoes this with the same subtraction.
				scheduleBlock[i++] = (byte) (10 - ce.getMode().getDimLevel());
			}

		} else {
			// Indexes by the DEFAULT ordinal, so the schedules array must follow ScheduleDayType's
			// order.
			Schedule defaultSchedule = programmerProfile.getSchedules()[ScheduleDayType.DEFAULT.ordinal()];

			if (defaultSchedule.getScheduleType() == ScheduleType.DISABLE) {
				scheduleBlock[0] = (byte) 0x80;
			} else if (defaultSchedule.getScheduleType() == ScheduleType.DUSK_TO_DAWN) {
				LOGGER.debug("DUSK TO DAWN!!!");
				scheduleBlock[0] = 0x07;
			} else {
				scheduleBlock[0] = 0x00;
				if (defaultSchedule.isLightOffAtDawn()) scheduleBlock[0] |= 0x02;
				if (defaultSchedule.isLightOnAtDusk()) scheduleBlock[0] |= 0x01;
			}
			int i = 1;
			for (CustomEvent ce : defaultSchedule.getCustomEvents()) {
				scheduleBlock[i++] = (byte) ce.getHour().getHourValue();
				scheduleBlock[i++] = (byte) ce.getMin();
				scheduleBlock[i++] = (byte) (10 - ce.getMode().getDimLevel());
			}
		}
		// calcCRC sums bytes 0 to 12, and the byte-typed ^= with all ones is a complement.
		// Example: flag 0x07 with zero events sums to 0x07, so byte 13 is 0xF8.
		byte crc = calcCRC(scheduleBlock, 14);
		scheduleBlock[scheduleBlock.length - 1] = (byte) (crc ^= 0xFFFFFFFF);
		// writeBlock wraps this block in its own frame checksum; the complement in byte 13 travels
		// as ordinary data.
		return writeBlock(serialPort, startLoc, (byte) 14, scheduleBlock);
	}

	/**
	 * For a non-dimmable profile, any dusk dim type other than DIM_OFF or DIM_FULL is replaced
	 * with DIM_FULL in the caller's Schedule itself, not only in the block.
	 */
	public boolean writeScheduleDuskDim(SerialPort serialPort, ProgrammerProfile programmerProfile, Schedule schedule, byte startLoc) {
		byte[] duskDimBlock = new byte[2];

		if (!programmerProfile.isDimmable()) {
			LOGGER.warn("Writing dimmed values for non dimming PhotoClock II. Forcing to non-dim value of DIM_FULL");
			if (!schedule.getDuskDimType().equals(DimType.DIM_OFF) &&
					!schedule.getDuskDimType().equals(DimType.DIM_FULL))
				schedule.setDuskDimType(DimType.DIM_FULL);
		}

		// The wire value is the enum ordinal, followed by its complement. readScheduleDuskDim maps
		// it back with values(), so reordering DimType changes what is stored.
		duskDimBlock[0] = (byte) (schedule.getDuskDimType().ordinal());
		duskDimBlock[1] = (byte) ~duskDimBlock[0];

		return writeBlock(serialPort, startLoc, (byte) 2, duskDimBlock);
	}

	/**
	 * Write the time block on the photoclock
	 */
	public boolean writeTime(SerialPort serialPort, ProgrammerProfile programmerProfile, byte startLoc) {
		byte[] timeBlock = new byte[2];
		// The time-zone value takes the low seven bits and 0x80 marks DST; e.g. value 5 with DST
		// gives 0x85, then 0x7A. readTime splits them the same way.
		timeBlock[0] = (byte) programmerProfile.getTimeZone().getTzValue();
		if (programmerProfile.isDstEnable()) {
			timeBlock[0] |= 0x80;
		}
		timeBlock[1] = (byte) ~timeBlock[0];

		return writeBlock(serialPort, startLoc, (byte) 2, timeBlock);
	}

	/**
	 * Targets address 0x0C, the address readSelfTest reads. Enabled writes 0x01 0xFE and disabled
	 * writes 0x00 0xFF.
	 */
	public boolean writeSelfTest(SerialPort serialPort, ProgrammerProfile programmerProfile) {
		byte[] selfTestBlock = new byte[2];

		selfTestBlock[0] = (byte) (programmerProfile.isSelfTest() ? 0x01 : 0x00);

		selfTestBlock[1] = (byte) ~selfTestBlock[0];
		LOGGER.debug("Writing to SELF TEST BLOCK: {}", String.format("%02X %02X", selfTestBlock[0], selfTestBlock[1]));

		return writeBlock(serialPort, (byte) 0x0C, (byte) 2, selfTestBlock);
	}

	/**
	 * Write the default-days block on the photoclock
	 */
	public boolean writeDefault(SerialPort serialPort, ProgrammerProfile programmerProfile) {
		byte[] defaultBlock = new byte[2];
		defaultBlock[0] = 0x00;
		defaultBlock[1] = 0x00;

		LOGGER.debug("" + programmerProfile.getSchedules()[ScheduleDayType.MONDAY.ordinal()].getScheduleType());

		// Bits 0x01 to 0x40 mark Monday to Sunday as using the default schedule, and 0x80 records
		// seven-day mode. Example: Monday and Sunday on default with seven-day on gives 0xC1, with
		// complement 0x3E.
		if (programmerProfile.getSchedules()[ScheduleDayType.MONDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x01;
		if (programmerProfile.getSchedules()[ScheduleDayType.TUESDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x02;
		if (programmerProfile.getSchedules()[ScheduleDayType.WEDNESDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x04;
		if (programmerProfile.getSchedules()[ScheduleDayType.THURSDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x08;
		if (programmerProfile.getSchedules()[ScheduleDayType.FRIDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x10;
		if (programmerProfile.getSchedules()[ScheduleDayType.SATURDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x20;
		if (programmerProfile.getSchedules()[ScheduleDayType.SUNDAY.ordinal()].getScheduleType().equals(ScheduleType.DEFAULT))
			defaultBlock[0] |= 0x40;

		if (programmerProfile.isEnableSevenDay()) defaultBlock[0] |= 0x80;
		defaultBlock[1] = (byte) ~defaultBlock[0];
		LOGGER.debug("Writing to DEFAULT BLOCK: {}", String.format("%02X %02X", defaultBlock[0], defaultBlock[1]));

		// Address 0x1E matches the one readDefault reads.
		return writeBlock(serialPort, (byte) 0x1E, (byte) 2, defaultBlock);
	}

	/**
	 * Reads the whole 255-byte area as 51 raw 5-byte blocks at addresses 0, 5, ..., 250, copying
	 * each block's payload from reply offset 4. Replies are not checksum-checked, but a null reply
	 * (missing port or read error) throws with the failing address.
	 */
	public byte[] readEE(SerialPort serialPort) {
		byte[] data = new byte[255];
		int index = 0;
		for (int i = 0; i < 51; i++) {
			LOGGER.debug("READING BLOCK: {} of 51", (i + 1));
			// Casting index to byte turns addresses above 127 negative, which still sends the same
			// bit pattern.
			byte[] block = readBlockRaw(serialPort, (byte) index, (byte) 5);
			if (block == null) {
				throw new IllegalStateException("No reply reading EE at " + index);
			}
			int b = 0;
			while (b < 5) {
				data[index++] = block[4 + b];
				b++;
			}
		}
		return data;
	}

	public void readTime(SerialPort serialPort, ProgrammerProfile programmerProfile, byte startLoc) {
		// The payload starts at reply byte 4, after the four header bytes; the complement in byte
		// 5 is not compared.
		byte[] timeBlock = readCheckedBlock(serialPort, startLoc, (byte) 2);
		if ((timeBlock[4] & 0x80) == 0x80) {
			programmerProfile.setDstEnable(true);
		} else {
			programmerProfile.setDstEnable(false);
		}
		// Clears the DST bit so that only the time-zone value is looked up.
		timeBlock[4] &= 0x7F;

		programmerProfile.setTimeZone(TimezoneType.getByTZValue(timeBlock[4]));
	}

	public void readSelfTest(SerialPort serialPort, ProgrammerProfile programmerProfile) {
		byte[] selfTestBlock = readCheckedBlock(serialPort, (byte) 0x0C, (byte) 2);
		LOGGER.debug("READ  SELFTEST BLOCK: {}", String.format("%02X %02X", selfTestBlock[4], selfTestBlock[5]));

		// Only bit 0x01 matters; the other bits and the complement byte are ignored.
		programmerProfile.setSelfTest(((selfTestBlock[4] & 0x01) == 0x01));
	}

	public void readDefault(SerialPort serialPort, ProgrammerProfile programmerProfile) {
		// Reads five bytes, though only the first payload byte is used.
		byte[] defaultBlock = readCheckedBlock(serialPort, (byte) 0x1E, (byte) 5);
		LOGGER.debug("READ  DEFAULT BLOCK: {}", String.format("%02X %02X", defaultBlock[4], defaultBlock[5]));

		// Sets DEFAULT only for days whose bit is set. Days with a clear bit keep whatever type
		// they already had, and readSchedule also sets the type, so whichever of the two runs
		// later decides.
		if ((defaultBlock[4] & 0x01) == 0x01)
			programmerProfile.getSchedules()[ScheduleDayType.MONDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x02) == 0x02)
			programmerProfile.getSchedules()[ScheduleDayType.TUESDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x04) == 0x04)
			programmerProfile.getSchedules()[ScheduleDayType.WEDNESDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x08) == 0x08)
			programmerProfile.getSchedules()[ScheduleDayType.THURSDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x10) == 0x10)
			programmerProfile.getSchedules()[ScheduleDayType.FRIDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x20) == 0x20)
			programmerProfile.getSchedules()[ScheduleDayType.SATURDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);
		if ((defaultBlock[4] & 0x40) == 0x40)
			programmerProfile.getSchedules()[ScheduleDayType.SUNDAY.ordinal()].setScheduleType(ScheduleType.DEFAULT);

		programmerProfile.setEnableSevenDay((defaultBlock[4] & 0x80) == 0x80);
	}

	/**
	 * Writes the start month ordinal, start day, end month ordinal, end day and the complement of
	 * their sum to the fixed address 0x90. If either month is DISABLED it stores 1/1 to 1/1, a
	 * range whose equal ends readOverride turns back into DISABLED; that block's last byte is ~4,
	 * which is 0xFB.
	 */
	public boolean writeOverrideSeason(SerialPort serialPort, SystemOverride systemOverride) {
		byte[] oblock = new byte[5];

		if ((systemOverride.getStartMonth() != MonthType.DISABLED) &&
				(systemOverride.getEndMonth() != MonthType.DISABLED)) {
			oblock[0] = (byte) systemOverride.getStartMonth().ordinal();
			oblock[1] = (byte) systemOverride.getStartDay();
			oblock[2] = (byte) systemOverride.getEndMonth().ordinal();
			oblock[3] = (byte) systemOverride.getEndDay();
		} else {
			oblock[0] = 0x01;
			oblock[1] = 0x01;
			oblock[2] = 0x01;
			oblock[3] = 0x01;
		}
		oblock[4] = (byte) ~calcCRC(oblock, 5);

		return writeBlock(serialPort, (byte) 0x90, (byte) 5, oblock);
	}

	public void readOverride(SerialPort serialPort, SystemOverride systemOverride, byte startLoc) {
		byte[] oblock = readCheckedBlock(serialPort, startLoc, (byte) 7);

		// Months come back by ordinal, so a stored byte outside MonthType's range, including any
		// above 0x7F (which reads negative), throws ArrayIndexOutOfBoundsException.
		systemOverride.setStartMonth(MonthType.values()[oblock[4]]);
		systemOverride.setStartDay(oblock[5]);
		systemOverride.setEndMonth(MonthType.values()[oblock[6]]);
		systemOverride.setEndDay(oblock[7]);

		// Equal start and end dates mean no season: both months become DISABLED, while the days
		// keep their read values.
		if ((systemOverride.getStartMonth() == systemOverride.getEndMonth()) &&
				(systemOverride.getStartDay() == systemOverride.getEndDay())) {
			systemOverride.setStartMonth(MonthType.DISABLED);
			systemOverride.setEndMonth(MonthType.DISABLED);
		}

	}

	/**
	 * Payload bytes 4 to 17 of the 19-byte reply mirror writeSchedule's block: the flag byte, then
	 * event triples from byte 5, then the stored complement, which is not checked here.
	 */
	public void readSchedule(SerialPort serialPort, Schedule schedule, byte startLoc, boolean dimmable) {
		byte[] scheduleBlock = readCheckedBlock(serialPort, startLoc, (byte) 14);

		boolean isDefault = false;
		LOGGER.debug("Default test:" + scheduleBlock[4] + " " + scheduleBlock.length);

		// A flag of 0x01 with all twelve event bytes zero is taken as a DEFAULT day. A custom
		// on-at-dusk schedule with all-zero event bytes matches the same pattern and therefore
		// reads back as DEFAULT.
		if (scheduleBlock[4] == (byte) 0x01) {
			isDefault = true;
			for (int i = 5; i < 17; i++) {
				if (scheduleBlock[i] != 0) {
					isDefault = false;
					break;
				}
			}
		}

		// Clears every event first, so the DEFAULT, DISABLE and dusk-to-dawn branches leave no
		// stale events behind.
		for (CustomEvent ce : schedule.getCustomEvents()) {
			ce.setHour(HourType.DISABLED);
			ce.setMin(0);
			ce.setMode(DimType.DIM_OFF);
		}

		if (isDefault) {
			LOGGER.debug("===DEFAULT SCHEDULE===");
			schedule.setScheduleType(ScheduleType.DEFAULT);
			schedule.setLightOnAtDusk(false);
			schedule.setLightOffAtDawn(false);

		} else {
			LOGGER.debug("(scheduleBlock[4]:{}", String.format("%02X ", scheduleBlock[4]));
			// 0x80 is tested before 0x07, so 0x87 reads as DISABLE.
			if ((scheduleBlock[4] & 0x80) == 0x80) {
				schedule.setScheduleType(ScheduleType.DISABLE);
				LOGGER.debug("===DISABLE SCHEDULE===");
			} else if ((scheduleBlock[4] & 0x07) == 0x07) {
				schedule.setScheduleType(ScheduleType.DUSK_TO_DAWN);
				LOGGER.debug("===DUSK_TO_DAWN SCHEDULE===");
			} else {
				LOGGER.debug("===CUSTOM SCHEDULE===");
				schedule.setScheduleType(ScheduleType.CUSTOM);
				schedule.setLightOnAtDusk((scheduleBlock[4] & 0x01) == 0x01);
				schedule.setLightOffAtDawn((scheduleBlock[4] & 0x02) == 0x02);

				int i = 5;
				for (CustomEvent ce : schedule.getCustomEvents()) {
					byte hour = scheduleBlock[i++];
					byte min = scheduleBlock[i++];
					byte mode = scheduleBlock[i++];

					LOGGER.debug("Event Read: {} {} {}", hour, min, mode);

					// Bytes are signed, so 0x80 to 0xFF read negative and fall into the disabled
					// case along with hours above 23.
					if ((hour < 0) || (hour > 23)) {
						ce.setHour(HourType.DISABLED);
						ce.setMin(0);
						ce.setMode(DimType.DIM_OFF);
					} else {
						ce.setHour(HourType.byValue(hour));
						ce.setMin(min);
						// Undoes writeSchedule's 10 minus level: a stored 7 becomes level 3.
						ce.setMode(DimType.byValue((byte) (10 - mode)));
					}

					// For non-dimmable units, any active event is forced to DIM_FULL, matching
					// writeScheduleDuskDim.
					if (!dimmable && (ce.getMode() != DimType.DIM_OFF)) ce.setMode(DimType.DIM_FULL);
					LOGGER.debug("Setting custom event: {} ", ce);
				}
			}
		}
	}

	public void readScheduleDuskDim(SerialPort serialPort, Schedule schedule, byte startLoc, boolean dimmable) {
		byte[] duskDimBlock = readCheckedBlock(serialPort, startLoc, (byte) 2);
		LOGGER.debug("READ  readScheduleDuskDim BLOCK: {}", String.format("%02X %02X", duskDimBlock[4], duskDimBlock[5]));

		// Takes the dusk dim type by ordinal from the first payload byte; the complement is only
		// logged. A byte outside DimType's range throws.
		schedule.setDuskDimType(DimType.values()[duskDimBlock[4]]);
	}

	/**
	 * Returns the whole 19-byte reply, header and trailing checksum included, only when the
	 * checksum holds and bytes 2 and 3 are 0x49 and 0x06. A timeout or a mismatch gives null.
	 */
	public byte[] identifyGPS(SerialPort serialPort) {
		LOGGER.debug("Identify GPS");
		if (serialPort == null) {
			return null;
		}
		try {
			serialPort.writeBytes(IDENTIFY);
			byte[] result = serialPort.readBytes(19, 5000);
			if (!COMService.validateCRC(result, result.length)) {
				return null;
			}
			boolean success = result[2] == (byte) 0x49 && result[3] == (byte) 0x06;
			if (!success) {
				return null;
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error("Exception on enquire", ex);
		}
		return null;
	}

	/**
	 * Same exchange as testCOMPort's, but on a port the caller keeps open; a timeout, bad checksum
	 * or wrong bytes all give false.
	 */
	public boolean enquireGPS(SerialPort serialPort) {
		LOGGER.debug("Enquire");
		if (serialPort == null) {
			return false;
		}
		boolean success = false;
		try {
			serialPort.writeBytes(ENQUIRE);
			byte[] result = serialPort.readBytes(5, 5000);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Enquire Response: {}", bytesToHex(result));
			}
			if (COMService.validateCRC(result, result.length)) {
				success = (result[2] == (byte) 0x05) && (result[3] == (byte) 0x06);
			}
		} catch (Exception ex) {
			LOGGER.error("Exception on enquire", ex);
		}
		return success;
	}

	/**
	 * Expects byte 2 to repeat 0x04 and byte 3 to be 0x06; the reply is logged before it is
	 * checked.
	 */
	public boolean eotGPS(SerialPort serialPort) {
		LOGGER.debug("EOT GPS");
		if (serialPort == null) {
			return false;
		}
		boolean success = false;
		try {
			serialPort.writeBytes(EOT);
			byte[] result = serialPort.readBytes(5, 5000);
			printResult(result);

			if (COMService.validateCRC(result, result.length)) {
				success = (result[2] == (byte) 0x04) && (result[3] == (byte) 0x06);
			}

		} catch (Exception ex) {
			LOGGER.error("Exception on enquire", ex);
		}
		return success;
	}

	/**
	 * Integer.toHexString widens negative bytes to eight digits, so only the last two are kept,
	 * e.g. "ffffffaa" becomes "aa". Small values are not padded, so 5 prints as 0x5.
	 */
	private void printResult(byte[] result) {
		String rs = "";
		for (int i = 0; i < result.length; i++) {
			String v = Integer.toHexString(result[i]);
			if (v.length() > 2) {
				v = v.substring(v.length() - 2);
			}
			rs += "0x" + v + " ";
		}
		LOGGER.debug(rs);
	}

	/**
	 * Same exchange as enquireGPS with command byte 0x20, over the port the caller already holds
	 * open.
	 */
	public boolean powerUp(SerialPort serialPort) {
		LOGGER.debug("Powering up Photoclock");
		if (serialPort == null) {
			return false;
		}
		boolean success = false;
		try {
			serialPort.writeBytes(POWER_UP);
			byte[] result = serialPort.readBytes(5, 5000);
			if (COMService.validateCRC(result, result.length)) {
				success = (result[2] == (byte) 0x20) && (result[3] == (byte) 0x06);
			}
		} catch (Exception ex) {
			LOGGER.error("Exception powering up", ex);
		}
		return success;
	}

	/**
	 * Mirror of powerUp with command byte 0x22.
	 */
	public boolean powerDown(SerialPort serialPort) {
		LOGGER.debug("Powering down Photoclock");
		if (serialPort == null) {
			return false;
		}
		boolean success = false;
		try {
			serialPort.writeBytes(POWER_DOWN);
			byte[] result = serialPort.readBytes(5, 5000);
			if (COMService.validateCRC(result, result.length)) {
				success = (result[2] == (byte) 0x22) && (result[3] == (byte) 0x06);
			}

		} catch (Exception ex) {
			LOGGER.error("Exception powering down", ex);
		}
		return success;
	}

	/**
	 * Read calibration status of photoclock II
	 */
	public boolean isCalibrated(SerialPort serialPort) {
		// Reads seven bytes at address 0: six calibration bytes at reply offsets 4 to 9 and a
		// stored check byte at offset 10. A failed read counts as not calibrated.
		byte[] calBlock = readBlock(serialPort, (byte) 0x00, (byte) 0x07);

		if (calBlock == null) {
			LOGGER.error("Checksum Failed during calibration check");
			return false;
		}

		LOGGER.debug("Returned {} bytes", calBlock.length);

		boolean hasData = false;
		byte[] sector = new byte[7];
		int sectorIndex = 0;
		// If all six bytes are 0xFF, the area counts as empty and the method returns false.
		for (int i = 4; i < (4 + 6); i++) {
			if (!hasData && calBlock[i] != (byte) 0xFF) {
				LOGGER.debug("HAS DATA");
				hasData = true;
			}
			sector[sectorIndex++] = calBlock[i];
		}

		LOGGER.debug("calBlock:{}", COMService.bytesToHex(calBlock));
		LOGGER.debug("sector:{}", COMService.bytesToHex(sector));

		if (hasData) {
			// calcCRC over the 7-byte array sums only its first six entries, and the stored byte
			// must be the complement of that sum. Example: 01 00 00 00 00 00 sums to 1, so byte 10
			// must be 0xFE.
			sector[sector.length - 1] = calcCRC(sector, 7);
			LOGGER.debug("CHECKSUM TEST: {} {} {}", new Object[]{
					byteToHex((byte) (~sector[sector.length - 1])),
					byteToHex(calBlock[10]),
					(sector[sector.length - 1] == calBlock[10])
			});
			return (byte) (~sector[sector.length - 1]) == calBlock[10];
		} else {
			LOGGER.error("----ISCHECKSUM RETURNING FALSE. HAS NO DATA");
		}

		return hasData;
	}

	/**
	 * Sends a 6-byte request (header, command 0x55, address, length, and the sum of the first five
	 * bytes) and expects 5 + length bytes back: four header bytes, the payload from offset 4, then
	 * a checksum. A bad checksum, a timeout or a missing port gives null.
	 */
	public byte[] readBlock(SerialPort serialPort, byte startLoc, byte length) {
		LOGGER.debug("Read Block:" + startLoc);

		if (serialPort == null) {
			return null;
		}
		try {
			byte[] uploadPacket = new byte[]{-0x56, 0x03, 0x55, startLoc,
					length, 0x00};
			uploadPacket[uploadPacket.length - 1] = calcCRC(uploadPacket, 6);
			serialPort.writeBytes(uploadPacket);

			byte[] result = serialPort.readBytes(5 + length, 5000);
			if (!COMService.validateCRC(result, result.length)) {
				return null;
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error("Exception reading block", ex);
		}
		return null;
	}

	/**
	 * readBlock for the profile reads: a block that does not come back whole and checked stops the
	 * read with an error instead of a null.
	 */
	private byte[] readCheckedBlock(SerialPort serialPort, byte startLoc, byte length) {
		byte[] block = readBlock(serialPort, startLoc, length);
		if (block == null) {
			throw new IllegalStateException("No valid reply reading block at " + (startLoc & 0xFF));
		}
		return block;
	}

	/*
	 * Raw data from the EE, without checksum validation
	 */
	public byte[] readBlockRaw(SerialPort serialPort, byte startLoc, byte length) {
		LOGGER.debug("Read Block:" + startLoc);

		if (serialPort == null) {
			return null;
		}
		try {
			byte[] uploadPacket = new byte[]{-0x56, 0x03, 0x55, startLoc,
					length, 0x00};
			uploadPacket[uploadPacket.length - 1] = calcCRC(uploadPacket, 6);
			serialPort.writeBytes(uploadPacket);

			// With no checksum check, readEE accepts whatever 5 + length bytes arrive; a timeout
			// still gives null.
			byte[] result = serialPort.readBytes(5 + length, 5000);

			return result;
		} catch (Exception ex) {
			LOGGER.error("Exception reading block", ex);
		}
		return null;
	}

	/**
	 * Streams the frame one byte at a time: 0xAA, length + 3, command 0x44, the address, length,
	 * the first length bytes of buffer, and then the low byte of the running sum; buffer must hold
	 * at least length bytes. Example: writeSelfTest's 01 FE at 0x0C sums to 256, so the last byte
	 * is 0x00. Success needs only reply byte 2 to repeat 0x44 and byte 3 to be 0x06; the reply
	 * checksum is not checked.
	 */
	public boolean writeBlock(SerialPort serialPort, byte startLoc, byte length, byte[] buffer) {
		LOGGER.debug("Write Block:" + startLoc);
		int crc = 0;
		if (serialPort == null) {
			return false;
		}
		try {

			serialPort.writeByte((byte) 0xAA);
			crc += 0xAA;
			serialPort.writeByte((byte) (length + 3));
			crc += (length + 3);
			serialPort.writeByte((byte) 0x44);
			crc += 0x44;
			serialPort.writeByte(startLoc);
			// The address and payload bytes add as signed values; only the low byte is sent, so
			// the result matches an unsigned sum.
			crc += startLoc;
			serialPort.writeByte(length);
			crc += length;

			for (int i = 0; i < length; i++) {
				serialPort.writeByte(buffer[i]);
				crc += buffer[i];
			}

			serialPort.writeByte((byte) crc);

			byte[] result = serialPort.readBytes(5, 5000);
			LOGGER.debug("Write Result:" + COMService.bytesToHex(result));

			if ((result[2] != (byte) (0x44)) || (result[3] != (byte) 0x06)) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			LOGGER.error("Exception reading block", ex);
		}

		return false;
	}

	/**
	 * Returns 0 after a timeout, a bad checksum or a null port (the NullPointerException lands in
	 * the catch), so a real version of 0 cannot be told apart from a failure.
	 */
	public int getProgrammerVersion(SerialPort serialPort) {
		int version = 0;
		try {
			serialPort.writeBytes(PROGRAMMER_VERSION_PACKET);
			byte[] result = serialPort.readBytes(6, 5000);

			if (COMService.validateCRC(result, result.length)) {
				// The version is little-endian in bytes 3 and 4, each taken unsigned.
				version = (result[3] & 0xFF) | ((result[4] & 0xFF) << 8);
			}

		} catch (Exception ex) {
			LOGGER.error("Exception testing com port", ex);
		}
		return version;
	}

	/**
	 * Sends len firmware bytes starting at offset bytesWritten in one frame: 0xAA, len + 4,
	 * command 0xA1, the offset's low and then high byte, len, the data, and then the byte sum of
	 * everything before it. Example: 16 bytes at offset 0x0123 make a 23-byte packet whose bytes
	 * 1, 3, 4 and 5 are 20, 0x23, 0x01 and 16. Only the reply checksum is tested, and reading past
	 * the end of firmware throws, which the catch turns into false.
	 */
	public boolean writeBootloaderData(SerialPort serialPort, byte[] firmware, int bytesWritten, int len) {

		try {
			byte[] packet = new byte[len + 7];
			packet[0] = (byte) 0xAA;
			packet[1] = (byte) (len + 4);
			packet[2] = (byte) 0xA1;
			packet[3] = (byte) (bytesWritten);
			packet[4] = (byte) (bytesWritten >> 8);
			packet[5] = (byte) (len);

			for (int i = 0; i < len; i++) {
				packet[6 + i] = firmware[i + bytesWritten];
			}

			packet[packet.length - 1] = calcCRC(packet, packet.length);
			serialPort.writeBytes(packet);
			byte[] result = serialPort.readBytes(5, 5000);

			if (!COMService.validateCRC(result, result.length)) {
				return false;
			}

			LOGGER.debug("ACK RECEIVED");
			return true;
		} catch (Exception ex) {
			LOGGER.error("ERROR", ex);
			return false;
		}
	}

	/**
	 * Reports nothing to the caller: an acknowledged reset is only logged, and a timeout or a null
	 * port ends in the logged catch.
	 */
	public void resetProgrammer(SerialPort serialPort) {

		try {
			serialPort.writeBytes(PROGRAMMER_RESET_PACKET);
			byte[] result = serialPort.readBytes(5, 5000);

			if (COMService.validateCRC(result, result.length)) {
				LOGGER.debug("RESET ACK RECEIVED");
			}

		} catch (Exception ex) {
			LOGGER.error("Exception testing com port", ex);
		}
	}
}
