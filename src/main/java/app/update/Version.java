/*
 * Immutable dotted numeric version, checked on construction. Ordering compares parts as numbers
 * and treats missing parts as zero, so 1.2 equals 1.2.0.
 */
package app.update;

public final class Version implements Comparable<Version> {
	public final String versionString;
	
	/**
	 * Rejects null and anything but digit groups joined by single dots. "1..2", "v1" and
	 * "1.0-beta" all throw IllegalArgumentException.
	 */
	public Version(String versionString) {
		if (versionString == null) {
			throw new IllegalArgumentException("Version can not be null");
		} else if (!versionString.matches("[0-9]+(\\.[0-9]+)*")) {
			throw new IllegalArgumentException("Invalid version format");
		} else {
			this.versionString = versionString;
		}
	}
	
	@Override
	public final int compareTo(Version otherVersion) {
		// Any version sorts above null.
		if (otherVersion == null) {
			return 1;
		} else {
			String[] versionSplit = this.versionString.split("\\.");
			String[] otherVersionSplit = otherVersion.versionString.split("\\.");
			int i = Math.max(versionSplit.length, otherVersionSplit.length);
			for (int versionComponentIndex = 0; versionComponentIndex < i; ++versionComponentIndex) {
				int versionComponent = versionComponentIndex < versionSplit.length ?
						Integer.parseInt(versionSplit[versionComponentIndex]) : 0;
				int otherVersionComponent = versionComponentIndex < otherVersionSplit.length ?
						Integer.parseInt(otherVersionSplit[versionComponentIndex]) : 0;
				if (versionComponent < otherVersionComponent) {
					return -1;
				}
				if (versionComponent > otherVersionComponent) {
					return 1;
				}
			}
			return 0;
		}
	}
	
	@Override
	public final boolean equals(Object other) {
		if (this == other) {
            return true;
		} else if (other == null) {
			return false;
		} else if (Version.class != other.getClass()) {
			return false;
		} else {
			return compareTo((Version) other) == 0;
		}
	}
	
	@Override
	public final int hashCode() {
		// Trailing zero parts are dropped before hashing, so versions equal under compareTo hash
		// alike. Both 1.2 and 1.2.0 give 31*(31*1+1)+2 = 994.
		String[] versionSplit = this.versionString.split("\\.");
		int end = versionSplit.length;
		while (end > 0 && Integer.parseInt(versionSplit[end - 1]) == 0) {
			--end;
		}
		int hash = 1;
		for (int versionComponentIndex = 0; versionComponentIndex < end; ++versionComponentIndex) {
			hash = 31 * hash + Integer.parseInt(versionSplit[versionComponentIndex]);
		}
		return hash;
	}
	
	@Override
	public final String toString() {
		return this.versionString;
	}
}
