/*
 * Keeps the game's settings, ball list, current match choices, tournament progress and high-score
 * table in static fields, and persists them to a record store named GAME_STORE. save turns every
 * field into a growable byte buffer using the write helpers. writeRecord then tags the buffer with
 * a type byte and the marker 4, and adds or replaces the record of that type. load fetches the
 * type-1 record through readRecord and decodes it with the read helpers in the same order.
 * loadFrom and saveTo use the same framing with type 2, but leave the payload layout to a
 * BowlingScreen.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameData {
	/**
	 * These defaults stay in effect when load finds no usable record, because load returns before
	 * touching any field.
	 */
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	public static byte soundVolume = 100;
	public static byte musicVolume = 100;
	public static boolean soundPromptOn = true;
	public static boolean vibrationOn = true;
	public static boolean tutorialsOn = true;
	public static boolean cameraMotionOn;
	public static boolean cameraPromptOn;
	public static int proAimError = 150;
	public static int sweepPeriod = 1500;
	public static int ballCount = 0;
	/**
	 * ballNames, ballWeights, ballImages and ballSpecials are parallel arrays indexed by ball, and
	 * setBallCount and addBall resize all four together.
	 */
	public static String[] ballNames = new String[0];
	public static int[] ballWeights = new int[0];
	public static byte[] ballImages = new byte[0];
	public static byte[] ballSpecials = new byte[0];
	public static int formatVersion = 2;
	public static int[] lineBreaks = { 10, 13 };
	public static byte[] boolBytes = { 0, 1 };
	public static int chosenBall;
	public static int ballListSelection;
	public static int unlocks;
	public static int gameType;
	public static boolean specialBallsAllowed = true;
	public static byte opponent;
	public static byte laneType;
	public static byte location;
	public static byte level;
	public static int tournamentScore;
	/**
	 * Holds five rounds. load and save store each round as an opponent, lane type and location
	 * byte triple.
	 */
	public static byte[] roundOpponents = new byte[5];
	public static byte[] roundLaneTypes = new byte[5];
	public static byte[] roundLocations = new byte[5];
	public static int bonus;
	/**
	 * Fifteen scores, initials and codes are kept in step by index, and load and save loop exactly
	 * 15 times over them.
	 */
	public static int[] highScores = { 50, 40, 30, 20, 10, 50, 40, 30, 20, 10, 50, 40, 30, 20, 10 };
	public static String[] highScoreInitials = { "wcm", "pmb", "wrw", "sdr", "rms", "pdw", "wcm", "wrw", "rms", "sdr", "wrw", "wrw", "pmb", "sdr", "rms" };
	public static int[] highScoreCodes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Resizes the four ball arrays to the new count, copying the first min(old, new) entries, so
	 * added slots hold null names and zeros. For example, going from 3 to 5 keeps entries 0 to 2
	 * and leaves 3 and 4 empty. When the count already equals ballNames.length, the arrays are
	 * kept as they are.
	 */
	public static void setBallCount(int ballCount) {
		GameData.ballCount = ballCount;
		if (GameData.ballCount != ballNames.length) {
			final String[] newNames = new String[GameData.ballCount];
			final int[] newWeights = new int[GameData.ballCount];
			final byte[] newImages = new byte[GameData.ballCount];
			final byte[] newSpecials = new byte[GameData.ballCount];
			int copyLength;
			if (GameData.ballCount < ballNames.length) {
				copyLength = GameData.ballCount;
			} else {
				copyLength = ballNames.length;
			}
			System.arraycopy(ballNames, 0, newNames, 0, copyLength);
			System.arraycopy(ballWeights, 0, newWeights, 0, copyLength);
			System.arraycopy(ballImages, 0, newImages, 0, copyLength);
			System.arraycopy(ballSpecials, 0, newSpecials, 0, copyLength);
			ballNames = newNames;
			ballWeights = newWeights;
			ballImages = newImages;
			ballSpecials = newSpecials;
		}
	}

	/**
	 * Appends one empty slot to each parallel array. The count stays consistent only while
	 * ballCount equals ballNames.length on entry.
	 */
	public static void addBall() {
		final String[] newNames = new String[ballCount + 1];
		final int[] newWeights = new int[ballCount + 1];
		final byte[] newImages = new byte[ballCount + 1];
		final byte[] newSpecials = new byte[ballCount + 1];
		System.arraycopy(ballNames, 0, newNames, 0, ballCount);
		System.arraycopy(ballWeights, 0, newWeights, 0, ballCount);
		System.arraycopy(ballImages, 0, newImages, 0, ballCount);
		System.arraycopy(ballSpecials, 0, newSpecials, 0, ballCount);
		ballCount = ballNames.length + 1;
		ballNames = newNames;
		ballWeights = newWeights;
		ballImages = newImages;
		ballSpecials = newSpecials;
	}

	/**
	 * Returns the first record whose first byte is recordType. It returns null when no such record
	 * exists, when that record's second byte is not 4, or when the store throws before a record is
	 * chosen. The store is created if it is absent.
	 */
	private static byte[] readRecord(byte recordType) {
		byte[] chunk = null;
		try {
			final RecordStore store = RecordStore.openRecordStore("GAME_STORE", true);
			if (store.getNumRecords() > 0) {
				final RecordEnumeration enumRec = store.enumerateRecords(null, null, false);
				while (enumRec.hasNextElement()) {
					byte[] record = enumRec.nextRecord();
					if (record.length > 0 && record[0] == recordType) {
						// the first record of this type is used only if its second byte is the marker 4
						if (record[1] == 4) {
							chunk = record;
						}
						// Stops at the first match even if it is rejected, so later records of the
						// same type are never examined.
						break;
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chunk;
	}

	/**
	 * Stamps data[0] with the type and marker bytes, then replaces the record of that type or adds
	 * one when none exists. It returns true only if that step completes. The whole of data[0] is
	 * stored, including any zero tail left by ensureCapacity's doubling, which load ignores
	 * because it reads by offset.
	 */
	private static boolean writeRecord(byte[][] data, byte recordType) {
		boolean written = false;
		RecordStore store = null;

		try {
			data[0][0] = recordType;
			data[0][1] = 4;
			int recordId = -1;
			store = RecordStore.openRecordStore("GAME_STORE", true);
			if (store.getNumRecords() > 0) {
				RecordEnumeration enumRec = store.enumerateRecords(null, null, false);
				while (enumRec.hasNextElement()) {
					// Keeps scanning after a match, so when several records share the type, the
					// last one enumerated is the one replaced.
					int id = enumRec.nextRecordId();
					byte[] record = store.getRecord(id);
					if (record.length > 0 && record[0] == recordType) {
						recordId = id;
					}
				}
			}
			if (recordId == -1) {
				store.addRecord(data[0], 0, data[0].length);
			} else {
				store.setRecord(recordId, data[0], 0, data[0].length);
			}
			written = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A failed add or set still closes the store.
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return written;
	}

	public static void load() {
		byte[] data = readRecord((byte) 1);
		if (data == null) {
			return;
		}
		// Fields start at offset 2, after the type and marker bytes, and must be read in the exact
		// order save writes them. Any change to one method needs the same change to the other.
		int offset = 2;
		soundOn = readBoolean(data, offset++);
		soundVolume = readByte(data, offset++);
		musicOn = readBoolean(data, offset++);
		musicVolume = readByte(data, offset++);
		soundPromptOn = readBoolean(data, offset++);
		vibrationOn = readBoolean(data, offset++);
		tutorialsOn = readBoolean(data, offset++);
		cameraMotionOn = readBoolean(data, offset++);
		cameraPromptOn = readBoolean(data, offset++);
		proAimError = readInt(data, offset);
		offset += 4;
		sweepPeriod = readInt(data, offset);
		offset += 4;
		ballCount = readInt(data, offset);
		offset += 4;
		// Sizes the ball arrays before the loop fills them by index.
		setBallCount(ballCount);
		for (int i = 0; i < ballCount; i++) {
			ballNames[i] = readString(data, offset);
			offset += stringSpan(data, offset);
			ballWeights[i] = readInt(data, offset);
			offset += 4;
			ballImages[i] = readByte(data, offset);
			offset++;
			// Images outside the texture list and specials of 8 or more fall back to 0.
			if (ballImages[i] >= ConcreteApplication.texturePaths.length) {
				ballImages[i] = 0;
			}
			// Skips the four-byte field that save always writes as 0.
			readInt(data, offset);
			offset += 4;
			ballSpecials[i] = readByte(data, offset);
			offset++;
			if (ballSpecials[i] >= 8) {
				ballSpecials[i] = 0;
			}
		}
		chosenBall = readInt(data, offset);
		offset += 4;
		ballListSelection = readInt(data, offset);
		offset += 4;
		unlocks = readInt(data, offset);
		offset += 4;
		gameType = readInt(data, offset);
		offset += 4;
		specialBallsAllowed = readBoolean(data, offset);
		offset++;
		opponent = readByte(data, offset);
		offset++;
		laneType = readByte(data, offset);
		offset++;
		location = readByte(data, offset);
		offset++;
		level = readByte(data, offset);
		offset++;
		tournamentScore = readInt(data, offset);
		offset += 4;
		for (int i = 0; i < roundOpponents.length; i++) {
			roundOpponents[i] = readByte(data, offset);
			offset++;
			roundLaneTypes[i] = readByte(data, offset);
			offset++;
			roundLocations[i] = readByte(data, offset);
			offset++;
		}
		bonus = readInt(data, offset);
		offset += 4;
		// The count 15 matches the lengths of highScores, highScoreInitials and highScoreCodes.
		for (int i = 0; i < 15; i++) {
			highScores[i] = readInt(data, offset);
			offset += 4;
			highScoreInitials[i] = readString(data, offset);
			offset += stringSpan(data, offset);
			highScoreCodes[i] = readInt(data, offset);
			offset += 4;
		}
	}

	public static boolean save() {
		// The outer one-element array lets ensureCapacity swap in a larger buffer that this method
		// then sees. The first two bytes are left for writeRecord's type and marker.
		byte[][] data = new byte[1][2];
		int offset = 2;
		offset += writeBoolean(soundOn, data, offset);
		offset += writeByte(soundVolume, data, offset);
		offset += writeBoolean(musicOn, data, offset);
		offset += writeByte(musicVolume, data, offset);
		offset += writeBoolean(soundPromptOn, data, offset);
		offset += writeBoolean(vibrationOn, data, offset);
		offset += writeBoolean(tutorialsOn, data, offset);
		offset += writeBoolean(cameraMotionOn, data, offset);
		offset += writeBoolean(cameraPromptOn, data, offset);
		offset += writeInt(proAimError, data, offset);
		offset += writeInt(sweepPeriod, data, offset);
		offset += writeInt(ballCount, data, offset);
		// Each ball is written as a length-prefixed name, a four-byte weight, an image byte, a
		// zero int and a special byte.
		for (int i = 0; i < ballCount; i++) {
			offset += writeString(ballNames[i], data, offset);
			offset += writeInt(ballWeights[i], data, offset);
			offset += writeByte(ballImages[i], data, offset);
			offset += writeInt(0, data, offset);
			offset += writeByte(ballSpecials[i], data, offset);
		}
		offset += writeInt(chosenBall, data, offset);
		offset += writeInt(ballListSelection, data, offset);
		offset += writeInt(unlocks, data, offset);
		offset += writeInt(gameType, data, offset);
		offset += writeBoolean(specialBallsAllowed, data, offset);
		offset += writeByte(opponent, data, offset);
		offset += writeByte(laneType, data, offset);
		offset += writeByte(location, data, offset);
		offset += writeByte(level, data, offset);
		offset += writeInt(tournamentScore, data, offset);
		for (int i = 0; i < roundOpponents.length; i++) {
			offset += writeByte(roundOpponents[i], data, offset);
			offset += writeByte(roundLaneTypes[i], data, offset);
			offset += writeByte(roundLocations[i], data, offset);
		}
		offset += writeInt(bonus, data, offset);
		for (int i = 0; i < 15; i++) {
			offset += writeInt(highScores[i], data, offset);
			offset += writeString(highScoreInitials[i], data, offset);
			offset += writeInt(highScoreCodes[i], data, offset);
		}
		return writeRecord(data, (byte) 1);
	}

	public static boolean loadFrom(BowlingScreen screen) {
		boolean loaded = false;
		byte[] data = readRecord((byte) 2);
		if (data == null) {
			return false;
		}
		// Any result from readState other than -1 counts as success.
		if (screen.readState(data, 2) != -1) {
			loaded = true;
		}
		return loaded;
	}

	public static boolean saveTo(BowlingScreen screen) {
		byte[][] data = new byte[1][2];
		int offset = 2;
		boolean saved = false;

		if (screen.writeState(data, offset) != -1) {
			saved = true;
		}
		// writeRecord runs even when writeState returned -1, because &= does not short-circuit,
		// but the method then reports false.
		saved &= writeRecord(data, (byte) 2);
		return saved;
	}

	/**
	 * The post-increment has no effect, so this returns the single byte at offset.
	 */
	public static final byte readByte(byte[] data, int offset) {
		return data[offset++];
	}

	public static int readInt(byte[] data, int offset) {
		// Decodes four bytes big-endian, masking each byte to avoid sign extension. For example,
		// bytes 0, 0, 5, 220 give 5 × 256 + 220 = 1500.
		return (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
	}

	public static boolean readBoolean(byte[] data, int offset) {
		// Only a byte of exactly 1 reads as true; any other value reads as false.
		return readByte(data, offset) == 1;
	}

	public static int stringSpan(byte[] data, int offset) {
		// Gives the number of bytes a stored string occupies: its four-byte length prefix plus its
		// bytes. For example, "wcm" spans 3 + 4 = 7.
		return readInt(data, offset) + 4;
	}

	public static String readString(byte[] data, int offset) {
		// Reads the length from the four bytes at offset and decodes that many bytes after them
		// with the platform default encoding, which matches getBytes in writeString.
		return new String(data, offset += 4, readInt(data, offset - 4));
	}

	public static int writeByte(int value, byte[][] buffer, int offset) {
		ensureCapacity(buffer, offset, 1);
		// Keeps only the low eight bits, so 300 is stored as 44.
		buffer[0][offset] = (byte) value;
		return 1;
	}

	public static int writeInt(int value, byte[][] buffer, int offset) {
		ensureCapacity(buffer, offset, 4);
		// Writes the high byte first, so readInt rebuilds the same value.
		buffer[0][offset++] = (byte) (value >>> 24 & 255);
		buffer[0][offset++] = (byte) (value >>> 16 & 255);
		buffer[0][offset++] = (byte) (value >>> 8 & 255);
		buffer[0][offset++] = (byte) (value >>> 0 & 255);
		return 4;
	}

	public static int writeBoolean(boolean value, byte[][] buffer, int offset) {
		return writeByte(value ? 1 : 0, buffer, offset);
	}

	public static int writeString(String value, byte[][] buffer, int offset) {
		// A null string is saved as an empty one, so it loads back as "" with a span of 4 bytes.
		if (value == null) {
			value = "";
		}
		final byte[] bytes = value.getBytes();
		offset += writeInt(bytes.length, buffer, offset);
		// Capacity is checked again after the length prefix, because writeInt grew the buffer only
		// enough for its own four bytes.
		ensureCapacity(buffer, offset, bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			buffer[0][offset++] = bytes[i];
		}
		return bytes.length + 4;
	}

	public static void ensureCapacity(byte[][] buffer, int offset, int count) {
		// Grows to twice the needed end position, so a 2-byte buffer asked for 4 bytes at offset 2
		// becomes 12 bytes long. Only the first offset bytes are copied, because the write helpers
		// fill the buffer in order from the start.
		if (buffer[0].length < offset + count) {
			final byte[] newBuffer = new byte[(offset + count) * 2];
			if (offset > 0) {
				System.arraycopy(buffer[0], 0, newBuffer, 0, offset);
			}
			buffer[0] = newBuffer;
		}
	}
}
