/*
 * Maps a share's web access type to the request mode number sent for it.
 */
package app.protocol;

/**
 * Web access permission of a share as EditWebaxsTask sends it: the caller's type (1 disable,
 * 2 everyone, 3 all users, 4 listed users, the old EditWebaxs.WebAxsType order) becomes the
 * request mode (0 disable, 1 to 3 the enable_type).
 */
public final class ProtocolMode {
    public static int ordinal(int type) {
        switch (type) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            // Type 1 and every value outside 2 to 4 land here, so an unknown type goes out as
            // disabled.
            default:
                return 0;
        }
    }
}
