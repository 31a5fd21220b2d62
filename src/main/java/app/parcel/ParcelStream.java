/*
 * Adapts an Android Parcel to ParcelBase's read and write calls and adds keyed sections, each laid
 * out as a length int, a key int, then the data. Writers call beginSection for each key and
 * endSection at the end, which fills in each length. Readers call seekKey to walk forward to a
 * key, which leaves the parcel at that section's data. createChild shares the Parcel and method
 * maps but bounds its scan and indents prefix by two spaces.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import collection.SimpleMap;

import java.lang.reflect.Method;

public final class ParcelStream extends ParcelBase {
	public final Parcel parcel;

	public final int dataStart;
	/**
	 * The end bound for seekKey; the one-argument constructor passes parcel.dataSize().
	 */
	public final int dataEnd;

	public final String prefix;

	public final SparseIntArray positions = new SparseIntArray();
	/**
	 * Holds the key of the open section, not a position; its start offset is kept in positions. -1
	 * means no section is open.
	 */
	public int markPosition = -1;

	public int currentKey = -1;
	/**
	 * Start of the next unread section; seekKey advances it by each section's stored length.
	 */
	public int dataOffset;

	public ParcelStream(Parcel parcel) {
		this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new SimpleMap<String, Method>(), new SimpleMap<String, Method>(),
				new SimpleMap<String, Class>());
	}

	public ParcelStream(Parcel parcel, int dataPosition, int dataSize, String prefix, SimpleMap<String, Method> writeMethods,
			SimpleMap<String, Method> readMethods, SimpleMap<String, Class> classMap) {
		super(writeMethods, readMethods, classMap);

		this.parcel = parcel;

		this.dataStart = dataPosition;
		this.dataEnd = dataSize;
		this.dataOffset = dataStart;

		this.prefix = prefix;
	}

	@Override
	public ParcelStream createChild() {
		// A child scans from the parcel's current position up to the end of the section last
		// found, or up to dataEnd if this stream has not moved past dataStart.
		return new ParcelStream(parcel, parcel.dataPosition(), dataOffset == dataStart ? dataEnd : dataOffset, prefix + "  ",
				writeMethods, readMethods, classMap);
	}

	@Override
	public boolean readBoolean() {
		// Booleans travel as an int, so any non-zero value reads as true.
		return parcel.readInt() != 0;
	}

	@Override
	public byte[] readByteArray() {
		int length = parcel.readInt();

		// A length of -1 marks null, matching writeByteArray.
		if (length < 0)
			return null;

		byte[] value = new byte[length];
		parcel.readByteArray(value);

		return value;
	}

	@Override
	public CharSequence readCharSequence() {
		return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
	}

	@Override
	public boolean seekKey(int key) {
		// sections are laid out as [length][key][data]
		while (dataOffset < dataEnd) {
			if (currentKey == key)
				return true;
			else if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0)
				return false;

			int position = dataOffset;
			Parcel p = parcel;

			p.setDataPosition(position);

			// The stored length includes the length and key ints themselves, so adding it to
			// dataOffset lands on the next section. After the key is read, the parcel sits at this
			// section's data.
			int length = p.readInt();

			currentKey = p.readInt();
			dataOffset += length;
		}

		return currentKey == key;
	}

	@Override
	public int readInt() {
		return parcel.readInt();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Parcelable> T readParcelable() {
		return (T) parcel.readParcelable(ParcelStream.class.getClassLoader());
	}

	@Override
	public String readString() {
		return parcel.readString();
	}

	@Override
	public void beginSection(int key) {
		// Closes the previous section first so its length is final before the new one begins.
		endSection();

		markPosition = key;
		positions.put(key, parcel.dataPosition());

		// Placeholder length, overwritten by endSection.
		writeInt(0);
		writeInt(key);
	}

	@Override
	public void writeBoolean(boolean value) {
		parcel.writeInt(value ? 1 : 0);
	}

	@Override
	public void writeByteArray(byte[] value) {
		Parcel p = parcel;

		if (value != null) {
			p.writeInt(value.length);
			p.writeByteArray(value);
		} else {
			p.writeInt(-1);
		}
	}

	@Override
	public void writeCharSequence(CharSequence value) {
		TextUtils.writeToParcel(value, parcel, 0);
	}

	@Override
	public void writeInt(int value) {
		parcel.writeInt(value);
	}

	@Override
	public void writeParcelable(Parcelable value) {
		parcel.writeParcelable(value, 0);
	}

	@Override
	public void writeString(String value) {
		parcel.writeString(value);
	}

	// writes the length of the open section into its placeholder
	public void endSection() {
		if (markPosition >= 0) {
			int position = positions.get(markPosition);
			Parcel p = parcel;

			int end = p.dataPosition();

			p.setDataPosition(position);
			// Example: a section opened at 100 whose data ends at 124 gets length 24, covering the
			// 8 header bytes plus 16 data bytes. The position then returns to 124 so that writing
			// continues.
			p.writeInt(end - position);
			p.setDataPosition(end);
		}
	}
}
