/*
 * Holds a dotted numeric version string and orders versions component by component as integers.
 * The constructor accepts only digits separated by single dots, so compareTo parses nothing but
 * digit groups, and missing trailing components count as zero. equals is built on compareTo, so
 * 1.0 equals 1.0.0.
 */
package jp.co.belviren.NasNavigator.PreferenceUpdate;

public class PreferenceVersion implements Comparable<PreferenceVersion> {
    private String version;

    public final String get() {
        return this.version;
    }

    /**
     * コンストラクタ
     * @param version
     */
    public PreferenceVersion(String version) {
        if(version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        // Rejects empty strings and leading, trailing or doubled dots, such as "1..2" or "1.".
        if(!version.matches("[0-9]+(\\.[0-9]+)*")) {
            throw new IllegalArgumentException("Invalid version format");
        }
        this.version = version;
    }

    /**
     * バージョンが大きいか小さいかの判定
     * @param that
     * @return 0 が一致、-1 小さい　、1 大きい
     */
    @Override
    public int compareTo(PreferenceVersion that) {
        if(that == null)
            return 1;
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        for(int i = 0; i < length; i++) {
            // The shorter version is padded with zeros: "2.0" against "2" compares 0 with 0 and
            // returns 0, while "1.2" against "1.10" returns -1 because 2 < 10.
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    /**
     * バージョンが同じかどうか判定
     * @param that
     * @return
     */
    @Override
    public boolean equals(Object that) {
        if(this == that)
            return true;
        if(that == null)
            return false;
        if(this.getClass() != that.getClass())
            return false;
        // The class check above keeps the cast safe, and any two versions with equal numeric parts
        // count as equal.
        return this.compareTo((PreferenceVersion) that) == 0;
    }

    /**
     * オブジェクトを文字列に変換
     * @return
     */
    @Override
    public String toString() {
        return version;
    }
}
